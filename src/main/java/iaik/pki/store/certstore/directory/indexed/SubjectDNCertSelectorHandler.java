/*
 * Hands out subject-DN selectors for the "indexeddirectory" store type; each overload wraps its
 * input in an IndexedSubjectDNCertSelector, which computes its index key through SubjectDNIndexer
 * so the store can look up candidate files in its "subjectdn" table before calling matches.
 */
package iaik.pki.store.certstore.directory.indexed;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector;
import iaik.x509.X509Certificate;

public class SubjectDNCertSelectorHandler
implements iaik.pki.store.certstore.selector.sdn.
    SubjectDNCertSelectorHandler
{

    /**
     * @throws CertStoreException 
     * @see iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorHandler#
     * getCertSelector(iaik.asn1.structures.Name)
     */
    @Override
    public SubjectDNCertSelector getCertSelector(final Name subjectDN)
    throws CertStoreException
    {
        // Index key comes from the given Name.
        return new IndexedSubjectDNCertSelector(subjectDN);
    }

    /**
     * @throws CertStoreException 
     * @see iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorHandler#
     * getCertSelector(iaik.x509.X509Certificate)
     */
    @Override
    public SubjectDNCertSelector getCertSelector(final X509Certificate cert)
    throws CertStoreException
    {
        // Index key comes from the subject DN that the superclass takes from the certificate.
        return new IndexedSubjectDNCertSelector(cert);
    }

    /**
     * @throws CertStoreException 
     * @see iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorHandler#
     * getCertSelector(java.lang.String)
     */
    @Override
    public SubjectDNCertSelector getCertSelector(final String subjectDN)
    throws CertStoreException
    {
        // The string goes straight to the indexer's string overload, so the key is computed
        // without first building a Name here.
        return new IndexedSubjectDNCertSelector(subjectDN);
    }

    /**
     * @see iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorHandler#
     * getSupportedType()
     */
    @Override
    public String getSupportedType()
    {
        // Same type string the store passes to SubjectDNCertSelectorFactory when it converts a
        // default selector.
        return "indexeddirectory";
    }
}
