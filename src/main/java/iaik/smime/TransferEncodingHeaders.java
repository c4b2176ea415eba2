/*
 * Holds an optional MIME header set, created lazily, and keeps its Content-Transfer-Encoding
 * header in step with a requested encoding. Both setters return false when the call left the
 * header set unchanged.
 */
package iaik.smime;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

class TransferEncodingHeaders {

   private InternetHeaders headers;


   InternetHeaders getHeaders() {
     return headers;
   }


   /**
    * Returns false when the single existing value already equals encoding ignoring case (the
    * header is still rewritten), or when encoding is null and no header exists. For example,
    * existing "base64" with request "BASE64" returns false. Several existing values are replaced
    * by one, or removed for null.
    */
   boolean setContentTransferEncoding(String encoding) {
     boolean ret = true;

     if (headers != null) {
        String[] teEncodingParts = 
          headers.getHeader("Content-Transfer-Encoding");
      if (teEncodingParts != null) {
           if (teEncodingParts.length == 1) {
              if (encoding != null) {
                if (encoding.equalsIgnoreCase(teEncodingParts[0])) {
                  ret = false;
                }
              headers.setHeader("Content-Transfer-Encoding", 
                                encoding);
              }
              else {
                headers.removeHeader("Content-Transfer-Encoding");
              }
           }
        else {
              if (encoding != null) {
                headers.setHeader("Content-Transfer-Encoding", 
                                  encoding);
              }
              else {
                headers.removeHeader("Content-Transfer-Encoding");
              }
           }
          
        }
        else if (encoding != null) {
          headers.setHeader("Content-Transfer-Encoding", 
                            encoding);
        }
      else {
       ret = false;
     }
      
      }
      else if (encoding != null) {
        // With no header set yet, a non-null encoding creates one that holds only this header.
        headers = new InternetHeaders();
        headers.setHeader("Content-Transfer-Encoding", 
                          encoding);
      }
    // if encoding == null we don't have to delete anything since we don't
    // have an encoding set yet ;)
    else {
        ret = false;
    }

      return ret;
   }



   /**
    * Replaces the whole header set with new entries copied from the given name/value pairs, so an
    * earlier transfer encoding is lost unless it is among them. A null or empty array drops the
    * existing headers, and false is returned only when there was nothing to drop.
    */
   boolean setHeaders(Header[] additionalHeaders) {
      boolean ret = true;

     if (additionalHeaders != null && additionalHeaders.length > 0) {
        headers = new InternetHeaders();
        for(int i=0; i<additionalHeaders.length; i++){
          headers.addHeader(additionalHeaders[i].getName(),
                                      additionalHeaders[i].getValue());
         }
      }
    else  if (headers != null) {
      // no new headers given, so drop the old ones
      headers = null;
    }
     else {
        // both are null so nothing has changed
        ret = false;
     }

      return ret;
    }


}
