// Stands in for the IAIK base library (iaik-jce), the GCM and CCM AlgorithmParameters of its provider "IAIK"; written from the callers in this project.
package iaik.security.cipher;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * GCM and CCM parameters (RFC 5084: SEQUENCE { nonce OCTET STRING, icvLen INTEGER }, the tag
 * length always written) as GCMParameterSpec or CCMCMSParameterSpec, which also carry the
 * additional authenticated data and the tag the cipher made.
 */
public abstract class AuthCipherParameters extends AlgorithmParametersSpi {

  private final boolean ccm;
  private byte[] nonce;
  private byte[] aad;
  private byte[] mac;
  private int macLength = GCMParameterSpec.DEFAULT_MAC_LENGTH;
  private long messageLength = -1;

  AuthCipherParameters(boolean ccm) {
    this.ccm = ccm;
  }

  /** GCM parameters. */
  public static class GCM extends AuthCipherParameters {
    public GCM() {
      super(false);
    }
  }

  /** CCM parameters. */
  public static class CCM extends AuthCipherParameters {
    public CCM() {
      super(true);
    }
  }

  /** Initialized parameters of the given spec, as the provider "IAIK" hands them out. */
  static AlgorithmParameters of(boolean ccm, AlgorithmParameterSpec spec) {
    AuthCipherParameters spi = ccm ? new CCM() : new GCM();
    AlgorithmParameters params = new AlgorithmParameters(spi, iaik.security.provider.IAIK.instance(), ccm ? "CCM" : "GCM") {
    };
    try {
      params.init(spec);
    } catch (InvalidParameterSpecException ex) {
      throw new IllegalArgumentException(ex.getMessage(), ex);
    }
    return params;
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
    if (spec instanceof GCMParameterSpec && !ccm) {
      GCMParameterSpec gcm = (GCMParameterSpec) spec;
      set(gcm.getNonce(), gcm.getAAD(), gcm.getMac(), gcm.getMacLength(), -1);
    } else if (spec instanceof CCMCMSParameterSpec && ccm) {
      CCMCMSParameterSpec c = (CCMCMSParameterSpec) spec;
      set(c.getNonce(), c.getAAD(), c.getMac(), c.getMacLength(), c.getMessageLength());
    } else if (spec instanceof javax.crypto.spec.GCMParameterSpec) {
      javax.crypto.spec.GCMParameterSpec g = (javax.crypto.spec.GCMParameterSpec) spec;
      set(g.getIV(), null, null, g.getTLen() / 8, -1);
    } else {
      throw new InvalidParameterSpecException("Unsupported " + (ccm ? "CCM" : "GCM") + " parameter spec: " + spec);
    }
  }

  private void set(byte[] nonce, byte[] aad, byte[] mac, int macLength, long messageLength) {
    this.nonce = nonce;
    this.aad = aad;
    this.mac = mac;
    this.macLength = macLength;
    this.messageLength = messageLength;
  }

  @Override
  protected void engineInit(byte[] params) throws IOException {
    try {
      ASN1Sequence seq = ASN1Sequence.getInstance(params);
      nonce = ASN1OctetString.getInstance(seq.getObjectAt(0)).getOctets();
      macLength = seq.size() > 1 ? ASN1Integer.getInstance(seq.getObjectAt(1)).intValueExact() : GCMParameterSpec.DEFAULT_MAC_LENGTH;
    } catch (RuntimeException ex) {
      throw new IOException("Invalid " + (ccm ? "CCM" : "GCM") + " parameters: " + ex.getMessage(), ex);
    }
  }

  @Override
  protected void engineInit(byte[] params, String format) throws IOException {
    engineInit(params);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
    if (!ccm && paramSpec.isAssignableFrom(GCMParameterSpec.class)) {
      return (T) (mac != null ? new GCMParameterSpec(aad, nonce, mac) : new GCMParameterSpec(aad, nonce, macLength));
    }
    if (ccm && paramSpec.isAssignableFrom(CCMCMSParameterSpec.class)) {
      return (T) (mac != null ? new CCMCMSParameterSpec(messageLength, aad, nonce, mac)
          : new CCMCMSParameterSpec(messageLength, aad, nonce, macLength));
    }
    if (paramSpec.isAssignableFrom(javax.crypto.spec.GCMParameterSpec.class)) {
      return (T) new javax.crypto.spec.GCMParameterSpec(macLength * 8, nonce);
    }
    throw new InvalidParameterSpecException("Unsupported parameter spec class: " + paramSpec.getName());
  }

  @Override
  protected byte[] engineGetEncoded() throws IOException {
    ASN1EncodableVector v = new ASN1EncodableVector();
    v.add(new DEROctetString(nonce));
    v.add(new ASN1Integer(BigInteger.valueOf(macLength)));
    return new DERSequence(v).getEncoded(ASN1Encoding.DER);
  }

  @Override
  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  @Override
  protected String engineToString() {
    return (ccm ? "CCM" : "GCM") + " parameters: nonce " + (nonce == null ? 0 : nonce.length) + " bytes, tag " + macLength + " bytes";
  }
}
