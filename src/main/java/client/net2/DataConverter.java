package client.net2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Writes requests to and reads responses from the HTTP body.
 */
public interface DataConverter {
    /**
     * @return the MIME type of the written body
     */
    @NotNull
    String getContentType();

    void toOutputStream(@NotNull Object data, @NotNull OutputStream out) throws IOException;

    @NotNull
    <T> T fromInputStream(@NotNull Class<T> type, @NotNull InputStream in) throws IOException;
}
