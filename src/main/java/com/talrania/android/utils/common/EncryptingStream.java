/*
 * Wraps an input stream, passes every byte through unchanged, and feeds each byte actually read
 * into a MessageDigest of the named algorithm. Nothing here encrypts; the result is a running hash
 * of what the caller has consumed.
 */
package com.talrania.android.utils.common;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptingStream extends InputStream
{

    private final InputStream source;

    private MessageDigest digest;

    public EncryptingStream(InputStream source, String algorithm) throws NoSuchAlgorithmException
        {
        this.source = source;
        digest = MessageDigest.getInstance(algorithm);
        }

    /**
     * MessageDigest.digest() finishes the hash and resets it, so a second call covers only bytes
     * read after the first call.
     */
    public byte[] getDigest()
        {
        return digest.digest();
        }

    @Override
    public int available() throws IOException
        {
        return source.available();
        }

    @Override
    public void close() throws IOException
        {
        source.close();
        }

    @Override
    public void mark(int readlimit)
        {
        source.mark(readlimit);
        }

    @Override
    public boolean markSupported()
        {
        return source.markSupported();
        }

    @Override
    public int read() throws IOException
        {
        int value = source.read();
        if (value >= 0)
            {
            digest.update((byte) value);
            }
        return value;
        }

    @Override
    public int read(byte[] buffer) throws IOException
        {
        int length = source.read(buffer);
        // A result of -1 (end of stream) or 0 is not digested, because only positive counts carry
        // data.
        if (length > 0)
            {
            digest.update(buffer, 0, length);
            }
        return length;
        }

    @Override
    public int read(byte[] buffer, int start, int length) throws IOException
        {
        int count = source.read(buffer, start, length);
        if (count > 0)
            {
            digest.update(buffer, start, count);
            }
        return count;
        }

    @Override
    public synchronized void reset() throws IOException
        {
        source.reset();
        // The digest restarts from empty, not from the state at mark(), so after a reset it covers
        // only bytes read from then on.
        digest.reset();
        }

    @Override
    public long skip(long byteCount) throws IOException
        {
        // Skipped bytes bypass the digest and are absent from the hash.
        return source.skip(byteCount);
        }

}
