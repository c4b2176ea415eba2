package iaik.pki;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.pathvalidation.ChainingModes;
import iaik.pki.pathvalidation.ValidationConfiguration;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.revocation.StatusCheckingException;
import iaik.pki.revocation.dbcrl.config.DBCrlConfig;
import iaik.pki.store.certstore.CertStoreConfiguration;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.revocation.archive.ArchiveConfiguration;
import iaik.pki.store.revocation.archive.ArchiveParameters;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.Util;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.ocsp.CertID;

import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The DefaultPKIConfiguration class is a default implementation of the
 * {@link PKIConfiguration} interface. Configuration parameters are set through
 * the <code>setXXX</code> methods.
 *
 */
public class DefaultPKIConfiguration implements PKIConfiguration,
                               ValidationConfiguration,
                               RevocationConfiguration,
                               CertStoreConfiguration,
                               ArchiveConfiguration {

  /**
   * Logger used to log messages from the PKI.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * The URIs of the positive OCSP responders.
   */
  protected Set positiveOCSPResponders_;

  /**
   * A Set containing TypeUriKey instances.
   * Each entry defines a revocation source (type and uri) whose revocation
   * info should be archived.
   */
  protected Set revocationSources_;

  /**
   * Parameter defining the CertStores to be used.
   */
  protected CertStoreParameters[] certStoreParameters_;

  /**
   * A Map mapping cert fingerprints of certificates to the revocation
   * sources.
   * The keys are the SHA fingerprints of the certificates,
   * the values are Set instances containing String objects containing revocation
   * source uris.
   */
  protected Map alternativeDPsFromCertHash_;

  /**
   * A Map mapping cert fingerprints of <em>issuer</em> certificates to the revocation
   * sources.
   * The keys are the SHA fingerprints of the issuer certificates,
   * the values are Set instances containing String objects containing revocation
   * source uris.
   */
  protected Map alternativeDPsFromIssuerCertHash_;

  /**
   * A Map mapping issuer names (normalized with NameUtils)
   * to the revocation
   * sources.
   * The keys are the normalized names of the direct issuers or of
   * the (indirect) CRL issuers,
   * the values are Set instances containing String objects containing revocation
   * source uris.
   */
  protected Map alternativeDPsFromIssuerName_;

  /**
   * A Map mapping CertIDs to the revocation
   * sources.
   * The keys are CertID instances
   * the values are Set instances containing String objects containing revocation
   * source uris.
   */
  protected Map alternativeOcspDPsFromCertID_;

  /**
   * A Map containing the retention intervals for particular crl issuers.
   * The key is the normalized encoding (see NameUtils) of the crl issuer's
   * DN, the value contains an Integer object for the interval in days.
   */
  protected Map crlRetentionIntervals_;

  /**
   * Flag indicating that all revocation entries should be archived.
   * Default false.
   */
  protected boolean doArchiveAll_;

  /**
   * A <code>String</code> containing the PKIX chaining mode.
   */
  protected String chainingMode_;

  /**
   * The archive type.
   */
  protected String archiveType_;

  /**
   * The archive parameters.
   */
  protected ArchiveParameters archiveParameters_;

  /**
   * Connect timeout in milliseconds.
   */
  protected int connectTimeout_;

  /**
   * Read timeout in milliseconds.
   */
  protected int readTimeout_;

  /**
   * Keep the revocation infos in the context.
   */
  protected boolean keepRevocationInfo_;
  
  /**
   * If indirect checking should be skipped for alternative distribution points.
   */
  private boolean skipIndirectCRLCheck = false;


  /**
   * Creates a {@link DefaultPKIConfiguration} object using the given
   * CertStore parameters.
   *
   * @param certStoreParameters An array containing the parameters for the
   * CertStores that are to be initialized.
   */
  public DefaultPKIConfiguration(CertStoreParameters[] certStoreParameters) {

    // Defaults are assigned before the null check. The alternative distribution point maps start
    // as null, which makes getAlternativeDistributionPoints skip each of those lookups until a
    // setter supplies a map.
    doArchiveAll_ = false;
    revocationSources_ = new HashSet();
    certStoreParameters_ = null;
    alternativeDPsFromCertHash_ = null;
    alternativeDPsFromIssuerCertHash_ = null;
    alternativeDPsFromIssuerName_ = null;
    alternativeOcspDPsFromCertID_ = null;
    crlRetentionIntervals_ = new HashMap();
    chainingMode_ = "pkix";
    archiveType_ = null;
    archiveParameters_ = null;
    // Both timeouts default to 60 * 1000 = 60000 ms, that is one minute.
    connectTimeout_ = 60 * 1000;
    readTimeout_ = 60 * 1000;
    keepRevocationInfo_ = false;

    // A null array is rejected here and in setCertStoreParameters, so getParameters never returns
    // null.
    if (certStoreParameters == null) {
      throw new NullPointerException("CertstoreParameters must not be null.");
    }
    certStoreParameters_ = certStoreParameters;
  }


  /**
   * Adds a CRL retention interval for a particular issuer.
   *
   * @param issuerDN The issuer's DN.
   * @param interval The retention interval in days.
   * @param id The <code>TransactionId</code>.
   */
  public void addCrlRetentionInterval(Name issuerDN, Integer interval,
      TransactionId id) {
    if (issuerDN == null) {
      throw new NullPointerException("Parameter \"issuerDN\" must not be null.");
    }
    if (interval == null) {
      throw new NullPointerException("Parameter \"interval\" must not be null.");
    }
    // The key is the normalized DN so that it matches the normalized name getCrlRetentionInterval
    // looks up. If normalization fails, the lowercased DN string is used instead.
    String key;
    try {
      key = NameUtils.getNormalizedName(issuerDN);
    } catch (UtilsException ue) {
      log_.debug(id, "Could not normalize issuer \""+issuerDN.getName()+"\".",
          null);
      key = issuerDN.getName().toLowerCase();
    }
    // An interval already stored for the same key is replaced.
    if (key != null) {
      crlRetentionIntervals_.put(key, interval);
      log_.info(id, "Setting crl retention interval for crl issuer \""+key+
                "\" to "+interval+" days.", null);
    }
  }


  /**
   * Adds a CRL retention interval for a particular issuer.
   *
   * @param issuer The issuer's DN.
   * @param interval The retention interval in days.
   * @param id The <code>TransactionId</code>.
   */
  public void addCrlRetentionInterval(String issuer, Integer interval,
      TransactionId id) {
    if (issuer == null) {
      throw new NullPointerException("Parameter \"issuerDN\" must not be null.");
    }
    if (interval == null) {
      throw new NullPointerException("Parameter \"interval\" must not be null.");
    }
    // Keying follows the Name variant: the normalized DN, or the lowercased string when the DN
    // cannot be normalized.
    String key;
    try {
      key = NameUtils.getNormalizedName(issuer);
    } catch (UtilsException ue) {
      log_.debug(id, "Could not normalize issuer \""+issuer+"\".", null);
      key = issuer.toLowerCase();
    }
    if (key != null) {
      crlRetentionIntervals_.put(key, interval);
      log_.info(id, "Setting crl retention interval for crl issuer \""+key+
                "\" to "+interval+" days.", null);
    }
  }


  /**
   * Adds a CRL retention interval for the CRL issuers of a certificate.
   * Indirect CRL issuers from the CRLDistributionPoints extension are used;
   * the certificate's issuer is used too unless all distribution points
   * name an indirect CRL issuer.
   *
   * @param cert The certificate.
   * @param interval The retention interval in days.
   * @param id The <code>TransactionId</code>.
   * @throws PKIException If an error occurs.
   */
  public void addCrlRetentionInterval(X509Certificate cert,
      Integer interval, TransactionId id) throws PKIException {
    // Any failure, including a name that cannot be normalized, is wrapped in a PKIException.
    // Intervals stored before the failure stay in the map.
    try {
      // normalize cert
      iaik.x509.X509Certificate normalizedCert = Util.convertCertificate(cert);
      // check for indirect crl
      CRLDistributionPoints dps = null;
      // An extension that cannot be parsed is treated like a missing one, so only the
      // certificate's issuer gets the interval.
      try {
        dps = (CRLDistributionPoints)normalizedCert.getExtension(
            CRLDistributionPoints.oid);
      } catch (X509ExtensionInitException xe) {
        // ignore
      }
      // The direct issuer also gets the interval unless every distribution point names a CRL
      // issuer. Example: with 3 points, 2 of them naming a CRL issuer, both CRL issuers and the
      // direct issuer are stored; with 2 points that both name one, only those CRL issuers are
      // stored.
      boolean setDirectCrlIssuer = true;
      String key;
      if (dps != null) {
        Enumeration dpenum = dps.getDistributionPoints();
        int dpcount = 0;
        int indireccount = 0;
        if (dpenum != null) {
          while (dpenum.hasMoreElements()) {
            
            dpcount++;
            DistributionPoint dp = (DistributionPoint)dpenum.nextElement();
            Name issuer = dp.getCrlIssuerName();
            if (issuer != null) {
              indireccount++;
              key = NameUtils.getNormalizedName(issuer);
              log_.info(id, "Setting crl retention interval for (indirect) crl "+
              "issuer \""+key+"\" to "+interval+" days.", null);
              crlRetentionIntervals_.put(key, interval);
            }
          }
        }
        // The indireccount > 0 guard keeps an empty point list (0 of 0) from dropping the direct
        // issuer.
        if (indireccount > 0) {
          if (dpcount == indireccount) {
            // only indirect crls
            setDirectCrlIssuer = false;
          }
        }
      }
      if (setDirectCrlIssuer) {
        String directIssuerKey = NameUtils.getNormalizedName((Name)normalizedCert.getIssuerDN());
        log_.info(id, "Setting crl retention interval for crl "+
        "issuer \""+directIssuerKey+"\" to "+interval+" days.", null);
        crlRetentionIntervals_.put(directIssuerKey, interval);
      }
    } catch (Exception e) {
      throw new PKIException("Could not add crl retention interval.", e, getClass().getName()+":2");
    }
  }


  /**
   * Adds the given URI as positive OCSP responder.
   *
   * @param uri The (HTTP) address of a positive OCSPResponder.
   */
  public void addPositiveOCSPResponder(String uri) {
    // The set is created lazily, so getPositiveOCSPResponders returns null until the first
    // responder is added. Adding the same URI twice keeps a single entry.
    if (positiveOCSPResponders_ == null) {
      positiveOCSPResponders_ = Collections.synchronizedSet(new HashSet());
    }
    positiveOCSPResponders_.add(uri);
  }


  /**
   * Extracts a certificate's OCSP responder from the AuthorityInfoAccess
   * extension and adds it as possible positive OCSPResponder (if the given
   * certificate has an AuthorityInfoAccess extension marked to hold an OCSP
   * responder).
   * Note that the GeneralName located in the AuthorityInfoAccess extension must
   * hold the responder's URI (type 6). The certificate is not validated!
   * 
   * @param cert The certificate whose OCSP responder should be used.
   * @param id The <code>TransactionId</code>.
   * @throws PKIException If an error occurs getting and adding the OCSP responder url.
   */
  public void addPositiveOCSPResponder(X509Certificate cert, TransactionId id)
      throws PKIException {
    // The set is created even if extraction below fails, so afterwards it is non-null but may be
    // empty.
    if (positiveOCSPResponders_ == null) {
      positiveOCSPResponders_ = Collections.synchronizedSet(new HashSet());
    }
    try {
      iaik.x509.X509Certificate normalizedCert = Util.convertCertificate(cert);
      AuthorityInfoAccess aia = (AuthorityInfoAccess)
          normalizedCert.getExtension(AuthorityInfoAccess.oid);
      // A certificate without the extension adds nothing and does not fail.
      if (aia != null) {
        Enumeration en = aia.getAccessDescriptions();
        while (en.hasMoreElements()) {
          AccessDescription ad = (AccessDescription)en.nextElement();
          if (ad.getAccessMethod().equals(ObjectID.ocsp)) {
            GeneralName name = ad.getAccessLocation();
            // Only URI locations are taken. OCSP access descriptions with other name types are
            // passed over without an error.
            if (name.getType() == GeneralName.uniformResourceIdentifier) {
              String responder = (String)name.getName();
              positiveOCSPResponders_.add(responder);
              if (log_.isDebugEnabled()) {
                log_.debug(id, "Added positive OCSP responder:  "+
                    responder, null);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      // Any failure, including a cast or parse error, becomes a PKIException. Responders added
      // before it stay in the set.
      throw new PKIException(
        "Could not get OCSP responder url from certificate: "+e.getMessage(),
        null, null);
    }     
  }


  /**
   * The lookup builds a new TypeUriKey, so it depends on TypeUriKey value equality with the keys
   * stored by setArchiveRevocationInfo. Nulls are rejected before the lookup.
   */
  @Override
  public boolean archiveRevocationInfo(String type, String uri) {
    if (type == null) {
      throw new NullPointerException("Type must not be null.");
    }
    if (uri == null) {
      throw new NullPointerException("URI must not be null.");
    }
    // if doArchiveAll if true, all revocation info should be archived
    // else it depends on the configured revocation sources
    return doArchiveAll_ ? true :
        revocationSources_.contains(new TypeUriKey(type, uri));
  }


  /**
   * Collects alternative sources from all four maps into one set, so a URI found in several maps
   * appears once. Never returns null: on any error the set holds what was collected up to that
   * point, and the error is only logged.
   */
  @Override
  public Set getAlternativeDistributionPoints(X509Certificate certificate,
      X509Certificate issuerCertificate, Date validityDate) {
    Set dps = new HashSet();

    try {

      iaik.x509.X509Certificate cert = Util.convertCertificate(certificate);
      iaik.x509.X509Certificate issuer = Util.convertCertificate(issuerCertificate);
      // Keys must be the values CertUtil.getFingerPrintSHA returns, for the certificate here and
      // for the issuer in the next lookup.
      if (alternativeDPsFromCertHash_ != null) {
        // check certificate hash
        Set certBased = (Set)
            alternativeDPsFromCertHash_.get(CertUtil.getFingerPrintSHA(cert));
        if (certBased != null) {
          dps.addAll(certBased);
        }
      }
      if (alternativeDPsFromIssuerCertHash_ != null) {
        // check issuerCertificate hash
        Set certBased = (Set)alternativeDPsFromIssuerCertHash_.get(
            CertUtil.getFingerPrintSHA(issuer));
        if (certBased != null) {
          dps.addAll(certBased);
        }
      }
      if (alternativeDPsFromIssuerName_ != null) {
        // check direct issuer, then the indirect crl issuers
        String normalizedDirectIssuerName = NameUtils.getNormalizedName(
            (Name)cert.getIssuerDN());
        Set crlBased = (Set)alternativeDPsFromIssuerName_.get(
            normalizedDirectIssuerName);
        // The indirect CRL issuers are looked up only when the direct issuer has no entry. An
        // entry holding an empty set still counts as found and suppresses that fallback.
        if (crlBased != null) {
          dps.addAll(crlBased);
        } else {
          // An extension that fails to parse ends the method through the outer catch, so the OCSP
          // lookup below is skipped for this certificate.
          CRLDistributionPoints crldps = (CRLDistributionPoints)
              cert.getExtension(CRLDistributionPoints.oid);
          if (crldps != null) {
            Enumeration dpenum = crldps.getDistributionPoints();
            if (dpenum != null) {
              while (dpenum.hasMoreElements()) {
                DistributionPoint dp = (DistributionPoint)dpenum.nextElement();
                Name name = dp.getCrlIssuerName();
                if (name != null) {
                  String an = NameUtils.getNormalizedName(name);
                  crlBased = (Set)alternativeDPsFromIssuerName_.get(an);
                  if (crlBased != null) {
                    dps.addAll(crlBased);
                  }
                }
              }
            }
          }
        }
      }
      if (alternativeOcspDPsFromCertID_ != null) {
        // The lookup key is always built with SHA, so map keys built with another hash algorithm
        // do not match. If no SHA AlgorithmID is returned, the OCSP lookup is skipped.
        AlgorithmID hashalg = AlgorithmID.getAlgorithmID("SHA");
        if (hashalg != null) {
          try {
            CertID cid = new CertID(hashalg, (Name)cert.getIssuerDN(),
                issuer.getPublicKey(), cert.getSerialNumber());
            Set ocspBased = (Set)alternativeOcspDPsFromCertID_.get(cid);
            if (ocspBased != null) {
              dps.addAll(ocspBased);
            }
          } catch (Exception e) {
            // This exception is caught by the outer handler below, so it is only logged and never
            // reaches the caller.
            throw new StatusCheckingException("Error creating ocsp request",
                e, getClass().getName()+":1");
          }
        }
      }

    } catch (Exception e) {
      log_.info(null, "Error getting alternative CRL distribution point "+
          "for certificate \""+
          certificate.getSubjectDN().getName()+"\": "+e.getMessage(), null);
    }
      
    return dps;
  }


  /**
   * Only setArchive assigns both fields, so this returns null until it has been called.
   */
  @Override
  public ArchiveConfiguration getArchiveConfiguration() {
    // null means no archive configured
    return archiveParameters_ != null && archiveType_ != null ? this :
        null;
  }


  @Override
  public ArchiveParameters getArchiveParameters() {
    return archiveParameters_;
  }


  @Override
  public CertStoreConfiguration getCertStoreConfiguration() {
    return this;
  }


  /**
   * Defaults to "pkix". setChainingMode accepts only values in ChainingModes.ALL.
   */
  @Override
  public String getChainingMode(X509Certificate certificate) {
    return chainingMode_;
  }


  @Override
  public int getConnectTimeout() {
    return connectTimeout_;
  }


  /**
   * Returns null when no interval has been stored for the issuer.
   */
  @Override
  public Integer getCrlRetentionInterval(String crlIssuer) {
    // best try first of all
    // if name can be normalized look in map
    // otherwise use unnormalized name as key
    Integer interval;
    try {
      interval = (Integer)crlRetentionIntervals_.get(
          NameUtils.getNormalizedName(crlIssuer));
    } catch (UtilsException ue) {
      interval = (Integer)crlRetentionIntervals_.get(crlIssuer.toLowerCase());
    }
    return interval;
  }       


  @Override
  public DBCrlConfig getDataBaseCRLConfig() {
    // no database CRL configuration
    return null;
  }


  @Override
  public boolean getKeepRevocationInfo() {
    return keepRevocationInfo_;
  }


  @Override
  public CertStoreParameters[] getParameters() {
    return certStoreParameters_;
  }


  /**
   * Returns the live synchronized set, or null if no responder was ever added. Callers iterating
   * it must synchronize on the set.
   */
  @Override
  public Set getPositiveOCSPResponders() {
    return positiveOCSPResponders_;
  }


  /**
   * No parameter source is configured, so null is returned for every certificate.
   */
  @Override
  public X509Certificate getPublicKeyParamsAsCert(X509Certificate certificate) {
    return null;
  }


  @Override
  public AlgorithmParameterSpec getPublicKeyParamsAsSpec(X509Certificate certificate) {
    return null;
  }


  @Override
  public int getReadTimeout() {
    return readTimeout_;
  }


  @Override
  public RevocationConfiguration getRevocationConfiguration() {
    return this;
  }


  @Override
  public String getType() {
    return archiveType_;
  }


  @Override
  public ValidationConfiguration getValidationConfiguration() {
    return this;
  }


  /**
   * Resets the alternative distribution points to null.
   */
  public void resetAlternativeDistributionPoints() {
    // Afterwards getAlternativeDistributionPoints returns an empty set. Archive sources, retention
    // intervals and positive OCSP responders are left unchanged.
    alternativeDPsFromCertHash_ = null;
    alternativeDPsFromIssuerCertHash_ = null;
    alternativeDPsFromIssuerName_ = null;
    alternativeOcspDPsFromCertID_ = null;
  }


  /**
   * Sets the key/value mapping for alternative distribution points mapping
   * cert hashes of <em>end-entity</em> certificates.<br>
   * Note that this method overwrites previously specified hashes.
   *
   * @param hashmap A Map containing the mappings from cert fingerprints
   * to alternative distribution points.
   */
  public void setAlternativeDPsFromCertHash(Map hashmap) {
    // The map itself is kept, not copied, so later changes to it affect lookups. Passing null
    // turns this lookup off.
    this.alternativeDPsFromCertHash_ = hashmap;
  }


  /**
   * Sets the key/value mapping for alternative distribution points mapping
   * cert hashes of <em>issuer</em> certificates.<br>
   * Note that this method overwrites previously specified hashes.
   *
   * @param hashmap A Map containing the mappings from cert fingerprints
   * of a certificate's issuer to alternative distribution points.
   */
  public void setAlternativeDPsFromIssuerCertHash(Map hashmap) {
    // Kept by reference; null turns this lookup off.
    this.alternativeDPsFromIssuerCertHash_ = hashmap;
  }


  /**
   * Sets the key/value mapping for alternative distribution points mapping
   * <em>current</em> issuer or <em>original</em> issuer DNs.
   * <b>IMPORTANT:</b> The keys must be normalized with
   * {@link NameUtils#getNormalizedName(Name)}!
   * The values must be <code>Set</code>s containing 0 or more alternative
   * distribution point source uris (e.g. "ldap://ldap.example").
   * Setting this parameter triggers a lookup for the direct issuer name of
   * the current certificate and, if nothing is found there, for the indirect
   * CRL issuer names (if available).
   * Note that this method overwrites previously specified hashes!
   *
   * @param hashmap A Map containing the mappings from issuer DNs to
   * alternative distribution points.
   */
  public void setAlternativeDPsFromIssuerName(Map hashmap) {
    // Kept by reference; null turns this lookup off.
    this.alternativeDPsFromIssuerName_ = hashmap;
  }


  /**
   * Sets the key/value mapping for alternative distribution points mapping
   * {@link CertID}s to OCSP responders.<br>
   * <b>IMPORTANT:</b> The {@link CertID}s have to be built with the SHA
   * hash algorithm, which is used for the lookup.
   * Note that this method overwrites previously specified mappings.
   *
   * @param hashmap A Map containing the mappings from CertIDs
   * to alternative OCSP responders.
   */
  public void setAlternativeOcspDPsFromCertID(Map hashmap) {
    // Kept by reference; null turns this lookup off.
    this.alternativeOcspDPsFromCertID_ = hashmap;
  }


  /**
  * Sets the archive type and the archive parameters.
  *
  * @param type The archive type.
  * @param params The archive parameters.
  * @throws NullPointerException If either parameter is null.
  *
  */
  public void setArchive(String type, ArchiveParameters params) {
  if (type == null) {
    throw new NullPointerException("Archiv type must not be null.");
  }
  if (params == null) {
    throw new NullPointerException("Archiv parameters must not be null.");
  }
  this.archiveType_ = type;
  archiveParameters_ = params;
  }


  /**
   * Adds a revocation source whose revocation info should be archived.
   *
   * @param type The revocation source type.
   * @param transportProtocol The revocation source uri.
   */
  public void setArchiveRevocationInfo(String type, String transportProtocol) {
    // Nulls are not checked here, but archiveRevocationInfo rejects null arguments, so such an
    // entry can never be matched.
    TypeUriKey key = new TypeUriKey(type, transportProtocol);
    revocationSources_.add(key);
  }
 
 
  /**
   * Sets the {@link CertStoreParameters} of the Certstores
   * that this library should use.
   *
   * @param params An array holding the CertStore parameters.
   */
  public void setCertStoreParameters(CertStoreParameters[] params) {
    if (params == null) {
      throw new NullPointerException("Certstore parameters must not be null.");
    }
    this.certStoreParameters_ = params;
  }


  /**
   * Sets the chaining mode. The possible values are defined in the
   * {@link ChainingModes} class.
   *
   * @param mode The chaining mode.
   * @throws IllegalArgumentException If the value of the chaining mode is not
   * one of those defined in {@link ChainingModes#ALL}.
   */
  public void setChainingMode(String mode) {
    if (mode == null) {
      throw new NullPointerException("Chaining mode must not be null.");
    }
    // Null is rejected first so ChainingModes.ALL.contains is never asked about null.
    if (!ChainingModes.ALL.contains(mode)) {
      throw new IllegalArgumentException("Unknown chaining mode.");
    }
    
    chainingMode_ = mode;
  }


  /**
   * Sets the connect timeout. Value is in milliseconds.
   *
   * @param connectTimeout The connect timeout.
   */
  public void setConnectTimeout(int connectTimeout) {
    connectTimeout_ = connectTimeout;
  }


  /**
   * If set to true, all revocation info is archived, regardless of the
   * revocation sources set with {@link #setArchiveRevocationInfo(String, String)}.
   *
   * @param doArchiveAll A flag indicating that all revocation info should be
   * archived unconditionally.
   */
  public void setDoArchiveAll(boolean doArchiveAll) {
    // While true, archiveRevocationInfo returns true for any non-null pair and ignores the
    // configured sources.
    this.doArchiveAll_ = doArchiveAll;
  }


  /**
   * Sets whether revocation info used should be kept in the context or not.
   *
   * @param keep If set to true, then revocation info should be kept in the
   * context.
   */
  public void setKeepRevocationInfo(boolean keep) {
    keepRevocationInfo_ = keep;
  }
  
  
  /**
   * Sets the read timeout. Value is in milliseconds.
   *
   * @param readTimeout The read timeout.
   */
  public void setReadTimeout(int readTimeout) {
    readTimeout_ = readTimeout;
  }
 
 
  @Override
  public boolean skipIndirectCRLCheckForAlternativeDistributionPoints() {
    return skipIndirectCRLCheck;
  }
}
