package iaik.pki.store.certstore.directory.indexed;

import java.io.File;
import java.io.FileFilter;

/**
 * A file filter accepting only files that end with the suffix .der. All
 * certificate files (in DER encoding) are required to carry this extension.
 *
 *
 */
class DerFileFilter implements FileFilter {

  /**
   * @see java.io.FileFilter#accept(java.io.File)
   */
  public boolean accept(File file) {
    String name = file.getName();
    // Case-sensitive: "cert.DER" is skipped. Only the name is checked, so a directory named
    // "x.der" passes too.
    return name.endsWith(".der");
  }

}
