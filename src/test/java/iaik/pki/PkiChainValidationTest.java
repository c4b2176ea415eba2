/*
 * Builds small PKIs from fresh key pairs with PkiTestCerts and asks a PKIModule whether end-entity
 * certificates validate. The PKIModule is created from a profile built around the root
 * certificate. Each test makes a self-signed root, issues the CA certificates under it, then
 * passes the intermediates in the others array so the module can link each end entity to the root.
 * Every profile here turns revocation checking off, so each verdict rests on path, signatures,
 * validity periods and, where enabled, name constraints.
 */
package iaik.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.util.Date;

import org.junit.Test;

import iaik.x509.X509Certificate;

/**
 * Validates certificate chains through the PKI module (CertificateValidator): a good
 * chain, chains failing by expiry and by a wrong signature, and the name constraints
 * of a CA.
 */
public class PkiChainValidationTest {

  @Test
  public void goodChainIsValidAndExpiredOrForgedCertificatesAreNot() throws Exception {
    // Each certificate owner gets its own key pair, and otherKeys is used only to sign the forged
    // certificate, so that signature cannot verify under the CA's public key.
    KeyPair rootKeys = PkiTestCerts.keyPair();
    KeyPair caKeys = PkiTestCerts.keyPair();
    KeyPair eeKeys = PkiTestCerts.keyPair();
    KeyPair otherKeys = PkiTestCerts.keyPair();
    String rootDn = "CN=Test Root,O=PKI Test,C=AT";
    String caDn = "CN=Test CA,O=PKI Test,C=AT";
    // The root is self-signed: rootDn is both its subject and its issuer, and its own key pair
    // signs it.
    X509Certificate root = PkiTestCerts.ca(rootDn, rootKeys.getPublic(), rootDn, rootKeys);
    // The root key signs the intermediate, which gives the path root, then ca, then the end
    // entity.
    X509Certificate ca = PkiTestCerts.ca(caDn, caKeys.getPublic(), rootDn, rootKeys);
    long now = System.currentTimeMillis();
    // The validity runs from one day before now to thirty days after, so the check at new Date()
    // falls inside it.
    X509Certificate ee = PkiTestCerts.cert("CN=Alice,O=PKI Test,C=AT", eeKeys.getPublic(), caDn,
      caKeys, new Date(now - PkiTestCerts.DAY), new Date(now + 30 * PkiTestCerts.DAY), false, null, null);
    // Validity ran from now minus 30 days to now minus 1 day, so the check time lies past its end,
    // while issuer and signing key match the CA as for ee.
    X509Certificate expired = PkiTestCerts.cert("CN=Bob,O=PKI Test,C=AT", eeKeys.getPublic(), caDn,
      caKeys, new Date(now - 30 * PkiTestCerts.DAY), new Date(now - PkiTestCerts.DAY), false, null, null);
    // names the CA as issuer (name and key id) but is signed by another key
    X509Certificate forged = PkiTestCerts.cert("CN=Mallory,O=PKI Test,C=AT", eeKeys.getPublic(), caDn,
      caKeys, otherKeys.getPrivate(), new Date(now - PkiTestCerts.DAY), new Date(now + 30 * PkiTestCerts.DAY), false, null, null);

    DefaultPKIProfile profile = PkiTestCerts.profile("chain-test", root);
    // With revocation off, the three verdicts below depend only on path building, signature and
    // validity.
    profile.setRevocationChecking(false);
    PKIModule pki = PKIFactory.getInstance().getPKIModule(profile);
    // The profile holds only the root, so the CA certificate between end entity and root has to
    // come from this array.
    X509Certificate[] others = { ca };
    // The arguments are the check time, the target certificate and the helper certificates, and
    // isCertificateValid gives the overall verdict.
    assertTrue(pki.validateCertificate(new Date(), ee, others, null, null).isCertificateValid());
    assertFalse(pki.validateCertificate(new Date(), expired, others, null, null).isCertificateValid());
    assertFalse(pki.validateCertificate(new Date(), forged, others, null, null).isCertificateValid());
  }

  @Test
  public void nameConstraintsOfTheCaLimitTheSubjectsItMayCertify() throws Exception {
    KeyPair rootKeys = PkiTestCerts.keyPair();
    KeyPair caKeys = PkiTestCerts.keyPair();
    KeyPair eeKeys = PkiTestCerts.keyPair();
    String rootDn = "CN=Constraint Root,O=PKI Test,C=AT";
    String caDn = "CN=Constrained CA,O=PKI Test,C=AT";
    X509Certificate root = PkiTestCerts.ca(rootDn, rootKeys.getPublic(), rootDn, rootKeys);
    // The last two arguments make the CA permit the O=PKI Test,C=AT subtree and exclude OU=Blocked
    // inside it.
    X509Certificate ca = PkiTestCerts.constrainedCa(caDn, caKeys.getPublic(), rootDn, rootKeys,
      "O=PKI Test,C=AT", "OU=Blocked,O=PKI Test,C=AT");
    DefaultPKIProfile profile = PkiTestCerts.profile("constraint-test", root);
    profile.setRevocationChecking(false);
    // This switch brings the CA's constraints into validation for this profile.
    profile.setNameConstraintsProcessing(true);
    PKIModule pki = PKIFactory.getInstance().getPKIModule(profile);
    X509Certificate[] others = { ca };
    long now = System.currentTimeMillis();
    // The cases are a direct member of the permitted subtree, one under an OU that is not blocked,
    // one in another organisation, and one inside the excluded subtree.
    String[] subjects = { "CN=Inside,O=PKI Test,C=AT", "CN=Unit,OU=Sales,O=PKI Test,C=AT",
      "CN=Outside,O=Other,C=AT", "CN=Excluded,OU=Blocked,O=PKI Test,C=AT" };
    // The expected verdicts line up with subjects by index, so the two arrays must keep the same
    // length and order.
    boolean[] valid = { true, true, false, false };
    for (int i = 0; i < subjects.length; i++) {
      // All end entities share one key, issuer and validity, so only the subject changes between
      // passes and the constraints alone decide.
      X509Certificate ee = PkiTestCerts.cert(subjects[i], eeKeys.getPublic(), caDn, caKeys,
        new Date(now - PkiTestCerts.DAY), new Date(now + PkiTestCerts.DAY), false, null, null);
      // The subject is the assertion message, so a failure names the case that broke.
      assertEquals(subjects[i], valid[i],
        pki.validateCertificate(new Date(), ee, others, null, null).isCertificateValid());
    }
  }

  @Test
  public void subCaRepeatingOrWideningTheConstraintKeepsItsParentsSubtree() throws Exception {
    KeyPair rootKeys = PkiTestCerts.keyPair();
    KeyPair caKeys = PkiTestCerts.keyPair();
    KeyPair subKeys = PkiTestCerts.keyPair();
    KeyPair eeKeys = PkiTestCerts.keyPair();
    String rootDn = "CN=Constraint Root,O=PKI Test,C=AT";
    String caDn = "CN=Constrained CA,O=PKI Test,C=AT";
    String subDn = "CN=Constrained Sub CA,O=PKI Test,C=AT";
    X509Certificate root = PkiTestCerts.ca(rootDn, rootKeys.getPublic(), rootDn, rootKeys);
    X509Certificate ca = PkiTestCerts.constrainedCa(caDn, caKeys.getPublic(), rootDn, rootKeys,
      "O=PKI Test,C=AT", "OU=Blocked,O=PKI Test,C=AT");
    DefaultPKIProfile profile = PkiTestCerts.profile("sub-constraint-test", root);
    profile.setRevocationChecking(false);
    profile.setNameConstraintsProcessing(true);
    PKIModule pki = PKIFactory.getInstance().getPKIModule(profile);
    long now = System.currentTimeMillis();
    // the sub CA permits the same subtree as its CA, or a wider one
    for (String subPermitted : new String[] { "O=PKI Test,C=AT", "C=AT" }) {
      // Each pass issues a new sub CA certificate under the CA key that repeats the parent's
      // exclusion; with C=AT it claims a wider subtree than the parent permits.
      X509Certificate sub = PkiTestCerts.constrainedCa(subDn, subKeys.getPublic(), caDn, caKeys,
        subPermitted, "OU=Blocked,O=PKI Test,C=AT");
      // Both intermediates are supplied, giving the path root, ca, sub, then the end entity.
      X509Certificate[] others = { ca, sub };
      X509Certificate inside = PkiTestCerts.cert("CN=Inside,O=PKI Test,C=AT", eeKeys.getPublic(), subDn,
        subKeys, new Date(now - PkiTestCerts.DAY), new Date(now + PkiTestCerts.DAY), false, null, null);
      // In the C=AT pass, O=Other lies inside the sub CA's own permitted subtree but outside the
      // parent's O=PKI Test,C=AT, so rejecting it shows that the parent's subtree still applies.
      X509Certificate outside = PkiTestCerts.cert("CN=Outside,O=Other,C=AT", eeKeys.getPublic(), subDn,
        subKeys, new Date(now - PkiTestCerts.DAY), new Date(now + PkiTestCerts.DAY), false, null, null);
      // The sub CA's permitted subtree is the message, which tells which pass failed.
      assertTrue(subPermitted,
        pki.validateCertificate(new Date(), inside, others, null, null).isCertificateValid());
      assertFalse(subPermitted,
        pki.validateCertificate(new Date(), outside, others, null, null).isCertificateValid());
    }
  }
}
