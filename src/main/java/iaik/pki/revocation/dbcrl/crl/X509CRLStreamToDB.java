/*
 * Parses a CRL from a stream while recording each revoked-certificate entry's position and encoded
 * size. It hands the position, the size and the decoded entry to a DBEntrysCRLListener. parse
 * wraps the input in a CountingDerInputStream so positions can be read. parseRevokedCertificates
 * reads positions from that wrapper, so it needs parse to have set countingStream first.
 */
package iaik.pki.revocation.dbcrl.crl;

import iaik.asn1.CodingException;
import iaik.asn1.CountingDerInputStream;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.stream.X509CRLStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;

/**
 * A CRL stream parser that writes the CRL entries into the DB.
 */
public class X509CRLStreamToDB extends X509CRLStream {
    private DBEntrysCRLListener listener;

    private CountingDerInputStream countingStream;

    public X509CRLStreamToDB(final DBEntrysCRLListener listener) {
        super(listener);
        this.listener = listener;
    }


    @Override
    public void parse(InputStream in) throws IOException, CRLException {
        countingStream = new CountingDerInputStream(in);
        super.parse(countingStream);
    }


    /**
     * Loops until nextTag returns -1. The position read before decoding is the start, and the
     * position after decoding gives the size as end + 1 - start. For a start of 150 and an end of
     * 200, the size is 51. The offset and size are passed before revokedCertificate because the
     * listener copies them into the entry during that call.
     */
    public void parseRevokedCertificates(DerInputStream derIn) throws CRLException {
        RevokedCertificate rc;
        int offeset;
        int crlEntrySize;
        try {
            while (derIn.nextTag() != -1) {
                // Offset is the position of the element inside the whole stream.
                offeset = countingStream.getPos();
                rc = new RevokedCertificate(DerCoder.decode(derIn));
                // The size is calculated from the positions before and after the entry.
                crlEntrySize = (countingStream.getPos() + 1) - offeset;
                this.listener.setFileOffsetAndSize(offeset, crlEntrySize);
                this.listener.revokedCertificate(rc);
            }
        } catch (CodingException ce) {
            throw new CRLException("Problem decoding a revoked Certificate from the Stream", ce
                    .getCause());
        } catch (X509ExtensionException e) {
            throw new CRLException("Problem getting the Extensions of a revoked Certificate", e.getCause());
        }
    }

}
