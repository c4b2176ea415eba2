package iaik.smime.ess.utils;

import iaik.cms.KeyIdentifier;

import java.security.Key;

/**
 * This interface must be implemented by the class that provides access to a
 * local certificate database where additionally key objects can be retrieved
 * with a key identifier of {@link iaik.cms.KeyIdentifier KeyIdentifier} type.
 */
public interface KeyDatabase extends CertificateDatabase {

  /**
   * To be implemented: returns the {@link java.security.Key Key} from the
   * database identified by the given key identifier.
   * 
   * @param keyIdentifier
   *          the identifier that uniquely identifies the key to be returned
   * @return the key specified by <code>keyIdentifier</code>.
   *         <code>null</code> if no key could be identified.
   */
  public Key getKey(KeyIdentifier keyIdentifier);

}
