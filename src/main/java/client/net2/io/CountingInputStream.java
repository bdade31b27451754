/*
 * Passes reads and skips to the wrapped stream and adds up how many bytes they consumed.
 */
package client.net2.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Counts the bytes read or skipped through it.
 */
public class CountingInputStream extends FilterInputStream {
    private long byteCount;

    public CountingInputStream(@NotNull final InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        // End of stream returns -1, which is not counted.
        final int b = in.read();
        if (b >= 0) {
            byteCount++;
        }
        return b;
    }

    @Override
    public int read(@NotNull final byte[] b, final int off, final int len) throws IOException {
        // A -1 at end of stream or a 0 from an empty read adds nothing. FilterInputStream's
        // read(byte[]) routes here, so whole-array reads are counted too.
        final int n = in.read(b, off, len);
        if (n > 0) {
            byteCount += n;
        }
        return n;
    }

    @Override
    public long skip(final long n) throws IOException {
        final long skipped = in.skip(n);
        byteCount += skipped;
        return skipped;
    }

    public long getByteCount() {
        return byteCount;
    }
}
