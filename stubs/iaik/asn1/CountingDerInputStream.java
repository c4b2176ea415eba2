// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.CountingDerInputStream; written from its callers in this project.
package iaik.asn1;

import java.io.InputStream;

/** A DerInputStream that tells how many bytes of its input have been read. */
public class CountingDerInputStream extends DerInputStream {

  public CountingDerInputStream(InputStream in) {
    super(in);
  }

  /** The number of bytes read from the input so far. */
  public int getPos() {
    return (int) position();
  }
}
