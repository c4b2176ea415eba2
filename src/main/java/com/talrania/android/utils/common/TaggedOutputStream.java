/*
 * Wraps an output stream and hashes every byte written, using a MessageDigest of the named
 * algorithm, while passing the data through unchanged.
 */
package com.talrania.android.utils.common;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TaggedOutputStream extends OutputStream
{

    private final OutputStream target;

    private MessageDigest digest;

    public TaggedOutputStream(OutputStream target, String algorithm) throws NoSuchAlgorithmException
        {
        this.target = target;
        digest = MessageDigest.getInstance(algorithm);
        }

    public byte[] getDigest()
        {
        // Finishing the hash resets it, so a later call covers only bytes written since this one.
        return digest.digest();
        }

    public FileDescriptor getFileDescriptor() throws IOException
        {
        FileDescriptor result;
        // Only a FileOutputStream target exposes a descriptor; any other target gives null.
        if (target instanceof FileOutputStream)
            {
            FileOutputStream fos = (FileOutputStream) target;
            result = fos.getFD();
            }
        else
            {
            result = null;
            }
        return result;
        }

    @Override
    public void close() throws IOException
        {
        target.close();
        }

    @Override
    public void flush() throws IOException
        {
        target.flush();
        }

    @Override
    public void write(int value) throws IOException
        {
        // The target is written before the digest is updated, so a write that throws leaves those
        // bytes out of the hash.
        target.write(value);
        digest.update((byte) value);
        }

    @Override
    public void write(byte[] buffer) throws IOException
        {
        target.write(buffer);
        // The whole array is digested, matching the whole-array write to the target.
        digest.update(buffer);
        }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException
        {
        target.write(buffer, offset, count);
        digest.update(buffer, offset, count);
        }

}
