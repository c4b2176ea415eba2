package iaik.pki.utils;

import iaik.asn1.structures.AVA;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * StandardX500Normalizer
 * 
 */
public class StandardX500Normalizer extends X500Normalizer {

  /**
   * Creates a new instance of StandardX500Normalizer
   */
  public StandardX500Normalizer() {
  }

  /**
   * Normalize a value according to the following rules:<br/>
   * - remove trailing and leading blanks<br/>
   * - reduce sequences of blanks to a single blank<br/>
   * - lower case
   *
   * @param value The value to normalize.
   * @return The normalized value.
   */
  private static String normalizeValue(Object value) {
    // Any value that is not a String becomes "(unknown)", so all such values compare equal
    // whatever their content.
    if (value instanceof String) {
      String s = ((String) value).toLowerCase();
      StringBuffer sb = new StringBuffer();
      // StringTokenizer splits on space, tab, newline, carriage return and form feed, so all of
      // these collapse. Example: "  Foo\t  Bar " gives "foo bar".
      StringTokenizer st = new StringTokenizer(s);
      while (st.hasMoreTokens()) {
        sb.append(st.nextToken()).append(' ');
      }
      int len = sb.length();
      // Drops the trailing blank. An empty or all-whitespace value gives "".
      if (len > 0) {
        sb.setLength(len - 1);
      }
      return sb.toString();
    } else {
      return "(unknown)";
    }
  }

  /**
   * Encode an {@link iaik.asn1.structures.Name} as UTF8 bytes of the form
   * <code>|oid|value|</code> for each AVA, with normalized values.
   * 
   * @param name
   *          The Name to encode.
   * @return The normalized encoded Name.
   */
  private static byte[] encodeName(Name name) {
    StringBuffer sb = new StringBuffer();
    for (Enumeration en = name.elements(); en.hasMoreElements(); ) {
      RDN rdn = (RDN) en.nextElement();
      for (Enumeration rdnen = rdn.elements(); rdnen.hasMoreElements(); ) {
        AVA ava = (AVA) rdnen.nextElement();
        String oid = ava.getType().getID();
        String value = normalizeValue(ava.getValue());
        sb.append('|').append(oid).append('|').append(value).append('|');
      }
    }
    return CertUtil.toUTF8(sb.toString());
  }

  /**
   * Get the normalized encoded Name.
   *
   * @param name The name to normalize and encode.
   * @return The normalized and encoded name.
   */
  @Override
  public byte[] getNormalized(Name name) {
    return encodeName(name);
  }

}
