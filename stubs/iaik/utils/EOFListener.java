// Stands in for the IAIK base library (iaik-jce), interface iaik.utils.EOFListener; written from its callers in this project.
package iaik.utils;

import java.io.IOException;

/** Told by a {@link NotifyEOFInputStream} when its input has been read to the end. */
public interface EOFListener {

  void notifyEOF() throws IOException;
}
