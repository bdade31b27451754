/*
 * Event for a call that produced a result: the converted response and the telemetry measured for
 * it, on top of the command, name and request that NetEvent holds.
 */
package client.net2.listener;

import client.net2.NetCommand;
import client.net2.NetTelemetry;

import org.jetbrains.annotations.NotNull;

public class NetResultEvent<Req, Res> extends NetEvent<Req, Res> {
    @NotNull
    private final Res result;

    @NotNull
    private final NetTelemetry telemetry;

    /**
     * Both extra values are stored as passed.
     */
    public NetResultEvent(@NotNull final NetCommand<Req, Res> netCommand, @NotNull final String command, @NotNull final Req request, @NotNull final Res result, @NotNull final NetTelemetry telemetry) {
        super(netCommand, command, request);
        this.result = result;
        this.telemetry = telemetry;
    }

    @NotNull
    public Res getResult() {
        return result;
    }

    @NotNull
    public NetTelemetry getTelemetry() {
        return telemetry;
    }
}
