/*
 * Holds two Hashtables of supplemental CRL and OCSP revocation sources plus a flag fixed at
 * construction. Both tables stay null until set and are stored and returned as given, not copied.
 * The constructor is protected; RevocationFactory.createSupplementalRevocationSources creates the
 * instances.
 */
package iaik.pki.store.revocation;

import java.util.Hashtable;

/**
 * Holds supplemental CRL and OCSP revocation sources and whether only these are to be used.
 */

public class SupplementalRevocationSources {
  
  protected Hashtable crlRevocationSources_;
  
  protected Hashtable ocspRevocationSources_;
  
  protected boolean useSupplementalRevocationSourcesOnly_;
  
  protected SupplementalRevocationSources(boolean useSupplementalRevocationSourcesOnly) {
  	useSupplementalRevocationSourcesOnly_ = useSupplementalRevocationSourcesOnly;
  }
  
  public Hashtable getCrlRevocationSources() {
  	return crlRevocationSources_;
  }
  
  public Hashtable getOcspRevocationSources() {
  	return ocspRevocationSources_;
  }
  
  public void setCrlRevocationSources(
	Hashtable revocationSources) {
	  crlRevocationSources_ = revocationSources;
  }

  public void setOcspRevocationSources(
	Hashtable revocationSources) {
	  ocspRevocationSources_ = revocationSources;
  }  
  
  public boolean useSupplementalRevocationSourcesOnly() {
    return useSupplementalRevocationSourcesOnly_;
  }
  
}
