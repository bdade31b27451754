package client.net2.processor;

import client.net2.NetCommand;

import org.jetbrains.annotations.NotNull;

/**
 * Runs on the converted response, before the result is reported.
 */
public interface NetResponseProcessor<Req, Res> {
    void processResponse(@NotNull NetCommand<Req, Res> netCommand, @NotNull String command, @NotNull Res response);
}
