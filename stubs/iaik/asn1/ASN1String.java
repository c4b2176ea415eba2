// Stands in for the IAIK base library (iaik-jce): common base of the iaik.asn1 string types; written from their callers in this project.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** A character string type; its value is a String, encoded in the type's character set. */
public abstract class ASN1String extends ASN1Object {

  protected String value;

  protected ASN1String(ASN type, String value) {
    asnType = type;
    this.value = value;
  }

  protected Charset charset() {
    return StandardCharsets.ISO_8859_1;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = (String) value;
  }

  protected void encode(OutputStream os) throws IOException {
    os.write(value.getBytes(charset()));
  }

  protected void decode(byte[] content) throws CodingException {
    value = new String(content, charset());
  }

  public String toString() {
    return value;
  }
}
