/*
 * Carries the command object together with its name and request, as given to the constructor, for
 * listeners to read; result and error events extend it with their outcome.
 */
package client.net2.listener;

import client.net2.NetCommand;

import org.jetbrains.annotations.NotNull;

/**
 * The call that a {@link NetListener} is told about.
 */
public class NetEvent<Req, Res> {
    @NotNull
    private final NetCommand<Req, Res> netCommand;

    @NotNull
    private final String command;

    @NotNull
    private final Req request;

    /**
     * The name and request are stored as passed, apart from the values netCommand's own getters
     * return.
     */
    public NetEvent(@NotNull final NetCommand<Req, Res> netCommand, @NotNull final String command, @NotNull final Req request) {
        this.netCommand = netCommand;
        this.command = command;
        this.request = request;
    }

    @NotNull
    public NetCommand<Req, Res> getNetCommand() {
        return netCommand;
    }

    @NotNull
    public String getCommand() {
        return command;
    }

    @NotNull
    public Req getRequest() {
        return request;
    }
}
