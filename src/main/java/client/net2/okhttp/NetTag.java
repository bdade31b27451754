/*
 * Bundles a command, its converter and its listener with a fresh telemetry builder, so one object
 * attached to the OkHttp request reaches every part of the call. Every field is package-private
 * and final except the callback, which starts null and is set afterwards through setCallback.
 */
package client.net2.okhttp;

import client.net2.DataConverter;
import client.net2.NetCommand;
import client.net2.NetTelemetry;
import client.net2.listener.NetListener;

import okhttp3.Callback;

import org.jetbrains.annotations.NotNull;

/**
 * The request's tag: carries one call's parts from send to the body and the event listener.
 */
class NetTag<Req, Res> {
    @NotNull
    final NetCommand<Req, Res> command;

    @NotNull
    final DataConverter converter;

    @NotNull
    final NetListener<Req, Res> listener;

    @NotNull
    final NetTelemetry.Builder telemetry = new NetTelemetry.Builder();

    private Callback callback;

    NetTag(@NotNull final NetCommand<Req, Res> command, @NotNull final DataConverter converter, @NotNull final NetListener<Req, Res> listener) {
        this.command = command;
        this.converter = converter;
        this.listener = listener;
    }

    Callback getCallback() {
        return callback;
    }

    void setCallback(@NotNull final Callback callback) {
        this.callback = callback;
    }
}
