/*
 * Gathers S/MIME helpers: MIME parsing and header copying, buffering of message content in memory
 * or in a temporary file, building the standard signed attributes, and reading email addresses
 * from a certificate. The attribute builders are a chain of overloads that all end in the
 * five-argument makeStandardAttributes. Arguments left out become null, false and the CMS data
 * content type, and the array variants just convert the resulting Attributes. bufferContent hands
 * large content to SharedFileInputStream, which deletes its temporary file when finalized. The
 * class keeps no state besides a debug flag and cannot be instantiated.
 */
package iaik.smime;

import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.MSOEEncryptionKeyPreference;
import iaik.smime.attributes.SMIMECapabilities;
import iaik.smime.attributes.SMIMECapability;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.LineInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectAltName;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.util.SharedByteArrayInputStream;

/**
 * A collection of useful methods.
 */
public class SMimeUtil {
    
    private static boolean debug = false;
    static {
        debug = DebugCMS.getDebugMode() && debug;
    }
    
    private SMimeUtil() { }
    
    /**
     * Strips only trailing spaces and tabs, so other whitespace such as CR stays. Null comes back
     * as null, and a string with nothing to strip is returned as the same instance rather than a
     * substring.
     */
    static String trimTrailingWhitespace(String s) {
        if (s == null) {
            return s;
        } 
        int i = s.length();
        // Walks backward from the end; for "abc \t" the loop stops at i = 3 and the result is
        // "abc".
        for(; i > 0; i--) {
            char c = s.charAt(i - 1);
            if (c != ' ' && c != '\t') {
                break;
            }
        }
        if (i == s.length()) {
            return s;
        } 
        return s.substring(0, i);
    }
    
    /**
     * Consumes lines until one equals "--" plus the boundary, ignoring trailing spaces and tabs on
     * both sides. The matching line is consumed as well, so reading continues at the line after
     * it.
     */
    static void skipToBoundary(LineInputStream in, String boundary) {
        boundary = "--" + SMimeUtil.trimTrailingWhitespace(boundary);
        try {
            while (!SMimeUtil.trimTrailingWhitespace(in.readLine()).equals(boundary));
        } catch(NullPointerException e) {
            // Reached for example when readLine yields null: trimTrailingWhitespace passes null
            // through and equals then fails, so input that ends without a match is reported as a
            // bad boundary.
            throw new NullPointerException("Invalid boundary?");
        }
    }
    
    static MimeMessage parseMimeMessage(InputStream in) throws IOException {
        try {
            // A null session is passed, so parsing uses no session properties; a
            // MessagingException becomes an IOException that keeps only its text.
            return new MimeMessage(null, in);            
        } catch(MessagingException e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * Buffers the content of the given InputStream.
     * 
     * @param in
     *            The InputStream whose content shall be buffered.
     * 
     * @return An InputStream with the (buffered) content.
     */
    static  InputStream bufferContent(InputStream in)
          throws IOException
    {
        // One byte more than the maximum lets the loop tell content of exactly the maximum size
        // from larger content. With a maximum of 10, a 10-byte stream ends with read returning -1
        // and stays in memory, while an 11-byte stream fills all 11 slots without seeing -1 and
        // goes to a file.
        byte[] buffer = new byte[iaik.smime.SMimeParameters.getMaxBufSize() + 1];
        int len = 0;
        int totalLen = 0;
        
        // Stops at end of stream or when the buffer is full; a read that returns zero bytes simply
        // loops again.
        while (len != -1 && totalLen < buffer.length)
        {
            len = in.read(buffer, totalLen, buffer.length - totalLen);
            if (len > 0) {
                totalLen += len;
            }
        }
        
        InputStream buf;
        // len is not -1 only when the buffer filled before the end, so the whole array is valid
        // content. It is written first, and the rest of the stream is then copied behind it,
        // reusing the same array as scratch space.
        if (len != -1)
        {
            File tmpFile = iaik.smime.SMimeParameters.createTempFile();
            if (debug) {
                System.out.println("Write signed content to temp file: " + tmpFile.getPath());
            }
            OutputStream tmpFileOut = null;
            try
            {
                tmpFileOut = new BufferedOutputStream(new FileOutputStream(tmpFile));
                tmpFileOut.write(buffer);
		Util.copyStream(in, tmpFileOut, buffer);
                tmpFileOut.flush();
                // The reading stream is opened after flush so it sees all written data; the flag
                // set next removes the file when that stream is finalized.
                buf = new SharedFileInputStream(tmpFile);
                ((SharedFileInputStream)buf).setDeleteOnFinalize(true);
            }
            catch (IOException ex)
            {
		// Only the cause's message is kept, together with the temp file name.
		throw new IOException("Error writing to tmp file " + tmpFile.getName() + ": " + ex.getMessage());
            }
            finally
            {
                if (tmpFileOut != null)
                {
                    try
                    {
                        // Only the writer is closed here, and errors on close are ignored.
                        tmpFileOut.close();
                    }
                    catch (IOException ex) { }
                }
            }
        }
        else
        {
            // Small content stays in memory; only the first totalLen bytes of the array are
            // exposed.
            buf = new SharedByteArrayInputStream(buffer, 0, totalLen);
        }
	
        return buf;
    }
    
    /**
     * Copies all headers of the given headers object to the specified mime part.
     * 
     * @param part
     *            The part to write the header to.
     * 
     * @param headers
     *            The headers to copy.
     * 
     * @param flush
     *            Whether the changes of a MimeMessage should be saved afterwards or not.
     */
    static void copyHeaders(MimePart part, InternetHeaders headers, boolean flush) throws MessagingException {
        // A null part, null headers or an empty header set leave the part untouched, and
        // saveChanges is not called.
        if ((part == null) || (headers == null)) {
            return;
        }

        Enumeration oldHeaders = headers.getAllHeaders();
        if (!oldHeaders.hasMoreElements()) {
            return;
        }

        /* remove old headers */
        for (; oldHeaders.hasMoreElements();) {
            // All names are removed in a first pass before anything is added, so that several
            // source headers sharing one name all survive. Removing and adding in a single pass
            // would delete values copied just before.
            Header header = (Header)oldHeaders.nextElement();
            part.removeHeader(header.getName());
        }
        /* copy headers */
        for (oldHeaders = headers.getAllHeaders(); oldHeaders.hasMoreElements();) {
            Header h = (Header)oldHeaders.nextElement();
            part.addHeader(h.getName(), h.getValue());
        }
        // saveChanges runs only when requested and only on a MimeMessage.
        if (flush && (part instanceof MimeMessage)) {
            // MimeBodyPart does not have such a method
            ((MimeMessage)part).saveChanges();
        }
    }
    
    /**
     * No receiver key, no Outlook attribute, and the CMS data content type.
     */
    public static Attribute[] createStandardAttributes() throws SMimeException {
        return createStandardAttributes(null, false, ObjectID.cms_data);
    }
    
    public static Attribute[] createStandardAttributes(CertificateIdentifier receiverKeyId, boolean useOutlook)
            throws SMimeException
    {
        return createStandardAttributes(receiverKeyId, useOutlook, ObjectID.cms_data);
    }
    
    public static Attribute[] createStandardAttributes(CertificateIdentifier receiverKeyId, boolean useOutlook,
            ObjectID contentType) throws SMimeException {
        return makeStandardAttributes(receiverKeyId, useOutlook, contentType).toArray();
    }
    
    public static Attribute[] createStandardAttributes(X509Certificate[] signerCertificates,
            AlgorithmID digestAlgorithm, CertificateIdentifier receiverKeyId,
            boolean useOutlook, ObjectID contentType) throws SMimeException {
        return makeStandardAttributes(signerCertificates, digestAlgorithm, receiverKeyId, useOutlook, contentType)
            .toArray();
    }
    
    public static Attributes makeStandardAttributes() throws SMimeException {
        return makeStandardAttributes(null, false, ObjectID.cms_data);
    }
    
    public static Attributes makeStandardAttributes(CertificateIdentifier receiverKeyId, boolean useOutlook)
    throws SMimeException
    {
        return makeStandardAttributes(receiverKeyId, useOutlook, ObjectID.cms_data);
    }
    
    public static Attributes makeStandardAttributes(CertificateIdentifier receiverKeyId, boolean useOutlook,
            ObjectID contentType) throws SMimeException {
        return makeStandardAttributes(null, null, receiverKeyId, useOutlook, contentType);
    }
    
    public static Attributes makeStandardAttributes(X509Certificate[] signerCertificates,
            AlgorithmID digestAlgorithm, CertificateIdentifier receiverKeyId,
            boolean useOutlook, ObjectID contentType) throws SMimeException {
        // Attributes are added in a fixed order: content type, signing time, capabilities, then
        // the optional signing certificate and encryption key preferences.
        Attributes attributes = new Attributes();
        try {
            attributes.addAttribute(new Attribute(new CMSContentType(contentType)));
            attributes.addAttribute(new Attribute(new SigningTime()));
            attributes.addAttribute(new Attribute(makeSMIMECapabilitiesAttribute()));
            if ((signerCertificates != null) && (signerCertificates.length > 0)) {
                // A null or SHA-1 digest selects the version 1 SigningCertificate; any other
                // digest, e.g. SHA-256, selects SigningCertificateV2. Nothing is added when no
                // signer certificates are given.
                if ((digestAlgorithm == null) || AlgorithmID.sha1.equals(digestAlgorithm)) {
                    attributes.addAttribute(new Attribute(new SigningCertificate(signerCertificates, true)));
                } else {
                    attributes.addAttribute(new Attribute(new SigningCertificateV2(signerCertificates, true)));
                }
            }
            if (receiverKeyId != null) {
                attributes.addAttribute(new Attribute(new SMIMEEncryptionKeyPreference(receiverKeyId)));
                // key id type 0: issuer and serial number
                if (useOutlook && (receiverKeyId.getKeyIdType() == 0)) {
                    // This attribute is added only in Outlook mode and only for key id type 0. The
                    // cast relies on type 0 identifiers being IssuerAndSerialNumber instances.
                    attributes.addAttribute(new Attribute(
                            new MSOEEncryptionKeyPreference((IssuerAndSerialNumber)receiverKeyId)));
                }
            }
        } catch(Exception e) {
            // Any failure while building an attribute is wrapped, keeping only its text, and no
            // partial set is returned.
            throw new SMimeException("Error adding attribute: " + e.toString());
        }
        return attributes;
    }
    
    public static SMIMECapabilities makeSMIMECapabilitiesAttribute() {
        // Seven capabilities in a fixed order, from AES-256 down to 40-bit RC2. RC2 appears three
        // times, and its INTEGER parameter gives the key length in bits (128, 64, 40); the other
        // ciphers carry no parameters.
        SMIMECapability[] capabilities = new SMIMECapability[7];
        capabilities[0] = new SMIMECapability(AlgorithmID.aes256_CBC.getAlgorithm());
        capabilities[1] = new SMIMECapability(AlgorithmID.aes128_CBC.getAlgorithm());
        capabilities[2] = new SMIMECapability(AlgorithmID.des_EDE3_CBC.getAlgorithm());
        capabilities[3] = new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
        capabilities[3].setParameters(new INTEGER(128));
        //This may be used for smaller RC2 keys
        capabilities[4] = new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
        capabilities[4].setParameters(new INTEGER(64));
        capabilities[5] = new SMIMECapability(AlgorithmID.des_CBC.getAlgorithm());
        capabilities[6] = new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
        capabilities[6].setParameters(new INTEGER(40));

        return new SMIMECapabilities(capabilities);
    }

    /**
     * Returns all email addresses (in lower case) contained in the subject DN and
     * in the rfc822Name entries of the SubjectAltName extension of the given certificate.
     *
     * @param cert the X.509 certificate to get the email addresses from
     * @return the email addresses found, an empty array if there are none
     */
    public static String[] getEmailAddresses(X509Certificate cert) {
        Vector emailAddresses = new Vector();
        // first get all email address(es) from subjectName (DN)
        Name subjectName = (Name)cert.getSubjectDN();
        if (subjectName != null) {
            // Null or empty RDN values are skipped, and all others are lowercased.
            String[] nameEMails = subjectName.getRDNs(ObjectID.emailAddress);
            if (nameEMails != null) {
                for (int i = 0; i < nameEMails.length; i++) {
                    if ((nameEMails[i] != null) && nameEMails[i].length() > 0) {
                        emailAddresses.addElement(nameEMails[i].toLowerCase());
                    }
                }
            }
        }
        // Any failure while reading or decoding the SubjectAltName is swallowed, so the addresses
        // already taken from the DN are still returned.
        try {
            SubjectAltName san = (SubjectAltName)cert.getExtension(SubjectAltName.oid);
            if (san != null) {
                for (Enumeration en = san.getGeneralNames().getNames(); en.hasMoreElements(); ) {
                    GeneralName name = (GeneralName)en.nextElement();
                    if (name.getType() == GeneralName.rfc822Name) {
                        String genName = (String)name.getName();
                        if (genName != null && genName.length() > 0) {
                            // There is no duplicate check, so an address found in both the DN and
                            // the extension appears twice.
                            emailAddresses.addElement(genName.toLowerCase());
                        }
                    }
                }
            }
        } catch(Exception e) {}
        // DN addresses come first, then extension addresses, each group in the order found.
        String[] allAddresses = new String[emailAddresses.size()];
        emailAddresses.copyInto(allAddresses);
        return allAddresses;
    }
}
