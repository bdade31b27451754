package client.net2.listener;

import client.net2.NetCommand;

import org.jetbrains.annotations.NotNull;

public class NetErrorEvent<Req, Res> extends NetEvent<Req, Res> {
    /**
     * Whether the request body was sent in full, so the server may have run the command.
     */
    private final boolean dataSent;

    @NotNull
    private final Throwable failure;

    public NetErrorEvent(@NotNull final NetCommand<Req, Res> netCommand, @NotNull final String command, @NotNull final Req request, final boolean dataSent, @NotNull final Throwable failure) {
        super(netCommand, command, request);
        this.dataSent = dataSent;
        this.failure = failure;
    }

    public boolean isDataSent() {
        return dataSent;
    }

    @NotNull
    public Throwable getFailure() {
        return failure;
    }
}
