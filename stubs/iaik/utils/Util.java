// Stands in for the IAIK base library (iaik-jce), class iaik.utils.Util; written from its callers in this project.
package iaik.utils;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/** Byte, stream, array and certificate helpers. */
public final class Util {

  private Util() {
  }

  // ---- hex and text

  /** Hex of the bytes, two digits a byte, separated by ':'. */
  public static String toString(byte[] b) {
    return b == null ? "null" : toString(b, 0, b.length, ":");
  }

  public static String toString(byte[] b, String separator) {
    return toString(b, 0, b.length, separator);
  }

  public static String toString(byte[] b, int off, int len) {
    return toString(b, off, len, ":");
  }

  public static String toString(byte[] b, int off, int len, String separator) {
    StringBuilder sb = new StringBuilder();
    int end = Math.min(b.length, off + len);
    for (int i = off; i < end; i++) {
      if (i > off && separator != null) {
        sb.append(separator);
      }
      sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
    }
    return sb.toString();
  }

  /** Hex of the int (without leading zeros). */
  public static String toString(int value) {
    return Integer.toHexString(value);
  }

  public static byte[] toASCIIBytes(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  public static String toASCIIString(byte[] b) {
    return new String(b, StandardCharsets.US_ASCII);
  }

  public static String toASCIIString(byte[] b, int off, int len) {
    return new String(b, off, len, StandardCharsets.US_ASCII);
  }

  /** Base64 of the bytes, in lines of 76 characters (MIME). */
  public static byte[] Base64Encode(byte[] b) {
    return Base64.getMimeEncoder().encode(b);
  }

  /** Decodes Base64 text (line breaks and white space allowed). */
  public static byte[] decodeByteArray(String base64) {
    return Base64.getMimeDecoder().decode(base64);
  }

  public static int calculateHashCode(byte[] b) {
    return Arrays.hashCode(b);
  }

  // ---- streams

  public static byte[] readStream(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copyStream(in, out, null);
    return out.toByteArray();
  }

  /** Copies the stream to its end; a null buffer means a new one. */
  public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
    byte[] buf = buffer != null ? buffer : new byte[8192];
    for (int r; (r = in.read(buf)) >= 0; ) {
      if (out != null) {
        out.write(buf, 0, r);
      }
    }
  }

  // ---- arrays and vectors

  public static Vector getVector(Object[] array) {
    Vector v = new Vector();
    if (array != null) {
      v.addAll(Arrays.asList(array));
    }
    return v;
  }

  public static Object[] toArray(Collection c) {
    return c.toArray();
  }

  public static Object[] toArray(Collection c, Class componentType) {
    return c.toArray((Object[]) Array.newInstance(componentType, c.size()));
  }

  /** A copy of the array with the given length, of the same component type. */
  public static Object resizeArray(Object array, int newLength) {
    Object a = Array.newInstance(array.getClass().getComponentType(), newLength);
    System.arraycopy(array, 0, a, 0, Math.min(Array.getLength(array), newLength));
    return a;
  }

  // ---- keys

  public static RSAPrivateKey getRSAPrivateKey(Key key) throws InvalidKeyException {
    return RSAPrivateKey.from(key);
  }

  public static RSAPublicKey getRSAPublicKey(Key key) throws InvalidKeyException {
    return RSAPublicKey.from(key);
  }

  // ---- certificates

  /** The certificate as an iaik.x509.X509Certificate (re-parsed from its encoding if needed). */
  public static iaik.x509.X509Certificate convertCertificate(Certificate cert) throws CertificateException {
    if (cert == null || cert instanceof iaik.x509.X509Certificate) {
      return (iaik.x509.X509Certificate) cert;
    }
    try {
      return new iaik.x509.X509Certificate(cert.getEncoded());
    } catch (CertificateEncodingException e) {
      throw e;
    } catch (Exception e) {
      throw new CertificateException("Cannot convert certificate: " + e.getMessage(), e);
    }
  }

  public static iaik.x509.X509Certificate[] convertCertificateChain(Certificate[] chain) throws CertificateException {
    iaik.x509.X509Certificate[] c = new iaik.x509.X509Certificate[chain.length];
    for (int i = 0; i < chain.length; i++) {
      c[i] = convertCertificate(chain[i]);
    }
    return c;
  }

  /**
   * Reads certificates from DER or PEM input: a single certificate, several in a row, or a
   * PKCS#7 certificate list. The JDK's certificate factory does the parsing.
   */
  public static iaik.x509.X509Certificate[] readCertificateChain(InputStream in) throws IOException {
    try {
      Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509", iaik.security.provider.IAIK.bc()).generateCertificates(in);
      if (certs.isEmpty()) {
        throw new IOException("No certificate found");
      }
      List<Certificate> l = new ArrayList<>(certs);
      return convertCertificateChain(l.toArray(new Certificate[0]));
    } catch (CertificateException e) {
      throw new IOException("Cannot read certificates: " + e.getMessage(), e);
    }
  }

  /** Decodes a PkiPath (SEQUENCE OF Certificate, the trust anchor's side first). */
  public static iaik.x509.X509Certificate[] decodePkiPath(byte[] encoding) throws CodingException {
    ASN1Object seq = DerCoder.decode(encoding);
    iaik.x509.X509Certificate[] certs = new iaik.x509.X509Certificate[seq.countComponents()];
    for (int i = 0; i < certs.length; i++) {
      try {
        certs[i] = new iaik.x509.X509Certificate(DerCoder.encode(seq.getComponentAt(i)));
      } catch (Exception e) {
        throw new CodingException("Invalid certificate in PkiPath: " + e.getMessage(), e);
      }
    }
    return certs;
  }

  /**
   * Orders certificates into a chain, the end entity first and each one followed by its issuer
   * (reversed: the root first). Returns null if they do not form one chain.
   */
  public static iaik.x509.X509Certificate[] arrangeCertificateChain(iaik.x509.X509Certificate[] certs, boolean rootFirst) {
    if (certs == null || certs.length == 0) {
      return certs;
    }
    List<iaik.x509.X509Certificate> left = new ArrayList<>(Arrays.asList(certs));
    // the end entity is the one that issued no other
    iaik.x509.X509Certificate leaf = null;
    for (iaik.x509.X509Certificate c : certs) {
      boolean issuesOther = false;
      for (iaik.x509.X509Certificate o : certs) {
        if (o != c && o.getIssuerDN().equals(c.getSubjectDN()) && !o.getSubjectDN().equals(o.getIssuerDN())) {
          issuesOther = true;
        }
      }
      if (!issuesOther) {
        if (leaf != null) {
          return null;
        }
        leaf = c;
      }
    }
    if (leaf == null) {
      return null;
    }
    List<iaik.x509.X509Certificate> chain = new ArrayList<>();
    chain.add(leaf);
    left.remove(leaf);
    iaik.x509.X509Certificate cur = leaf;
    while (!left.isEmpty() && !cur.getSubjectDN().equals(cur.getIssuerDN())) {
      iaik.x509.X509Certificate next = null;
      for (iaik.x509.X509Certificate c : left) {
        if (c.getSubjectDN().equals(cur.getIssuerDN())) {
          next = c;
          break;
        }
      }
      if (next == null) {
        break;
      }
      chain.add(next);
      left.remove(next);
      cur = next;
    }
    if (!left.isEmpty()) {
      return null;
    }
    if (rootFirst) {
      java.util.Collections.reverse(chain);
    }
    return chain.toArray(new iaik.x509.X509Certificate[0]);
  }
}
