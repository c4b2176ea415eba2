// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.ObjectID; written from its callers in this project.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ASN.1 OBJECT IDENTIFIER with a name (and short name) for the ones this project names. Equal by
 * the dotted number string.
 */
public class ObjectID extends ASN1Object {

  private static final Map<String, ObjectID> REGISTRY = new ConcurrentHashMap<>();

  // PKCS#7 / CMS content types
  public static final ObjectID pkcs7_data = reg("1.2.840.113549.1.7.1", "PKCS#7 data", null);
  public static final ObjectID pkcs7_signedData = reg("1.2.840.113549.1.7.2", "PKCS#7 signedData", null);
  public static final ObjectID pkcs7_envelopedData = reg("1.2.840.113549.1.7.3", "PKCS#7 envelopedData", null);
  public static final ObjectID pkcs7_digestedData = reg("1.2.840.113549.1.7.5", "PKCS#7 digestedData", null);
  public static final ObjectID pkcs7_encryptedData = reg("1.2.840.113549.1.7.6", "PKCS#7 encryptedData", null);
  public static final ObjectID cms_data = pkcs7_data;
  public static final ObjectID cms_signedData = pkcs7_signedData;
  public static final ObjectID cms_envelopedData = pkcs7_envelopedData;
  public static final ObjectID cms_digestedData = pkcs7_digestedData;
  public static final ObjectID cms_encryptedData = pkcs7_encryptedData;
  public static final ObjectID receipt = reg("1.2.840.113549.1.9.16.1.1", "Receipt", null);
  public static final ObjectID cms_authData = reg("1.2.840.113549.1.9.16.1.2", "CMS authData", null);
  public static final ObjectID cms_compressedData = reg("1.2.840.113549.1.9.16.1.9", "CMS compressedData", null);
  public static final ObjectID cms_authEnvelopedData = reg("1.2.840.113549.1.9.16.1.23", "CMS authEnvelopedData", null);

  // PKCS#9 and S/MIME attributes
  public static final ObjectID emailAddress = reg("1.2.840.113549.1.9.1", "emailAddress", "EMAIL");
  public static final ObjectID unstructuredName = reg("1.2.840.113549.1.9.2", "unstructuredName", null);
  public static final ObjectID contentType = reg("1.2.840.113549.1.9.3", "contentType", null);
  public static final ObjectID messageDigest = reg("1.2.840.113549.1.9.4", "messageDigest", null);
  public static final ObjectID signingTime = reg("1.2.840.113549.1.9.5", "signingTime", null);
  public static final ObjectID countersignature = reg("1.2.840.113549.1.9.6", "countersignature", null);
  public static final ObjectID challengePassword = reg("1.2.840.113549.1.9.7", "challengePassword", null);
  public static final ObjectID unstructuredAddress = reg("1.2.840.113549.1.9.8", "unstructuredAddress", null);
  public static final ObjectID extensionRequest = reg("1.2.840.113549.1.9.14", "extensionRequest", null);
  public static final ObjectID smimeCapabilities = reg("1.2.840.113549.1.9.15", "smimeCapabilities", null);
  public static final ObjectID friendlyName = reg("1.2.840.113549.1.9.20", "friendlyName", null);
  public static final ObjectID localKeyID = reg("1.2.840.113549.1.9.21", "localKeyID", null);
  public static final ObjectID receiptRequest = reg("1.2.840.113549.1.9.16.2.1", "receiptRequest", null);
  public static final ObjectID securityLabel = reg("1.2.840.113549.1.9.16.2.2", "securityLabel", null);
  public static final ObjectID mlExpandHistory = reg("1.2.840.113549.1.9.16.2.3", "mlExpandHistory", null);
  public static final ObjectID contentHint = reg("1.2.840.113549.1.9.16.2.4", "contentHint", null);
  public static final ObjectID msgSigDigest = reg("1.2.840.113549.1.9.16.2.5", "msgSigDigest", null);
  public static final ObjectID contentIdentifier = reg("1.2.840.113549.1.9.16.2.7", "contentIdentifier", null);
  public static final ObjectID equivalentLabels = reg("1.2.840.113549.1.9.16.2.9", "equivalentLabels", null);
  public static final ObjectID contentReference = reg("1.2.840.113549.1.9.16.2.10", "contentReference", null);
  public static final ObjectID encrypKeyPref = reg("1.2.840.113549.1.9.16.2.11", "encrypKeyPref", null);
  public static final ObjectID signingCertificate = reg("1.2.840.113549.1.9.16.2.12", "signingCertificate", null);
  public static final ObjectID timeStampToken = reg("1.2.840.113549.1.9.16.2.14", "timeStampToken", null);

  // X.520 name attributes
  public static final ObjectID commonName = reg("2.5.4.3", "commonName", "CN");
  public static final ObjectID surName = reg("2.5.4.4", "surName", "SN");
  public static final ObjectID serialNumber = reg("2.5.4.5", "serialNumber", "SERIALNUMBER");
  public static final ObjectID country = reg("2.5.4.6", "countryName", "C");
  public static final ObjectID locality = reg("2.5.4.7", "localityName", "L");
  public static final ObjectID stateOrProvince = reg("2.5.4.8", "stateOrProvinceName", "ST");
  public static final ObjectID streetAddress = reg("2.5.4.9", "streetAddress", "STREET");
  public static final ObjectID organization = reg("2.5.4.10", "organizationName", "O");
  public static final ObjectID organizationalUnit = reg("2.5.4.11", "organizationalUnitName", "OU");
  public static final ObjectID title = reg("2.5.4.12", "title", "T");
  public static final ObjectID postalCode = reg("2.5.4.17", "postalCode", "PostalCode");
  public static final ObjectID name = reg("2.5.4.41", "name", "NAME");
  public static final ObjectID givenName = reg("2.5.4.42", "givenName", "GIVENNAME");
  public static final ObjectID initials = reg("2.5.4.43", "initials", "INITIALS");
  public static final ObjectID generationQualifier = reg("2.5.4.44", "generationQualifier", "GENERATION");
  public static final ObjectID dnQualifier = reg("2.5.4.46", "dnQualifier", "DNQ");
  public static final ObjectID pseudonym = reg("2.5.4.65", "pseudonym", "PSEUDONYM");
  public static final ObjectID domainComponent = reg("0.9.2342.19200300.100.1.25", "domainComponent", "DC");
  public static final ObjectID userid = reg("0.9.2342.19200300.100.1.1", "userid", "UID");

  // PKIX
  public static final ObjectID id_pkix_cps = reg("1.3.6.1.5.5.7.2.1", "cps", null);
  public static final ObjectID id_pkix_unotice = reg("1.3.6.1.5.5.7.2.2", "unotice", null);
  public static final ObjectID ocsp = reg("1.3.6.1.5.5.7.48.1", "ocsp", null);
  public static final ObjectID caIssuers = reg("1.3.6.1.5.5.7.48.2", "caIssuers", null);
  public static final ObjectID anyPolicy = reg("2.5.29.32.0", "anyPolicy", null);

  private String id;
  private String name_;
  private String shortName;

  public ObjectID() {
    asnType = ASN.ObjectID;
  }

  public ObjectID(String id) {
    this();
    this.id = id;
    ObjectID known = REGISTRY.get(id);
    if (known != null) {
      name_ = known.name_;
      shortName = known.shortName;
    }
  }

  /** An OID with a name; the name is registered so that other instances of this id carry it too. */
  public ObjectID(String id, String name) {
    this(id, name, null);
  }

  public ObjectID(String id, String name, String shortName) {
    this();
    this.id = id;
    this.name_ = name;
    this.shortName = shortName;
    if (id != null && id.length() > 0) {
      REGISTRY.putIfAbsent(id, this);
    }
  }

  private static ObjectID reg(String id, String name, String shortName) {
    ObjectID o = new ObjectID(id, name, shortName);
    REGISTRY.put(id, o);
    return o;
  }

  /** The registered instance for this id, or a new one. */
  public static ObjectID getObjectID(String id) {
    ObjectID o = REGISTRY.get(id);
    return o != null ? o : new ObjectID(id);
  }

  public String getID() {
    return id;
  }

  /** The name, or the id if this OID has none. */
  public String getName() {
    return name_ != null ? name_ : id;
  }

  /** The short name, else the name, else the id. */
  public String getShortName() {
    return shortName != null ? shortName : getName();
  }

  public Object getValue() {
    return id;
  }

  public void setValue(Object value) {
    this.id = (String) value;
  }

  public boolean equals(Object o) {
    return o instanceof ObjectID && id != null && id.equals(((ObjectID) o).id);
  }

  public int hashCode() {
    return id == null ? 0 : id.hashCode();
  }

  public String toString() {
    return name_ != null ? name_ : id;
  }

  protected void encode(OutputStream os) throws IOException {
    String[] parts = id.split("\\.");
    if (parts.length < 2) {
      throw new IOException("Invalid object identifier: " + id);
    }
    BigInteger first = new BigInteger(parts[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(parts[1]));
    writeArc(os, first);
    for (int i = 2; i < parts.length; i++) {
      writeArc(os, new BigInteger(parts[i]));
    }
  }

  private static void writeArc(OutputStream os, BigInteger v) throws IOException {
    int bits = Math.max(v.bitLength(), 1);
    int n = (bits + 6) / 7;
    for (int i = n - 1; i >= 0; i--) {
      int b = v.shiftRight(7 * i).intValue() & 0x7f;
      os.write(i > 0 ? b | 0x80 : b);
    }
  }

  protected void decode(byte[] content) throws CodingException {
    if (content.length == 0 || (content[content.length - 1] & 0x80) != 0) {
      throw new CodingException("Invalid OBJECT IDENTIFIER encoding");
    }
    StringBuilder sb = new StringBuilder();
    BigInteger v = BigInteger.ZERO;
    boolean first = true;
    for (byte b : content) {
      v = v.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));
      if ((b & 0x80) == 0) {
        if (first) {
          int f = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
          sb.append(f).append('.').append(v.subtract(BigInteger.valueOf(40L * f)));
          first = false;
        } else {
          sb.append('.').append(v);
        }
        v = BigInteger.ZERO;
      }
    }
    id = sb.toString();
    ObjectID known = REGISTRY.get(id);
    if (known != null) {
      name_ = known.name_;
      shortName = known.shortName;
    }
  }
}
