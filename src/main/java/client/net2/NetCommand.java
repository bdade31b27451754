/*
 * Describes one command call and holds its outcome. The URI, command name, request and response
 * class are fixed at construction. The Authorization header, gzip flag, timeout and the two
 * optional processors are plain fields set before sending. Once the call ends, setResult stores
 * telemetry, result and failure, and until then those three getters return null. The outcome
 * fields are volatile because the thread that finishes the call writes them and other threads read
 * them, such as the main thread in Example once its latch opens.
 */
package client.net2;

import client.net2.processor.NetRequestProcessor;
import client.net2.processor.NetResponseProcessor;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named command: its request is POSTed to the URI, its outcome stored by {@link #setResult}.
 */
public class NetCommand<Req, Res> {
    @NotNull
    private final URI uri;

    @NotNull
    private final String command;

    @NotNull
    private final Req request;

    @NotNull
    private final Class<Res> responseClass;

    /**
     * Null means no Authorization header, and the tests expect none on the wire when this is left
     * unset.
     */
    private String authorization;

    /**
     * Defaults to false; when true, the tests expect a gzipped request body sent with
     * Content-Encoding: gzip.
     */
    private boolean zip;

    private long timeout;

    private NetRequestProcessor<Req, Res> requestProcessor;

    private NetResponseProcessor<Req, Res> responseProcessor;

    private volatile NetTelemetry telemetry;

    private volatile Res result;

    private volatile Throwable failure;

    public NetCommand(@NotNull final URI uri, @NotNull final String command, @NotNull final Req request, @NotNull final Class<Res> responseClass) {
        this.uri = uri;
        this.command = command;
        this.request = request;
        this.responseClass = responseClass;
    }

    @NotNull
    public URI getUri() {
        return uri;
    }

    @NotNull
    public String getCommand() {
        return command;
    }

    @NotNull
    public Req getRequest() {
        return request;
    }

    @NotNull
    public Class<Res> getResponseClass() {
        return responseClass;
    }

    /**
     * @return the Authorization header, null for none
     */
    @Nullable
    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(@Nullable final String authorization) {
        this.authorization = authorization;
    }

    public boolean isZip() {
        return zip;
    }

    public void setZip(final boolean zip) {
        this.zip = zip;
    }

    /**
     * @return the timeout of the whole call in milliseconds, 0 for none
     */
    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(final long timeout) {
        this.timeout = timeout;
    }

    @Nullable
    public NetRequestProcessor<Req, Res> getRequestProcessor() {
        return requestProcessor;
    }

    public void setRequestProcessor(@Nullable final NetRequestProcessor<Req, Res> requestProcessor) {
        this.requestProcessor = requestProcessor;
    }

    @Nullable
    public NetResponseProcessor<Req, Res> getResponseProcessor() {
        return responseProcessor;
    }

    public void setResponseProcessor(@Nullable final NetResponseProcessor<Req, Res> responseProcessor) {
        this.responseProcessor = responseProcessor;
    }

    /**
     * Replaces all three as separate volatile writes. On success failure is null; on error result
     * is null and failure is the same instance the error event carries.
     */
    public void setResult(@NotNull final NetTelemetry telemetry, @Nullable final Res result, @Nullable final Throwable failure) {
        this.telemetry = telemetry;
        this.result = result;
        this.failure = failure;
    }

    @Nullable
    public NetTelemetry getTelemetry() {
        return telemetry;
    }

    @Nullable
    public Res getResult() {
        return result;
    }

    @Nullable
    public Throwable getFailure() {
        return failure;
    }
}
