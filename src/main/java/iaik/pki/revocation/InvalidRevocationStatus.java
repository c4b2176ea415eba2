package iaik.pki.revocation;

import iaik.pki.PKIRuntimeException;

import java.util.Date;

/**
 * Certificate is Invalid.
 */
class InvalidRevocationStatus extends AbstractRevocationStatus
{
  /**
   * The certificate is not valid yet.
   */
  public final static int REASON_NOT_YET_VALID = 1;
  
  /**
   * The certificate has expired.
   */
  public final static int REASON_EXPIRED = 2;
  
  /**
   * The certificate has been revoked.
   */
  public final static int REASON_REVOKED = 3;
  
  protected int reason;
  
  /**
   * Constructs an invalid status with a given reason.
   * 
   * @param date the date of the status
   * @param reason the reason code
   */
  public InvalidRevocationStatus(Date date, int reason)
  {
    super(date);
    // Only the three REASON_ constants are accepted, so 0 or 4 throws PKIRuntimeException. A null
    // date fails earlier, in the superclass.
    if (reason != REASON_REVOKED && reason != REASON_EXPIRED && reason != REASON_NOT_YET_VALID )
    {
       throw new PKIRuntimeException("Internal error, got invalid certificate status code", null, this.getClass().getName()
            + ":2");
    }
    this.reason = reason;
  }
  
  /**
   * Returns the reason code.
   *
   * @return the reason code
   */
  public int getReason()
  {
    return reason;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pki.revocation.RevocationStatus#getStatusCode()
   */
  public String getStatusCode()
  {
    // "Invalid" is one of the codes on which DefaultCertificateStatusChecker stops asking further
    // checkers.
    return "Invalid";
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    
    sb.append(super.toString());
    sb.append(", reason: ");
    // The constructor admits only these three reasons, so every instance gets a reason text.
    switch (getReason()) 
    {
    case REASON_REVOKED:
    {
  		sb.append("certificate revoked");
  		break;
    }
    	
    case REASON_EXPIRED:
    {
    	sb.append("certificate expired");
    	break;
    }
    	
    case REASON_NOT_YET_VALID:
    {
    	sb.append("certificate not valid yet");
    	break;
    }
	}
    
    return sb.toString();
  }
}
