/*
 * Passes writes to the wrapped stream and totals the bytes written.
 */
package client.net2.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Counts the bytes written through it.
 */
public class CountingOutputStream extends FilterOutputStream {
    private long byteCount;

    public CountingOutputStream(@NotNull final OutputStream out) {
        super(out);
    }

    @Override
    public void write(final int b) throws IOException {
        // The byte is counted only after the write returns, so a write that throws adds nothing.
        out.write(b);
        byteCount++;
    }

    @Override
    public void write(@NotNull final byte[] b, final int off, final int len) throws IOException {
        // FilterOutputStream's write(byte[]) routes here, so a whole-array write counts its length
        // once.
        out.write(b, off, len);
        byteCount += len;
    }

    public long getByteCount() {
        return byteCount;
    }
}
