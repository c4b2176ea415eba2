package iaik.pki.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * This class is a filter for OCSP response files.
 */
public class OCSPFileFilter implements FileFilter {

  /**
   * The extensions of OCSP response files.
   */
  public static final String FILENAME_EXTENSIONS[] = new String[] { "ocsp" };

  /**
   * The filename extensions including the dot.
   */
  private static String[] dottedExtensions;
  static {
    // The dot is prepended once here, so only names ending in ".ocsp" match.
    dottedExtensions = new String[FILENAME_EXTENSIONS.length];
    for (int i = 0; i < FILENAME_EXTENSIONS.length; ++i) {
      dottedExtensions[i] = "." + FILENAME_EXTENSIONS[i];
    }
  }

  /**
   * Accept a file if its filename has one of the extensions in
   * <code>{@link #FILENAME_EXTENSIONS}</code>.
   * 
   * @param file
   *          A filename to check.
   * @return True if the file is accepted.
   */
  @Override
  public boolean accept(File file) {
    // Only the file name is tested, case-sensitively; a directory with a matching name is accepted
    // too.
    boolean isCert = false;
    String name = file.getName();
    for (int i = 0; i < dottedExtensions.length; ++i) {
      if (name.endsWith(dottedExtensions[i])) {
        isCert = true;
        break;
      }
    }
    return isCert;
  }

}
