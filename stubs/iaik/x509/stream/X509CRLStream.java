// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509.stream;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputException;
import iaik.asn1.DerInputStream;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.Bridge;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CRLException;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.Time;

/**
 * Reads a CRL from a stream without holding it whole: the header, each entry and the extensions
 * go to the listener as they are read, and the signature is checked over the bytes as they pass.
 */
public class X509CRLStream {

  private final RevokedCertificatesCRLListener listener;

  /** The raw input while parsing. */
  private Input input;

  public X509CRLStream(RevokedCertificatesCRLListener listener) {
    this.listener = listener;
  }

  /** Parses the DER encoded CRL read from the stream. */
  public void parse(InputStream in) throws IOException, CRLException {
    input = new Input(in);
    try {
      header(0x30);
      input.record = new ByteArrayOutputStream();
      long tbsLength = header(0x30);
      long tbsEnd = input.pos + tbsLength;
      byte[] first = input.element();
      int version = 0;
      byte[] algorithm = first;
      if (first[0] == 0x02) {
        version = ASN1Integer.getInstance(first).intValueExact();
        algorithm = input.element();
      }
      AlgorithmIdentifier tbsAlg = AlgorithmIdentifier.getInstance(algorithm);
      input.signature = Bridge.signature(tbsAlg, listener.getIssuerKey());
      if (input.signature != null) {
        input.signature.update(input.record.toByteArray());
      }
      input.record = null;
      X500Name issuer = X500Name.getInstance(input.element());
      Date thisUpdate = Time.getInstance(ASN1Primitive.fromByteArray(input.element())).getDate();
      Date nextUpdate = null;
      int tag = input.pos < tbsEnd ? input.peek() : -1;
      if (tag == 0x17 || tag == 0x18) {
        nextUpdate = Time.getInstance(ASN1Primitive.fromByteArray(input.element())).getDate();
        tag = input.pos < tbsEnd ? input.peek() : -1;
      }
      listener.header(version, Bridge.name(issuer), thisUpdate, nextUpdate);
      if (tag == 0x30) {
        long len = header(0x30);
        Limited entries = new Limited(input, input.pos + len);
        parseRevokedCertificates(new DerInputStream(entries));
        entries.drain();
        tag = input.pos < tbsEnd ? input.peek() : -1;
      }
      Extensions extensions = null;
      if (tag == 0xa0) {
        extensions = Extensions.getInstance(ASN1TaggedObject.getInstance(input.element()).getExplicitBaseObject());
      }
      listener.extensions(new X509Extensions(extensions));
      if (input.pos != tbsEnd) {
        throw new CRLException("Unexpected content in TBSCertList");
      }
      Signature sig = input.signature;
      input.signature = null;
      byte[] outerAlg = input.element();
      byte[] value = ASN1BitString.getInstance(input.element()).getOctets();
      boolean verified = false;
      if (sig != null && Arrays.equals(outerAlg, algorithm)) {
        try {
          verified = sig.verify(value);
        } catch (GeneralSecurityException ex) {
          verified = false;
        }
      }
      listener.signature(new AlgorithmID(DerCoder.decode(outerAlg)), value, verified);
    } catch (IllegalArgumentException | IllegalStateException | ClassCastException | ArithmeticException
        | CodingException ex) {
      throw new CRLException("Invalid CRL: " + ex.getMessage(), ex);
    } catch (GeneralSecurityException ex) {
      throw new CRLException("Cannot check the CRL signature: " + ex.getMessage(), ex);
    } finally {
      input = null;
    }
  }

  /** Reads the entries (the content of revokedCertificates) and hands each to the listener. */
  public void parseRevokedCertificates(DerInputStream derIn) throws CRLException {
    try {
      while (derIn.nextTag() != -1) {
        listener.revokedCertificate(new RevokedCertificate(DerCoder.decode(derIn)));
      }
    } catch (DerInputException | CodingException ex) {
      throw new CRLException("Cannot read a CRL entry: " + ex.getMessage(), ex);
    } catch (X509ExtensionException ex) {
      throw new CRLException("Cannot read the extensions of a CRL entry: " + ex.getMessage(), ex);
    }
  }

  /** Reads a tag (which must be the given one) and a definite length. */
  private long header(int expectedTag) throws IOException, CRLException {
    int tag = input.read();
    if (tag != expectedTag) {
      throw new CRLException("Unexpected tag " + tag + " in CRL, expected " + expectedTag);
    }
    return input.length(null);
  }

  /** The raw input: counts, and passes the bytes of the TBSCertList to a buffer or signature. */
  private static final class Input {
    private final InputStream in;
    long pos;
    ByteArrayOutputStream record;
    Signature signature;
    private int peeked = -1;

    Input(InputStream in) {
      this.in = in;
    }

    int peek() throws IOException {
      if (peeked < 0) {
        peeked = in.read();
        if (peeked < 0) {
          throw new EOFException("Unexpected end of CRL");
        }
      }
      return peeked;
    }

    int read() throws IOException {
      int b = peek();
      peeked = -1;
      pos++;
      pass(b);
      return b;
    }

    private void pass(int b) throws IOException {
      if (record != null) {
        record.write(b);
      }
      if (signature != null) {
        try {
          signature.update((byte) b);
        } catch (GeneralSecurityException ex) {
          throw new IOException(ex);
        }
      }
    }

    /** Reads a definite length (its octets also go to out, if given). */
    long length(ByteArrayOutputStream out) throws IOException {
      int b = read();
      if (out != null) {
        out.write(b);
      }
      if (b < 0x80) {
        return b;
      }
      int n = b & 0x7f;
      if (n == 0 || n > 4) {
        throw new IOException("Unsupported length encoding in CRL");
      }
      long len = 0;
      for (int i = 0; i < n; i++) {
        int c = read();
        if (out != null) {
          out.write(c);
        }
        len = (len << 8) | c;
      }
      return len;
    }

    /** Reads one whole (single-byte-tag, definite-length) element and returns its encoding. */
    byte[] element() throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(read());
      long len = length(out);
      for (long i = 0; i < len; i++) {
        out.write(read());
      }
      return out.toByteArray();
    }
  }

  /** The content octets of an element read through the Input. */
  private static final class Limited extends InputStream {
    private final Input input;
    private final long end;

    Limited(Input input, long end) {
      this.input = input;
      this.end = end;
    }

    @Override
    public int read() throws IOException {
      return input.pos >= end ? -1 : input.read();
    }

    void drain() throws IOException {
      while (read() >= 0) {
        // skip what the entry parser left
      }
    }
  }
}
