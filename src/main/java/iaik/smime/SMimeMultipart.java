package iaik.smime;

import iaik.cms.DebugCMS;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

/**
 * This class is fundamentally the same as javax.mail.internet.MimeMultipart.
 * There is only one difference:
 * <br>
 * SMimeMultipart checks, if the parts added to this container are SMimeBodyParts.
 * If not, a MessagingException is thrown.
 * <br>
 * You can switch this check on or off using the checkForSMimeParts flag.
 * <br>
 * If you do not set this flag, the corresponding starting value is used.
 * The starting value can be set with SMimeParameters.setCheckForSMimeParts.
 * <br>
 * Once set, this value is used in all following instances of the iaik.smime.SMimeMultipart class.
 * Setting the value for a specific instance of that class makes usually only 
 * sense, if during program runtime we need mixed body parts, that means,
 * MimeBodyParts <b>and</b> SMimeBodyParts.
 * <br>
 * Example:
 * <pre>
 * try
 * {
 *   
 *   // change the starting value for the check of SMimeBodyParts
 *   SMimeParameters.setCheckForSMimeParts(false);
 *        
 *   .
 *   .
 *   .
 *   
 *   // get the cleartext body part
 *   MimeBodyPart text = new MimeBodyPart();
 *   text.attachFile(testDir + "afnor.txt");
 *   System.out.println(text);
 *
 *   // get the attachment
 *   MimeBodyPart att = new MimeBodyPart();
 *   att.attachFile(testDir + "afnor.txt");
 *
 *   // get the S/MIME body with application/pkcs7-mime content
 *   SMimeBodyPart sig = new SMimeBodyPart();
 *   sig.attachFile(testDir + "cs1-dsa-p.p7m");
 *
 *   //set the checking flag for this instance
 *   SMimeMultipart smime = new SMimeMultipart();
 *   smime.checkForSMimeParts(true);
 * 
 * 
 *	 // add the body parts 
 *   smime.addBodyPart(text);
 *   smime.addBodyPart(att);
 *       
 * 
 *   // reset the global value for this check
 *   SMimeParameters.setCheckForSMimeParts(true);
 *
 *
 *   // first try to add MimeBodyPart att to the multipart body
 *   smime.addBodyPart(att);
 * 
 *   // now try to add SMimeBodyPart sig to the multipart body
 *   smime.addBodyPart(sig);
 *  
 *  }
 *  catch(Exception ex)
 *  {
 *    System.out.println(ex.toString());	 	
 *  }
 *</pre>
 * @see iaik.smime.SMimeBodyPart
 * @see iaik.smime.SMimeParameters
 */
public class SMimeMultipart extends MimeMultipart 
{
  private static boolean debugMode = false;
    
  /**
   * Copied from the global default when the instance is created. Later calls to
   * SMimeParameters.setCheckForSMimeParts leave existing instances unchanged; only
   * checkForSMimeParts on this object changes it.
   */
  private boolean checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();
    
  static
  {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }
  
  /**
   * Empty constructor.
   */
  public SMimeMultipart() 
  {
    super();
  }


  /**
   * Builds a MimeMultipart with the given subtype.
   * 
   * @param  subtype  multipart subtype (is used if this 
   *                  MimeMultipart is created for output)
   */
  public SMimeMultipart(String subtype)
  {
    super(subtype);
  }

	  
  /**
   * Creates MimeMultipart object from DataSource.
   * 
   * @param   dataSource Datasource containing multiparts.
   */
  public SMimeMultipart(DataSource dataSource) throws MessagingException
  {
    super(dataSource);
  }

	  
  /**
   * Adds the given body part.
   * If checkForSMimeParts is set and the part is no SMimeBodyPart,
   * a MessagingException is thrown.
   * Otherwise the body part is handed over to the super class method.
   */
  public synchronized void addBodyPart( BodyPart part )
    throws MessagingException
  {
    // A null part also fails instanceof, so with the check on it is rejected here. With the check
    // off it is passed to the superclass unchanged.
    if (checkForSMimeParts && !( part instanceof SMimeBodyPart))
    {
      throw new MessagingException("Please use SMimeBodyPart instead of MimeBodyPart!");
    }
	
    super.addBodyPart(part);
  }

  
  /**
   * Adds the given body part at the given position.
   * If checkForSMimeParts is set and the part is no SMimeBodyPart,
   * a MessagingException is thrown.
   * Otherwise the body part is handed over to the super class method.
   */
  public synchronized void addBodyPart( BodyPart part, int index )
    throws MessagingException
  {
	
    // Same rule as addBodyPart(BodyPart); only the superclass checks the index.
    if (checkForSMimeParts && !( part instanceof SMimeBodyPart))
    {
	  throw new MessagingException("Please use SMimeBodyPart instead of MimeBodyPart!");
    }
	
    super.addBodyPart(part, index);
  }  


  /**
   * Set the checkForSMimeParts flag to flag.
   * 
   * @param  flag  boolean the new value for checkForSMimeParts flag
   */
  public synchronized void checkForSMimeParts( boolean flag )
  {
	// Synchronized like the add methods, so a change cannot fall between the check and the add of
	// a running call.
	this.checkForSMimeParts = flag;  
  }  

  
  /**
   * Update the Content-Type and related headers in the MimePart
   * that owns this Multipart.
   */
  protected void updateHeaders()
    throws MessagingException
  {
    // Header handling is entirely that of MimeMultipart.
    super.updateHeaders();
  }
   
}
