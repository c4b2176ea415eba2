/*
 * Activation content handler for PKCS#7 MIME types: getContent turns a data source into a
 * SignedContent, EncryptedContent, ReceiptContent or CompressedContent, and writeTo serializes
 * such objects back to a stream. It first uses substrings of the lower-cased MIME type and falls
 * back to reading the CMS content-type OID from the data itself. Checked exceptions are passed on
 * undeclared through rethrow.
 */
package iaik.smime;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.cms.CompressedDataStream;
import iaik.smime.ess.ReceiptContent;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

public class encrypted_content implements DataContentHandler {
  
  private ActivationDataFlavor dataFlavor;

  
  public encrypted_content() {
    dataFlavor = new ActivationDataFlavor(String.class, 
                                          "application/pkcs7-mime", 
                                          "application/pkcs7-mime");
  }
  
  
   
  public Object getContent(DataSource dataSource) {
    Object retObj = null;
    try {
      String contentType = dataSource.getContentType();
      if (contentType != null) {
        contentType = contentType.toLowerCase();
        // Plain and x- variants of the type are accepted; for example "application/pkcs7-mime;
        // smime-type=enveloped-data" contains "enveloped-data" and yields EncryptedContent. Both
        // signed-data and certs-only yield SignedContent.
        if (contentType.indexOf("application/pkcs7-mime") != -1 ||
            contentType.indexOf("application/x-pkcs7-mime") != -1) {  
          if (contentType.indexOf("signed-data") != -1) {
            retObj = new SignedContent(dataSource);
          }
          else if (contentType.indexOf("enveloped-data") != -1) {
            retObj = new EncryptedContent(dataSource);
          }
          else if (contentType.indexOf("certs-only") != -1) {
            retObj = new SignedContent(dataSource);
          }
          else if (contentType.indexOf("signed-receipt") != -1) {
            retObj = new ReceiptContent(dataSource);
          }
          else if (contentType.indexOf("compressed-data") != -1) {
            retObj = new CompressedContent(dataSource);
          }
        }
      }
      // no usable content type: determine the type from the CMS content type OID
      if (retObj == null) {
        // Fallback when no type matched: only the outer SEQUENCE and its first OID are read, from
        // a separate stream that is closed even on failure, and the content object is then built
        // from the data source itself.
        java.io.InputStream oidIn = dataSource.getInputStream();
        ObjectID oid;
        try {
          DerInputStream derStream = 
            new DerInputStream(oidIn);
          DerInputStream contentInfo = derStream.readSequence();
          oid = contentInfo.readObjectID();
        }
        finally {
          oidIn.close();
        }
        // Receipts are not recognised by OID; any OID other than signed, enveloped or compressed
        // data ends in an IOException.
        if (oid.equals(ObjectID.cms_signedData)) {
          retObj = new SignedContent(dataSource);
        }
        else if (oid.equals(ObjectID.cms_envelopedData)) {
          retObj = new EncryptedContent(dataSource);
        }
        else if (oid.equals(CompressedDataStream.contentType)) {
          retObj = new CompressedContent(dataSource);
        }
        else {
          throw new java.io.IOException("Unsupported CMS type!");
        }
      }
    }
    catch (Throwable t) {
      // Any failure, including parse errors and IOException, propagates unchanged although
      // getContent declares none.
      throw rethrow(t);
    }
    return retObj;
  }


  
  public Object getTransferData(DataFlavor df, DataSource dataSource) {
    // Any flavor other than the handler's own yields null.
    return dataFlavor.equals(df) ? getContent(dataSource) : null;
  }


  
  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] {dataFlavor};
  }


   
  public void writeTo(Object obj, String mimeType, OutputStream outStream) {
    try {
      try {
        // Dispatches on the runtime type, and each content class writes its own encoding.
        if (obj instanceof EncryptedContent) {
          ((EncryptedContent) obj).writeTo(outStream);
        }
        else if (obj instanceof SignedContent) {
          ((SignedContent) obj).writeTo(outStream);
        }
        else if (obj instanceof ReceiptContent) {
          ((ReceiptContent) obj).writeTo(outStream);
        }
        else if (obj instanceof CompressedContent) {
          ((CompressedContent) obj).writeTo(outStream);
        }
        else{
          throw new MessagingException("Cannot write this object. It has to "
                                       + "be an instance of iaik.smime."
                                       + "EncryptedContent or "
                                       + "iaik.smime.SignedContent or "
                                       + "iaik.smime.ess.ReceiptContent!");
        }
      }
      catch (MessagingException ex) {
	          // Keeps the original MessagingException in the new IOException, unlike the other
	          // handlers, which keep only its text.
	          throw new MessagingIOException(ex, ex.toString());
      }
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased, so the throwable is thrown unchanged; the RuntimeException return
    // type lets callers write "throw rethrow(t)" so flow analysis sees the method end.
    throw (T) thrown;
  }
 
}
