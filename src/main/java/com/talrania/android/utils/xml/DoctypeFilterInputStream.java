/*
 * Wraps an XML byte stream and makes read throw DoctypeException once the bytes "<!DOCTYPE "
 * appear, either inside one chunk or split across two reads. Each read passes the bytes it
 * returned to scanForDoctype. That method searches the chunk, then a window joining the previous
 * tail to the chunk's start. Because the tail carries state between reads, every read must go
 * through this object in order. Every other method delegates unchanged to the source.
 */
package com.talrania.android.utils.xml;

import com.talrania.android.utils.common.KmpSearch;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class DoctypeFilterInputStream extends InputStream {

    public static class DoctypeException extends IOException {

        public DoctypeException() {
            super("Stream contains external DocType Declaration");
        }

    }

    /**
     * The match is on exact bytes, case-sensitive, and includes the trailing space.
     */
    private static final byte[] DOCTYPE_PREFIX = "<!DOCTYPE ".getBytes(Charsets.UTF_8);
    private static final int DOCTYPE_LENGTH = DOCTYPE_PREFIX.length;
    private final InputStream source;
    /**
     * window holds the old tail followed by the new chunk's start; tail keeps the last
     * DOCTYPE_LENGTH bytes seen.
     */
    private final byte[] window = new byte[DOCTYPE_LENGTH * 2];
    private final byte[] tail = new byte[DOCTYPE_LENGTH];

    public DoctypeFilterInputStream(final InputStream sourceStream) {
        source = sourceStream;
    }

    private void scanForDoctype(final byte[] item) throws DoctypeException {
        if (KmpSearch.indexOf(item, DOCTYPE_PREFIX) >= 0) {
            // <!DOCTYPE found within buffer
            throw new DoctypeException();
        } else {
            // otherwise scan boundaries for <!DOCTYPE tag

            // concatenate last part of previous item and scan over boundaries
            int tailFragmentLength = item.length > DOCTYPE_LENGTH ? DOCTYPE_LENGTH : item.length;
            System.arraycopy(this.tail, 0, this.window, 0, DOCTYPE_LENGTH);
            System.arraycopy(item, 0, this.window, DOCTYPE_LENGTH, tailFragmentLength);

            if (KmpSearch.indexOf(this.window, DOCTYPE_PREFIX) >= 0) {
                // <!DOCTYPE spans the buffer boundary
                throw new DoctypeException();
            }

            // store last fragment of item for next boundary detection
            int startFragment = item.length > (DOCTYPE_LENGTH) ? item.length - DOCTYPE_LENGTH : 0;
            // Keeps the tail equal to the stream's last 10 bytes. A long chunk replaces the tail
            // outright; a 3-byte chunk shifts tail[3..9] into tail[0..6] and then fills
            // tail[7..9].
            tailFragmentLength = Math.min(item.length, DOCTYPE_LENGTH);
            final int moveLength = DOCTYPE_LENGTH - tailFragmentLength;
            if (moveLength > 0) {
                System.arraycopy(this.tail, tailFragmentLength, this.tail, 0, moveLength);
            }
            System.arraycopy(item, startFragment, this.tail, moveLength, tailFragmentLength);
        }
    }

    @Override
    public int available() throws IOException {
        return this.source.available();
    }

    @Override
    public void close() throws IOException {
        this.source.close();
    }

    @Override
    public void mark(int readlimit) {
        this.source.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return this.source.markSupported();
    }

    @Override
    public int read() throws IOException {
        final int bytesRead = this.source.read();
        // At end of stream (-1), an empty array is scanned and the tail stays unchanged.
        this.scanForDoctype(bytesRead < 0 ? new byte[]{} : new byte[]{(byte) bytesRead});
        return bytesRead;
    }

    @Override
    public int read(byte[] items) throws IOException {
        final int bytesRead = this.source.read(items);
        // Only the bytesRead bytes just filled are scanned; -1 gives an empty copy.
        this.scanForDoctype(Arrays.copyOf(items, Math.max(bytesRead, 0)));
        return bytesRead;
    }

    @Override
    public int read(byte[] items, int off, int len) throws IOException {
        final int bytesRead = this.source.read(items, off, len);
        this.scanForDoctype(Arrays.copyOfRange(items, off, off + Math.max(bytesRead, 0)));
        return bytesRead;
    }

    @Override
    public synchronized void reset() throws IOException {
        this.source.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return this.source.skip(byteCount);
    }

}
