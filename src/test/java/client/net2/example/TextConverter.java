/*
 * Writes any object as the UTF-8 bytes of its toString and reads the whole body back as one UTF-8
 * string.
 */
package client.net2.example;

import client.net2.DataConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Plain UTF-8 text as the body.
 */
public class TextConverter implements DataConverter {
    @Override
    @NotNull
    public String getContentType() {
        return "text/plain; charset=utf-8";
    }

    @Override
    public void toOutputStream(@NotNull final Object data, @NotNull final OutputStream out) throws IOException {
        out.write(data.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    @NotNull
    public <T> T fromInputStream(@NotNull final Class<T> type, @NotNull final InputStream in) throws IOException {
        // Reads to end of stream before decoding; type.cast throws ClassCastException for any type
        // a String is not, such as Integer.class.
        return type.cast(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
}
