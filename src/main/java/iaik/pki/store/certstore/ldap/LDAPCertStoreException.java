package iaik.pki.store.certstore.ldap;

import iaik.pki.store.certstore.CertStoreException;

/**
 * Signals an error of the LDAP certificate store.
 */
public class LDAPCertStoreException extends CertStoreException {

  /**
   * Constructs a new <code>LDAPCertStoreException</code> with
   * the specified message, cause and unique id.
   *
   * @param message the msg text, may be null
   * @param cause the cause throwable, may be null
   * @param id unique id of this error
   */
  public LDAPCertStoreException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
