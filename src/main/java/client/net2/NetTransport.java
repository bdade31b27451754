package client.net2;

import client.net2.listener.NetListener;

import org.jetbrains.annotations.NotNull;

/**
 * Sends a {@link NetCommand} and reports its progress and result to the listener.
 */
public interface NetTransport {
    <Req, Res> void send(@NotNull NetCommand<Req, Res> command, @NotNull DataConverter converter, @NotNull NetListener<Req, Res> listener);
}
