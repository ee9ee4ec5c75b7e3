/*
 * Output stream wrapper that forwards writes, flushes and closes to the wrapped stream and adds
 * each written byte to the public count.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream {
    public int count = 0;
    private OutputStream out;

    public CountingOutputStream(OutputStream out) {
        this.out = out;
    }

    public final void flush() throws IOException {
        this.out.flush();
    }

    public final void close() throws IOException {
        this.out.close();
    }

    public final void write(int b) throws IOException {
        this.out.write(b);
        ++this.count;
    }

    /**
     * Delegates to the three-argument write so the whole array is counted exactly once.
     */
    public final void write(byte[] b) throws IOException {
        this.write(b, 0, b.length);
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        this.out.write(b, off, len);
        this.count += len;
    }
}
