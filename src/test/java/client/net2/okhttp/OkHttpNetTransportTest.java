/*
 * Runs the OkHttp transport against a MockWebServer and checks the request on the wire, which
 * listener callback fires, the order of reported states and the telemetry. Each test enqueues
 * responses, builds a command with command() and calls send(). send clears the shared log,
 * installs a new future and blocks until onResult or onError completes it. The listener appends
 * each state to log and completes done with whatever event arrives, so a test that expects the
 * wrong event type fails with ClassCastException.
 */
package client.net2.okhttp;

import static client.net2.listener.NetState.*;
import static org.junit.jupiter.api.Assertions.*;

import client.net2.HttpStatusException;
import client.net2.NetCommand;
import client.net2.NetTelemetry;
import client.net2.example.TextConverter;
import client.net2.listener.*;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.*;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.*;

import okio.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OkHttpNetTransportTest {
    /**
     * Created anew with each test instance and shut down after each test; one test shuts it down
     * early to make a connection fail.
     */
    private final MockWebServer server = new MockWebServer();

    /** States in order, with what the processors add between them. */
    private final List<Object> log = new CopyOnWriteArrayList<>();

    /**
     * Volatile because the test thread replaces it for each send while the listener completes it
     * on OkHttp's threads.
     */
    private volatile CompletableFuture<NetEvent<String, String>> done;

    /**
     * Not final, because one test swaps in a transport built from its own OkHttpClient.Builder.
     */
    private OkHttpNetTransport transport = new OkHttpNetTransport();

    private final NetListener<String, String> listener = new NetListener<>() {
        @Override
        public void onState(final NetEvent<String, String> event, final NetState state) {
            log.add(state);
        }

        @Override
        public void onResult(final NetResultEvent<String, String> event) {
            done.complete(event);
        }

        @Override
        public void onError(final NetErrorEvent<String, String> event) {
            done.complete(event);
        }
    };

    @AfterEach
    void shutdown() throws IOException {
        server.shutdown();
    }

    private NetCommand<String, String> command(final String text) {
        return new NetCommand<>(server.url("/cmd").uri(), "echo", text, String.class);
    }

    @SuppressWarnings("unchecked")
    private <E> E send(final NetCommand<String, String> command) throws Exception {
        log.clear();
        done = new CompletableFuture<>();
        transport.send(command, new TextConverter(), listener);
        return (E) done.get(10, TimeUnit.SECONDS);
    }

    @Test
    void sendsCommandAndReportsResult() throws Exception {
        server.enqueue(new MockResponse().setBody("pong"));
        final var command = command("ping");
        command.setAuthorization("Bearer t");
        final NetResultEvent<String, String> event = send(command);

        final RecordedRequest request = server.takeRequest();
        assertEquals("POST /cmd", request.getMethod() + " " + request.getPath());
        assertEquals("text/plain; charset=utf-8", request.getHeader("Content-Type"));
        assertEquals("echo", request.getHeader("X-Command"));
        // Expected even though zip is off.
        assertEquals("gzip", request.getHeader("Accept-Encoding"));
        assertEquals("Bearer t", request.getHeader("Authorization"));
        assertEquals("ping", request.getBody().readUtf8());
        assertEquals("pong", event.getResult());
        assertEquals("pong", command.getResult());
        // No processors are set, so no REQUEST_ or RESPONSE_ states are expected.
        assertEquals(List.of(STARTED, CONNECTED, HEADER_SENT, DATA_SENT, HEADER_RECEIVED, DATA_RECEIVED, FINISHED), log);
    }

    @Test
    void gzipsRequestAndDecodesResponse() throws Exception {
        // 100 times "ping " is 500 UTF-8 bytes, which are the plain sent and received counts
        // asserted below. The zipped counts must match the server's recorded body size and the
        // gzip buffer's size.
        final String text = "ping ".repeat(100);
        final Buffer zipped = new Buffer();
        try (BufferedSink sink = Okio.buffer(new GzipSink(zipped))) {
            sink.writeUtf8(text);
        }
        final long receivedZip = zipped.size();
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(zipped));
        final var command = command(text);
        command.setZip(true);
        final NetResultEvent<String, String> event = send(command);

        final RecordedRequest request = server.takeRequest();
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        assertNull(request.getHeader("Authorization"));
        final long sentZip = request.getBodySize();
        assertEquals(text, Okio.buffer(new GzipSource(request.getBody())).readUtf8());
        assertEquals(text, event.getResult());
        final NetTelemetry t = event.getTelemetry();
        assertEquals(List.of(true, true, 500L, sentZip, 500L, receivedZip),
                List.of(t.zipOutput(), t.zipInput(), t.sentBytes(), t.sentBytesZip(), t.receivedBytes(), t.receivedBytesZip()));
    }

    @Test
    void failuresReachOnError() throws Exception {
        // A 302 surfaces as HttpStatusException with code 302 instead of being followed. dataSent
        // is true because the body went out before the status came back.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/other").setBody("moved"));
        final var redirected = command("ping");
        final NetErrorEvent<String, String> status = send(redirected);
        assertEquals(302, ((HttpStatusException) status.getFailure()).getCode());
        assertTrue(status.isDataSent());
        assertSame(status.getFailure(), redirected.getFailure());
        assertEquals(FINISHED, log.get(log.size() - 1));

        server.enqueue(new MockResponse().setBody("pong"));
        final var rejected = command("ping");
        final IllegalStateException rejection = new IllegalStateException();
        // The failure must be this exact exception, not a wrapper.
        rejected.setResponseProcessor((netCommand, name, response) -> {
            throw rejection;
        });
        final NetErrorEvent<String, String> processing = send(rejected);
        assertSame(rejection, processing.getFailure());
        // The second call reuses the connection only if the failed status released it.
        server.takeRequest();
        // The takeRequest call above drops the 302 call's request. The rejected call's request
        // being number 1 on its connection means it followed that one on the same connection.
        assertEquals(1, server.takeRequest().getSequenceNumber());

        // The headers are held back 1 second against a 300 ms timeout, so the failure is an
        // InterruptedIOException reported after the body was sent.
        server.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS));
        final var slow = command("ping");
        slow.setTimeout(300L);
        final NetErrorEvent<String, String> timeout = send(slow);
        assertInstanceOf(InterruptedIOException.class, timeout.getFailure());
        assertTrue(timeout.isDataSent());

        final var unreachable = command("ping");
        // The command was built while the server ran, so it targets a now-closed port; the connect
        // fails, nothing is sent and dataSent is false.
        server.shutdown();
        final NetErrorEvent<String, String> refused = send(unreachable);
        assertInstanceOf(IOException.class, refused.getFailure());
        assertFalse(refused.isDataSent());
        assertSame(refused.getFailure(), unreachable.getFailure());
    }

    @Test
    void processorsRunBetweenTheirStates() throws Exception {
        server.enqueue(new MockResponse().setBody("pong"));
        final var command = command("ping");
        command.setRequestProcessor((netCommand, name, request) -> log.add("request " + request));
        command.setResponseProcessor((netCommand, name, response) -> log.add("response " + response));
        send(command);
        // The request processor runs between REQUEST_PROCESSING and REQUEST_PROCESSED, both before
        // CONNECTED. The response processor runs between RESPONSE_PROCESSING and
        // RESPONSE_PROCESSED, after DATA_RECEIVED.
        assertEquals(List.of(STARTED, REQUEST_PROCESSING, "request ping", REQUEST_PROCESSED, CONNECTED, HEADER_SENT, DATA_SENT,
                HEADER_RECEIVED, DATA_RECEIVED, RESPONSE_PROCESSING, "response pong", RESPONSE_PROCESSED, FINISHED), log);
    }

    @Test
    void serverHeadersGiveTelemetry() throws Exception {
        server.enqueue(new MockResponse().setBody("pong").setHeader("Date", "Thu, 17 Dec 2026 22:47:50 GMT")
                .setHeader("Server-Timing", "db;dur=3, exec;dur=12.5"));
        final NetResultEvent<String, String> event = send(command("ping"));
        assertEquals(Instant.parse("2026-12-17T22:47:50Z"), event.getTelemetry().serverTime());
        // executionTime is the exec metric's 12.5, not db's 3 or their sum of 15.5.
        assertEquals(new BigDecimal("12.5"), event.getTelemetry().executionTime());
    }

    @Test
    void builderKeepsItsSettingsButNotRedirects() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/other"));
        // This client sets followRedirects(true) and adds an interceptor. The interceptor's header
        // is expected at the server, yet the 302 still comes back as an error, so redirect
        // following is not taken from this builder.
        transport = new OkHttpNetTransport(new OkHttpClient.Builder().followRedirects(true)
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("X-Extra", "1").build())));
        final NetErrorEvent<String, String> event = send(command("ping"));
        assertEquals("1", server.takeRequest().getHeader("X-Extra"));
        assertEquals(302, ((HttpStatusException) event.getFailure()).getCode());
    }
}
