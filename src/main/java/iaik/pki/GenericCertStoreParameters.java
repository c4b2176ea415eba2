package iaik.pki;

import iaik.pki.store.certstore.CertStoreParameters;

/**
 * Holds the id, read-only flag and type of one cert store. The id is required and fixed after
 * construction; the type may be null and can be changed later with setType.
 */
public class GenericCertStoreParameters implements
                                CertStoreParameters {
  
  /**
   * A unique identifier for the Certstore.
   */
  protected String id_;
  
  /**
   * A flag indicating that this Certstore should be read-only.
   */
  protected boolean isReadOnly_;
  
  /**
   * Used for differentiating several Certstore intances.
   * e.g. two LDAP Certstores with different configurations can be used with
   * two different types, so the PKI calls the approriate plug-in for each.
   */
  protected String type_;
 
 
  /**
   * Constructs a <code>GenericCertStoreParameters</code> object.
   *
   * @param certStoreId The certstore's unique id.
   * @param readOnly If set to true, the certstore will be readonly.
   * @param type The certstore's type.
   */
  public GenericCertStoreParameters(String certStoreId,
                                    boolean readOnly,
                                    String type) {
    if (certStoreId == null) {
      throw new NullPointerException("id mustn't be null");
    }
    id_ = certStoreId;
    isReadOnly_ = readOnly;
    type_ = type;
  }
  
  
  @Override
  public String getId() {
    return id_;
  }
 
 
  @Override
  public String getType() {
    return type_;
  }
 
 
  @Override
  public boolean isReadOnly() {
    return isReadOnly_;
  }
 
 
  public void setType(String type) {
    type_ = type;
  }
}
