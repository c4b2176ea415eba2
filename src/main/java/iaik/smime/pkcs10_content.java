/*
 * Activation content handler for application/pkcs10: it wraps a data source in a PKCS10Content and
 * writes PKCS10Content objects back to a stream. Checked exceptions leave both methods undeclared
 * through rethrow.
 */
package iaik.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

public class pkcs10_content implements DataContentHandler {
  
  private ActivationDataFlavor dataFlavor;


   public pkcs10_content() {
    dataFlavor = new ActivationDataFlavor(String.class, 
                                          "application/pkcs10", 
                                          "PKCS10 CertificateRequest");
  }


   
  public Object getContent(DataSource dataSource) {
    try {
      // A null data source is rejected with an IOException rather than being passed to
      // PKCS10Content.
      if (dataSource == null) {
        throw new IOException("Cannot get content form null dataSource!");
      }
	    return (new PKCS10Content(dataSource));
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }


   
  public Object getTransferData(DataFlavor df, DataSource dataSource) {
    // Only the handler's own flavor produces content; any other flavor gets null.
    return dataFlavor.equals(df) ? getContent(dataSource) : null;
  }

  
  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] {dataFlavor};
  }


   
  public void writeTo(Object obj, String mimeType, OutputStream outStream) {
    try {
      try {
        // Any other type, including null, raises a MessagingException.
        if (obj instanceof PKCS10Content) {
          ((PKCS10Content) obj).writeTo(outStream);
        }
        else {
          throw new MessagingException("This data content handler only can "
                                       + "process instances of "
                                       + "PKCS10Content!");
        }
      }
      catch(MessagingException ex) {
          // A MessagingException from the type check or from PKCS10Content.writeTo becomes an
          // IOException carrying only its string form.
          throw new IOException(ex.toString());
      }
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }


}
