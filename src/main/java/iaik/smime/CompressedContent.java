package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DebugCMS;
import iaik.cms.Utils;
import iaik.utils.InternalErrorException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * Used for compressed MIME contents.
 */
public class CompressedContent extends SMimeContent {

  /**
   * Debugging flag.
   */
  private static boolean debug = false;
  static {
    debug = DebugCMS.getDebugMode() && debug;
  }

  /**
   * The compressionEngine.
   */
  private CmsCompressedDataStream compressionEngine;

  /**
   * Creates an empty compressed content.
   */
  public CompressedContent() {
    super();

    contentType = new ContentType("application", SMimeParameters.mimeType, null);
    contentType.setParameter("smime-type", "compressed-data");
    contentType.setParameter("name", "smime.p7z");
  }

  /**
   * Creates a compressed content out of the specified (non-compressed) content.
   *
   * @param content the content to be compressed.
   */
  public CompressedContent(CryptoContent content) {
    this();
    // The content's own type is passed along as the type of the data being compressed.
    setContent(content, content.getContentType());
  }

  /**
   * Creates a compressed content and fills it with the given data source. The content type is implicitly set.
   *
   * @param dataSource the dataSource with the content data.
   */
  public CompressedContent(DataSource dataSource) {
    this();

    try {
      // The data source is parsed immediately; a failure is rethrown unchecked, because
      // constructors here declare no exceptions.
      compressionEngine = new CmsCompressedDataStream(dataSource.getInputStream());
    }
    catch (Exception ex) {
      throw throwUnchecked(new IOException("Error parsing compressed content: " + ex.toString()));
    }

    this.dataSource = dataSource;

    try {
      // If the source's type cannot be parsed, the default application type set by this() is kept.
      contentType = new ContentType(dataSource.getContentType());
    }
    catch (Exception ex) {
      ;
    }
  }

  /**
   * Returns the compression algorithm used, if any.
   *
   * @return the compression algorithm used, or null if none has been set.
   */
  public AlgorithmID getCompressionAlgorithm() {
    return (compressionEngine != null) ? compressionEngine.getCompressionAlgorithm() : null;
  }

  public InputStream getContentInputStream() throws IOException {
    InputStream ret = null;
    if (dataHandler == null) {
      try {
        ret = compressionEngine.getInputStream();
      }
      catch (NoSuchAlgorithmException ex) {
        throw new IOException("Cannot setup compression engine for content stream decompression: " + ex.toString());
      }
    }
    else {
      if (message == null) {
        throw new NullPointerException("No message to read!");
      }

      PartWriterThread thread = null;
      try {
        // Piped streams need a separate writer thread. Written on the calling thread, the message
        // would block once the pipe buffer filled.
        PipedOutputStream out = new PipedOutputStream();
        ret = new PipedInputStream(out);

        thread = new PartWriterThread(message, out);
        thread.start();
      }
      finally {
        if (thread != null) {
          // This only reports an error that the writer thread has already recorded by this point.
          Throwable ex = thread.getException();
          if (ex != null) {
            throw new IOException("Error reading content: " + ex.toString());
          }
        }
      }
    }

    return ret;
  }

  /**
   * Returns the DataHandler. If none is set yet, a new one is created by decompressing (and, if a temporary
   * directory is set, buffering) the compressed data.
   *
   * @return the DataHandler.
   */
  @Override
  public DataHandler getDataHandler() {
    try {
      if (dataHandler == null) {

        if (compressionEngine != null) {

          try {
            InputStream in = new BufferedInputStream(compressionEngine.getInputStream());

            if (in != null) {
              // The decompressed data is buffered, using the temporary directory, only when one is
              // configured.
              if (SMimeParameters.hasTempDirectory()) {
                try {
                  in = SMimeUtil.bufferContent(in);
                }
                catch (IOException ex) {
                  throw new MessagingException(ex.toString());
                }
              }

              // The decompressed bytes are parsed as a MIME message without a session. The message
              // is kept because writeTo and getContentInputStream write from it.
              message = new MimeMessage(null, in);
              dataHandler = message.getDataHandler();

              SMimeParameters.setDataHandlerCommandMap(dataHandler);
            }

          }
          catch (NoSuchAlgorithmException ex) {
            throw new MessagingException("Cannot setup compression engine for content stream decompression: " + ex.toString());
          }
          catch (IOException ex) {
            throw new MessagingException(ex.toString());
          }
        }
      }

      return dataHandler;
    }
    catch (Exception ex) {
      // Checked exceptions escape without being declared, because getDataHandler overrides a
      // method without a throws clause.
      throw throwUnchecked(ex);
    }
  }

  /**
   * Returns the S/MIME type for this SMimeContent.
   *
   * @return the S/MIME type.
   */
  @Override
  public String getSMimeType() {
    return "compressed-data";
  }

  /**
   * Sets the compression algorithm.
   *
   * @param algorithmIdentifier the compression algorithm.
   */
  public void setCompressionAlgorithm(AlgorithmID algorithmIdentifier) {
    // An engine that already exists, for example one parsed from a data source, keeps its
    // algorithm.
    if (compressionEngine == null) {
      compressionEngine = new CmsCompressedDataStream();
      compressionEngine.setCompressionAlgorithm(algorithmIdentifier);
    }
    // With the data source cleared, writeTo compresses the message instead of copying the original
    // bytes.
    dataSource = null;
  }

  /**
   * Set all necessary headers for this SMimeContent.
   *
   * @param part the BodyPart.
   */
  @Override
  public void setHeaders(Part part) {
    try {
      part.setDisposition("attachment");
      part.setFileName("smime.p7z");
      part.setHeader("Content-Transfer-Encoding", "base64");
    }
    catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }

  /**
   * Writes the content of the compressed content to the supplied OutputStream.
   *
   * @param out the OutputStream.
   */
  public void writeTo(OutputStream out) {
    try {
      // A data source holds already compressed bytes, which are copied unchanged with no
      // recompression.
      if (dataSource != null) {
        InputStream in = dataSource.getInputStream();

        if (in != null) {
          try {
            Utils.copyStream(in, out, new byte[8192]);
          }
          finally {
            if (in != null) {
              try {
                in.close();
              }
              catch (IOException ex) {}
            }
          }
          return;
        }
      }

      if (dataHandler == null || message == null) {
        throw new NullPointerException("Cannot send message! No content data available!");
      }

      if (compressionEngine == null) {
        throw new NullPointerException("Cannot compress message! No compression algorithm set!");
      }

      PipedOutputStream pipeOut = new PipedOutputStream();
      InputStream pipeIn = new PipedInputStream(pipeOut);

      // The thread writes the message into the pipe while the engine reads and compresses it on
      // this thread.
      PartWriterThread thread = new PartWriterThread(message, pipeOut);
      thread.start();

      try {
        compressionEngine.setInputStream(pipeIn);
        compressionEngine.writeTo(out, blockSize);
      }
      catch (Exception ex) {
        throw new MessagingException(ex.toString());
      }
      finally {
        if (pipeIn != null) {
          try {
            // Closing the read end makes a writer still blocked on a full pipe fail instead of
            // waiting for ever.
            pipeIn.close();
          }
          catch (IOException ex) {}
        }

        if (thread != null) {
          // Errors raised while writing the message are only reported after compression has
          // finished reading the pipe.
          Throwable ex = thread.getException();
          if (ex != null) {
            throw new MessagingException(ex.toString());
          }
        }
      }
    }
    catch (Exception ex) {
      throw throwUnchecked(ex);
    }
  }

  /**
   * Throws the given exception without it having to be declared.
   *
   * @param thrown the exception to be thrown.
   * @return never returns normally.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
    // The cast to T is erased, so the original checked exception is thrown unchanged. The return
    // type lets callers write "throw throwUnchecked(...)".
    throw (T) thrown;
  }

} // CompressedContent
