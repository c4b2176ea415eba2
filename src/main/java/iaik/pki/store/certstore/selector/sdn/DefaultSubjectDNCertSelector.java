package iaik.pki.store.certstore.selector.sdn;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.util.Arrays;

/**
 * This class represents the default implementation of <code>SubjectDNCertSelector</code>
 * interface. In order to select a certificate this implementation checks
 * whether its normalized subject DN matches the normalized subject DN passed in
 * to the constructor and, if constructed from a certificate, whether the SHA
 * fingerprints match as well.
 * 
 * @see iaik.asn1.structures.Name
 */
public class DefaultSubjectDNCertSelector implements DefaultCertSelector, SubjectDNCertSelector {

  /**
   * Protected constructor for setting the subject DN member variable later.
   */
  protected DefaultSubjectDNCertSelector() {//empty
  }

  /**
   * Constructs a default certificate selector that selects certificates for
   * the specified subject distinguished name. The constructor uses
   * NameUtils.getNormalizedName(subjectDN) to normalize the subject DN given.
   * To find out which name has been finally used use getNormalizedSubjectDN().
   * 
   * @param subjectDN
   *          the subjectDN to use for selecting certificates
   * @throws CertStoreException
   *              Thrown if normalization of the subject DN fails.
   * @throws NullPointerException
   *           if the specified subjectDN is <code>null</code>.
   */
  protected DefaultSubjectDNCertSelector(Name subjectDN) throws CertStoreException {
    if (null == subjectDN) {
      throw new NullPointerException("Argument \"subjectDN\" must not be null.");
    }
    try {
      // matches compares against this normalized string, not subjectDN_, so differently written
      // names that normalize alike select the same certificates.
      this.normalizedSubjectDN_ = NameUtils.getNormalizedName(subjectDN);
    }
    catch (UtilsException e) {
      throw new CertStoreException("Error normalizing subjectDN: " + e.getMessage(), null, 
          getClass().getName() + ":2");
    }
    this.subjectDN_ = subjectDN;
  }

  /**
  * Constructs a default certificate selector that distinctly identifies the
  * specified certificate by its subject DN and its SHA fingerprint.<br> 
  * 
  * @param cert
  *          the certificate to use for identifying certs
  * @throws CertStoreException
  *              Thrown if normalization of the base cert subject DN fails.
  * @throws NullPointerException
  *           if the specified certificate is <code>null</code>.
  */
  protected DefaultSubjectDNCertSelector(X509Certificate cert) throws CertStoreException {
    if (null == cert) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }
    // getSubjectDN() is declared to return a Principal; the cast assumes it is a Name.
    this.subjectDN_ = (Name) cert.getSubjectDN();
    try {
      this.normalizedSubjectDN_ = NameUtils.getNormalizedName(subjectDN_);
    }
    catch (UtilsException e) {
      throw new CertStoreException("Error normalizing subjectDN: " + e.getMessage(), null, getClass().getName() + ":1");
    }
    // Pins the selector to this certificate: another certificate with the same subject but a
    // different SHA fingerprint will not match.
    this.hash_ = cert.getFingerprintSHA();
    this.hasHash_ = true;
  }

  /**
   * Constructs a default certificate selector that selects certificates for
   * the specified subject distinguished name. The constructor parses the name
   * and uses NameUtils.getNormalizedName(subjectDN) to normalize it. To find
   * out which name has been finally used use getNormalizedSubjectDN().
   * 
   * @param subjectDN
   *          the subjectDN to use for selecting certificates
   * @throws NullPointerException
   *           if the specified subjectDN is <code>null</code>.
   */
  protected DefaultSubjectDNCertSelector(String subjectDN) throws CertStoreException {
    if (null == subjectDN) {
      throw new NullPointerException("Argument \"subjectDN\" must not be null.");
    }
    try {
      // Uses error code ":3"; the Name constructor uses ":2" and the certificate constructor ":1",
      // which tells the failure points apart.
      this.subjectDN_ = NameUtils.getName(subjectDN);
      this.normalizedSubjectDN_ = NameUtils.getNormalizedName(subjectDN_);
    }
    catch (UtilsException e) {
      throw new CertStoreException("Error normalizing subjectDN: " + e.getMessage(), null, getClass().getName() + ":3");
    }
  }

  /**
   * Computes a basic hash code of a given array.
   *
   * @param array The array to compute a basic hash code from.
   * @return The hash code of the given array (0 if array == null).
   */
  private static final int computeArrayHash(byte[] array)
  {
      // Same formula and result as Arrays.hashCode(byte[]): 0 for null, else start at 1 and apply
      // 31 * result + byte. Example: {1, 2} gives 31 * (31 * 1 + 1) + 2 = 994. Bytes are signed,
      // so 0xFF adds -1.
      int result = 0;
      if (array != null)
      {
        result = 1;
        for (int i = 0; i < array.length; i++)
        {
          result = (31 * result) + array[i];
        }
      }
      return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    else if (obj == null)
    {
      return false;
    }
    else if (!(obj instanceof DefaultSubjectDNCertSelector))
    {
      return false;
    }

    final DefaultSubjectDNCertSelector other = (DefaultSubjectDNCertSelector) obj;
    // A selector built from a certificate never equals one built from a name, even for the same
    // subject, because hasHash_ differs. Name-based selectors both have a null hash_, which
    // Arrays.equals treats as equal.
    if (this.hasHash_ != other.hasHash_)
    {
      return false;
    }
    else if (!Arrays.equals(this.hash_, other.hash_))
    {
      return false;
    }

    if (this.normalizedSubjectDN_ == null)
    {
      if (other.normalizedSubjectDN_ != null)
      {
        return false;
      }
    }
    else if (!this.normalizedSubjectDN_.equals(other.normalizedSubjectDN_))
    {
      return false;
    }

    // Both the normalized and the raw name must be equal, so two names that normalize alike but
    // differ in raw form are unequal even though they match the same certificates.
    if (this.subjectDN_ == null)
    {
      if (other.subjectDN_ != null)
      {
        return false;
      }
    }
    else if (!this.subjectDN_.equals(other.subjectDN_))
    {
      return false;
    }

    return true;
  }

  /**
   * Returns the normalized subject DN of this selector.
   */
  @Override
  public String getNormalizedSubjectDN() {
    return normalizedSubjectDN_;
  }

  /**
   * Returns the subject DN of this selector.
   */
  @Override
  public Name getSubjectDN() {
    return subjectDN_;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // prime * 1 equals prime * result here because result is still 1; 1231 and 1237 are the values
    // Boolean.hashCode uses for true and false. Every field compared in equals feeds in, keeping
    // hashCode consistent with it.
    result = (prime * 1) + ((this.hasHash_) ? 1231 : 1237);
    result = (prime * result) + computeArrayHash(this.hash_);
    result = (prime * result) + ((normalizedSubjectDN_ == null) ? 0 : normalizedSubjectDN_.hashCode());
    result = (prime * result) + ((subjectDN_ == null) ? 0 : subjectDN_.hashCode());
    return result;
  }

  /**
   * Checks whether a given X.509 certificate is matching this selector.
   *
   * @param cert The X.509 certificate to check whether it matches this selector.
   * @param tid The ID used for logging.
   * @return True if the given certificate matches this selector, otherwise false.
   * @throws CertStoreException This exception is thrown if normalization of the certificate subject DN fails.
   */
  @Override
  public boolean matches(X509Certificate cert, TransactionId tid) throws CertStoreException {
    if (null == cert) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }

    // Match the subject DN...
    boolean matchedDN = false;
    try {
      // The certificate subject is normalized the same way as the stored name, so both sides
      // compare in one form; the cast assumes the subject is a Name.
      String normalizedCertDN = NameUtils.getNormalizedName((Name) (cert.getSubjectDN()));
      // normalizedSubjectDN_ must be non-null; the empty constructor leaves it null, so a subclass
      // using it has to set the field first.
      matchedDN = normalizedSubjectDN_.equals(normalizedCertDN);
    }
    catch (UtilsException e) {
      throw new CertStoreException("Error normalizing subjectDN: " + e.getMessage(), null, getClass().getName() + ":4");
    }

    // The DN is checked first, so the fingerprint is only fetched for certificates whose subject
    // already matches.
    if (!matchedDN)
    {
      // Subject does not match.
      return false;
    }

    if (!this.hasHash_)
    {
      // Hash never defined, no further comparison necessary/possible.
      return true;
    }

    // Match the hash...
    return Arrays.equals(this.hash_, cert.getFingerprintSHA());
  }

  
  /** The normalized distinguished name. */
  protected String normalizedSubjectDN_ = null;
  /** The distinguished name. */
  protected Name subjectDN_ = null;
  /** The hash. This is used for distinct matching. */
  protected byte hash_[];
  /** Flag that determines whether or not this implementation has a hash. */
  protected boolean hasHash_ = false;

}
