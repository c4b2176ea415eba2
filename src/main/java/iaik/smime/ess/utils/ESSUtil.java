package iaik.smime.ess.utils;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.DebugCMS;
import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.EquivalentLabels;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.ReceiptRequest;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * Helper class for ESS.
 */
public class ESSUtil {

  /**
   * ESS debug switch
   */
  private static boolean debugEnabled = false;

  static {
    // The switch is on only when both the initial value above and the CMS debug mode are true.
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
  }

  /**
   * Only static helpers, so no instances.
   */
  private ESSUtil() {
  }

  /**
   * Compares the two {@link iaik.asn1.structures.GeneralName GeneralName} objects
   * specified for equivalence.
   * 
   * @param name1
   *          the first <code>GeneralName</code> object. must not be
   *          <code>null</code>!
   * @param name2
   *          the second <code>GeneralName</code> object. must not be
   *          <code>null</code>!
   * @return <code>true</code> if the two <code>GeneralName</code> objects
   *         are equivalent, otherwise <code>false</code>
   * @exception NullPointerException
   *              if either <code>name1</code> or <code>name2</code> is
   *              <code>null</code>.
   */
  public static boolean compareGeneralName(GeneralName name1, GeneralName name2) {
    if ((name1 == null) || (name2 == null)) {
      throw new NullPointerException("Cannot compare null names!");
    }
    int type = name1.getType();
    // Names of different types never match. An unsupported type therefore throws only when both
    // names share it.
    if (type == name2.getType()) {
      Object nameObject1 = name1.getName();
      Object nameObject2 = name2.getName();
      switch (type) {
        case 0:
        case 3:
        case 5:
          // ASN.1 structured names are compared by their DER encodings
          return CryptoUtils.equalsBlock(
              DerCoder.encode((ASN1Object) nameObject1),
              DerCoder.encode((ASN1Object) nameObject2));
        // Mail names are compared after dropping any display name, so a plain address and the same
        // address in angle brackets match. The comparison is case-sensitive.
        case GeneralName.rfc822Name:
          return parseAddress((String) nameObject1).equals(
              parseAddress((String) nameObject2));
        case 2:
        case 4:
        case 6:
        case 7:
        case 8:
          return nameObject1.equals(nameObject2);
        default:
          throw new IllegalArgumentException("GeneralName: type " + type
              + " not implemented yet!");
      }
    }
    return false;
  }

  /**
   * Compares the two {@link iaik.asn1.structures.GeneralNames GeneralNames}
   * objects specified for equivalence.
   * 
   * @param name1
   *          the first <code>GeneralNames</code> object. must not be
   *          <code>null</code>!
   * @param name2
   *          the second <code>GeneralNames</code> object. must not be
   *          <code>null</code>!
   * @return <code>true</code> if the two <code>GeneralNames</code> objects
   *         are equivalent, otherwise <code>false</code>
   * @exception NullPointerException
   *              if either <code>name1</code> or <code>name2</code> is
   *              <code>null</code>.
   */
  public static boolean compareGeneralNames(GeneralNames name1,
      GeneralNames name2) {
    boolean equal = false;
    if ((name1 == null) || (name2 == null)) {
      throw new NullPointerException("Cannot compare null names!");
    }
    // Elements are compared pairwise in order with their own equals, not with compareGeneralName.
    // The same names in another order compare unequal.
    Enumeration names1 = name1.getNames();
    Enumeration names2 = name2.getNames();
    while (names1.hasMoreElements()) {
      if (!names2.hasMoreElements() || !names1.nextElement().equals(names2.nextElement())) {
        return equal;
      }
    }
    return !names2.hasMoreElements();
  }

  /**
   * Converts a given X509-Certificate into an extended
   * {@link iaik.x509.X509Certificate} and returns it. If the given certificate
   * already is an {@link iaik.x509.X509Certificate}, it is returned as it is.
   * If <code>null</code> is given to be converted <code>null</code> is the
   * return value.
   * 
   * @param cert
   *          the X509-Certificate to be converted into an extended
   *          X509-Certificate
   * @return the extended X509-Certificate derived from the certificate
   *         <code>cert</code>
   * @throws CertificateException
   *           if extended certificate processing fails for certificate bytes
   *           <code>cert.getEncoded()</code>
   */
  public static X509Certificate convertCertificate(Certificate cert)
      throws CertificateException {
    // An instance of the extended class is returned as is, without copying. Any other certificate
    // is rebuilt from its encoding, which can throw CertificateException.
    return (cert != null) ? (cert instanceof X509Certificate) ? (X509Certificate) cert
        : new X509Certificate(cert.getEncoded())
        : null;
  }

  /**
   * Converts a given certificate into a java.security X509-Certificate of the
   * given provider and returns it. If <code>null</code> is given to be
   * converted <code>null</code> is the return value.
   * 
   * @param cert
   *          the certificate to be converted into a java.security
   *          X509-Certificate
   * @param providerName
   *          the name of the provider
   * @return the java.security X509-Certificate derived from the certificate
   *         <code>cert</code>
   * @throws NoSuchProviderException
   *           if provider <code>providerName</code> not found
   * @throws CertificateException
   *           if certificate processing by provider <code>providerName</code>
   *           fails for certificate bytes <code>cert.getEncoded()</code>
   */
  public static java.security.cert.X509Certificate convertCertificate(
      Certificate cert, String providerName) throws NoSuchProviderException,
      CertificateException {
    java.security.cert.X509Certificate certificate = null;
    if (cert != null) {
      // Unlike the one-argument form, this always parses the encoding again, even when cert
      // already has the requested type.
      CertificateFactory cf = CertificateFactory.getInstance("X.509",
          providerName);
      certificate = (java.security.cert.X509Certificate) cf
          .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
    }
    return certificate;
  }

  /**
   * Converts a given certificate chain into an
   * {@link iaik.x509.X509Certificate} chain. If <code>null</code> or an
   * empty chain is given, <code>null</code> is the return value.
   * 
   * @param cert
   *          the certificate chain
   * @return the certificate chain converted into
   *         {@link iaik.x509.X509Certificate} objects exclusively
   * @exception CertificateException
   *              on incompatibility structure
   */
  public static X509Certificate[] convertCertificateChain(Certificate[] cert)
      throws CertificateException {
    if ((cert != null) && (cert.length > 0)) {
      X509Certificate[] chain = new X509Certificate[cert.length];
      for (int i = 0; i < cert.length; i++) {
        // Null entries stay null in the result, because convertCertificate maps null to null.
        chain[i] = convertCertificate(cert[i]);
      }
      return chain;
    }
    return null;
  }

  /**
   * Converts a given certificate chain into a java.security X509-Certificate
   * chain of the given provider and returns it. If <code>null</code> is given
   * to be converted <code>null</code> is the return value.
   * 
   * @param cert
   *          the certificate chain to be converted into a java.security
   *          X509-Certificate chain
   * @param providerName
   *          the name of the provider
   * @return the java.security X509-Certificate chain derived from the
   *         certificates contained in <code>cert</code>
   * @throws NoSuchProviderException
   *           if the provider named <code>providerName</code> could not
   *           be found
   * @throws CertificateException
   *           if provider-specific certificate processing failed for the
   *           certificate bytes <code>cert[i].getEncoded()</code>
   *           ,<code>0 <= i < cert.length</code>.
   */
  public static java.security.cert.X509Certificate[] convertCertificateChain(
      Certificate[] cert, String providerName) throws NoSuchProviderException,
      CertificateException {
    java.security.cert.X509Certificate[] certChain = null;
    if (cert != null) {
      // Here an empty array yields an empty array rather than null, unlike the one-argument chain
      // form. A null entry makes getEncoded throw NullPointerException. One factory serves the
      // whole chain.
      certChain = new java.security.cert.X509Certificate[cert.length];
      CertificateFactory cf = CertificateFactory.getInstance("X.509",
          providerName);
      for (int i = 0; i < cert.length; i++) {
        certChain[i] = (java.security.cert.X509Certificate) cf
            .generateCertificate(new ByteArrayInputStream(cert[i].getEncoded()));
      }
    }
    return certChain;
  }

  /**
   * Does key translation of given <code>key</code> with provider
   * <code>providerName</code>.
   * 
   * @param key
   *          the key to be translated
   * @param providerName
   *          the name of the provider to be performed on the given Key
   * @return the Key in representation of provider <code>providerName</code>.
   * @exception InvalidKeyException
   *              if <code>key</code> is inappropriate for provider
   *              <code>providerName</code>
   * @exception NoSuchAlgorithmException
   *              if no Provider <code>providerName</code> installed supports
   *              <code>key</code>'s algorithm
   * @exception NoSuchProviderException
   *              if provider <code>providerName</code> not installed
   */
  public static Key convertKey(Key key,
      String providerName) throws InvalidKeyException, NoSuchAlgorithmException,
      NoSuchProviderException {
    // A null key throws NullPointerException here. The key's own algorithm name selects the
    // factory. Secret keys go to SecretKeyFactory and all other keys to KeyFactory, which throws
    // InvalidKeyException for a key it cannot translate.
    String algorithm = key.getAlgorithm();
    return (key instanceof SecretKey) ? SecretKeyFactory
        .getInstance(algorithm, providerName).translateKey(
            (SecretKey) key) : KeyFactory.getInstance(algorithm,
        providerName).translateKey(key);
  }

  /**
   * creates a general name consisting only of the email address
   * <code>eMailAddress</code> specified. Here <code>eMailAddress</code>
   * may identify a user (a display name followed by the address in angle
   * brackets) as well as the plain address.
   * 
   * @param eMailAddress
   *          the according address
   * @return the generated <code>GeneralName</code> where
   *         <code>name.getType() == GeneralName.rfc822Name</code>
   * @exception NullPointerException
   *              if <code>eMailAddress</code> is <code>null</code>.
   */
  public static GeneralName createGeneralName(String eMailAddress) {
    // The stored name is the bare address from parseAddress, so a display name never reaches the
    // GeneralName.
    return new GeneralName(GeneralName.rfc822Name, parseAddress(eMailAddress));
  }

  /**
   * creates a general name object containing only the e-mail address
   * <code>address</code> specified. Here <code>address</code> may identify
   * a user (a display name followed by the address in angle brackets) as well
   * as the plain address.
   * 
   * @param address
   *          the according address
   * @return the generated <code>GeneralName</code>
   * @exception NullPointerException
   *              if <code>address</code> is <code>null</code>.
   */
  public static GeneralNames createGeneralNames(String address) {
    return new GeneralNames(createGeneralName(address));
  }

  /**
   * Returns the ObjectID's attribute value to be included in at least one of
   * the given content's signer infos.
   * 
   * @param signedContent
   *          the according signed content; must not be <code>null</code>!
   * @param oid
   *          the object ID identifying the attribute desired
   * @param mandatoryOccurrence
   *          determines whether all signer infos containing
   *          <code>oid</code>'s attribute must contain the same value
   * @return the {@link iaik.asn1.structures.AttributeValue AttributeValue}
   *         object identified by <code>oid</code>. This value may be
   *         <code>null</code>.
   * @exception CodingException
   *              if ASN.1 processing fails.
   * @exception ESSException
   *              if <code>mandatoryOccurrence</code> is set to
   *              <code>true</code> and the signer infos contain different
   *              <code>oid</code>'s attributes.
   * @see #getAttributeValue(SignerInfo[], ObjectID, boolean, boolean)
   */
  public static AttributeValue getAttributeValue(SignedContent signedContent,
      ObjectID oid, boolean mandatoryOccurrence) throws CodingException,
      ESSException {
    // At least one signer info suffices here, since the allSignerInfos check is off.
    return getAttributeValue(signedContent.getSignerInfos(), oid,
        mandatoryOccurrence, false);
  }

  /**
   * Returns the ObjectID's attribute value to be included in all of the
   * given content's signer infos.
   * 
   * @param signedContent
   *          the according signed content; must not be <code>null</code>!
   * @param oid
   *          the object ID identifying the attribute desired
   * @param mandatoryOccurrence
   *          determines whether all signer infos containing
   *          <code>oid</code>'s attribute must contain the same value
   * @param allSignerInfos
   *          determines whether <code>oid</code>'s attribute must be
   *          contained in all the given content's signer infos
   * @return the {@link iaik.asn1.structures.AttributeValue AttributeValue}
   *         object identified by <code>oid</code>. This value may be
   *         <code>null</code>.
   * @exception CodingException
   *              if ASN.1 processing fails.
   * @exception ESSException
   *              if <code>mandatoryOccurrence</code> is set to
   *              <code>true</code> and the signer infos contain different
   *              <code>oid</code>'s attributes, or if
   *              <code>oid</code>'s attribute is not included in each signer
   *              info as required.
   * @see #getAttributeValue(SignerInfo[], ObjectID, boolean, boolean)
   */
  public static AttributeValue getAttributeValue(SignedContent signedContent,
      ObjectID oid, boolean mandatoryOccurrence, boolean allSignerInfos)
      throws CodingException, ESSException {
    return getAttributeValue(signedContent.getSignerInfos(), oid,
        mandatoryOccurrence, allSignerInfos);
  }

  /**
   * Returns the ObjectID's attribute value to be included in at least one of
   * the given signer infos.
   * 
   * @param signerInfos
   *          the given signer infos; must not be <code>null</code>!
   * @param oid
   *          the object ID where the first attribute is searched for
   * @param mandatoryOccurrence
   *          determines whether all signer infos containing
   *          <code>oid</code>'s attribute must contain the same value
   * @return the {@link iaik.asn1.structures.AttributeValue AttributeValue}
   *         object identified by <code>oid</code>. This value may be
   *         <code>null</code>.
   * @exception CodingException
   *              if ASN.1 processing fails.
   * @exception ESSException
   *              if <code>mandatoryOccurrence</code> is set to
   *              <code>true</code> and the signer infos contain different
   *              <code>oid</code>'s attributes.
   * @see #getAttributeValue(SignerInfo[], ObjectID, boolean, boolean)
   */
  public static AttributeValue getAttributeValue(SignerInfo[] signerInfos,
      ObjectID oid, boolean mandatoryOccurrence) throws CodingException,
      ESSException {
    return getAttributeValue(signerInfos, oid, mandatoryOccurrence, false);
  }

  /**
   * Returns the ObjectID's attribute value to be included in all of the
   * given signer infos.
   * 
   * @param signerInfos
   *          the given signer infos; must not be <code>null</code>!
   * @param oid
   *          the object ID of the attribute searched for
   * @param mandatoryOccurrence
   *          determines whether all signer infos containing
   *          <code>oid</code>'s attribute must contain the same value
   * @param allSignerInfos
   *          determines whether <code>oid</code>'s attribute must be
   *          contained in all the given signer infos
   * @return the {@link iaik.asn1.structures.AttributeValue AttributeValue}
   *         object identified by <code>oid</code>. This value may be
   *         <code>null</code>.
   * @exception CodingException
   *              if ASN.1 processing fails.
   * @exception ESSException
   *              if <code>mandatoryOccurrence</code> is set to
   *              <code>true</code> and the signer infos contain different
   *              <code>oid</code>'s attributes, or if
   *              <code>oid</code>'s attribute is not included in each signer
   *              info as required.
   */
  public static AttributeValue getAttributeValue(SignerInfo[] signerInfos,
      ObjectID oid, boolean mandatoryOccurrence, boolean allSignerInfos)
      throws CodingException, ESSException {
    // The first loop stops at the first signer info whose attribute carries a value. That leaves i
    // at its index, or at signerInfos.length when none does. Signer infos holding the attribute
    // without a value only set nullAccepted. Example: with three signer infos and a value only in
    // the second and third, i ends at 1.
    Attribute attribute;
    AttributeValue attributeValue = null;
    boolean nullAccepted = false;
    int i = 0;
    for (; i < signerInfos.length; i++) {
      if ((attribute = signerInfos[i].getSignedAttribute(oid)) != null) {
        if ((attributeValue = attribute.getAttributeValue()) != null) {
          break;
        }
        nullAccepted = true;
      }
    }
    // With no value found the method returns null whatever the flags. Without mandatoryOccurrence
    // it returns the first value and never looks at the later signer infos.
    if ((attributeValue != null) && mandatoryOccurrence) {
      // all signerInfos must not contain different properties
      if (nullAccepted) {
        // An earlier signer info held the attribute with no value, which counts as a different
        // attribute.
        throw new ESSException("SignerInfos contain different "
            + oid.getName() + " attributes!");
      }
      // all signerInfos must contain the property
      if (allSignerInfos && (i > 0)) {
        // i > 0 means the first signer info supplied no value. In the three-signer-info example
        // with the value first found at index 1, this throws.
        throw new ESSException(oid.getName()
            + " attribute not included in all SignerInfos as required!");
      }
      // Checking resumes just after the signer info that supplied the value. A later one lacking
      // the attribute is allowed unless allSignerInfos is set.
      for (i++; i < signerInfos.length; i++) {
        if ((attribute = signerInfos[i].getSignedAttribute(oid)) != null) {
          // Values are compared with the equals of the first value found, so its class decides
          // what counts as the same attribute.
          if (!attributeValue.equals(attribute.getAttributeValue())) {
            // different properties contained
            throw new ESSException("SignerInfos contain different "
                + oid.getName() + " attributes!");
          }
        }
        // all signerInfos must contain the property
        else if (allSignerInfos) {
          throw new ESSException(oid.getName()
              + " attribute not included in all SignerInfos as required!");
        }
      }
    }
    return attributeValue;
  }

  /**
   * Returns the ESS security label contained in the given signed content.
   * 
   * @param signedContent
   *          the given signed content
   * @return the ESS security label contained in the given signed content
   * @exception CodingException
   *              if ASN.1 related processing is not possible
   * @exception ESSException
   *              if a signer information does not contain the ESS security
   *              label, or if different ESS security labels are contained
   *              within different signer infos.
   * @see iaik.smime.ess.ESSSecurityLabel
   */
  public static ESSSecurityLabel getESSSecurityLabel(
      SignedContent signedContent) throws CodingException, ESSException {
    return getESSSecurityLabel(signedContent.getSignerInfos());
  }

  /**
   * Returns the ESS security label contained in the given signer infos.
   * 
   * @param signerInfos
   *          the given signed content's signer infos.
   * @return the ESS security label contained in the given signer infos
   * @exception CodingException
   *              if ASN.1 related processing is not possible
   * @exception ESSException
   *              if a signer information does not contain the ESS security
   *              label, or if different ESS security labels are contained
   *              within different signer infos.
   * @see iaik.smime.ess.ESSSecurityLabel
   */
  public static ESSSecurityLabel getESSSecurityLabel(SignerInfo[] signerInfos)
      throws CodingException, ESSException {
    AttributeValue attributeValue;
    // Both flags are set, so every signer info must carry the same label value. Null means no
    // signer info had a label value. A plain AttributeValue is rebuilt into the label type from
    // its ASN.1 form.
    return ((attributeValue = getAttributeValue(signerInfos,
        ESSSecurityLabel.oid, true, true)) != null) ? (attributeValue instanceof ESSSecurityLabel) ? (ESSSecurityLabel) attributeValue
        : new ESSSecurityLabel(
            attributeValue.toASN1Object()) : null;
  }

  /**
   * Returns the equivalent labels contained in the given signed content.
   * 
   * @param signedContent
   *          the given signed content. Must not be <code>null</code>.
   * @return the equivalent labels contained in the given signed content
   * @exception CodingException
   *              if ASN.1 related processing is not possible
   * @exception ESSException
   *              if a signer information does not contain equivalent labels,
   *              or if different equivalent labels are contained within
   *              different signer infos.
   * @see iaik.smime.ess.EquivalentLabels
   */
  public static EquivalentLabels getEquivalentLabels(SignedContent signedContent)
      throws CodingException, ESSException {
    return getEquivalentLabels(signedContent.getSignerInfos());
  }

  /**
   * Returns the equivalent labels contained in the given signer infos.
   * 
   * @param signerInfos
   *          the given signed content's signer infos.
   * @return the equivalent labels contained in the given signer infos
   * @exception CodingException
   *              if ASN.1 related processing is not possible
   * @exception ESSException
   *              if a signer information does not contain equivalent labels,
   *              or if different equivalent labels are contained within
   *              different signer infos.
   * @see iaik.smime.ess.EquivalentLabels
   */
  public static EquivalentLabels getEquivalentLabels(SignerInfo[] signerInfos)
      throws CodingException, ESSException {
    AttributeValue attributeValue;
    // Same rules as the security label: presence in every signer info and agreement are both
    // required.
    return ((attributeValue = getAttributeValue(signerInfos,
        EquivalentLabels.oid, true, true)) != null) ? (attributeValue instanceof EquivalentLabels) ? (EquivalentLabels) attributeValue
        : new EquivalentLabels(
            attributeValue.toASN1Object()) : null;
  }

  /**
   * Returns the first found signer info of given <code>signedContent</code>
   * containing the attribute object ID <code>oid</code> in its signed
   * attributes.
   * 
   * @param signedContent
   *          the given signed content
   * @param oid
   *          the object ID where the according signer info searched for
   * @return the first reference signer info to be found
   */
  public static SignerInfo getFirstSignerInfoWithAttribute(
      SignedContent signedContent, ObjectID oid) {
    return getFirstSignerInfoWithAttribute(signedContent.getSignerInfos(), oid);
  }

  /**
   * Returns the first found signer info of given <code>signerInfos</code>
   * containing the attribute object ID <code>oid</code> in its signed
   * attributes.
   * 
   * @param signerInfos
   *          the given signer infos
   * @param oid
   *          the object ID where the according signer info searched for
   * @return the first reference signer info to be found
   */
  public static SignerInfo getFirstSignerInfoWithAttribute(
      SignerInfo[] signerInfos, ObjectID oid) {
    for (int i = 0; i < signerInfos.length; i++) {
      // Presence of the attribute is enough, even if its value is null. Null is returned when no
      // signer info holds it.
      if (signerInfos[i].getSignedAttribute(oid) != null) {
        return signerInfos[i];
      }
    }
    return null;
  }

  /**
   * Returns the ML expansion history contained in the given signed content.
   * 
   * @param signedContent
   *          the given signed content. Must not be <code>null</code>.
   * @return the ML expansion history contained in the given signed content
   * @exception CodingException
   *              if ASN.1 related processing is not possible
   * @exception ESSException
   *              if different multiple list expansion histories are contained
   *              within different signer infos.
   * @see iaik.smime.ess.MLExpansionHistory
   */
  public static MLExpansionHistory getMLExpansionHistory(
      SignedContent signedContent)
      throws CodingException, ESSException {
    return getMLExpansionHistory(signedContent.getSignerInfos());
  }

  /**
   * Returns the ML expansion history contained in the given signer infos.
   * 
   * @param signerInfos
   *          the given signed content's signer infos.
   * @return the ML expansion history contained in the given signer infos
   * @exception CodingException
   *              if ASN.1 related processing is not possible
   * @exception ESSException
   *              if different multiple list expansion histories are contained
   *              within different signer infos.
   * @see iaik.smime.ess.MLExpansionHistory
   */
  public static MLExpansionHistory getMLExpansionHistory(
      SignerInfo[] signerInfos) throws CodingException, ESSException {
    AttributeValue attributeValue;
    // Only agreement among the signer infos holding the history is required, not presence in every
    // one.
    return ((attributeValue = getAttributeValue(signerInfos,
        MLExpansionHistory.oid, true, false)) != null) ? (attributeValue instanceof MLExpansionHistory) ? (MLExpansionHistory) attributeValue
        : new MLExpansionHistory(
            attributeValue.toASN1Object()) : null;
  }

  /**
   * Returns the email addresses from the given general names
   * <code>generalNames</code>, i.e. those <code>GeneralName</code> objects
   * of type <code>GeneralName.rfc822Name</code>.
   * 
   * @param generalNames
   *          the given general names to get the E-mail addresses from
   * @return the E-mail addresses from the given general names
   */
  public static String[] getMailAddresses(GeneralNames generalNames) {
    GeneralName name;
    Vector mailAddrs = new Vector();
    if (generalNames != null) {
      for (Enumeration names = generalNames.getNames(); names
          .hasMoreElements();) {
        // Names of other types are skipped. Order and duplicates are kept, and null input yields
        // an empty array.
        if ((name = (GeneralName) names.nextElement()).getType() == GeneralName.rfc822Name) {
          mailAddrs.addElement(name.getName());
        }
      }
    }
    String[] ret = new String[mailAddrs.size()];
    mailAddrs.copyInto(ret);
    return ret;
  }

  /**
   * Returns the email addresses from the given general names
   * <code>generalNames</code>, i.e. those <code>GeneralName</code> objects
   * of type <code>GeneralName.rfc822Name</code>.
   * 
   * @param generalNames
   *          the given general names to get the E-mail addresses from
   * @return the E-mail addresses from the given general names
   */
  public static String[] getMailAddresses(GeneralNames[] generalNames) {
    GeneralName name;
    Vector mailAddrs = new Vector();
    if (generalNames != null) {
      for (int i = 0; i < generalNames.length; i++) {
        // A null element of the array throws NullPointerException.
        for (Enumeration names = generalNames[i].getNames(); names.hasMoreElements();) {
          if ((name = (GeneralName) names.nextElement()).getType() == GeneralName.rfc822Name) {
            mailAddrs.addElement(name.getName());
          }
        }
      }
    }
    String[] ret = new String[mailAddrs.size()];
    mailAddrs.copyInto(ret);
    return ret;
  }

  /**
   * Returns the content receipt request contained in the given signed content.
   * 
   * @param signedContent
   *          the given signed content. Must not be <code>null</code>.
   * @return the content receipt request contained in the given signed content
   * @exception CodingException
   *              if ASN.1 related processing is not possible
   * @exception ESSException
   *              if different receipt requests are contained within different
   *              signer infos.
   * @see iaik.smime.ess.ReceiptRequest
   */
  public static ReceiptRequest getReceiptRequest(SignedContent signedContent)
      throws CodingException, ESSException {
    return getReceiptRequest(signedContent.getSignerInfos());
  }

  /**
   * Returns the content receipt request contained in the given signer infos.
   * 
   * @param signerInfos
   *          the given signed content's signer infos.
   * @return the content receipt request contained in the given signer infos
   * @exception CodingException
   *              if ASN.1 related processing is not possible
   * @exception ESSException
   *              if different receipt requests are contained within different
   *              signer infos.
   * @see iaik.smime.ess.ReceiptRequest
   */
  public static ReceiptRequest getReceiptRequest(SignerInfo[] signerInfos)
      throws CodingException, ESSException {
    AttributeValue attributeValue;
    // As with the expansion history, signer infos may lack the request, but those holding it must
    // agree.
    return ((attributeValue = getAttributeValue(signerInfos,
        ReceiptRequest.oid, true, false)) != null) ? (attributeValue instanceof ReceiptRequest) ? (ReceiptRequest) attributeValue
        : new ReceiptRequest(
            attributeValue.toASN1Object()) : null;
  }

  /**
   * Returns the signer infos containing an attribute having the object ID
   * <code>oid</code>.
   * 
   * @param signedContent
   *          the given signed content
   * @param oid
   *          the object ID of the attribute the returned signer infos contain
   * @param allSignerInfos
   *          determines whether different attribute values are rejected
   * @return the signer infos containing an attribute having the object ID
   *         <code>oid</code>. This array may be of length zero if empty.
   * @exception ESSException
   *              if <code>allSignerInfos</code> is set to <code>true</code>
   *              and some of the signer infos contain different attribute
   *              values.
   */
  public static SignerInfo[] getSignerInfosWithAttribute(
      SignedContent signedContent, ObjectID oid, boolean allSignerInfos) throws CodingException, ESSException {
    return getSignerInfosWithAttribute(signedContent.getSignerInfos(), oid,
        allSignerInfos);
  }

  /**
   * Returns the signer infos containing an attribute having the object ID
   * <code>oid</code>.
   * 
   * @param signedContent
   *          the given signed content
   * @param oid
   *          the object ID of the attribute the returned signer infos contain
   * @param mandatoryOccurrence
   *          determines whether different attribute values are rejected
   * @param allSignerInfos
   *          together with <code>mandatoryOccurrence</code> determines
   *          whether the attribute must be contained in all signer infos
   * @return the signer infos containing an attribute having the object ID
   *         <code>oid</code>. This array may be of length zero if empty.
   * @exception ESSException
   *              if <code>mandatoryOccurrence</code> is set to
   *              <code>true</code> and some of the signer infos contain
   *              different attribute values, or if both flags are set to
   *              <code>true</code> and not all signer infos contain
   *              <code>oid</code>'s attribute
   */
  public static SignerInfo[] getSignerInfosWithAttribute(
      SignedContent signedContent, ObjectID oid, boolean mandatoryOccurrence,
      boolean allSignerInfos) throws CodingException, ESSException {
    return getSignerInfosWithAttribute(signedContent.getSignerInfos(), oid,
        mandatoryOccurrence, allSignerInfos);
  }

  /**
   * Returns the signer infos containing an attribute having the object ID
   * <code>oid</code>.
   * 
   * @param signerInfos
   *          the signer infos to filter
   * @param oid
   *          the object ID of the attribute the returned signer infos contain
   * @param allSignerInfos
   *          determines whether different attribute values are rejected
   * @return the signer infos containing an attribute having the object ID
   *         <code>oid</code>. This array may be of length zero if empty.
   * @exception ESSException
   *              if <code>allSignerInfos</code> is set to <code>true</code>
   *              and some of the signer infos contain different attribute
   *              values.
   */
  public static SignerInfo[] getSignerInfosWithAttribute(
      SignerInfo[] signerInfos, ObjectID oid, boolean allSignerInfos) throws CodingException, ESSException {
    return getSignerInfosWithAttribute(signerInfos, oid, allSignerInfos, false);
  }

  /**
   * Returns the signer infos containing an attribute having the object ID
   * <code>oid</code>.
   * 
   * @param signerInfos
   *          the signer infos to filter
   * @param oid
   *          the object ID of the attribute the returned signer infos contain
   * @param mandatoryOccurrence
   *          determines whether different attribute values are rejected
   * @param allSignerInfos
   *          together with <code>mandatoryOccurrence</code> determines
   *          whether the attribute must be contained in all signer infos
   * @return the signer infos containing an attribute having the object ID
   *         <code>oid</code>. This list may be of length zero if empty.
   * @exception ESSException
   *              if <code>mandatoryOccurrence</code> is set to
   *              <code>true</code> and some of the signer infos contain
   *              different attribute values, or if both flags are set to
   *              <code>true</code> and not all signer infos contain
   *              <code>oid</code>'s attribute
   */
  public static SignerInfo[] getSignerInfosWithAttribute(
      SignerInfo[] signerInfos, ObjectID oid, boolean mandatoryOccurrence,
      boolean allSignerInfos) throws CodingException, ESSException {
    // The whole body runs inside a try; the ESSException thrown below leaves through
    // sneakyThrow.
    try {
      Attribute attribute;
      AttributeValue attributeValue = null;
      int i = 0;
      Vector nonNullInfos = new Vector();
      boolean nullAccepted = false;
      // Every signer info holding the attribute is collected, up to and including the first one
      // with a value. Those without a value set nullAccepted. If none carries a value, i ends at
      // signerInfos.length and the second loop does not run.
      for (; i < signerInfos.length; i++) {
        if ((attribute = signerInfos[i].getSignedAttribute(oid)) != null) {
          attributeValue = attribute.getAttributeValue();
          nonNullInfos.addElement(signerInfos[i]);
          if (attributeValue != null) {
            break;
          }
          nullAccepted = true;
        }
      }
      // With both flags set, the value has to be present in the first signer info. i > 0 means an
      // earlier signer info lacked the attribute or its value. This also throws when no signer
      // info carries a value but the array is not empty.
      if (mandatoryOccurrence && allSignerInfos && (i > 0)) {
        throw new ESSException(oid.getName()
            + " attribute not included in all SignerInfos as required!");
      }
      // i++ skips the signer info that supplied the value, since it is already in nonNullInfos.
      for (i++; i < signerInfos.length; i++) {
        if ((attribute = signerInfos[i].getSignedAttribute(oid)) != null) {
          // there are signer infos containing the attribute
          // all of them must be the same
          if (attributeValue != null) {
            // Values are compared only when mandatoryOccurrence is set. Otherwise signer infos
            // holding differing values are all returned.
            if (mandatoryOccurrence
                && !attributeValue.equals(attribute.getAttributeValue())) {
              throw new ESSException("SignerInfos contain different "
                  + oid.getName() + " attributes!");
            }
            // This check does not depend on mandatoryOccurrence. Once an earlier signer info held
            // the attribute without a value, any later one holding it makes the call throw.
            if (nullAccepted) {
              throw new ESSException("SignerInfos contain different "
                  + oid.getName() + " attributes!");
            }
          }
          nonNullInfos.addElement(signerInfos[i]);
        }
        // it is allowed to have some signer infos without the attribute
        else if (allSignerInfos && mandatoryOccurrence) {
          throw new ESSException(oid.getName()
              + " attribute not included in all SignerInfos as required!");
        }
      }
      // The result keeps the order of signerInfos. It is empty, not null, when no signer info
      // holds the attribute.
      SignerInfo[] result = new SignerInfo[nonNullInfos.size()];
      nonNullInfos.copyInto(result);
      return result;
    } catch (Throwable t) {
      // Every throwable is rethrown unchanged, including runtime exceptions and errors.
      throw sneakyThrow(t);
    }
  }

  /**
   * Parses the mail address contained in the given (user related) address
   * <code>userAddress</code>. Here <code>userAddress</code> may identify
   * a user (a display name followed by the address in angle brackets) as well
   * as the plain address.
   * 
   * @param userAddress
   *          the according address
   * @return the mail address contained in <code>userAddress</code> alone.
   *         Hence a plain address and the same address given with a display
   *         name yield the same result.
   * @exception NullPointerException
   *              if <code>userAddress</code> is <code>null</code>.
   */
  public static String parseAddress(String userAddress) {
    if (userAddress == null) {
      throw new NullPointerException("Cannot parse null address!");
    }
    // Without '<', start is -1, so the result begins at index 0 and a plain address comes back
    // unchanged. Without '>', the result runs to the end of the string. Example: for "name
    // <addr>", '<' is at 5 and '>' at 10, giving substring(6, 10) = "addr". No trimming is done. A
    // '>' before the first '<' makes substring throw StringIndexOutOfBoundsException.
    int start = userAddress.indexOf('<');
    int end = userAddress.indexOf('>');
    if (end == -1) {
      end = userAddress.length();
    }
    return userAddress.substring(start + 1, end);
  }

  // rethrows the given throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the original throwable leaves as it is and the method
    // never returns. The RuntimeException return type only lets callers write throw
    // sneakyThrow(t), so the compiler sees the path end.
    throw (T) thrown;
  }

}
