package client.net2.processor;

import client.net2.NetCommand;

import org.jetbrains.annotations.NotNull;

/**
 * Runs once a connection is acquired, before the request is written.
 */
public interface NetRequestProcessor<Req, Res> {
    void processRequest(@NotNull NetCommand<Req, Res> netCommand, @NotNull String command, @NotNull Req request);
}
