package iaik.pki.store.certstore.database;

import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * Utility class holding a Date instance and an X509Certificate.<br>
 * This class is used to store the date, a certificate was added to a store,
 * together with the certificate.
 */
public class DateAndCertificate {
    
    protected X509Certificate cert_;
    
    protected Date date_;

    /**
     * Both arguments are required and a null throws NullPointerException, so neither getter ever
     * returns null. The Date is kept by reference, not copied.
     */
    public DateAndCertificate(X509Certificate cert, Date date) {
        super();
        if (cert == null) {
            throw new NullPointerException("Argument \"cert\" must not be null.");
        }
        if (date == null) {
            throw new NullPointerException("Argument \"date\" must not be null.");
        }
        cert_ = cert;
        date_ = date;
    }
    
    public X509Certificate getCertificate() {
        return cert_;
    }
    
    public Date getDate() {
        return date_;
    }

}
