package iaik.cms;

import iaik.asn1.CodingException;
import iaik.asn1.DerInputException;
import iaik.asn1.DerInputStream;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.security.provider.IAIK;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSCertIDv2;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class Utils encapsulates some utility methods used through this package.
 *
 */
public class Utils {

  static double iaikProviderVersion = -1;

  /**
   * Private constructor, to avoid any instantiation of this class.
   */
  private Utils () {
  }

  /**
   * Method unwrapOctetString unwraps constructed Octet Strings.
   *
   * @param derStream a DerInputStream.
   * @return InputStream
   * @exception DerInputException
   *            Any kind of DerInputException.
   * @exception EOFException
   *            If any problem occurs during reading the input.
   */
  static InputStream unwrapOctetString(DerInputStream derStream)
    throws DerInputException, EOFException
  {

    // A constructed octet string comes back from readOctetString as another DerInputStream rather
    // than as the content bytes.
    InputStream inStream = derStream.readOctetString();
    // Descend through every nested level until a plain content stream is reached, so callers never
    // see the DER wrapping.
    while (inStream instanceof DerInputStream) {  // wrapped octet string!
        inStream = ((DerInputStream) inStream).readOctetString();
    }

    return inStream;

  }


  /**
   * Adds a message-digest attribute only if the set holds at least one attribute and has no
   * message-digest yet. A null or empty set is left untouched, and an existing digest is never
   * replaced.
   */
  static void addMessageDigestAttribute(AttributeSet attributes, byte[] digest)
    throws CMSException {
    // get the signedAttribute attribute-set
    if (attributes != null && attributes.size() > 0) {
      // first check if an attribute for message-digest already exists
      if (attributes.getAttribute(CMSMessageDigest.oid) == null) {
        try {
          // ... not, add it
          attributes.addAttribute(new Attribute(new CMSMessageDigest(digest)));
        } catch (CodingException ex) {
          // The coding failure is reported with the cause's text only; the exception itself is not
          // chained.
          throw new CMSException("Unable to set MessageDigest attribute: " + ex.toString());
        }
      }
    }
  }

  /**
   * Build a certificate chain from the given certificates.
   *
   * @param userCertificate The required user certificate.
   * @param certificates    Set of certificates to create the hierarchy from.
   * @return The required certificate chain by including all certificates contained in the given certificate array.
   * @throws CertificateException if a name or an extension of a certificate cannot be parsed.
   */
  static X509Certificate[] buildCertificateChain(X509Certificate userCertificate, X509Certificate[] certificates)
    throws CertificateException {

    // Rejected here with a named message instead of failing later inside the issuer lookup.
    if (userCertificate == null) {
      throw new NullPointerException("Argument \"userCertificate\" must not be null.");
    }

    X509Certificate[] localChain;
    // With nothing to chain against, the chain is the user certificate alone.
    if ((certificates == null) || (certificates.length == 0)) {
      // if no additional certs are supplied, just return this one in an array
      localChain = new X509Certificate[] { userCertificate };
    } else {
      Vector vfyCerts = new Vector(4);

      try {
        // Keyed by the RFC 2253 string of the subject, so issuers are matched by exact string
        // form. If two certificates share a subject, the later one in the array wins.
        Hashtable subjects = new Hashtable(certificates.length + 2);
        Name subject;
        // First make a quick hashtable with all the Subjects, and add all the certificates we got up to now
        for (int i = 0; i < certificates.length; i++) {
          X509Certificate nxtCert = certificates[i];
          subject = (Name) nxtCert.getSubjectDN();
          subjects.put(subject.getRFC2253String(), nxtCert);
        } // end for all

        // Caps the issuer steps; with the equals test below it also ends a cycle between
        // certificates. Each of walkCount 20..1 allows one step, so the chain has at most 1 + 20 =
        // 21 entries.
        int walkCount = 20; // We go at most 20 levels deep.
        vfyCerts.addElement(userCertificate);
        Name issuer = (Name) userCertificate.getIssuerDN();
        String issuerDN = issuer.getRFC2253String();
        X509Certificate current = (X509Certificate) subjects.get(issuerDN);
        // Ends when no issuer is found, or when the lookup returns the certificate just processed,
        // as with a self-issued root that is already in the chain.
        while (current != null && !userCertificate.equals(current)) {
          if (walkCount-- <= 0) { // We stop after n levels
            break;
          }

          // From the first step on, userCertificate is the walk cursor, not the caller's
          // certificate.
          AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier) userCertificate.getExtension(AuthorityKeyIdentifier.oid);
          SubjectKeyIdentifier ski = (SubjectKeyIdentifier) current.getExtension(SubjectKeyIdentifier.oid);
          // Key identifiers can only veto a DN match when both extensions are present; if either
          // is missing, the DN alone decides.
          if (aki != null && ski != null) { // Both extensions are present ... the key identifiers must match
            // If the above is not satisfied, we just rely on the DN and we continue
            if (!CryptoUtils.equalsBlock(aki.getKeyIdentifier(), ski.get())) {
              // If not, we stop processing ...
              break;
            }
          }

          vfyCerts.addElement(current);
          userCertificate = current;
          issuer = (Name) userCertificate.getIssuerDN();
          issuerDN = issuer.getRFC2253String();
          current = (X509Certificate) subjects.get(issuerDN);
        } // end while

      } catch (RFC2253NameParserException ex) {
        throw new CertificateException("Error parsing dn: " + ex.toString());
      } catch (X509ExtensionInitException ex) {
        throw new CertificateException("Error parsing cert extension: " + ex.toString());
      } // end try
      // Order is the user certificate first, then each issuer in walk order toward the root.
      localChain = new X509Certificate[vfyCerts.size()];
      vfyCerts.copyInto(localChain);
    }

    return  localChain;
  }

  /**
   * This method reads data from <code>source</code> and writes it into <code>output</code> until EOF is reached.
   * Note, that this method does never close the input or output stream.
   *
   * @param source A non-null InputStream where to read the data!
   * @param output An OutputStream where to write the read data into! If null, the data is only read.
   * @param buffer A byte-buffer where read data are temporarily stored. If here a non-null array is provided, then this
   *               method uses this buffer as intermediate storage for write operations. If null is provided a local
   *               buffer will be created and used.
   * @return The total number of bytes read.
   * @throws IOException Some IO-error has occurred.
   */
  public static long copy(InputStream source, OutputStream output, byte[] buffer) throws IOException {
    // A long total, so streams longer than Integer.MAX_VALUE bytes are counted without overflow.
    long retval = 0;
    int read = 0;

    if (source == null) {
      throw new NullPointerException("Argument \"source\" must not be null.");
    }

    // 1024*4 gives a 4096-byte transfer buffer.
    if (buffer == null) {
      // set a reasonable default for transfer buffer
      buffer = new byte[1024*4];
    }

    // With no output the stream is still read to the end, so the returned count is its full
    // length.
    if (output == null) {
       // Only -1 ends the loop; a read of 0 bytes adds nothing and reads again.
       while ((read = source.read(buffer)) >= 0) {
         retval += read;
       }
    } else {
      while ((read = source.read(buffer)) >= 0) {
        output.write(buffer, 0, read);
        retval += read;
      }
    }

    return retval;
  } // end copy

  /**
   * This method reads data from <code>source</code> and writes it into <code>output</code> until EOF is reached.
   * Note, that this method does never close the input or output stream.
   *
   * @param source A non-null InputStream where to read the data!
   * @param output An OutputStream where to write the read data into! If null, the data is only read.
   * @param buffer A byte-buffer where read data are temporarily stored. If here a non-null array is provided, then this
   *               method uses this buffer as intermediate storage for write operations. If null is provided a local
   *               buffer will be created and used.
   * @throws IOException Some IO-error has occurred.
   * @see #copy. In difference to that method, copyStream does not return the number of copied bytes.
   */
  public static void copyStream(InputStream source, OutputStream output, byte[] buffer) throws IOException {
    int read = 0;

    if (source == null) {
      throw new NullPointerException("Argument \"source\" must not be null.");
    }

    if (buffer == null) {
      // set a reasonable default for transfer buffer
      buffer = new byte[1024*4];
    }

    if (output == null) {
       // The data read is discarded; this only consumes the stream up to EOF.
       while ((source.read(buffer)) >= 0) {
       }
    } else {
      while ((read = source.read(buffer)) >= 0) {
        output.write(buffer, 0, read);
      }
    }
  } // end copyStream



  /**
   * Returns the version of the provider registered as "IAIK". If none is installed, a new IAIK
   * instance is built only to read its version. The value is looked up once and cached in
   * iaikProviderVersion, where -1 means not yet looked up.
   */
  public static double getIaikProviderVersion() {
    if (iaikProviderVersion == -1) {
        Provider iaikProvider = Security.getProvider("IAIK");
        if (iaikProvider == null) {
          // This instance is not added to Security; it is used only for its version number.
          iaikProvider = new IAIK();
        }
        iaikProviderVersion = iaikProvider.getVersion();
    }
    return iaikProviderVersion;
  }


  /**
   * Check whether the given class is available.
   *
   * @param className Name of the class to check.
   * @return TRUE ... the class is available on the classpath, otherwise FALSE.
   */
  public static boolean isClassAvailable(String className) {
    // Class.forName also initializes the class, so its static initializers run during this check.
    boolean retval = false;
    try {
      // Any Throwable, including linkage and initialization errors, counts as not available.
      if (Class.forName(className) != null) {
        retval = true;
      }
    } catch (Throwable ex) {
      // We expect this exception ...
    }

    return retval;
  }

  /**
   * Create a SigningCertificate from the provided parameters.
   *
   * @param certIDs   Array of CertIds to be included into the SigningCertificate.
   * @param policies  Optional PolicyInformation to be included into the SigningCertificate.
   * @return SigningCertificate
   */
  public static SigningCertificate makeSigningCertificate(ESSCertID[] certIDs, PolicyInformation[] policies) {
    SigningCertificate retval = new SigningCertificate(certIDs);
    retval.setPolicies(policies);
    return retval;
  } // end makeSigningCertificate

  /**
   * Create a SigningCertificate from the provided parameters.
   *
   * @param certChain Array of X509Certificates to construct the SigningCertificate from.
   * @param policies  Optional PolicyInformation to be included into the SigningCertificate.
   * @param useSha256 Use SHA-256 for certificate hash computation.
   * @return SigningCertificate.
   * @throws CMSException if the SigningCertificate cannot be created.
   */
  public static SigningCertificate makeSigningCertificate(Certificate[] certChain, PolicyInformation[] policies,
                                                          boolean useSha256)
  throws CMSException {
    // A null provider is handed on to SigningCertificate, which decides how the hash is computed
    // without one.
    return makeSigningCertificate(certChain, policies, useSha256, null);
  } // end makeSigningCertificate

  /**
   * Create a SigningCertificate from the provided parameters.
   *
   * @param certChain      Array of X509Certificates to construct the SigningCertificate from.
   * @param policies       Optional PolicyInformation to be included into the SigningCertificate.
   * @param useSha256      Use SHA-256 for certificate hash computation.
   * @param secProvSHA256  Optional security provider to be used for the hash computation.
   * @return SigningCertificate
   * @throws CMSException if the SigningCertificate cannot be created.
   */
  public static SigningCertificate makeSigningCertificate(Certificate[] certChain, PolicyInformation[] policies,
                                                          boolean useSha256, SecurityProvider secProvSHA256)
  throws CMSException {
    SigningCertificate retval;
    try {
      retval = new SigningCertificate(certChain, useSha256, secProvSHA256);
      retval.setPolicies(policies);
      return retval;
    } catch (Exception ex) {
      // Any failure, runtime exceptions included, becomes a CMSException carrying only the cause's
      // message.
      throw new CMSException("Cannot create ESS SigningCertificate: " + ex.getMessage());
    }
  } // end makeSigningCertificate





  /**
   * Create a SigningCertificateV2 from the provided parameters.
   *
   * @param certIDs   Array of CertIds to be included into the SigningCertificate.
   * @param policies  Optional PolicyInformation to be included into the SigningCertificate.
   * @return SigningCertificate
   */
  public static SigningCertificateV2 makeSigningCertificateV2(ESSCertIDv2[] certIDs, PolicyInformation[] policies) {
    SigningCertificateV2 retval = new SigningCertificateV2(certIDs);
    retval.setPolicies(policies);
    return retval;
  } // end makeSigningCertificateV2

  /**
   * Create a SigningCertificateV2 from the provided parameters.
   *
   * @param certChain       Array of X509Certificates to construct the SigningCertificate from.
   * @param hashAlgorithmID Hash algorithm to be used for certificate hash computation.
   * @param policies        Optional PolicyInformation to be included into the SigningCertificate.
   * @param includeIssuerSN Specifies, whether the IssuerSerial field (see ESSCertIDv2) shall be set.
   * @return SigningCertificateV2
   * @throws CMSException if the SigningCertificateV2 cannot be created.
   */
  public static SigningCertificateV2 makeSigningCertificateV2(Certificate[] certChain, AlgorithmID hashAlgorithmID,
      PolicyInformation[] policies, boolean includeIssuerSN) throws CMSException {
    return makeSigningCertificateV2(certChain, hashAlgorithmID, policies, includeIssuerSN, null);
  }

  /**
   * Create a SigningCertificateV2 from the provided parameters.
   *
   * @param certChain       Array of X509Certificates to construct the SigningCertificate from.
   * @param hashAlgorithmID Hash algorithm to be used for certificate hash computation.
   * @param policies        Optional PolicyInformation to be included into the SigningCertificate.
   * @param includeIssuerSN Specifies, whether the IssuerSerial field (see ESSCertIDv2) shall be set.
   * @param secProvider     The security provider to be used for certificate hash calculation.
   * @return SigningCertificateV2
   * @throws CMSException if the SigningCertificateV2 cannot be created.
   */
  public static SigningCertificateV2 makeSigningCertificateV2(Certificate[] certChain, AlgorithmID hashAlgorithmID,
      PolicyInformation[] policies, boolean includeIssuerSN, SecurityProvider secProvider) throws CMSException {
    SigningCertificateV2 retval;
    try {
      retval = new SigningCertificateV2(certChain, hashAlgorithmID, includeIssuerSN, secProvider);
      retval.setPolicies(policies);
      return retval;
    } catch (Exception ex) {
      // Same wrapping as for SigningCertificate; only the cause's message is kept.
      throw new CMSException("Cannot create ESS SigningCertificate: " + ex.getMessage());
    }
  } // end makeSigningCertificateV2


  /**
   * Prints out the String formatted by indenting each line.
   * 
   * @param input the String to print
   * @param indentFirst true if the first line should be indented as well
   * @return the indented String
   * @see #printIndented(String, boolean, String)
   */
  public static String printIndented(String input, boolean indentFirst) {
    return printIndented(input, indentFirst, " ");
  }

  /**
   * Prints out the String formatted by indenting each line.
   * Example: <code>printIndented("Ex\na\nmple", false, "  ")</code>
   * returns <code>Ex\n  a\n  mple</code>.
   * @param input the String to print
   * @param indentFirst true if the first line should be indented as well
   * @param spacing the space used for indentation
   * @return the indented String
   * @see #printIndented(String, boolean, String, StringBuffer)
   */
  public static String printIndented(String input, boolean indentFirst, String spacing) {
    StringBuffer stringBuffer = new StringBuffer();
    printIndented(input, indentFirst, spacing, stringBuffer);
    return stringBuffer.toString();
  }

  /**
   * Prints out the String formatted by indenting each line.
   * Example: <code>printIndented("Ex\na\nmple", false, "  ", sb)</code>
   * appends <code>Ex\n  a\n  mple</code> to <code>sb</code>.
   * @param input the String to print
   * @param indentFirst true if the first line should be indented as well
   * @param spacing the space used for indentation
   * @param stringBuffer the StringBuffer
   */
  public static void  printIndented(String input, boolean indentFirst, String spacing, StringBuffer stringBuffer) {
    // A null spacing means lines are joined with line breaks only, without indentation.
    if (spacing == null) {
      spacing = "";
    }
    // StringTokenizer drops empty tokens, so blank lines and a trailing newline disappear:
    // "a\n\nb" with spacing " " gives "a\n b". An empty input, or one made only of newlines, makes
    // nextToken throw NoSuchElementException.
    StringTokenizer inputLines = new StringTokenizer(input, "\n");
    String firstLine = inputLines.nextToken();
    if (!indentFirst) {
      stringBuffer.append(firstLine);
    } else {
      stringBuffer.append(spacing + firstLine);
    }

    while (inputLines.hasMoreTokens()) {
      stringBuffer.append("\n" + spacing + inputLines.nextToken());
    }
  }


  /**
   * Prints out the String formatted by indenting each line.
   * Example: <code>printIndented("Ex\na\nmple", false, sb)</code>
   * indents all lines with one space except the first: <code>Ex\n a\n mple</code>
   * @param input the String to print
   * @param indentFirst true if the first line should be indented as well
   * @param stringBuffer the StringBuffer
   * @see #printIndented(String, boolean, String, StringBuffer)
   */
  public static void printIndented(String input, boolean indentFirst, StringBuffer stringBuffer) {
    printIndented(input, indentFirst, " ", stringBuffer);
  }


}
