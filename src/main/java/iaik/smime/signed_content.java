/*
 * Activation content handler for multipart/signed: getContent wraps the data source in a
 * SignedContent, and writeTo accepts a JMailSMimeSigned, a SignedContent or a bare SignedData.
 * getContent declares its IOException, while writeTo passes checked exceptions on undeclared
 * through rethrow.
 */
package iaik.smime;

import iaik.asn1.DerCoder;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

public class signed_content implements DataContentHandler {
  
  private ActivationDataFlavor dataFlavor;


   public signed_content() {
    dataFlavor = new ActivationDataFlavor(String.class, 
                                          "multipart/signed", 
                                          "multipart/signed");
  }


   
  public Object getContent(DataSource dataSource) throws IOException {
    return new SignedContent(dataSource);
  }


   
  public Object getTransferData(DataFlavor df, DataSource dataSource) throws IOException {
    return dataFlavor.equals(df) ? getContent(dataSource) : null;
  }


  
  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] {dataFlavor};
  }


   
  public void writeTo(Object obj, String mimeType, OutputStream outStream) {
    try {
      // JMailSMimeSigned is tested first, so such an object is written by its own writeTo even if
      // it also matches a later branch.
      if (obj instanceof JMailSMimeSigned) {
        try {
          ((JMailSMimeSigned) obj).writeTo(outStream);
        }
        catch(Exception ex) {
          // Each branch turns its failure into an IOException that keeps only the original's text.
          throw new IOException(ex.toString());
        }
      }
      else if (obj instanceof SignedContent) {
        try {
          ((SignedContent) obj).writeTo(outStream);
        }
        catch(MessagingException ex) {
          throw new IOException(ex.toString());
        }
      }
      else if (obj instanceof SignedData) {
        try {
                  SignedData signedData = (SignedData) obj;
                  // A bare SignedData is wrapped in a ContentInfo and DER-encoded, so the output
                  // is a CMS ContentInfo structure rather than a MIME multipart.
                  DerCoder.encodeTo(new ContentInfo(signedData).toASN1Object(), outStream);
        }
        catch(Exception ex) {
          throw new IOException(ex.toString());        
        }
      }
      else{
        // Any other type, including null, ends here.
        throw new IOException("Cannot write this object. It has to be an "
                              + "instance of iaik.smime.JMailSMimeSigned "
                              + "or iaik.smime.SignedContent!");
      }
    }
    catch (Throwable t) {
      // The IOExceptions raised above escape through rethrow, since writeTo declares no checked
      // exceptions.
      throw rethrow(t);
    }
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
}
