// Stands in for the IAIK base library (iaik-jce), class iaik.pkcs.pkcs12.KeyBag; written from its callers in this project.
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

/** The private key of a PKCS#12 file with its friendly name. */
public class KeyBag {

  private final PrivateKey privateKey;
  private final String friendlyName;

  public KeyBag(PrivateKey privateKey, String friendlyName) {
    this.privateKey = privateKey;
    this.friendlyName = friendlyName;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  /** The friendly name (alias), or null. */
  public String getFriendlyName() {
    return friendlyName;
  }
}
