/*
 * Compares X.500 names by turning each into a normalized byte array and matching the arrays.
 * Subclasses supply the normalization of a Name, and the Principal overloads only cast to Name and
 * delegate to it. A shared default instance, built as a StandardX500Normalizer on first use, can
 * be swapped with setDefault.
 */
package iaik.pki.utils;

import iaik.asn1.structures.Name;
import iaik.utils.CryptoUtils;

import java.security.Principal;
import java.util.Enumeration;

public abstract class X500Normalizer {

  // ***************************************************************

  private static X500Normalizer defaultNormalizer;

  // ***************************************************************

  protected X500Normalizer () { }

  // ***************************************************************

  public static X500Normalizer getDefault () {
    // Passing null to setDefault makes the next call here build a fresh standard normalizer.
    if (defaultNormalizer == null) {
      defaultNormalizer = new StandardX500Normalizer ();
    }
    return defaultNormalizer;
  }

  // ***************************************************************

  public static void setDefault (X500Normalizer normalizer) {
    defaultNormalizer = normalizer;
  }

  // ***************************************************************

  public abstract byte[] getNormalized (Name src);

  // ***************************************************************

  public byte[] getNormalized (Principal src) {
    // Null also fails this check, so null principals get IllegalArgumentException.
    if (!(src instanceof Name)) {
      throw new IllegalArgumentException ("Principal must be a Name");
    }
    return getNormalized ((Name) src);
  }

  // ***************************************************************

  public boolean equals (Principal src, Principal other) {
    byte[] srcNormalized = getNormalized (src);
    byte[] otherNormalized = getNormalized (other);

    // Names count as equal when their normalized byte forms match.
    return CryptoUtils.equalsBlock (srcNormalized, otherNormalized);
  }

  // ***************************************************************

  public boolean equals (Principal src, Enumeration others) {
    // Normalized once and reused for every candidate; an empty enumeration yields false, and the
    // loop stops at the first match.
    byte[] srcNormalized = getNormalized (src);

    while (others.hasMoreElements()) {
      Principal other = (Principal) others.nextElement ();
      byte[] otherNormalized = getNormalized (other);
      if (CryptoUtils.equalsBlock (srcNormalized, otherNormalized)) {
        return true;
      }
    }
    return false;
  }

  // ***************************************************************

}
