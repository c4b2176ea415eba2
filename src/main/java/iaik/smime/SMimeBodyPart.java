package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DebugCMS;
import iaik.cms.OutputStreamHashEngine;
import iaik.cms.SecurityProvider;
import iaik.utils.InternalErrorException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * A MIME body part that writes its content in canonical form. When it belongs to signed content,
 * it also computes the message digests while writing.
 */
public class SMimeBodyPart extends MimeBodyPart
{
    private static boolean debugMode = DebugCMS.getDebugMode() && false;

    private JMailSMimeSigned signedContent = null;
    private Canonicalizer canonicalizer;
    private boolean useCanonical = true;
    private boolean written = false;
    private boolean checkForSMimeParts;


    /**
     * Create an empty <code>SMimeBodyPart</code>.
     */
    public SMimeBodyPart()
    {
        // Copies the global setting at construction time; later changes to SMimeParameters do not
        // affect existing parts.
        this.checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();
    }


    /**
     * Create an <code>SMimeBodyPart</code> for the given
     * <code>DataHandler</code> and signed content.
     *
     * @param dh a <code>DataHandler</code> encapsulating the content
     * @param sc the nested SMimeSigned Content object
     */
    SMimeBodyPart(DataHandler dh, JMailSMimeSigned sc)
    {
        this.signedContent = sc;

        // Assigns the handler directly, bypassing setDataHandler, so the multipart check is not
        // applied here.
        this.dh = dh;

        SMimeParameters.setDataHandlerCommandMap(this.dh);

        this.checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();
    }


    /**
     * Create an <code>SMimeBodyPart</code> from the given headers and
     * content.
     *
     * @param headers The Mime headers
     * @param content The content of this Part
     */
    public SMimeBodyPart(InternetHeaders headers, byte[] content)
        throws MessagingException
    {
        super(headers, content);

        this.checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();
    }


    /**
     * Set the canonicalizer to use when writing this part.
     *
     * @param canonicalizer the SMime canonicalizer
     */
    void setCanonicalizer(Canonicalizer canonicalizer)
    {
        this.canonicalizer = canonicalizer;
    }


    /**
     * Whether <code>writeTo</code> has been called on this part.
     */
    boolean isWritten()
    {
        return this.written;
    }


    /**
     * Set whether <code>setDataHandler</code> should check that a
     * multipart content is not a plain <code>MimeMultipart</code>.
     *
     * @param checkForSMimeParts specifies whether to check or not
     */
    public void checkForSMimeParts(boolean checkForSMimeParts)
    {
        this.checkForSMimeParts = checkForSMimeParts;
    }


    /**
     * Set the DataHandler for this body part. If the DataHandler is not null,
     * checking is enabled and this body part has a multipart content type
     * whose content is a <code>javax.mail.internet.MimeMultipart</code>
     * object, but neither a <code>SignedContent</code> nor an
     * <code>SMimeMultipart</code> object, an Exception is thrown.
     *
     * @param handler the datahandler to use with this body part
     * @throws javax.mail.MessagingException if the content cannot be
     *         accessed or is a plain <code>MimeMultipart</code> object
     */
    @Override
    public void setDataHandler(DataHandler handler)
        throws MessagingException
    {
        // A null handler is ignored and the previous handler stays in place.
        if (handler != null) {
            SMimeParameters.setDataHandlerCommandMap(handler);

            if (this.checkForSMimeParts) {

                // The check uses this part's Content-Type header, so the header must be set before
                // the handler.
                String mimeType = getContentType();

                if (mimeType != null && mimeType.startsWith("multipart")) {

                    Object mmo;

                    try {
                        mmo = handler.getContent();
                    } catch (IOException e) {
                        throw new MessagingException("Error accessing " +
                                "content of DataHandler: " + e.toString());
                    }

                    // Only a plain MimeMultipart is rejected; SignedContent and SMimeMultipart
                    // contents pass.
                    if (mmo instanceof MimeMultipart &&
                            !(mmo instanceof SignedContent) &&
                            !(mmo instanceof SMimeMultipart)) {
                        throw new MessagingException("Please use SMimeMultipart" +
                                " instead of MimeMultipart!");
                    }
                }
            }

            super.setDataHandler(handler);
        }
    }


    /**
     * Write the whole Part to the specified OutputStream.
     * Unless canonicalization is disabled, the content is written through
     * a <code>Canonicalizer</code>; if this part belongs to signed content,
     * the message digests are calculated while writing.
     *
     * @param out an <code>OutputStream</code> to write the data to
     */
    @Override
    public void writeTo(OutputStream out)
        throws IOException, MessagingException
    {
        // Set before writing, so a part whose write failed still counts as written, and
        // JMailSMimeSigned does not write it again.
        written = true;

        if (!this.useCanonical) {
            super.writeTo(out);
            return;
        }

        if (this.canonicalizer == null) {
            this.canonicalizer = SMimeParameters.getCanonicalizer();
        }

        String mimeType = getContentType();
        try {
            OutputStream outTee;
            OutputStreamHashEngine[] engines = null;

            if (this.signedContent != null) {
                AlgorithmID[] digestAlgorithms =
                    this.signedContent.getDigestAlgorithms();
                engines = new OutputStreamHashEngine[digestAlgorithms.length];

                SecurityProvider sp = SecurityProvider.getSecurityProvider();

                // Each hash engine wraps the stream built so far, so every engine sees the same
                // bytes. With two algorithms, writes go to engine 1, then engine 0, then out.
                for (int i = 0; i < digestAlgorithms.length; ++i) {
                    engines[i] = sp.getOutputStreamHashEngine(
                            digestAlgorithms[i], new BufferedOutputStream(out));
                    outTee = engines[i].getOutputStream();

                    out = outTee;
                }

                // In the signed case, multipart content is hashed as written, without
                // canonicalization. Other types are canonicalized before hashing.
                if (mimeType == null || !mimeType.startsWith("multipart")) {
                    String encoding = getEncoding();
                    outTee = canonicalizer.canonicalizeOutputStream(out,
                            mimeType, encoding);
                    out = outTee;
                }

                // The digests cover the whole part, headers included, as written by MimeBodyPart.
                super.writeTo(out);

                // The digests are complete only after the part has been fully written. This is why
                // the part must be written before the signatures.
                for (int i = 0; i < engines.length; ++i) {
                    this.signedContent.clearSignatures(false, true);
                    this.signedContent.setMessageDigest(digestAlgorithms[i],
                            engines[i].getHash());
                }
            } else { // not signedContent
                String encoding = getEncoding();
                // Without signed content, every type, multipart included, is canonicalized.
                outTee = canonicalizer.canonicalizeOutputStream(
                        new BufferedOutputStream(out), mimeType, encoding);
                out = outTee;

                super.writeTo(out);
            }
        } catch (NoSuchAlgorithmException e) {
            // A missing digest algorithm is reported as an unchecked internal error.
            throw new InternalErrorException(e);
        }
    }
}
