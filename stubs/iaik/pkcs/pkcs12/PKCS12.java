// Stands in for the IAIK base library (iaik-jce), class iaik.pkcs.pkcs12.PKCS12; written from its callers in this project.
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A PKCS#12 file: {@link #verify(char[])} checks its MAC, {@link #decrypt(char[])} opens its bags.
 * The JDK's PKCS12 KeyStore reads the file.
 */
public class PKCS12 {

  private final byte[] encoding;
  private KeyBag keyBag;
  private CertificateBag[] certificateBags;

  public PKCS12(InputStream in) throws IOException, PKCSParsingException {
    encoding = Util.readStream(in);
    if (encoding.length == 0 || encoding[0] != 0x30) {
      throw new PKCSParsingException("Not a PKCS#12 structure");
    }
  }

  private KeyStore load(char[] password) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new ByteArrayInputStream(encoding), password);
    return ks;
  }

  /** True if the password opens the file's integrity MAC. */
  public boolean verify(char[] password) throws PKCSException {
    try {
      load(password);
      return true;
    } catch (IOException e) {
      if (e.getCause() instanceof java.security.UnrecoverableKeyException
          || String.valueOf(e.getMessage()).toLowerCase().contains("password")) {
        return false;
      }
      throw new PKCSParsingException("Cannot read PKCS#12 file: " + e.getMessage(), e);
    } catch (Exception e) {
      throw new PKCSException("Cannot verify PKCS#12 file: " + e.getMessage(), e);
    }
  }

  /** Opens the key and certificates with the password. */
  public void decrypt(char[] password) throws PKCSException {
    try {
      KeyStore ks = load(password);
      Set<Certificate> certs = new LinkedHashSet<>();
      List<String> aliases = Collections.list(ks.aliases());
      for (String alias : aliases) {
        if (ks.isKeyEntry(alias)) {
          Key k = ks.getKey(alias, password);
          if (k instanceof PrivateKey && keyBag == null) {
            keyBag = new KeyBag((PrivateKey) k, alias);
          }
          Certificate[] chain = ks.getCertificateChain(alias);
          if (chain != null) {
            Collections.addAll(certs, chain);
          }
        } else if (ks.isCertificateEntry(alias)) {
          certs.add(ks.getCertificate(alias));
        }
      }
      List<CertificateBag> bags = new ArrayList<>();
      for (Certificate c : certs) {
        bags.add(new CertificateBag(Util.convertCertificate(c), null));
      }
      certificateBags = bags.toArray(new CertificateBag[0]);
    } catch (Exception e) {
      throw new PKCSException("Cannot decrypt PKCS#12 file: " + e.getMessage(), e);
    }
  }

  /** The private key (after decrypt), or null. */
  public KeyBag getKeyBag() {
    return keyBag;
  }

  /** The certificates (after decrypt). */
  public CertificateBag[] getCertificateBags() {
    return certificateBags;
  }
}
