package iaik.smime;

import javax.mail.Part;

/**
 * S/MIME content (signed, encrypted, compressed, receipt) that can be the content of a
 * MIME message or body part, or be nested in another S/MIME content.
 */
public interface CryptoContent {

  /**
   * Gets the MIME content type of this content.
   * @return the content type
   */
  public String getContentType();

  /**
   * Gets the S/MIME type of this content (e.g. "signed-data", "enveloped-data").
   * @return the S/MIME type
   */
  public String getSMimeType();

  /**
   * Sets the headers (Content-Type, Content-Disposition, ...) this content needs on the part
   * that holds it.
   * @param part the message or body part holding this content
   */
  public void setHeaders(Part part);

}
