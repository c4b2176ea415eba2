package iaik.pki.store.truststore.database.tsl;

/**
 * This class holds the constants for TSL trust stores.
 */
public class TSLTrustStoreConstants {

  /////////////////////////////////////////////////////////////
  // general Constants
  /////////////////////////////////////////////////////////////
  
	/**
	 * The trust store type of this trust store. 
	 */
	public static final String TRUSTSTORE_TYPE = "TSL";

	/**
	 * Name of the table from where the Certificates are retrieved. 
	 */
	public static final String TABLE_NAME = "pkim_trust_tsl";

	/**
	 * Alias for the table name
	 */
	public static final String TABLE_NAME_ALIAS = "tsl";
	
	////////////////////////////////
	// Service status constants
	////////////////////////////////

  /**
   * Constant for service status "accredited"
   */
  public static final String SERVICE_STATUS_ACCREDITED 									= "accredited";
 	/**
   * Constant for service status "undersupervision"
   */
 	public static final String SERVICE_STATUS_UNDER_SUPERVISION 					= "undersupervision";
	/**
	 * Constant for service status "supervisionincessation"
	 */
 	public static final String SERVICE_STATUS_SUPERVISION_IN_CESSATION   	= "supervisionincessation";
  /**
   * Constant for service status "supervisionceased"
   */
 	public static final String SERVICE_STATUS_SUPERVISION_CEASED   				= "supervisionceased";
  /**
   * Constant for service status "supervisionrevoked"
   */
 	public static final String SERVICE_STATUS_SUPERVISION_REVOKED   			= "supervisionrevoked";
  /**
   * Constant for service status "accreditationceased"
   */
 	public static final String SERVICE_STATUS_ACCREDITION_CEASED   				= "accreditationceased";
  /**
   * Constant for service status "accreditationrevoked"
   */
 	public static final String SERVICE_STATUS_ACCREDITION_REVOKED   			= "accreditationrevoked";

	////////////////////////////////
 	// Service type constants
	////////////////////////////////
 	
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
	public static final String SERVICE_TYPE_TSA_QTST 					= "TSA/QTST";

	/**
	 * String used in order to represent "TSA" as the service type 
	 */
	public static final String SERVICE_TYPE_TSA 											= "TSA";

	/**
	 * String used in order to represent "TLIssuer" as the service type 
	 */
	public static final String SERVICE_TYPE_TLISSUER 									= "TLIssuer";

	/**
	 * String used in order to represent "TSA/TSS-AdESQCandQES" as the service type 
	 */
	public static final String SERVICE_TYPE_TSA_TSS_AdESQCandQES 			= "TSA/TSS-AdESQCandQES";

	/**
	 * String used in order to represent "TSA/TSS-QC" as the service type 
	 */
	public static final String SERVICE_TYPE_TSA_TSS_QC 								= "TSA/TSS-QC";

	/**
	 * String used in order to represent "SignaturePolicyAuthorithy" as the service type 
	 */
	public static final String SERVICE_TYPE_SIGNATUREPOLICYAUTHORITHY = "SignaturePolicyAuthorithy";

	/**
	 * String used in order to represent "RA" as the service type 
	 */
	public static final String SERVICE_TYPE_RA 												= "RA";

	/**
	 * String used in order to represent "RA/nothavingPKIid" as the service type 
	 */
	public static final String SERVICE_TYPE_RA_NOTHAVINGPKIID 				= "RA/nothavingPKIid";

	/**
	 * String used in order to represent "REM" as the service type 
	 */
	public static final String SERVICE_TYPE_REM 											= "REM";

	/**
	 * String used in order to represent "PSES" as the service type 
	 */
	public static final String SERVICE_TYPE_PSES 											= "PSES";

	/**
	 * String used in order to represent "PSES/Q" as the service type 
	 */
	public static final String SERVICE_TYPE_PSES_Q 										= "PSES/Q";

	/**
	 * String used in order to represent "NationalRootCA-QC" as the service type 
	 */
	public static final String SERVICE_TYPE_NATIONALROOTCA_QC 				= "NationalRootCA-QC";

	/**
	 * String used in order to represent "PPwd" as the service type 
	 */
	public static final String SERVICE_TYPE_KPPWD 														= "PPwd";

	/**
	 * String used in order to represent "KEscrow" as the service type 
	 */
	public static final String SERVICE_TYPE_KESCROW 													= "KEscrow";

	/**
	 * String used in order to represent "IDV" as the service type 
	 */
	public static final String SERVICE_TYPE_IDV 															= "IDV";

	/**
	 * String used in order to represent "EDS/Q" as the service type 
	 */
	public static final String SERVICE_TYPE_EDS_Q 																= "EDS/Q";

	/**
	 * String used in order to represent "EDS" as the service type 
	 */
	public static final String SERVICE_TYPE_EDS 																	= "EDS";

	/**
	 * String used in order to represent "Certstatus/OCSP/QC" as the service type 
	 */
	public static final String SERVICE_TYPE_CERTSTATUS_OCSP_QC 										= "Certstatus/OCSP/QC";

	/**
	 * String used in order to represent "Certstatus/OCSP" as the service type 
	 */
	public static final String SERVICE_TYPE_CERTSTATUS_OCSP 													= "Certstatus/OCSP";

	/**
	 * String used in order to represent "Certstatus/CRL/QC" as the service type 
	 */
	public static final String SERVICE_TYPE_CERTSTATUS_CRL_QC 										= "Certstatus/CRL/QC";

	/**
	 * String used in order to represent "Certstatus/CRL" as the service type 
	 */
	public static final String SERVICE_TYPE_CERTSTATUS_CRL 														= "Certstatus/CRL";

	/**
	 * String used in order to represent "Archiv" as the service type 
	 */
	public static final String SERVICE_TYPE_Archiv 																		= "Archiv";

	/**
	 * String used in order to represent "ACA" as the service type 
	 */
	public static final String SERVICE_TYPE_ACA  																			= "ACA";


  /**
   * The name of the column where the start date of the certificate is stored 
   */
  public static final String TSL_START_DATE_COLUMN_NAME="startDate";

  
  /**
   * The name of the column where the status of the certificate is stored 
   */
  public static final String TSL_SERVICE_STATUS_COLUMN_NAME="status";

  /**
   * The name of the column where the service type of the certificate is stored 
   */
  public static final String TSL_SERVICE_TYPE_COLUMN_NAME="sType";

  /**
   * The name of the column where the service extension is stored 
   */
  public static final String TSL_SERVICE_EXTENSION_COLUMN_NAME="sExt";


  /**
   * The name of the column where the end date of the certificate is stored 
   */
  public static final String TSL_END_DATE_COLUMN_NAME="endDate";

	
}
