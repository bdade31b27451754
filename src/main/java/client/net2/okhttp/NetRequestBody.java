/*
 * Writes the request body by letting the command's DataConverter serialize the request straight
 * into OkHttp's sink. The body is gzip-compressed when the command asks for it, and the byte
 * counts before and after compression go into the telemetry builder shared through the NetTag.
 */
package client.net2.okhttp;

import client.net2.DataConverter;
import client.net2.NetCommand;
import client.net2.NetTelemetry;
import client.net2.io.CountingOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.jetbrains.annotations.NotNull;

/**
 * <p>{@link RequestBody} nutzt den gesetzten {@link DataConverter} zum Schreiben der Daten.</p>
 * <p>{@link #writeTo(BufferedSink)}</p>
 */
class NetRequestBody extends RequestBody {
    /**
     * Shared by all instances, so each distinct content-type string from a converter is parsed
     * into a MediaType once.
     */
    @NotNull
    private static final ConcurrentMap<String, MediaType> contentTypeCache = new ConcurrentHashMap<>();

    @NotNull
    private final NetCommand<?, ?> command;

    @NotNull
    private final DataConverter converter;

    @NotNull
    private final MediaType contentType;

    @NotNull
    private final NetTelemetry.Builder telemetry;

    public NetRequestBody(@NotNull final NetTag<?, ?> tag) {
        super();
        this.command = tag.command;
        this.converter = tag.converter;
        this.contentType = contentTypeCache.computeIfAbsent(converter.getContentType(), MediaType::get);
        this.telemetry = tag.telemetry;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public void writeTo(@NotNull final BufferedSink sink) throws IOException {
        // Must agree with the Content-Encoding header that the transport sets from the same
        // isZip() value.
        final boolean zip = command.isZip();
        telemetry.setZipOutput(zip);

        final CountingOutputStream countingOut = new CountingOutputStream(sink.outputStream());
        // The outer counter sees uncompressed bytes and the inner one sees bytes on the wire, e.g.
        // 4,000 bytes compressed to 1,000 give sentBytes 4000 and sentBytesZip 1000.
        final CountingOutputStream zipCountingOut = (zip ? new CountingOutputStream(new GZIPOutputStream(countingOut, 8192)) : null);

        try (OutputStream out = zip ? zipCountingOut : countingOut) {
            converter.toOutputStream(command.getRequest(), out);
            // Closing the gzip stream first finishes compression and writes the trailer, so the
            // wire count read next includes them.
            out.close();

            telemetry.setSentBytes(zip ? zipCountingOut.getByteCount() : countingOut.getByteCount());
            telemetry.setSentBytesZip(countingOut.getByteCount());
        }
    }

}
