/*
 * Accepts a file when its name ends with a dot plus one of FILENAME_EXTENSIONS, for example
 * "ca.crl" or "ca.pem" but not "ca.cer" or a bare "crl"; the match is case-sensitive, so "CA.CRL"
 * is rejected.
 */
package iaik.pki.utils;

import java.io.File;
import java.io.FileFilter;

public class CRLFileFilter implements FileFilter {

  /**
   * Standard file extensions for CRLs.
   */
  public static final String[] FILENAME_EXTENSIONS = {"crl", "pem"};

  private static String[] dottedExtensions;
  static {
    dottedExtensions = new String[FILENAME_EXTENSIONS.length];
    for (int i = 0; i < FILENAME_EXTENSIONS.length; i++) {
      dottedExtensions[i] = new StringBuffer(".").append(FILENAME_EXTENSIONS[i]).toString();
    }
  }

  public boolean accept(File file) {
    String path = file.getName();

    boolean retVal = false;
    for (int i = 0; i < dottedExtensions.length; i++) {
      if (path.endsWith(dottedExtensions[i])) {
        retVal = true;
        break;
      }
    }
    return retVal;
  }
}
