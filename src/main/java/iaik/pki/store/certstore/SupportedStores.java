package iaik.pki.store.certstore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Values naming store kinds. ALL lists each constant once.
 */
public interface SupportedStores 
{
  /** String used to identify a CertStore of type KeyValue. */
  public static final String KEY_VALUE = "keyvalue";
  
  /** String used to identify a CertStore of type SubjectKeyIdentifier. */
  public static final String SUBJECT_KEY_IDENTIFIER = "subjectkeyid";

  /** String used to identify a CertStore of type SubjectDN. */
	public static final String SUBJECT_DN = "subjectdn";
	
  /** String used to identify a CertStore of type IssuerSerial. */
	public static final String ISSUER_SERIAL = "issuerserial";
	
	/**
	 * Identifies a store of type email. The string value is "mail", not "email".
	 */
	public static final String EMAIL = "mail";
	
  /** Set containing all constants. */
	public static final Set ALL = new HashSet(Arrays.asList( new String[] {
	  
	  SUBJECT_DN,
	  ISSUER_SERIAL,
	  KEY_VALUE,
	  EMAIL,
	  SUBJECT_KEY_IDENTIFIER
	  
	}));
}
