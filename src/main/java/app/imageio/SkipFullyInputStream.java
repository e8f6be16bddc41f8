/*
 * Wraps a stream so that skip keeps going until n bytes are passed or the stream ends, instead of
 * stopping at the first short skip.
 */
package app.imageio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final public class SkipFullyInputStream extends FilterInputStream {
    public SkipFullyInputStream(InputStream in) {
        super(in);
    }

    @Override final public long skip(long n) throws IOException {
        long totalSkipped;
        long skipped;

        totalSkipped = 0L;
        while (totalSkipped < n) {
            skipped = this.in.skip(n - totalSkipped);
            // A zero skip does not prove the end of the stream, so one byte is read to tell: -1
            // stops the loop, otherwise that byte counts as skipped.
            if (skipped == 0L) {
                if (this.read() < 0) {
                    break;
                }
                skipped = 1L;
            }

            totalSkipped += skipped;
        }

        return totalSkipped;
    }
}
