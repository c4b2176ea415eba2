package iaik.pki.store.certstore.selector.is;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * Default implementation of an IssuerSerialCertSelector.
 * <p>This implementation compares the normalized issuer (name)
 * and the serial number of X.509 certificates with the values
 * given to this selector.</p>
 *
 */
public class DefaultIssuerSerialCertSelector
implements DefaultCertSelector, IssuerSerialCertSelector {

  /**
   * Creates a default issuer serial cert selector object without
   * issuer and serial number.
   * Only sub classes should call this constructor.
   */
  protected DefaultIssuerSerialCertSelector() {
  } // Constructor0



  /**
   * Creates a default issuer serial cert selector object by
   * passing in the issuer and serial number to search for.
   * 
   * @param   issuer
   *                <code>iaik.asn1.structures.Name</code> representing issuerDN to search for.
   *
   * @param   serialNumber
   *                <code>java.math.BigInteger</code>
   *                representing serial number to search for.
   *
   * @throws  CertStoreException 
   *                if the normalization of the issuer (name) failed.
   *
   * @throws  NullPointerException
   *                if issuer (name) or serialnumber is null
   */
  protected DefaultIssuerSerialCertSelector(Name issuer, BigInteger serialNumber) throws CertStoreException {
    // Both arguments are checked before any field is set.
    if(issuer == null) {
      throw new NullPointerException(
          "Argument \"issuerDN\" must not be null");
    } // if

    if(serialNumber == null) {
      throw new NullPointerException(
           "Argument \"serialNumber\" must not be null");
    }

    // Remember the serial number.
    serialNumber_ = serialNumber;

    // Normalizing lets issuer names that differ only in form compare equal in matches.
    try{
      // Remember the normalized issuers name.
      issuer_ = NameUtils.getNormalizedName(issuer);
    } // try
    catch(UtilsException ue) {
      // The ":1" suffix marks this constructor; ":2" and ":3" mark the string constructor and
      // matches.
      throw new CertStoreException(
          "Error parsing IssuerDN: "+issuer.getName()+".", null, this.getClass().getName()+":1");
    } // catch(UtilsException)
  } // Constructor2

  /**
   * Creates a default issuer serial cert selector object by
   * passing in the issuer and serial number to search for.
   * 
   * @param   issuer
   *                a <code>String</code> representing 
   *                the issuer to be searched for.
   *
   * @param   normalized
   *                indicates whether <code>java.lang.String</code> representing 
   *                issuer is normalized.
   * 
   * @param   serialNumber
   *                a <code>java.math.BigInteger</code>
   *                representing the serial number to be searched for.
   *
   * @throws  CertStoreException 
   *                if the normalization of the issuer (name) failed.
   *
   * @throws  NullPointerException
   *                if issuer (name) or serialnumber is null
   */
  protected DefaultIssuerSerialCertSelector(String issuer, boolean normalized, BigInteger serialNumber)
  throws CertStoreException {
    if(issuer == null) {
        throw new NullPointerException(
            "Argument \"issuerDN\" must not be null");
    } // if

    if(serialNumber == null) {
       throw new NullPointerException(
            "Argument \"serialNumber\" must not be null");
    }

    // Remember the serial number.
    serialNumber_ = serialNumber;

    // When normalized is true the string is taken as is; it must already be in the form
    // NameUtils.getNormalizedName produces, or matches will not find the certificate.
    if (normalized) {
      issuer_ = issuer;
    } else {
      try {
        // Remember the normalized issuers name.
        issuer_ = NameUtils.getNormalizedName(issuer);
      } // try
      catch(UtilsException ue) {
        // ":2" identifies a failure in the string constructor.
        throw new CertStoreException(
            "Error normalizing issuer:"+issuer, null, this.getClass().getName()+":2");
      } // catch(UtilsException)
    }
  } // Constructor3

  /**
   * Gets the normalized issuer (name) to search for issuer serial.
   * 
   * @return  the wrapped normalized issuer (name).
   */
  public String getNormalizedIssuer() {
    return issuer_;
  } // getNormalizedIssuer

  /**
   * Gets the <code>java.math.BigInteger</code> representing the serial number to search for.
   * 
   * @return  the wrapped serial number.
   */
  public BigInteger getSerialNumber() {
    return serialNumber_;
  } // getSerialNumber


  /**
   * Checks whether the certificate fits the criterion
   * passed in in the constructor.
   * 
   * @param   certificate
   *                  the certificate to be tested.
   * @param   transactionId
   *        currently not used.
   * @return  true if the certificate fits the 
   *          passed in criteria.
   *
   * @throws  CertStoreException
   *                if the normalization of the issuer (name) in certificate failed.
   *
   * @throws  NullPointerException
   *                if certificate is null
   */
  public boolean matches(X509Certificate certificate, TransactionId transactionId)
       throws CertStoreException {
       if(certificate == null) {
         throw new NullPointerException(
           "Argument \"cert\" must not be null.");
       } // if
    try {
      // The certificate issuer goes through the same normalization so both sides are compared in
      // one form; the cast requires getIssuerDN to return an iaik Name.
      String certificateIssuer =
          NameUtils.getNormalizedName((Name)certificate.getIssuerDN());
      BigInteger certificateSerialNumber = certificate.getSerialNumber();
      // Both issuer and serial must be equal; BigInteger.equals compares numeric value, so 0x0A
      // and 10 match.
      return ( certificateIssuer.equals(issuer_) 
          && ( certificateSerialNumber.equals(serialNumber_) ) );
    } catch (UtilsException ue) {
        // ":3" identifies a failure while normalizing the certificate's issuer.
        throw new CertStoreException(
          "Error normalizing certificate issuer(" + 
          certificate.getIssuerDN().getName() + ").", 
          null, 
          this.getClass().getName()+":3");
      }
  } // matches(X509Certificate, TransactionId)
  
  /**
   * Both fields are set only in the constructors; the no-argument constructor leaves them null for
   * subclasses to fill.
   */
  protected BigInteger serialNumber_;
  protected String issuer_;
  
} // DefaultIssuerSerialCertSelector
