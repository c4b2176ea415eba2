package iaik.pki.utils;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class Utils {

  /**
   * @param path The file to be deleted.
   * @param keepDirectory If <code>true</code> all the files within the given
   *          directory are deleted, if <code>false</code> the directory itself
   *          is deleted too.
   * @param log logging object.
   * @param transactionId transaction id used for logging.
   * @throws IOException if not all files could be deleted.
   */
  public static void deleteDirectory (String path, boolean keepDirectory, Log log,
      TransactionId transactionId) throws IOException {

    // A null path is ignored, not reported.
    if (path == null) {
      return;
    }

    File dirFile = new File (path);
    File[] files = dirFile.listFiles();
    // listFiles returns null when the path is not a directory or cannot be read; then nothing is
    // deleted and no exception is thrown.
    if (files == null) {
      return;
    }
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      if (file.isDirectory()) {
        // Subdirectories are always removed with their content, whatever keepDirectory says.
        deleteDirectory (file.getAbsolutePath(), false, log, transactionId);
      } else {
        if (log == null) {
          System.out.println ("Deleting " + file.getAbsolutePath());
        } else {
          log.debug (transactionId, "Deleting " + file.getAbsolutePath(), null);
        }
        // The first file that cannot be deleted ends the walk; files not yet reached remain.
        if (file.delete() == false) {
          throw new IOException ("Could not delete file: " + file);
        }
      }
    }
    if (keepDirectory == false) {
      // The result is not checked, so a directory that stays behind raises no IOException.
      dirFile.delete();
    }
  }

  // ****************************************************************

  /**
   * Utility function to open an URL connection.
   * @param address an absolute URL giving the base location of the file as a string. 
   * Used to build the URL if url is null, and for a retry if opening fails. 
   * @param url an absolute URL giving the base location of the file as URL. 
   * @return URLConnection instance.
   * @throws IOException if an I/O exception occurs.
   */
  public static URLConnection openURLConnection (String address, URL url) {
    try {
      URL currentURL;
      // address is also read when opening fails, so it must be non-null even when url is given.
      if (url != null) {
        currentURL = url;
      } else {
        currentURL = new URL (address);
      }
      URLConnection con = null;
      boolean isOK = false;
      try {
        con = currentURL.openConnection();
        isOK = true;
      } catch (Exception e) {
        // Retry with the address re-encoded as UTF-8, unless it is an LDAP URL
        // or already valid UTF-8.
        if (!address.toLowerCase().startsWith("ldap://")) {
          try {
            // Only an IOException from this check leads to the retry. For an LDAP address or one
            // accepted here, isOK stays false and the first exception is replaced by the
            // IOException below.
            URLDecoder.decodeUTF8 (address);
          } catch (IOException notUtf8) {
            // not utf8
            String temp = URLDecoder.decodeISO8859_1 (address);
            // URLEncoder leaves ':', '/', '?' and similar delimiters as they are, so the result is
            // still a full URL; other characters become %XX of their UTF-8 bytes.
            temp = URLEncoder.encode (temp, "utf-8");
            URL newUrl = new URL (temp);
            con = newUrl.openConnection();
            isOK = true;
          }
        }
      }
      if (!isOK) {
        throw new IOException ("Error opening URL stream");
      }
      return con;
    } catch (Throwable t) {
      // Passes any Throwable on unchanged, including the IOException, although this method
      // declares none; openURLStream declares IOException for its callers.
      throw rethrowUnchecked (t);
    }
  }

  // ****************************************************************

  /**
   * Utility function to open an URL stream.
   * @param address an absolute URL giving the base location of the file as a string. 
   * Used to build the URL if url is null, and for a retry if opening fails. 
   * @param url an absolute URL giving the base location of the file as URL. 
   * @return InputStream instance.
   * @throws IOException if an I/O exception occurs.
   */
  public static InputStream openURLStream (String address, URL url) throws IOException {
    return openURLConnection (address, url).getInputStream();
  }

  // ****************************************************************

  /**
   * Throws the given throwable without the compiler requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked (Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site and the cast is unchecked, so the
    // original object is thrown and checked exceptions escape undeclared. The caller's throw is
    // never reached; it only tells the compiler the method ends there.
    throw (T) thrown;
  }

}
