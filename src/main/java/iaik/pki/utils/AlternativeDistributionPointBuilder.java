package iaik.pki.utils;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.revocation.CRLDistributionPointImpl;
import iaik.pki.revocation.OCSPDistributionPointImpl;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.SingleResponse;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility class that builds alternative CRL and OCSP distribution points from files in local
 * directories.
 */
public class AlternativeDistributionPointBuilder {
  /** name of this class */
  final static String className = "iaik.pki.utils.AlternativeDistributionPointBuilder";

  /**
   * The logger.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Maps the SHA fingerprint of cert to the CRL distribution points in crlDirectory, so the
   * returned map always has exactly one entry. Any unreadable CRL aborts with a PKIException.
   */
  protected static Map buildCrlDistributionPointMap(X509Certificate cert, String crlDirectory,
      TransactionId transId) throws PKIException {
    if (cert == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }
    if (crlDirectory == null) {
      throw new NullPointerException("Argument \"crlDirectory\" must not be null.");
    }

    Map crlDistributionPointMap = new HashMap();
    File crlDir = new File(crlDirectory);
    Set crlDistributionPoints = buildCrlDistributionPoints(crlDir, transId);
    File[] crlFiles = crlDir.listFiles(new CRLFileFilter());
    int crlCount = crlFiles.length;
    String fingerPrint = CertUtil.getFingerPrintSHA(cert);
    crlDistributionPointMap.put(fingerPrint, crlDistributionPoints);
    return crlDistributionPointMap;
  }

  /**
   * Builds and returns a map of all CRL distribution points found in directory <code>
   * showKnownCrlsDirectory</code>, keyed by the normalized issuer name of each CRL.
   *
   * @param showKnownCrlsDirectory the directory containing the CRL files.
   * @param pTransId the log transaction id
   * @throws PKIException when an error occurred parsing the crl files.
   */
  public static Map buildCrlDistributionPointMap(String showKnownCrlsDirectory,
      TransactionId pTransId) throws PKIException {

    // Unlike the other builders, the key here is the CRL issuer rather than a certificate
    // fingerprint, so one map covers every CA with a CRL in the directory.
    File showKnownCrlsDirectoryFile = new File(showKnownCrlsDirectory);
    File[] crlFiles = showKnownCrlsDirectoryFile.listFiles(new CRLFileFilter());
    if (crlFiles == null) {
      throw new PKIException("Error reading crl directory \"" + showKnownCrlsDirectory + "\".", null, AlternativeDistributionPointBuilder.class.getName() + ":4");
    }
    int crlCount = crlFiles.length;

    Map retMap = new HashMap(crlCount);

    for (int i = 0; i < crlCount; i++) {
      File crlFile = crlFiles[i];
      X509CRL crl = null;
      FileInputStream crlIn = null;
      try {
        crlIn = new FileInputStream(crlFile);
        crl = new X509CRL(crlIn);
      } catch (Exception e) {
        // One unreadable file fails the whole call, so no partial map is ever returned.
        throw new PKIException(
          "Error reading crl \"" + crlFile.getAbsolutePath() + "\".", null,
          AlternativeDistributionPointBuilder.class.getName() + ":4");
      } finally {
        closeStream(crlIn);
      }

      String completeURL = "file:///"
          + crlFile.getAbsolutePath().replace('\\', '/');

      // Stays -1 when the CRL has no issuing distribution point extension.
      int reasons = -1;
      Name issuer = null;
      try {
        IssuingDistributionPoint idp = (IssuingDistributionPoint) crl
            .getExtension(IssuingDistributionPoint.oid);
        if (idp != null) {
          reasons = idp.getReasonFlags();
          // The issuer is recorded only for indirect CRLs and stays null for direct ones.
          if (idp.getIndirectCRL()) {
            issuer = (Name) crl.getIssuerDN();
          }
        }
      } catch (X509ExtensionInitException e) {
        throw new PKIException("Error when trying to read Issuing distribution point extension of crl \"" + crlFile.getAbsolutePath() + "\".", null,
          AlternativeDistributionPointBuilder.class.getName() + ":5");
      }

      CRLDistributionPointImpl dp = new CRLDistributionPointImpl(reasons,
          completeURL, issuer);

      // Grouping by the normalized name means lookups must apply the same NameUtils normalization
      // to find an entry.
      String normalizedIssuer = NameUtils.getNormalizedName((Name) crl
          .getIssuerDN());

      // Several CRLs from one issuer share a single set, one entry per file.
      Set dpSet = (Set) retMap.get(normalizedIssuer);
      if (dpSet == null) {
        dpSet = new HashSet();
        retMap.put(normalizedIssuer, dpSet);
      }
      log_.debug(pTransId, "Adding alternative " + dp, null);
      dpSet.add(dp);
    }

    return retMap;
  }

  /**
   * Builds the set of CRL distribution points for all CRL files in the given directory.
   *
   * @param crlDirectory the CRL directory to parse for CRL files.
   * @param transId the log transaction id
   * @return the set of CRL distribution points, never <tt>null</tt>.
   * @throws PKIException when an error occurred parsing the crl files.
   */
  public static Set buildCrlDistributionPoints(File crlDirectory, TransactionId transId) throws PKIException {

    if (crlDirectory == null) {
      throw new NullPointerException("Argument \"crlDirectory\" must not be null.");
    }

    // The file filter selects by file name only, so every matching name must hold a parseable CRL
    // or the call fails.
    File[] crlFiles = crlDirectory.listFiles(new CRLFileFilter());
    int crlCount = crlFiles.length;

    Set crlDistributionPoints = new HashSet(crlCount);

    for (int i = 0; i < crlCount; i++) {
      File crlFile = crlFiles[i];
      X509CRL crl = null;
      FileInputStream crlIn = null;
      try {
        crlIn = new FileInputStream(crlFile);
        crl = new X509CRL(crlIn);
      } catch (Exception e) {
        throw new PKIException(
          "Error reading crl \"" + crlFile.getAbsolutePath() + "\".", null,
          AlternativeDistributionPointBuilder.class.getName() + ":1");
      } finally {
        closeStream(crlIn);
      }

      String completeURL = "file:///"
          + crlFile.getAbsolutePath().replace('\\', '/');

      int reasons = -1;
      Name issuer = null;

      try {
        IssuingDistributionPoint idp = (IssuingDistributionPoint) crl
            .getExtension(IssuingDistributionPoint.oid);
        if (idp != null) {
          reasons = idp.getReasonFlags();

          if (idp.getIndirectCRL()) {
            issuer = (Name) crl.getIssuerDN();
          }
        }
      } catch (X509ExtensionInitException e) {
        throw new PKIException("Error when trying to read Issuing distribution point extension of crl \"" + crlFile.getAbsolutePath() + "\".", null,
          AlternativeDistributionPointBuilder.class.getName() + ":2");
      }

      // Reasons and issuer are derived exactly as in the issuer-keyed builder, so both paths
      // describe the same file the same way.
      CRLDistributionPointImpl dp = new CRLDistributionPointImpl(reasons,
          completeURL, issuer);

      log_.debug(transId, "Adding alternative " + dp, null);
      crlDistributionPoints.add(dp);
    }
    return crlDistributionPoints;
  }

  /**
   * Builds and returns a map from the SHA fingerprint of the given certificate to all CRL and
   * OCSP distribution points found in <code>directory</code>.
   *
   * @param cert a certificate.
   * @param directory DP base directory.
   * @param transId the log transaction id
   */
  public static Map buildDistributionPointMap(X509Certificate cert, String directory, TransactionId transId) throws PKIException {
    if (cert == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }
    if (directory == null) {
      throw new NullPointerException(
          "Argument \"directory\" must not be null.");
    }

    Map retMap = new HashMap();

    File directoryFile = new File(directory);
    Set crlDistributionPoints = buildCrlDistributionPoints(directoryFile, transId);
    // The CRL set is newly created by the call above, so OCSP points can be added to it without
    // touching any shared set.
    crlDistributionPoints.addAll(buildOcspDistributionPoints(directoryFile, transId));

    String fingerPrint = CertUtil.getFingerPrintSHA(cert);
    retMap.put(fingerPrint, crlDistributionPoints);
    return retMap;
  }

  /**
   * Builds and returns a map of all known distribution points below <code>baseDirectory</code>
   * using the default directory and certificate file filters.
   *
   * @param baseDirectory the base directory containing DP files.
   * @param transId the log transaction id.
   * @see #buildDistributionPointMap(String, FileFilter, FileFilter, TransactionId)
   */
  public static Map buildDistributionPointMap(String baseDirectory, TransactionId transId) throws PKIException {
    return buildDistributionPointMap(baseDirectory, new DirectoryFileFilter(), new CertificateFileFilter(), transId);
  }

  /**
   * Builds and returns a map of all known distribution points below <code>baseDirectory</code>,
   * keyed by the SHA fingerprint of the certificate in each sub-directory. Each matched
   * sub-directory must contain exactly one certificate matching the certificate file filter,
   * otherwise an exception is thrown; entries that are not directories are skipped. If either the
   * <code>externalCertificateFileFilter</code> or the <code>externalDirectoryFileFilter</code> are
   * <code>null</code>, the default filters will be used.
   * <br> An example directory structure looks as follows (where <code>baseDirectory</code> is set
   * to <code>d:\\dps</code> and <code>*</code> is used for wildcard matching):
   * <pre>
   *     d:\\dps\\authority1 .cer
   *     d:\\dps\\authority1 \\crls
   *     d:\\dps\\authority1 \\ocsps
   *     d:\\dps\\authority2 .cer
   *     d:\\dps\\authority2 \\crls
   *     d:\\dps\\authority2 \\ocsps
   * </pre>
   *
   * @param baseDirectory the base directory containing DP files.
   * @param externalDirectoryFileFilter optional {@link FileFilter} used for matching sub-directory
   *   containing the CRL files.
   * @param externalCertificateFileFilter optional {@link FileFilter} used for matching the
   *   certificate in each sub-directory.
   * @param transId the log transaction id.
   * @see #buildDistributionPointMap(String, TransactionId)
   */
  public static Map buildDistributionPointMap(String baseDirectory,
      FileFilter externalDirectoryFileFilter, FileFilter externalCertificateFileFilter,
      TransactionId transId) throws PKIException {

    if (baseDirectory == null) {
      throw new NullPointerException("Argument \"baseDirectory\" must not be null.");
    }
    final FileFilter directoryFileFilter;
    if (externalDirectoryFileFilter != null) {
      directoryFileFilter = externalDirectoryFileFilter;
    } else {
      directoryFileFilter = new DirectoryFileFilter();
    }
    final FileFilter certificateFileFilter;
    if (externalCertificateFileFilter != null) {
      certificateFileFilter = externalCertificateFileFilter;
    } else {
      certificateFileFilter = new CertificateFileFilter();
    }

    Map retMap = new HashMap();

    File baseDirectoryFile = new File(baseDirectory);
    // A missing base directory is reported here as a PKIException.
    if (!baseDirectoryFile.exists()) {
      throw new PKIException("Could not build alternative distribution point map: directory \"" + baseDirectory + "\" does not exist.", null,
        AlternativeDistributionPointBuilder.class.getName() + "7");
    }
    File[] subDirectories = baseDirectoryFile.listFiles(directoryFileFilter);
    int subDirectoryCount = subDirectories.length;

    // At least one entry must pass the directory filter, otherwise the configuration counts as
    // empty and the call fails.
    if (subDirectoryCount == 0) {
      throw new PKIException("Could not build alternative distribution point map: base directory \"" + baseDirectory + "\" is empty.", null,
        AlternativeDistributionPointBuilder.class.getName() + "8");
    }

    for (int i = 0; i < subDirectories.length; i++) {
      File subDirectory = subDirectories[i];
      // This check is repeated because an external directory filter may also accept plain files.
      // Those entries are logged and skipped.
      if (subDirectory.isDirectory()) {
        File[] certs = subDirectory.listFiles(certificateFileFilter);
        // Zero or several certificates make the owner of the distribution points ambiguous, so
        // either case fails.
        if (certs.length != 1) {
          throw new PKIException("Could not uniquely match distribution points to a certificate: " + certs.length + " certificates located in directory \""
            + subDirectory.getAbsolutePath() + "\".", null, AlternativeDistributionPointBuilder.class.getName() + ":9");
        }

        X509Certificate cert = null;
        FileInputStream certIn = null;
        try {
          certIn = new FileInputStream(certs[0]);
          cert = new X509Certificate(certIn);
        } catch (Exception e) {
          throw new PKIException("Error reading certificate \"" + certs[0].getAbsolutePath()
              + "\".", null, AlternativeDistributionPointBuilder.class.getName() + ":10");
        } finally {
          closeStream(certIn);
        }
        String fingerPrint = CertUtil.getFingerPrintSHA(cert);

        // If two sub-directories hold the same certificate, their distribution points merge under
        // one fingerprint instead of replacing each other.
        Set distributionPoints = (Set) retMap.get(fingerPrint);
        if (distributionPoints == null) {
          distributionPoints = new HashSet();
          retMap.put(fingerPrint, distributionPoints);
        }
        distributionPoints.addAll(buildCrlDistributionPoints(subDirectory, transId));
        distributionPoints.addAll(buildOcspDistributionPoints(subDirectory, transId));

      } else {
        log_.debug(transId, "\"" + subDirectory.getAbsolutePath() + "\" is not a directory. Skipping.", null);
      }
    }
    return retMap;
  }

  /**
   * Builds and returns a map from the SHA fingerprint of the given certificate to all OCSP
   * distribution points found in <code>ocspDirectory</code>.
   *
   * @param cert a certificate.
   * @param ocspDirectory the directory containing the OCSP response files.
   * @param transId the log transaction id
   */
  protected static Map buildOcspDistributionPointMap(X509Certificate cert,
    String ocspDirectory, TransactionId transId) throws PKIException {
    if (cert == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }
    if (ocspDirectory == null) {
      throw new NullPointerException("Argument \"ocspDirectory\" must not be null.");
    }

    Map ocspDistributionPointMap = new HashMap(1);
    File ocspDir = new File(ocspDirectory);
    Set ocspDistributionPoints = buildOcspDistributionPoints(ocspDir, transId);
    String fingerPrint = CertUtil.getFingerPrintSHA(cert);
    ocspDistributionPointMap.put(fingerPrint, ocspDistributionPoints);
    return ocspDistributionPointMap;
  }

  /**
   * Builds and returns a map of all OCSP distribution points found in directory <code>
   * showKnownOcspsDirectory</code>, keyed by the {@link CertID} of each single response.
   *
   * @param showKnownOcspsDirectory the directory containing the OCSP response files.
   * @param pTransId the log transaction id
   * @throws PKIException when an error occurred parsing the ocsp files.
   */
  public static Map buildOcspDistributionPointMap(String showKnownOcspsDirectory,
      TransactionId pTransId) throws PKIException {

    File showKnownCrlsDirectoryFile = new File(showKnownOcspsDirectory);
    File[] ocspFiles = showKnownCrlsDirectoryFile.listFiles(new OCSPFileFilter());
    if (ocspFiles == null) {
      throw new PKIException("Error reading ocsp directory \"" + showKnownOcspsDirectory + "\".", null, AlternativeDistributionPointBuilder.class.getName() + ":6");
    }
    int ocspCount = ocspFiles.length;

    Map retMap = new HashMap(ocspCount);

    for (int i = 0; i < ocspCount; i++) {
      File ocspFile = ocspFiles[i];
      OCSPResponse ocspResponse = null;
      FileInputStream ocspIn = null;
      try {
        ocspIn = new FileInputStream(ocspFile);
        ocspResponse = new OCSPResponse(ocspIn);
      } catch (Exception e) {
        throw new PKIException("Error reading ocsp \"" + ocspFile.getAbsolutePath() + "\".", null, AlternativeDistributionPointBuilder.class.getName() + ":6");
      } finally {
        closeStream(ocspIn);
      }

      String completeURL = "file:///"
          + ocspFile.getAbsolutePath().replace('\\', '/');

      // Only basic OCSP responses are handled. This cast sits outside the try, so another response
      // type surfaces as a ClassCastException, not a PKIException.
      BasicOCSPResponse basicOcspResponse = (BasicOCSPResponse) ocspResponse
          .getResponse();

      SingleResponse[] singleResponses = basicOcspResponse
          .getSingleResponses();

      // A file with N single responses is listed under N CertID keys, each pointing to the same
      // file URL.
      for (int singleResponseNumber = 0; singleResponseNumber < singleResponses.length; singleResponseNumber++) {
        SingleResponse singleResponse = singleResponses[singleResponseNumber];
        CertID certID = (CertID) singleResponse.getReqCert().getReqCert();
        Set dpSet = (Set) retMap.get(certID);
        if (dpSet == null) {
          dpSet = new HashSet();
          retMap.put(certID, dpSet);
        }
        OCSPDistributionPointImpl dp = new OCSPDistributionPointImpl(
          completeURL);
        log_.debug(pTransId, "Adding alternative " + dp, null);
        dpSet.add(dp);
      }
    }

    return retMap;
  }

  /**
   * Builds the set of OCSP distribution points for all OCSP response files in the given
   * directory.
   *
   * @param ocspDirectory the OCSP directory to parse for OCSP files.
   * @param transId the log transaction id
   * @return the set of OCSP distribution points, never <tt>null</tt>.
   * @throws PKIException when an error occurred parsing the ocsp files.
   */
  public static Set buildOcspDistributionPoints(File ocspDirectory,
      TransactionId transId) throws PKIException {

    File[] ocspFiles = ocspDirectory.listFiles(new OCSPFileFilter());
    int ocspCount = ocspFiles.length;

    Set ocspDistributionPoints = new HashSet(ocspCount);

    for (int i = 0; i < ocspCount; i++) {
      File ocspFile = ocspFiles[i];
      FileInputStream ocspIn = null;
      try {
        // parsed only to verify that the file holds a valid OCSP response
        ocspIn = new FileInputStream(ocspFile);
        new OCSPResponse(ocspIn);
      } catch (Exception e) {
        throw new PKIException("Error reading ocsp \"" + ocspFile.getAbsolutePath() + "\".", null, AlternativeDistributionPointBuilder.class.getName() + ":3");
      } finally {
        closeStream(ocspIn);
      }

      String completeURL = "file:///"
          + ocspFile.getAbsolutePath().replace('\\', '/');

      OCSPDistributionPointImpl dp = new OCSPDistributionPointImpl(
        completeURL);
      log_.debug(transId, "Adding alternative " + dp, null);
      ocspDistributionPoints.add(dp);
    }

    return ocspDistributionPoints;
  }

  private static void closeStream(InputStream in) {
    if (in != null) {
      try {
        in.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  /**
   * Default {@link FileFilter} returning all files that are directories.
   */
  public static class DirectoryFileFilter implements FileFilter {
    /**
     * Used as the default sub-directory filter when building the map from a base directory.
     */
    public boolean accept(File pathName) {
      return pathName.isDirectory();
    }
  }
}
