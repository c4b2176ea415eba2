package iaik.pki.revocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The kinds of revocation sources: CRLs and OCSP responders.
 */
public class RevocationSourceTypes {

  /** The revocation source types "crl" and "ocsp". */
  public static final Set ALL = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
    "crl", "ocsp" })));

  private RevocationSourceTypes() {
  }
}
