package iaik.pki;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * SimplePKI is a simple facade of the iaikPKI API. You can use this class just to
 * validate certificates.
 */
public class SimplePKI {

  /**
   * configuration used by the Instances.
   */
  protected static PKIConfiguration configuration_ = null;

  /**
   * PKIProfile.
   */
  protected PKIProfile profile_ = null;

  /**
   * transaction id used for this instance, may be null.
   */
  protected TransactionId tid_ = null;

  /**
   * Constructs a "SimplePKI"  with default configuration.
   * @param tid the transactionId for this instance.
   * @throws PKIException in case of an error.
   */
  public SimplePKI (TransactionId tid) throws PKIException {
    tid_ = tid;
    // configuration_ is static, so building any instance replaces the configuration used by every
    // other instance and by the static methods' finally blocks. This one has no cert store
    // parameters.
    configuration_ = new DefaultPKIConfiguration(new CertStoreParameters[]{});
    // Initialization runs on every construction, with a default logger configuration.
    Configurator.init(configuration_, new DefaultLoggerConfig(), tid_);
  }

  /**
   * Constructs a "SimplePKI". The configuration specified with the
   * second parameter is used for all instances of this class.
   * @param tid the transactionId for this instance (may be null).
   * @param config the configuration.
   * @throws PKIException in case of an error.
   */
  public SimplePKI (TransactionId tid, PKIConfiguration config) throws PKIException{
    tid_ = tid;
    if (config == null) {
      throw new NullPointerException("Configuration must not be null.");
    }
    // Shared by all instances; the last constructor or setConfiguration call wins.
    configuration_ = config;
    Configurator.init(configuration_, new DefaultLoggerConfig(), tid_);
  }

  /**
   * Checks if the certificate "cert" is valid according to the trust anchors "anchors"
   * at a certain point in time "time".
   * @param tid the transactionId for this calculation may be null.
   * @param time the point in time to validate the certificates.
   * @param anchors the trusted set of certificates (trust anchors). May be null.
   * @param additionalCerts further certificates handed to the PKI module.
   * @param cert the X.509 certificate to validate.
   * @param checkedCRLs handed to the PKI module, may be null.
   * @return true if the certificate can be validated.
   * @throws PKIException in case the certificate could not be validated.
   */
  public static boolean isCertificateValid(TransactionId tid, Date time,
      X509Certificate[] anchors, X509Certificate[] additionalCerts,
      X509Certificate cert, boolean[] checkedCRLs) throws PKIException {

    PKIResult result = validateCertificate(tid, time, anchors, additionalCerts, cert, checkedCRLs);
    return result.isCertificateValid();
  }

  /**
   * Checks if the certificate "cert" is valid according to the trust anchors "anchors"
   * at the current point in time.
   * @param tid the transactionId for this calculation may be null.
   * @param anchors the trusted set of certificates (trust anchors). May be null.
   * @param additionalCerts further certificates handed to the PKI module.
   * @param cert the X.509 certificate to validate.
   * @return true if the certificate can be validated.
   * @throws PKIException in case the certificate could not be validated.
   */
  public static boolean isCertificateValid(TransactionId tid, X509Certificate[] anchors,
      X509Certificate[] additionalCerts, X509Certificate cert) throws PKIException {

    PKIResult result = validateCertificate(tid, anchors, additionalCerts, cert);
    return result.isCertificateValid();
  }


  public static void main (String[] a) {
  }

  /**
   * Checks if the certificate "cert" is valid according to the trust anchors "anchors"
   * at a certain point in time "time". The trust anchors are put into a temporary
   * memory trust store and memory cert store; the previous configuration is
   * restored afterwards.
   * @param tid the transactionId for this calculation may be null.
   * @param time the point in time to validate the certificates.
   * @param anchors the trusted set of certificates (trust anchors). May be null.
   * @param additionalCerts further certificates handed to the PKI module.
   * @param cert the X.509 certificate to validate.
   * @param checkedCRLs handed to the PKI module, may be null.
   * @return validation result
   * @throws PKIException
   */
  public static synchronized PKIResult validateCertificate(TransactionId tid, Date time,
      X509Certificate[] anchors, X509Certificate[] additionalCerts,
      X509Certificate cert, boolean[] checkedCRLs) throws PKIException {

    try {
      // This memory cert store belongs to this call only. It replaces the active configuration
      // until the finally block runs.
      CertStoreParameters certStoreParams =
        new GenericCertStoreParameters("cs-01", false, "memory");
      PKIConfiguration certStoreConfig =
        new DefaultPKIConfiguration(new CertStoreParameters[]{certStoreParams});

      // init is needed before any configuration exists, and it also sets up logging. Otherwise the
      // running factory is only reconfigured.
      if (!Configurator.isConfigured()) {
        Configurator.init(certStoreConfig, new DefaultLoggerConfig(), tid);
      } else {
        PKIFactory.getInstance().configure(certStoreConfig, tid);
      }

      // The same trust store profile is later wrapped into the PKI profile, so the module is given
      // the anchors added below.
      DefaultTrustStoreProfile trustProf = new DefaultTrustStoreProfile("ts-01", "memory", null);
      TrustStore trustStore = TrustStoreFactory.getInstance(trustProf, tid);

      // With null anchors nothing is added to either store.
      if(anchors != null) {
        for (int idx = 0; idx < anchors.length; idx++) {
          // Each anchor goes into both stores: the trust store that the profile refers to, and the
          // writeable cert store of the memory configuration above.
          trustStore.addCertificate(anchors[idx], tid);
          PKIFactory.getInstance().getCertInfoStore().getWriteableCertStore(tid)
              .storeCertificate(anchors[idx], tid);
        }
      }
      DefaultPKIProfile dpf = new DefaultPKIProfile(trustProf);

      // additionalCerts is handed in the third slot. checkedCRLs may be null.
      return PKIFactory.getInstance().getPKIModule(dpf)
          .validateCertificate(time, cert, additionalCerts, checkedCRLs, tid);
    } finally {
      // This restores the shared configuration even when validation throws. If no instance was
      // constructed and setConfiguration was never called, configuration_ is null and the memory
      // configuration stays active.
      if (configuration_ != null) {
        PKIFactory.getInstance().configure(configuration_, tid);
      }
    }
  }

  /**
   * Checks if the certificate "cert" is valid according to the trust anchors "anchors"
   * at the current point in time.
   *
   * @param tid the transactionId for this calculation may be null.
   * @param anchors the trusted set of certificates (trust anchors). May be null.
   * @param additionalCerts further certificates handed to the PKI module.
   * @param cert the X.509 certificate to validate.
   * @return validation result
   * @throws PKIException
   */
  public static PKIResult validateCertificate(TransactionId tid,
      X509Certificate[] anchors, X509Certificate[] additionalCerts,
      X509Certificate cert) throws PKIException {
    // Uses the current time and no checkedCRLs array.
    return validateCertificate(tid, new Date(), anchors, additionalCerts, cert, null);
  }

  /**
   * Checks if the certificate "cert" is valid at a certain point in time "time"
   * using the profile of this instance.
   * @param time the point in time to validate the certificates.
   * @param anchors certificates handed to the PKI module.
   * @param cert the X.509 certificate to validate.
   * @param checkedCRLs handed to the PKI module, may be null.
   * @return true if the certificate can be validated.
   * @throws PKIException in case the certificate could not be validated.
   */
  public  boolean isCertificateValid(Date time, X509Certificate[] anchors,
      X509Certificate cert, boolean[] checkedCRLs) throws PKIException {

    PKIResult result = validateCertificate(time, anchors, cert, checkedCRLs);
    return result.isCertificateValid();
  }

  /**
   * Checks if the certificate "cert" is valid at the current point in time
   * using the profile of this instance.
   * @param anchors certificates handed to the PKI module.
   * @param cert the X.509 certificate to validate.
   * @return true if the certificate can be validated.
   * @throws PKIException in case the certificate could not be validated.
   */
  public boolean isCertificateValid(X509Certificate[] anchors,
      X509Certificate cert) throws PKIException {
    // Uses the current time and no checkedCRLs array.
    PKIResult result = validateCertificate(new Date(), anchors, cert, null);
    return result.isCertificateValid();
  }

  /**
   * Sets the PKIConfiguration for the PKI facade.
   * @param config the new configuration
   * @throws PKIException
   */
  public void setConfiguration(PKIConfiguration config) throws PKIException {
    if (config == null) {
      throw new NullPointerException("Configuration must not be null.");
    }
    configuration_ = config;
    // The factory is reconfigured at once, which affects every instance and later static calls.
    PKIFactory.getInstance().configure(configuration_, tid_);
  }

  /**
   * Sets the PKIProfile for this specific instance. A profile must
   * be set before validation.
   * @param prof the PKIProfile
   */
  public void setProfile(PKIProfile prof) {
    if (prof == null) {
      throw new NullPointerException("Profile must not be null.");
    }
    profile_ = prof;
  }

  /**
   * Checks if the certificate "cert" is valid at a certain point in time "time"
   * using the profile of this instance.
   * @param time the point in time to validate the certificates.
   * @param anchors certificates handed to the PKI module.
   * @param cert the X.509 certificate to validate.
   * @param checkedCRLs handed to the PKI module, may be null.
   * @return PKIResult
   * @throws PKIException in case the certificate could not be validated or no
   *         profile has been set.
   */
  public PKIResult validateCertificate(Date time, X509Certificate[] anchors,
      X509Certificate cert, boolean[] checkedCRLs) throws PKIException {

    // Instance validation needs a profile from setProfile, because the constructors leave it null.
    if (profile_ == null) {
      throw new PKIException("Profile must not be null. Cannot validate without a trust-store.", null, "PKI:4");
    }
    // Here anchors fills the slot that the static variant uses for additionalCerts. No trust store
    // is filled from it in this method.
    return PKIFactory.getInstance().getPKIModule(profile_)
        .validateCertificate(time, cert, anchors, checkedCRLs, tid_);
  }

  /**
   * Checks if the certificate "cert" is valid at the current point in time
   * using the profile of this instance.
   * @param anchors certificates handed to the PKI module.
   * @param cert the X.509 certificate to validate.
   * @return validation result
   * @throws PKIException
   */
  public PKIResult validateCertificate(X509Certificate[] anchors,
      X509Certificate cert) throws PKIException {
    // Uses the current time and no checkedCRLs array.
    return validateCertificate(new Date(), anchors, cert, null);
  }
}
