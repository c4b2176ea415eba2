package iaik.pki.store.truststore.database.tsl;

import iaik.pki.store.truststore.TrustStoreProfile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents a TrustStoreProfile for a tsl type database trust store. Beside the basic TrustStoreProfile
 * parameters <code>type</code> and <code>id</code> it supports a <code>serviceType</code> parameter.
 */
public class TSLTrustStoreProfile implements TrustStoreProfile {

	/**
	 * String used in order to represent "undersupervision" as the service status 
	 */
	public final static String SERVICE_STATUS_UNDER_SUPERVISION = "undersupervision";

	/**
	 * "Constant" containing the valid values for "serviceStatus" (CA status).
	 */
  public static final Set SUPPORTED_SERVICE_STATUS = new HashSet(Arrays.asList(new String[]{
  		TSLTrustStoreConstants.SERVICE_STATUS_ACCREDITED,
  		TSLTrustStoreConstants.SERVICE_STATUS_UNDER_SUPERVISION,
  		TSLTrustStoreProfile.SERVICE_STATUS_ACCREDITED_OR_UNDER_SUPERVISION
  }));
	
  /**
	 * String used in order to represent "accreditedORundersupervision" as the service status 
   */
  public static final String SERVICE_STATUS_ACCREDITED_OR_UNDER_SUPERVISION = "accreditedORundersupervision";

  
	/**
	 * String used in order to represent "accredited" as the service status 
	 */
	public static final String SERVICE_STATUS_ACCREDITED = "accredited";

	/**
	 * String used in order to represent "unspecified" as the service type 
	 */
	public static final String SERVICE_TYPE_UNSPECIFIED = "unspecified";

	/**
	 * String used in order to represent "CA/QC" as the service type 
	 */
	public static final String SERVICE_TYPE_CA_QC = "CA/QC";

	/**
	 * String used in order to represent "CA/PKC" as the service type 
	 */
	public static final String SERVICE_TYPE_CA_PKC = "CA/PKC";

	/**
	 * String used in order to represent "TSA/QTST" as the service type 
	 */
	public static final String SERVICE_TYPE_TSA_QTST = "TSA/QTST";

	/**
	 * String used in order to represent "TSA" as the service type 
	 */
	public static final String SERVICE_TYPE_TSA = "TSA";

	/**
	 * String used in order to represent "TLIssuer" as the service type 
	 */
	public static final String SERVICE_TYPE_TLISSUER = "TLIssuer";

	/**
	 * String used in order to represent "TSA/TSS-AdESQCandQES" as the service type 
	 */
	public static final String SERVICE_TYPE_TSA_TSS_AdESQCandQES = "TSA/TSS-AdESQCandQES";

	/**
	 * String used in order to represent "TSA/TSS-QC" as the service type 
	 */
	public static final String SERVICE_TYPE_TSA_TSS_QC = "TSA/TSS-QC";

	/**
	 * String used in order to represent "SignaturePolicyAuthorithy" as the service type 
	 */
	public static final String SERVICE_TYPE_SIGNATUREPOLICYAUTHORITHY = "SignaturePolicyAuthorithy";

	/**
	 * String used in order to represent "RA" as the service type 
	 */
	public static final String SERVICE_TYPE_RA = "RA";

	/**
	 * String used in order to represent "RA/nothavingPKIid" as the service type 
	 */
	public static final String SERVICE_TYPE_RA_NOTHAVINGPKIID = "RA/nothavingPKIid";

	/**
	 * String used in order to represent "REM" as the service type 
	 */
	public static final String SERVICE_TYPE_REM = "REM";

	/**
	 * String used in order to represent "PSES" as the service type 
	 */
	public static final String SERVICE_TYPE_PSES = "PSES";

	/**
	 * String used in order to represent "PSES/Q" as the service type 
	 */
	public static final String SERVICE_TYPE_PSES_Q = "PSES/Q";

	/**
	 * String used in order to represent "NationalRootCA-QC" as the service type 
	 */
	public static final String SERVICE_TYPE_NATIONALROOTCA_QC = "NationalRootCA-QC";

	/**
	 * String used in order to represent "PPwd" as the service type 
	 */
	public static final String SERVICE_TYPE_KPPWD = "PPwd";

	/**
	 * String used in order to represent "KEscrow" as the service type 
	 */
	public static final String SERVICE_TYPE_KESCROW = "KEscrow";

	/**
	 * String used in order to represent "IDV" as the service type 
	 */
	public static final String SERVICE_TYPE_IDV = "IDV";

	/**
	 * String used in order to represent "EDS/Q" as the service type 
	 */
	public static final String SERVICE_TYPE_EDS_Q = "EDS/Q";

	/**
	 * String used in order to represent "EDS" as the service type 
	 */
	public static final String SERVICE_TYPE_EDS = "EDS";

	/**
	 * String used in order to represent "Certstatus/OCSP/QC" as the service type 
	 */
	public static final String SERVICE_TYPE_CERTSTATUS_OCSP_QC = "Certstatus/OCSP/QC";

	/**
	 * String used in order to represent "Certstatus/OCSP" as the service type 
	 */
	public static final String SERVICE_TYPE_CERTSTATUS_OCSP = "Certstatus/OCSP";

	/**
	 * String used in order to represent "Certstatus/CRL/QC" as the service type 
	 */
	public static final String SERVICE_TYPE_CERTSTATUS_CRL_QC = "Certstatus/CRL/QC";

	/**
	 * String used in order to represent "Certstatus/CRL" as the service type 
	 */
	public static final String SERVICE_TYPE_CERTSTATUS_CRL = "Certstatus/CRL";

	/**
	 * String used in order to represent "Archiv" as the service type 
	 */
	public static final String SERVICE_TYPE_Archiv = "Archiv";

	/**
	 * String used in order to represent "ACA" as the service type 
	 */
	public static final String SERVICE_TYPE_ACA = "ACA";

  /**
   * "Constant" containing the valid values for "serviceType".
   */
	public final Set SUPPORTED_SERVICE_TYPES = new HashSet(Arrays.asList(new String[]{
      SERVICE_TYPE_CA_QC,
      SERVICE_TYPE_CA_PKC,
      SERVICE_TYPE_ACA,
      SERVICE_TYPE_Archiv,
      SERVICE_TYPE_CERTSTATUS_CRL,
      SERVICE_TYPE_CERTSTATUS_CRL_QC,
      SERVICE_TYPE_CERTSTATUS_OCSP,
      SERVICE_TYPE_CERTSTATUS_OCSP_QC,
      SERVICE_TYPE_EDS,
      SERVICE_TYPE_EDS_Q,
      SERVICE_TYPE_IDV,
      SERVICE_TYPE_KESCROW,
      SERVICE_TYPE_KPPWD,
      SERVICE_TYPE_NATIONALROOTCA_QC,
      SERVICE_TYPE_PSES,
      SERVICE_TYPE_PSES_Q,
      SERVICE_TYPE_RA,
      SERVICE_TYPE_RA_NOTHAVINGPKIID,
      SERVICE_TYPE_REM,
      SERVICE_TYPE_SIGNATUREPOLICYAUTHORITHY,
      SERVICE_TYPE_TLISSUER,
      SERVICE_TYPE_TSA,
      SERVICE_TYPE_TSA_QTST,
      SERVICE_TYPE_TSA_TSS_AdESQCandQES,
      SERVICE_TYPE_TSA_TSS_QC,
      SERVICE_TYPE_UNSPECIFIED
  }));
  
	
  ////////////////////////////////////////////////////////////////////////
  // internal state
  ////////////////////////////////////////////////////////////////////////

  /**
   * stores the trust store ID.
   */
	protected String id_ = null;
  
  /**
   * stores the trust store type.
   */
	protected String type_ = null;

  /**
   * stores the URI of the trust store.
   */
	protected String uri_ = null;

	

  ////////////////////////////////////////////////////////////////////////
  // interface TrustStoreProfile
  ////////////////////////////////////////////////////////////////////////
	
	/**
	 * Creates an instance of this class and interprets the given <code>serviceStatus</code> to be a valid service
	 * status and the <code>serviceType</code> to be a valid value for service type.
	 * 
	 * @param serviceStatus is the string describing the CA status
	 * @param serviceType is the string describing the service type
	 * @param jdbcURL is the <code>String</code> holding the JDBC URL used in order to retrieve the trust store
	 *                 behind the profile
	 * 
	 * @throws IllegalArgumentException if the given type was invalid
	 * @throws NullPointerException if <code>serviceStatus</code> or <code>serviceType</code> is <code>null</code>
	 */
	public TSLTrustStoreProfile(String serviceStatus, String serviceType, String jdbcURL) {
		// Null is rejected here, before the set lookups, so a missing status or type raises the
		// documented NullPointerException rather than the IllegalArgumentException that a failed
		// contains check on null would give.
		if (serviceStatus == null) {
			throw new NullPointerException("Parameter \"serviceStatus\" must not be null.");
		}
		if (serviceType == null) {
			throw new NullPointerException("Parameter \"serviceType\" must not be null.");
		}
		// Only "accredited", "undersupervision" and "accreditedORundersupervision" pass. The other
		// status constants in TSLTrustStoreConstants, such as "supervisionceased", are rejected
		// here.
		if (!SUPPORTED_SERVICE_STATUS.contains(serviceStatus)) {
			throw new IllegalArgumentException(new StringBuffer("Service status \"").append(serviceStatus).append("\" is not supported.").toString());
		}
		// SUPPORTED_SERVICE_TYPES is an instance field, so it is filled before this body runs.
		// Matching is exact and case-sensitive: "CA/QC" passes, "ca/qc" does not.
		if (!SUPPORTED_SERVICE_TYPES.contains(serviceType)) {
			throw new IllegalArgumentException(new StringBuffer("Service type \"").append(serviceType).append("\" is not supported.").toString());
		}
		// The id joins type and status with '-', so "CA/QC" and "accredited" give
		// "CA/QC-accredited". Some types contain '-' themselves: "TSA/TSS-QC" gives
		// "TSA/TSS-QC-accredited". The id therefore cannot be split back into type and status at
		// the first '-'. The same type and status always give the same id.
		id_ = new StringBuffer().append(serviceType).append('-').append(serviceStatus).toString();
		// The JDBC URL is neither checked nor parsed. A null value is stored and returned
		// unchanged by getURI.
		uri_ = jdbcURL;
	}

	
	/**
	 * @see iaik.pki.store.truststore.TrustStoreProfile#getId()
	 */
	public String getId() {
		return id_;
	}

	
  /**
   * @see iaik.pki.store.truststore.TrustStoreProfile#getType()
   */
	public String getType() {
		// This always returns the constant "TSL". The type_ field is never assigned and is not
		// read here.
		return TSLTrustStoreConstants.TRUSTSTORE_TYPE;
	}

	
	/**
	 * @return Returns the value of the <code>jdbcURL</code>.
	 */
	public String getURI() {
		return uri_;
	}
}
