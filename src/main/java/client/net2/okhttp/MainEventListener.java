/*
 * Connects one OkHttp call to the NetListener of a NetCommand. The nested factory creates one
 * instance per call from the NetTag carried as the request tag. The instance is both the call's
 * event listener and the Callback that later receives the response. Connection and header events
 * fire NetState changes and fill the shared telemetry builder. The response is then decoded and
 * post-processed, and success or fail builds the telemetry into the command's result before
 * FINISHED and the final listener event. Exceptions thrown by the listener are swallowed, so they
 * cannot change how the call ends.
 */
package client.net2.okhttp;

import client.net2.DataConverter;
import client.net2.HttpStatusException;
import client.net2.NetCommand;
import client.net2.NetTelemetry;
import client.net2.io.CountingInputStream;
import client.net2.io.ServerTiming;
import client.net2.listener.NetErrorEvent;
import client.net2.listener.NetEvent;
import client.net2.listener.NetListener;
import client.net2.listener.NetResultEvent;
import client.net2.listener.NetState;
import client.net2.processor.NetRequestProcessor;
import client.net2.processor.NetResponseProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

/**
 * <p>Event-Listener der OkHttp-Implementierung.</p>
 * <p>Dieser Listener muss jedem OkHttpClient-CallBuilder zugeordnet werden</p>
 */
class MainEventListener<Req, Res> extends EventListener implements Callback {
    /**
     * Keeps the first failure only; compareAndSet in fail lets just that one set the result, so
     * any later failure of the same call is dropped.
     */
    @NotNull
    private final AtomicReference<Throwable> failureReference = new AtomicReference<>();

    @NotNull
    private final NetCommand<Req, Res> command;

    @NotNull
    private final DataConverter converter;

    @NotNull
    private final NetListener<Req, Res> listener;

    /**
     * <p>Dieses {@link NetEvent} wird einmal angelegt und für jedes Event verwendet.</p>
     */
    @NotNull
    private final NetEvent<Req, Res> event;

    @NotNull
    private final NetTelemetry.Builder telemetry;

    /**
     * Set from System.nanoTime() in callStart; success and fail measure the total time from it.
     */
    private volatile long startTime;

    /**
     * These flags make each guarded event fire its state once, even if OkHttp reports the event
     * again for another attempt of the same call.
     */
    private volatile boolean connectionAcquired;

    private volatile boolean requestHeadersStart;

    private volatile boolean requestHeadersEnd;

    private volatile boolean requestBodyEnd;

    private volatile boolean responseHeadersEnd;

    private MainEventListener(@NotNull final NetTag<Req, Res> tag) {
        super();

        this.command = tag.command;
        this.converter = tag.converter;
        this.listener = tag.listener;
        this.event = new NetEvent<>(
                command,
                command.getCommand(),
                command.getRequest()
        );

        this.telemetry = tag.telemetry;
        // The transport reads this instance back through tag.getCallback() when enqueuing, so
        // construction, which happens inside newCall, must come before enqueue.
        tag.setCallback(this);
    }

    @Override
    public void callStart(@NotNull final Call call) {
        startTime = System.nanoTime();
        fireState(NetState.STARTED);
    }

    @Override
    public void connectionAcquired(@NotNull final Call call, @NotNull final Connection connection) {
        if (connectionAcquired) {
            return;
        }
        connectionAcquired = true;

        // Runs only on the first acquired connection, before OkHttp writes the request headers and
        // before NetRequestBody serializes the body.
        final NetRequestProcessor<Req, Res> requestProcessor = command.getRequestProcessor();
        if (requestProcessor != null) {
            fireState(NetState.REQUEST_PROCESSING);
            requestProcessor.processRequest(command, command.getCommand(), command.getRequest());
            fireState(NetState.REQUEST_PROCESSED);
        }
    }

    @Override
    public void requestHeadersStart(@NotNull final Call call) {
        // Reset before the guard on every header start, so dataSent ends up true only if
        // requestBodyEnd completed for the latest attempt.
        telemetry.setDataSent(false);
        if (requestHeadersStart) {
            return;
        }
        requestHeadersStart = true;
        fireState(NetState.CONNECTED);
    }

    @Override
    public void requestHeadersEnd(@NotNull final Call call, @NotNull final Request request) {
        if (requestHeadersEnd) {
            return;
        }
        requestHeadersEnd = true;
        fireState(NetState.HEADER_SENT);
    }

    @Override
    public void requestBodyEnd(@NotNull final Call call, final long byteCount) {
        telemetry.setDataSent(true);
        if (requestBodyEnd) {
            return;
        }
        requestBodyEnd = true;
        fireState(NetState.DATA_SENT);
    }

    @Override
    public void responseHeadersEnd(@NotNull final Call call, @NotNull final Response response) {
        // Date and Server-Timing are read before the guard, so the values from the last received
        // response headers win.
        final Instant date = response.headers().getInstant("Date");
        if (date != null) {
            telemetry.setServerTime(date);
        }

        // Only the metric named "exec" is used; its duration becomes the execution time.
        final ServerTiming.Metric metric = ServerTiming.parse(response.headers("Server-Timing")).get("exec");
        if (metric != null) {
            telemetry.setExecutionTime(metric.getDurationAsDecimal());
        }

        if (responseHeadersEnd) {
            return;
        }
        responseHeadersEnd = true;
        fireState(NetState.HEADER_RECEIVED);
    }

    @Override
    public void onFailure(@NotNull final Call call, @NotNull final IOException e) {
        fail(e);
    }

    @Override
    public void onResponse(@NotNull final Call call, @NotNull final Response response) {
        // Any other code becomes a failure, including 3xx (redirects are disabled in the
        // transport) and other 2xx codes such as 204.
        if (response.code() != 200) {
            // Closing the unread body releases the connection.
            response.close();
            fail(new HttpStatusException(response.code(), response.message()));
            return;
        }

        try {
            // Response
            final boolean zip = "gzip".equals(response.header("Content-Encoding"));
            telemetry.setZipInput(zip);

            final ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IllegalStateException();
            }

            final CountingInputStream countingIn = new CountingInputStream(responseBody.byteStream());
            // The inner counter sees wire bytes and the outer one decompressed bytes, e.g. 1,000
            // gzip bytes expanding to 4,000 give receivedBytes 4000 and receivedBytesZip 1000;
            // without gzip both values equal the inner count.
            final CountingInputStream zipCountingIn = (zip ? new CountingInputStream(new GZIPInputStream(countingIn, 8192)) : null);

            final Res res;
            try (InputStream in = (zip ? zipCountingIn : countingIn)) {
                res = converter.fromInputStream(command.getResponseClass(), in);
                in.close();

                telemetry.setReceivedBytes(zip ? zipCountingIn.getByteCount() : countingIn.getByteCount());
                telemetry.setReceivedBytesZip(countingIn.getByteCount());
            }
            // Fired only after the converter has returned and the counts are stored.
            fireState(NetState.DATA_RECEIVED);

            // Response Processor --> in EventListener --> Worker-Thread!
            final NetResponseProcessor<Req, Res> responseProcessor = command.getResponseProcessor();
            if (responseProcessor != null) {
                fireState(NetState.RESPONSE_PROCESSING);
                responseProcessor.processResponse(command, command.getCommand(), res);
                fireState(NetState.RESPONSE_PROCESSED);
            }

            // Exceptions from listener calls inside success are swallowed there, so they never
            // reach the catch below and turn a success into a failure.
            success(res);
        } catch (final Throwable thr) {
            // Releases the body when a stream was never opened, e.g. on a corrupt gzip header.
            response.close();
            fail(thr);
        }
    }

    /**
     * Fires FINISHED and then onError with the telemetry's dataSent flag, which tells whether the
     * request body was fully written before the failure.
     */
    private void fail(@NotNull final Throwable failure) {
        if (!failureReference.compareAndSet(null, failure)) {
            return;
        }

        // The nanosecond difference is truncated to milliseconds, e.g. 1,500,400,000 ns gives
        // 1500.
        telemetry.setTotalTime(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
        final NetTelemetry netTelemetry = telemetry.build();

        command.setResult(netTelemetry, null, failure);

        fireState(NetState.FINISHED);

        // Error-Listener
        try {
            listener.onError(new NetErrorEvent<>(command, command.getCommand(), command.getRequest(), netTelemetry.isDataSent(), failure));
        } catch (final Throwable ignore) {
        }
    }

    private void success(@NotNull final Res res) {
        telemetry.setTotalTime(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
        final NetTelemetry netTelemetry = telemetry.build();

        command.setResult(netTelemetry, res, null);

        fireState(NetState.FINISHED);

        // Result-Listener
        try {
            listener.onResult(new NetResultEvent<>(command, command.getCommand(), command.getRequest(), res, netTelemetry));
        } catch (final Throwable ignore) {
        }
    }

    /**
     * Every state goes through the single shared event object; a throwing listener is ignored, so
     * the call keeps running.
     */
    private void fireState(@NotNull final NetState state) {
        try {
            listener.onState(event, state);
        } catch (final Throwable ignore) {
        }
    }

    /**
     * Registered by the transport on its OkHttpClient; every request sent through that client must
     * carry a NetTag.
     */
    public static class Factory implements EventListener.Factory {
        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        @NotNull
        public EventListener create(@NotNull final Call call) {
            // The tag is read with Request.tag(), i.e. the tag stored for the Object class, which
            // is where send puts it.
            final NetTag netTag = (NetTag) call.request().tag();
            if (netTag == null) {
                throw new IllegalStateException();
            }

            return new MainEventListener(netTag);
        }
    }

}
