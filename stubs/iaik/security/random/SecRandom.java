// Stands in for the IAIK base library (iaik-jce), class iaik.security.random.SecRandom; written from its callers in this project.
package iaik.security.random;

import java.security.SecureRandom;

/** Source of the library's default random generator (the JDK's strong SecureRandom). */
public final class SecRandom {

  private static volatile SecureRandom defaultRandom;

  private SecRandom() {
  }

  public static SecureRandom getDefault() {
    if (defaultRandom == null) {
      defaultRandom = new SecureRandom();
    }
    return defaultRandom;
  }
}
