// Stands in for the IAIK base library (iaik-jce), class iaik.utils.RFC2253NameParser; written from its callers in this project.
package iaik.utils;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Parses an RFC 2253 string (last RDN first) into a {@link Name}; the JDK's X500Principal reads the
 * string, knowing also the short names that {@link Name} prints.
 */
public class RFC2253NameParser {

  private static final Map<String, String> KEYWORDS = new HashMap<>();

  static {
    KEYWORDS.put("EMAIL", "1.2.840.113549.1.9.1");
    KEYWORDS.put("EMAILADDRESS", "1.2.840.113549.1.9.1");
    KEYWORDS.put("SN", "2.5.4.4");
    KEYWORDS.put("SERIALNUMBER", "2.5.4.5");
    KEYWORDS.put("POSTALCODE", "2.5.4.17");
    KEYWORDS.put("NAME", "2.5.4.41");
    KEYWORDS.put("PSEUDONYM", "2.5.4.65");
  }

  private final String name;

  public RFC2253NameParser(String name) {
    this.name = name;
  }

  public Name parse() throws RFC2253NameParserException {
    try {
      return new Name(DerCoder.decode(new X500Principal(name, KEYWORDS).getEncoded()));
    } catch (IllegalArgumentException | CodingException e) {
      throw new RFC2253NameParserException("Invalid name \"" + name + "\": " + e.getMessage());
    }
  }
}
