package iaik.pki.pathvalidation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Defines the available chaining modes.
 * <ul><li>CHAIN_MODE - the 'chain' building mode.</li>
 * <li>PKIX_MODE - the 'pkix' building mode.</li>
 * </ul>
 */
public interface ChainingModes {
  /**
   * Identifies the 'chain' building mode.
   */
  public final static String CHAIN_MODE = "chain";
  /**
   * Identifies the 'pkix' building mode.
   */
  public final static String PKIX_MODE = "pkix";

  /**
   * The set of all available chaining modes.
   */
  public final static Set ALL = new HashSet(Arrays.asList(new String[]{
      CHAIN_MODE, PKIX_MODE}));
}
