package iaik.pki.revocation;

import iaik.pki.utils.Constants;

/**
 * This class is the class used for the DistributionPoints implementation
 * in this API. It is not final to allow other distribution point
 * extensiond in an extension manner.
 */
public class DistributionPointImpl implements DistributionPoint
{
  protected String type_;
  protected String uri_;
  
  /**
   * Subclasses using this constructor must set type_ and uri_ themselves. equals dereferences
   * both, and hashCode dereferences uri_.
   */
  protected DistributionPointImpl() { }
  
  /**
   * The only non-default constructor. As both, type and uri, are mandatory parameters,
   * only one non-default constructor is implemented.<br>
   * Type has to be one of the revocation source types ("crl" or "ocsp").
   * 
   * @param type 
   * 				the DP type; must be "crl" or "ocsp"
   * @param uri
   * 				the uri; must not be null
   */
  protected DistributionPointImpl(String type, String uri)
  {
    // Null checks come first, so a null type raises NullPointerException rather than
    // IllegalArgumentException.
    if (type == null)
    {
      throw new NullPointerException("Argument \"type\" must not be null.");
    }
    
    if (uri == null)
    {
      throw new NullPointerException("Argument \"uri\" must not be null.");
    }

    if (!RevocationSourceTypes.ALL.contains(type))
    {
      throw new IllegalArgumentException("\"" + type + 
      		"\" is not permitted for \"type\" parameter. Must be one of \"crl\" or \"ocsp\".");
    }

    type_ = type;
    uri_ = uri;
  }
  
  /*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		boolean result = false;

		if (obj instanceof DistributionPoint)
		{
			DistributionPoint tested = (DistributionPoint)obj;
			
			// Matches any DistributionPoint with the same type and uri, including a
			// CRLDistributionPointImpl. That class's own equals also compares reason codes and
			// issuers.
			if (type_.equals(tested.getType())
					&& uri_.equals(tested.getUri()))
			{
			 	result = true;
			}
		}

		return result;
	}

  /*
   * (non-Javadoc)
   * @see iaik.pki.revocation.DistributionPoint#getType()
   */
  public String getType()
  {
    return type_;
  }

  /*
	 * (non-Javadoc)
	 * @see iaik.pki.revocation.DistributionPoint#getUri()
	 */
	public String getUri()
	{
		return uri_;
	}

  /*
	 * (non-Javadoc)
	 * @see iaik.pki.revocation.DistributionPoint#hashCode()
	 */
	public int hashCode()
	{
  	// Only the uri is hashed. Every equality check compares it, so equal points hash alike.
  	return uri_.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * @see iaik.pki.revocation.DistributionPoint#toString()
	 */
	public String toString()
  {
  	StringBuffer sb = new StringBuffer("DistributionPoint:");
  	sb.append(Constants.LINE_SEPARATOR);
  	sb.append("Type: ");
  	sb.append(type_);
  	sb.append(Constants.LINE_SEPARATOR);
  	sb.append("Uri: ");
  	sb.append(uri_);
  	
  	return sb.toString();
  }
}
