package iaik.pki.revocation;

import iaik.pki.PKIRuntimeException;

import java.util.Date;

/**
 * Certificate Status Unknown
 */
class UnknownRevocationStatus extends AbstractRevocationStatus implements RevocationStatusUnknown
{
  protected String unknownReason;
  
  /**
   * Constructs an status: unknown with the given reason.
   * 
   * @param date the date where the status was encountered
   * @param unknownReason the reason why the status is unknwon. Should be one of the RevocationStatusUnknown
   * constants; throws a PKIRuntimeException if reason is *NOT* one of the above.
   */
  public UnknownRevocationStatus(Date date, String unknownReason)
  {
    super(date);
    // The reason must be a member of RevocationStatusUnknown.ALL; null or any other string throws
    // PKIRuntimeException. A null date fails earlier, in the superclass.
    if (!RevocationStatusUnknown.ALL.contains(unknownReason))
    {
    	throw new PKIRuntimeException("Got invalid Unknown reason code: "+unknownReason, null, this.getClass().getName()
            + ":1");
    }
    this.unknownReason = unknownReason;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pki.revocation.RevocationStatusUnknown#getUnknownReason()
   */
  public String getUnknownReason()
  {
  	return unknownReason;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pki.revocation.RevocationStatus#getStatusCode()
   */
  public String getStatusCode()
  {
  	// Every instance reports "Unknown"; the reason tells them apart. CertificateOnHold ends the
  	// checker search.
  	return "Unknown";
  }
}
