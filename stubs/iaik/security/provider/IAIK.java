// Stands in for the IAIK base library (iaik-jce), class iaik.security.provider.IAIK; written from its callers in this project.
package iaik.security.provider;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The security provider registered under the name "IAIK". Its services are those of Bouncy Castle,
 * which does the work, and the IAIK ones the CMS code relies on: AES GCM and CCM with the tag kept
 * apart (iaik.security.cipher.AESAuthCipher and its parameters), the "PBKDF2" key generator and
 * the "ESDH" key agreement.
 */
public class IAIK extends Provider {

  private static final long serialVersionUID = 1L;
  private static volatile Provider bc;

  public IAIK() {
    super("IAIK", 5.0, "IAIK provider (services of Bouncy Castle)");
    for (Service s : bc().getServices()) {
      List<String> aliases = new ArrayList<>();
      Map<String, String> attrs = new HashMap<>();
      putService(new Service(this, s.getType(), s.getAlgorithm(), s.getClassName(), aliases, attrs));
    }
    // aliases, as Bouncy Castle keeps them
    for (Map.Entry<Object, Object> e : bc().entrySet()) {
      String k = String.valueOf(e.getKey());
      if (k.startsWith("Alg.Alias.")) {
        put(k, e.getValue());
      }
    }
    // raw ECDSA over a given hash, under the CMS code's name (Bouncy Castle's NONEwithECDSA)
    putService(new Service(this, "Signature", "RawECDSA", bc().getService("Signature", "NONEwithECDSA").getClassName(), null, null));
    String cipher = "iaik.security.cipher.";
    putService(new Service(this, "Cipher", "AES/GCM/NoPadding", cipher + "AESAuthCipher$GCM", null, null));
    putService(new Service(this, "Cipher", "AES/CCM/NoPadding", cipher + "AESAuthCipher$CCM", null, null));
    putService(new Service(this, "AlgorithmParameters", "GCM", cipher + "AuthCipherParameters$GCM", null, null));
    putService(new Service(this, "AlgorithmParameters", "CCM", cipher + "AuthCipherParameters$CCM", null, null));
    putService(new Service(this, "KeyGenerator", "PBKDF2", cipher + "PBKDF2KeyGenerator", null, null));
    putService(new Service(this, "KeyAgreement", "ESDH", "iaik.security.dh.ESDHKeyAgreement", null, null));
  }

  private static volatile Provider own;

  /** The installed provider "IAIK", else a private instance of it. */
  public static Provider instance() {
    Provider p = Security.getProvider("IAIK");
    if (p instanceof IAIK) { // one installed from another class loader (a test sandbox) won't do
      return p;
    }
    if (own == null) {
      own = new IAIK();
    }
    return own;
  }

  /**
   * The Bouncy Castle provider: the installed one if it is this Bouncy Castle (a platform's
   * repackaged "BC" may lack algorithms), else a private instance.
   */
  public static Provider bc() {
    if (bc == null) {
      Provider p = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
      bc = p instanceof BouncyCastleProvider ? p : new BouncyCastleProvider();
    }
    return bc;
  }

  /** Installs this provider (if not yet installed) at the end of the provider list. */
  public static void addAsProvider() {
    if (Security.getProvider("IAIK") == null) {
      Security.addProvider(new IAIK());
    }
  }

  /** Installs this provider so that the JDK's own engines are still preferred. */
  public static void addAsJDK14Provider() {
    addAsProvider();
  }
}
