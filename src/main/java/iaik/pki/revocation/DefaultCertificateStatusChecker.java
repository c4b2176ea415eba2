package iaik.pki.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIRuntimeException;
import iaik.pki.store.revocation.RevocationSourceStore;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is the default implementation of an CertificateStatusChecker. It
 * checks the CRL or OCSP status in the order preferred by the given
 * revocation profile to obtain a status for the given certificate.
 */
class DefaultCertificateStatusChecker implements CertificateStatusChecker
{
  protected static Log log = LogFactory.getLog("pki");

  protected RevocationConfiguration configuration;

  protected Map checkers;

  public DefaultCertificateStatusChecker()
  {
    // Each instance gets its own checkers, so each is configured separately. Registering a type
    // again replaces the earlier checker.
    checkers = new HashMap();
    // register the checkers by revocation source type
    registerChecker("crl", new CRLCertificateStatusChecker());
    registerChecker("ocsp", new OCSPCertificateStatusChecker());
  }

  public void registerChecker(String type, CertificateStatusChecker checker)
  {
    // Only types in RevocationSourceTypes.ALL are accepted. Otherwise PKIRuntimeException is
    // thrown and the map is left unchanged.
    if (!RevocationSourceTypes.ALL.contains(type))
    {
      throw new PKIRuntimeException("Illegal revocation source type " + type, null, this
          .getClass().getName()
          + ":1");
    }
    checkers.put(type, checker);
  }

  /**
   * Configure the status checker and all registered checkers.
   * 
   * @param configuration
   *          the configuration
   */
  public synchronized void configure(RevocationConfiguration configuration)
      throws StatusCheckingException
  {
    if (configuration == null) { throw new NullPointerException(
        "Can't configure with null"); }
    // Configured once. Registered checkers follow in HashMap order; if one throws,
    // this.configuration is already set and the remaining checkers stay unconfigured.
    if (this.configuration != null) { throw new StatusCheckingException(
        "Same object mustn't be configured twice", null, this.getClass().getName()
            + ":1"); }
    this.configuration = configuration;
    Iterator iter = checkers.values().iterator();
    while (iter.hasNext())
    {
      ((CertificateStatusChecker) iter.next()).configure(configuration);
    }
  }

  /**
   * This method checks the revocation status of a given certificate.
   * It asks the registered checkers in the order preferred by the revocation profile.
   * 
   * @param certificate
   *          the certificate
   * @param checkOnlyCache
   *          flag passed on to the checkers
   * @param issuerCert
   *          Issuer certificate of the given certificate
   * @param issuerKey
   *          public key of the issuer
   * @param validationDate
   *          validation date
   * @param sourceURI
   *          Source of revocation information
   * @param supplementalSources
   *          Additional revocation data in this scope
   * @param trustProfile
   *          The trust profile issuer data in this scope
   * @param profile
   *          Revocation profile
   * @param transactionId
   *          for logging
   * @return the Revocation Status of the Certificate
   */
  public RevocationStatus getCertificateStatus(X509Certificate certificate,
      boolean checkOnlyCache,
      X509Certificate issuerCert,
      PublicKey issuerKey,
      Date validationDate,
      String sourceURI,
      SupplementalRevocationSources supplementalSources,
      RevocationTrustProfile trustProfile,
      RevocationProfile profile,
      TransactionId transactionId)
      throws StatusCheckingException, X509ExtensionInitException
  {

    if (configuration == null)
    {
      throw new StatusCheckingException(
          "Status checking not yet configured", null, this.getClass().getName()
              + ":2");
    }

    if (profile == null)
    {
      throw new NullPointerException("profile mustn't be null");
    }

    // --- check the preference
    String[] pref = profile.getPreferredServiceOrder(certificate);
    // Preferred types without a registered checker are skipped with a warning. A type listed twice
    // queries its checker twice.
    ArrayList servicesToUse = new ArrayList(2);

    for (int i = 0; i < pref.length; i++)
    {
      CertificateStatusChecker checker = (CertificateStatusChecker) checkers
          .get(pref[i]);
      if (checker != null) servicesToUse.add(checker);
      else
      {
        // it's not an error, if not all services are configured
        log.warn(transactionId, "No serivce configured for " + pref[i] + ", ... ignored",
            null);
      }
    }

    RevocationStatus result = null;
    Iterator iter = servicesToUse.iterator();

    // Checkers are asked in preference order. The search stops at Valid, Invalid, or Unknown with
    // reason CertificateOnHold. Any other Unknown continues the search, but that result is
    // returned if no later checker answers. A StatusCheckingException is logged and the next
    // checker is tried, keeping the earlier result.
    while (iter.hasNext())
    {
      CertificateStatusChecker checker = (CertificateStatusChecker) iter.next();
      try
      {
        result = checker.getCertificateStatus(certificate, checkOnlyCache, 
        		issuerCert,
            issuerKey,
            validationDate, sourceURI,
            supplementalSources,
            trustProfile,
            profile,
            transactionId);
        
        if (result.getStatusCode() == "Valid" 
        		|| result.getStatusCode() == "Invalid")
        {
          log.debug(transactionId, "Revocation status checked", null);
          break;
        }
        else 
        {
        	if (result.getStatusCode() == "Unknown")
        	{
        		// an unknown status only ends the search if the certificate is on hold
        		RevocationStatusUnknown us = (RevocationStatusUnknown)result;
        		if (us.getUnknownReason() == "CertificateOnHold")
        		{
              log.debug(transactionId, "Revocation status checked", null);
        			break;
        		}
        	}
        }
      }
      catch (StatusCheckingException e)
      {
        log.error(transactionId, "Error getting certificate status (" + e.getMessage()
            + "). Trying next service.", null);
      }
    }

    // result is null only if no checker was available or every one threw. The status then carries
    // validationDate, so a null date throws NullPointerException here.
    if (result == null)
    {
      result = new UnknownRevocationStatus(validationDate, "NoServiceConfigured");
    }

    return result;
  }

  public void setRevocationSourceStore(RevocationSourceStore certFactory)
  {
    // The store is passed to every registered checker; this class keeps no reference to it.
    Iterator iter = checkers.values().iterator();
    while (iter.hasNext())
    {
      ((CertificateStatusChecker) iter.next()).setRevocationSourceStore(certFactory);
    }
  }
}
