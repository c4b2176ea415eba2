package iaik.pki.revocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The CRL and CRL entry extensions the revocation checks process. A CRL or CRL
 * entry with a critical extension not listed here cannot be relied on.
 */
public class SupportedCRLExtensions {

  /**
   * OIDs of the supported CRL extensions: issuer alternative name, CRL number,
   * issuing distribution point, authority key identifier.
   */
  public static final Set EXTENSIONS = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
    "2.5.29.18", "2.5.29.20", "2.5.29.28", "2.5.29.35" })));

  /**
   * OIDs of the supported CRL entry extensions: reason code, hold instruction
   * code, invalidity date, certificate issuer.
   */
  public static final Set ENTRY_EXTENSIONS = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
    "2.5.29.21", "2.5.29.23", "2.5.29.24", "2.5.29.29" })));

  private SupportedCRLExtensions() {
  }
}
