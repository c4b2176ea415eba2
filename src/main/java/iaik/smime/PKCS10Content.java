package iaik.smime;

import iaik.cms.DebugCMS;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
 * A certificate request carried as a MIME attachment named smime.p10.
 */
public class PKCS10Content
{
    /**
     * The trailing "&& false" keeps this flag false whatever DebugCMS returns.
     */
    private static boolean debugMode = DebugCMS.getDebugMode() && false;

    private ContentType contentType;
    private CertificateRequest certRequest;


    /**
     * Create a new <code>PKCS10Content</code> object.
     */
    public PKCS10Content()
    {
        this.contentType = new ContentType("application", SMimeParameters.pkcs10MimeType,
                null);
        this.contentType.setParameter("name", "smime.p10");
    }


    /**
     * Create a new <code>PKCS10Content</code> object and initialize it
     * from the given <code>DataSource</code>.
     *
     * @param dataSource the <code>DataSource</code> to read from
     */
    public PKCS10Content(DataSource dataSource)
    {
        this();

        try {
            try {
                this.certRequest =
                    new CertificateRequest(dataSource.getInputStream());
            } catch (PKCSParsingException e) {
                // A parse failure is turned into an IOException and rethrown undeclared through
                // sneakyThrow.
                throw new IOException(e.getMessage());
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }


    /**
     * Get the certificate request used for this PKCS#10 object.
     *
     * @return the CertificateRequest
     */
    public CertificateRequest getCertRequest()
    {
        return this.certRequest;
    }


    /**
     * Get the content type.
     *
     * @return the content type
     */
    public String getContentType()
    {
        return this.contentType.toString();
    }


    /**
     * Set the certificate request of this content.
     *
     * @param certRequest the certificate request
     */
    public void setCertRequest(CertificateRequest certRequest)
    {
        this.certRequest = certRequest;
    }


    /**
     * Set the MIME headers for the specified <code>Part</code> according
     * to this S/MIME content.
     *
     * @param part a <code>Part</code> to set headers for
     */
    public void setHeaders(Part part)
    {
        try {
            part.setDisposition(Part.ATTACHMENT);
            part.setFileName("smime.p10");
            part.setHeader("Content-Transfer-Encoding", "base64");
        } catch (MessagingException msgError) {
                throw new InternalErrorException(msgError);
        }
    }


    /**
     * Write the <code>CertificateRequest</code> to the given
     * <code>OutputStream</code>.
     *
     * @param outStream an <code>OutputStream</code> to write the data to
     */
    public void writeTo(OutputStream outStream) throws IOException
    {
        // Requires a certificate request from the DataSource constructor or setCertRequest.
        // Otherwise certRequest is null here.
        certRequest.writeTo(outStream);
    }


    /**
     * Rethrow the given throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
