package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Signed content that, when a body part is attached, writes that part to the same stream before
 * the signed structure.
 */
public class JMailSMimeSigned extends SMimeSigned
{
    private SMimeBodyPart bodyPart;


    /**
     * Create a new <code>JMailSMimeSigned</code> object and initialize it
     * from the data read on the specified <code>InputStream</code>.
     *
     * @param in an <code>InputStream</code> to parse data from
     */
    public JMailSMimeSigned(InputStream in) throws IOException
    {
        super(in);
    }


    /**
     * Create a new <code>JMailSMimeSigned</code> object and initialize it
     * from the data read on the specified <code>InputStream</code>.
     *
     * @param in an <code>InputStream</code> to parse data from
     * @param blockSize the block size to read data
     */
    public JMailSMimeSigned(InputStream in, int blockSize)
    {
        super(in, blockSize);
    }


    /**
     * Create a new <code>JMailSMimeSigned</code> object and initialize it
     * with the specified input stream and preferred digest algorithms.
     *
     * @param inStream the input stream that supplies data to sign
     * @param digestAlgorithms the preferred digest algorithms
     */
    public JMailSMimeSigned(InputStream inStream,
                            AlgorithmID[] digestAlgorithms)
    {
        super(inStream, digestAlgorithms);
    }


    /**
     * The part that writeTo writes ahead of the signed data.
     */
    void setBodyPart(SMimeBodyPart bodyPart)
    {
        this.bodyPart = bodyPart;
    }


    /**
     * Encode the SignedContent to a byte array.
     *
     * @return the DER encoded content as byte array.
     * @exception CMSException if the array cannot be created.
     */
    public byte[] toByteArray() throws CMSException
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeTo(out);

            return out.toByteArray();
        } catch (Exception e) {
            // Only the message text of the failure is kept, not the exception itself.
            throw new CMSException(e.getMessage());
        }
    }

    /**
     * Generate signatures and write the SignedContent to the specified
     * <code>OutputStream</code>.
     *
     * @param outStream an <code>OutputStream</code> to write the data to
     * @exception IOException if writing to the stream fails or an
     * internal error occurs
     */
    @Override
    public void writeTo(OutputStream outStream) throws IOException
    {
        writeTo(outStream, blockSize_);
    }


    /**
     * Generate signatures and write the SignedContent to the specified
     * <code>OutputStream</code>.
     *
     * @param outStream an <code>OutputStream</code> to write the data to
     * @param blockSize write the data in blocks of the specified size
     * @exception IOException if writing to the stream fails or an
     * internal error occurs
     */
    @Override
    public void writeTo(OutputStream outStream, int blockSize)
        throws IOException
    {
        // Stored so that a later writeTo(out) uses the same block size.
        this.blockSize_ = blockSize;

        try {
            // The body part must be written first. Its writeTo computes the message digests and
            // stores them here before super.writeTo writes the signatures. The part is skipped if
            // it has already been written, so its bytes are not duplicated.
            if (this.bodyPart != null && !this.bodyPart.isWritten()) {
                this.bodyPart.writeTo(outStream);
            }

            super.writeTo(outStream, blockSize);
        } catch (Exception ex) {
            // Every failure, including an IOException, is rewrapped as a new IOException carrying
            // only the text.
            throw new IOException(ex.toString());
        }
    }
}
