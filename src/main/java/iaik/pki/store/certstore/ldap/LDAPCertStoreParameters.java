package iaik.pki.store.certstore.ldap;

import iaik.pki.store.certstore.CertStoreParameters;

/**
 * The parameters of an LDAP certificate store: the server and the base DN to
 * search under.
 */
public interface LDAPCertStoreParameters extends CertStoreParameters {

  /**
   * Returns the host name of the LDAP server.
   */
  public String getHost();

  /**
   * Returns the port of the LDAP server.
   */
  public int getPort();

  /**
   * Returns the DN the searches start at.
   */
  public String getBaseDN();
}
