package client.net2.listener;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the states of a call and then either its result or its error. Called on OkHttp threads.
 */
public interface NetListener<Req, Res> {
    void onState(@NotNull NetEvent<Req, Res> event, @NotNull NetState state);

    void onResult(@NotNull NetResultEvent<Req, Res> event);

    void onError(@NotNull NetErrorEvent<Req, Res> event);
}
