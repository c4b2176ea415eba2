// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
// Helper of this stand-in (not a library member): crosses between Bouncy Castle's ASN.1 objects,
// which do the parsing and encoding here, and the iaik.asn1 types, through their DER encoding.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputException;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PSSParameterSpec;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

public final class Bridge {

  private Bridge() {
  }

  /** DER encoding of a Bouncy Castle object. */
  public static byte[] der(ASN1Encodable obj) {
    try {
      return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** A Bouncy Castle object as iaik.asn1 object. */
  public static ASN1Object iaik(ASN1Encodable obj) throws CodingException {
    return DerCoder.decode(der(obj));
  }

  /** An iaik.asn1 object as Bouncy Castle primitive. */
  public static ASN1Primitive toBC(ASN1Object obj) throws CodingException {
    try {
      return ASN1Primitive.fromByteArray(DerCoder.encode(obj));
    } catch (IOException ex) {
      throw new CodingException("Cannot re-read encoding: " + ex.getMessage());
    }
  }

  public static ObjectID oid(ASN1ObjectIdentifier oid) {
    return ObjectID.getObjectID(oid.getId());
  }

  public static Name name(ASN1Encodable x500Name) {
    try {
      return new Name(iaik(x500Name));
    } catch (CodingException ex) {
      throw new IllegalArgumentException("Invalid name: " + ex.getMessage(), ex);
    }
  }

  public static GeneralNames generalNames(ASN1Encodable names) throws CodingException {
    return names == null ? null : new GeneralNames(iaik(names));
  }

  /**
   * Reads the DER encoding of one object: an iaik DerInputStream hands out its next object
   * (which keeps its tag bookkeeping), any other stream is read as one DER/BER object.
   */
  public static byte[] readObject(InputStream in) throws IOException {
    if (in instanceof DerInputStream) {
      try {
        return DerCoder.encode(DerCoder.decode((DerInputStream) in));
      } catch (CodingException | DerInputException ex) {
        throw new IOException(ex.getMessage(), ex);
      }
    }
    ASN1Primitive p = new ASN1InputStream(in).readObject();
    if (p == null) {
      throw new IOException("No ASN.1 object in stream");
    }
    return der(p);
  }

  /** Reads a whole stream. */
  public static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  /** The bits of a BIT STRING as int: bit n (counted from the first, most significant bit) as 1 << n. */
  public static int flags(ASN1BitString bits) {
    byte[] b = bits.getBytes();
    int v = 0;
    for (int n = 0; n < b.length * 8 && n < 31; n++) {
      if ((b[n / 8] & (0x80 >> (n % 8))) != 0) {
        v |= 1 << n;
      }
    }
    return v;
  }

  /**
   * A JCA Signature for the given signature algorithm, initialized to verify with the key; null if
   * there is no key.
   */
  public static Signature signature(AlgorithmIdentifier alg, PublicKey key) throws GeneralSecurityException {
    if (key == null) {
      return null;
    }
    Signature sig;
    if (alg.getAlgorithm().equals(PKCSObjectIdentifiers.id_RSASSA_PSS)) {
      sig = Signature.getInstance("RSASSA-PSS");
      AlgorithmParameters params = AlgorithmParameters.getInstance("RSASSA-PSS");
      try {
        params.init(der(alg.getParameters()));
      } catch (IOException ex) {
        throw new GeneralSecurityException("Invalid PSS parameters", ex);
      }
      sig.setParameter(params.getParameterSpec(PSSParameterSpec.class));
    } else {
      sig = Signature.getInstance(new DefaultAlgorithmNameFinder().getAlgorithmName(alg.getAlgorithm()));
    }
    sig.initVerify(key);
    return sig;
  }

  /** Hex string of bytes. */
  public static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) {
      sb.append(String.format("%02x", x & 0xff));
    }
    return sb.toString();
  }

  static Set<String> oids(Extensions exts, boolean critical) {
    if (exts == null) {
      return null;
    }
    Set<String> set = new HashSet<String>();
    for (ASN1ObjectIdentifier oid : critical ? exts.getCriticalExtensionOIDs() : exts.getNonCriticalExtensionOIDs()) {
      set.add(oid.getId());
    }
    return Collections.unmodifiableSet(set);
  }

  static byte[] extensionValue(Extensions exts, String oid) {
    if (exts == null) {
      return null;
    }
    Extension ext = exts.getExtension(new ASN1ObjectIdentifier(oid));
    return ext == null ? null : der(ext.getExtnValue());
  }
}
