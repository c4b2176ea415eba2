/*
 * Declares the operations a certificate database table offers: store a certificate under a subject
 * DN, select certificates with a DBCertSelector, and remove certificates by subject DN, returning
 * an int.
 */
package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

public interface DBStoreTable {

    public void storeCertificate(X509Certificate x509Certificate,
        String subjectDN, TransactionId id) throws DBStoreException;

    public X509Certificate[] getCertificates(DBCertSelector sel, 
        TransactionId id) throws DBStoreException;

    public int removeCertificate(String subjectDN, TransactionId id) 
        throws DBStoreException;

}
