/*
 * Holds the MIME content of an S/MIME object and keeps it wrapped in a MimeMessage that carries
 * its headers. Every content setter ends in applyContent, which installs a data handler, may parse
 * nested crypto content from it, builds or reuses the MimeMessage, copies headers onto it and
 * saves changes. getContent and getInputStream read back through the data handler, and call the
 * subclass's getDataHandler first when none is set. A static probe, run once at class load,
 * decides whether handlers whose class name contains MimePartDataHandler must be replaced by plain
 * handlers before use.
 */
package iaik.smime;

import iaik.cms.DebugCMS;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * Subclasses supply getDataHandler, getSMimeType and setHeaders. The fields below are
 * package-visible, so those subclasses share the state that applyContent keeps.
 */
public abstract class SMimeContent implements CryptoContent
{
  /**
   * debugMode
   */
  static boolean debugMode = false;

  /**
   * mimePartHandlerWorkaround
   */
  private static boolean mimePartHandlerWorkaround = false;

  static {
    // Debug output is enabled only when both the CMS-wide debug mode and this class's own flag are
    // true.
    debugMode = DebugCMS.getDebugMode() && debugMode;

    // check if we have to install the mime part handler workaround...
    boolean mimePartWorkaroundNeeded = false;
    // A fixed multipart message, kept encoded and decoded here, serves only as test input for the
    // probe below.
    String encodedProbeMessage =
      "RGF0ZTogRnJpLCA2IERlYyAyMDEzIDE0OjU5OjE3ICswMTAwIChDRVQpDQpGcm9tOiB0ZXN0QG1pbWUudGVzdA0KVG86IHRlc3RAbWltZS50ZXN0DQpNZXNzYWdlLUlEOiA8MjY3OTA3MTcuMS4xMzg2MzM4MzU3NDI1LkphdmFNYWlsLmRicmF0a29AY2FtdWxvcz4NClN1YmplY3Q6IE9yaWdpbmFsIG1lc3NhZ2UNCk1JTUUtVmVyc2lvbjogMS4wDQpDb250ZW50LVR5cGU6IG11bHRpcGFydC9taXhlZDsgDQoJYm91bmRhcnk9Ii0tLS09X1BhcnRfMF8xMDI4NDQzMC4xMzg2MzM4MzU3MzQ3Ig0KDQotLS0tLS09X1BhcnRfMF8xMDI4NDQzMC4xMzg2MzM4MzU3MzQ3DQpDb250ZW50LVR5cGU6IHRleHQvcGxhaW47IGNoYXJzZXQ9dXMtYXNjaWkNCkNvbnRlbnQtVHJhbnNmZXItRW5jb2Rpbmc6IDdiaXQNCg0KVGhpcyBpcyB0aGUgZmlyc3QgYm9keSBwYXJ0LgoKDQotLS0tLS09X1BhcnRfMF8xMDI4NDQzMC4xMzg2MzM4MzU3MzQ3DQpDb250ZW50LVR5cGU6IHRleHQvcGxhaW47IGNoYXJzZXQ9dXMtYXNjaWkNCkNvbnRlbnQtVHJhbnNmZXItRW5jb2Rpbmc6IDdiaXQNCg0KVGhpcyBpcyB0aGUgc2Vjb25kIGJvZHkgcGFydC4KCg0KLS0tLS0tPV9QYXJ0XzBfMTAyODQ0MzAuMTM4NjMzODM1NzM0Ny0tDQo=";
    byte[] mimeMessageBytes = Util.decodeByteArray(encodedProbeMessage);
    MimeBodyPart mimeBodyPart = new MimeBodyPart();
    boolean dataHandlerSet = false;
    try {
      // A null Session is allowed by JavaMail for parsing. Any failure while parsing or handing
      // over the handler leaves dataHandlerSet false, so the workaround cannot be turned on.
      MimeMessage message = new MimeMessage((Session)null, new ByteArrayInputStream(mimeMessageBytes));
      mimeBodyPart.setDataHandler(message.getDataHandler());
      dataHandlerSet = true;
    }
    catch (Exception e) {
      // ignore
    }
    try {
      // The probe writes a body part whose handler came from a parsed message. If JavaMail rejects
      // this with a MessagingException, unwrapMimePartHandler must rebuild such handlers.
      mimeBodyPart.writeTo(new ByteArrayOutputStream());
    }
    catch (MessagingException e) {
      // The failure counts only if the handler really was installed; otherwise the exception has a
      // different cause.
      mimePartWorkaroundNeeded = dataHandlerSet;
    }
    catch (IOException e) {
      // ignore
    }

    // The flag is written once here and only read afterwards.
    mimePartHandlerWorkaround = mimePartWorkaroundNeeded;
  }


  /**
   * dataHandler
   */
  DataHandler dataHandler;

  /**
   * contentType
   */
  ContentType contentType;

  /**
   * dataSource
   */
  DataSource dataSource;

  /**
   * message
   */
  MimeMessage message;

  /**
   * nestedContent
   */
  CryptoContent nestedContent;

  /**
   * contentHeaders
   */
  TransferEncodingHeaders contentHeaders;

  /**
   * blockSize
   */
  int blockSize = 2048;

  /**
   * Constructor for SMimeContent.
   */
  protected SMimeContent()
  {
  }

  /**
   * unwrapMimePartHandler
   *
   * @param dataHandler DataHandler
   * @return DataHandler
   */
  final static DataHandler unwrapMimePartHandler(DataHandler dataHandler)
  {
    // This is a no-op when the probe passed. When the workaround is active, dataHandler must be
    // non-null, since getClass is called on it.
    if (mimePartHandlerWorkaround) {
      String className = dataHandler.getClass().getName();
      if (className != null && className.indexOf("MimePartDataHandler") != -1) {
        // The replacement handler reads the same DataSource, so the bytes are unchanged and only
        // the handler wrapper differs.
        DataHandler newDataHandler = new DataHandler(dataHandler.getDataSource());
        dataHandler = newDataHandler;
      }
    }
    return dataHandler;
  }

  /**
   * Method applyContent
   *
   * @param newDataHandler DataHandler
   * @param restoreMessage boolean
   * @param saveChanges boolean
   * @param copyContentHeaders boolean
   * @param messageHeaders Enumeration
   */
  private void applyContent(DataHandler newDataHandler, boolean restoreMessage,
    boolean saveChanges, boolean copyContentHeaders, Enumeration messageHeaders)
  {
    try {
      // Null content is rejected before any field changes. The NullPointerException still leaves
      // through rethrow below.
      if (newDataHandler == null)
        throw new NullPointerException("Cannot set null content!");

      this.dataHandler = unwrapMimePartHandler(newDataHandler);
      // This uses the unwrapped handler, so the command map is applied to the object that is
      // actually stored.
      SMimeParameters.setDataHandlerCommandMap(this.dataHandler);

      // parse the nested crypto content...
      if (restoreMessage)
        this.nestedContent = SMimeParameters.extractCryptoContent(this.dataHandler);

      // Any cached data source is stale once the handler changes, so it is dropped.
      this.dataSource = null;

      // create the message if the content type is message/rfc822...
      boolean isMessage = false;

      if (dataHandler.getContentType().startsWith("message")) {
        Object o = null;
        try {
          o = dataHandler.getContent();
          if (o instanceof MimeMessage) {
            isMessage = true;
            this.message = (MimeMessage)o;
          }
        }
        catch (IOException e) {
          // The checked IOException is turned into a MessagingException, which the outer catch
          // passes on unchecked.
          throw new MessagingException(e.getMessage());
        }
        finally {
          // If getContent returned a stream instead of a message, it is closed so the underlying
          // source is not left open.
          if (o != null && (o instanceof InputStream))
            try {
              ((InputStream)o).close();
            }
            catch (IOException e) {
              // ignore
            }
        }
      }
      // Other content gets a fresh, session-less MimeMessage that carries only the data handler.
      if (!isMessage) {
        this.message = new MimeMessage((Session)null);
        this.message.setDataHandler(this.dataHandler);
      }

      // copy old message headers...
      if (messageHeaders != null) {
        while (messageHeaders.hasMoreElements()) {
          Header header = (Header)messageHeaders.nextElement();
          // setHeader replaces any earlier value, so the last duplicate header name wins.
          this.message.setHeader(header.getName(), header.getValue());
        }
      }

      // copy headers...
      if (this.contentHeaders != null && copyContentHeaders)
        SMimeUtil.copyHeaders(
          this.message, this.contentHeaders.getHeaders(), false);

      // apply headers...
      if (this.nestedContent != null)
        this.nestedContent.setHeaders(this.message);

      // saveChanges lets JavaMail update the headers derived from the content, including
      // MIME-Version and Message-ID.
      if (saveChanges)
        this.message.saveChanges();

      if (!isMessage) {
        // A wrapper made here is a body part, not a real message, so the message-level headers
        // that saveChanges added are removed again.
        this.message.removeHeader("Message-ID");
        this.message.removeHeader("Mime-Version");
      }
    }
    catch (Throwable t) {
      // Checked exceptions such as MessagingException leave unchanged, without being declared.
      throw rethrow(t);
    }
  }

  public Object getContent()
  {
    // The subclass's getDataHandler is expected to fill this.dataHandler. If it stays null, the
    // method returns null.
    if (this.dataHandler == null)
      getDataHandler();

    try {
      return ((this.dataHandler != null) ? this.dataHandler.getContent() : null);
    }
    catch (IOException e) {
      throw rethrow(e);
    }
  }

  /**
   * @see iaik.smime.CryptoContent#getContentType()
   */
  public String getContentType()
  {
    // This throws NullPointerException if no content type has been set.
    return this.contentType.toString();
  }

  public abstract DataHandler getDataHandler();

  public InputStream getInputStream()
  {
    // It works the same lazy way as getContent: it returns null when no handler can be obtained,
    // and an IOException is thrown undeclared.
    if (this.dataHandler == null)
      getDataHandler();

    try {
      return ((this.dataHandler != null) ? this.dataHandler.getInputStream() : null);
    }
    catch (IOException e) {
      throw rethrow(e);
    }
  }

  /**
   * @see iaik.smime.CryptoContent#getSMimeType()
   */
  public abstract String getSMimeType();

  public void setBlockSize(int blockSize)
  {
    // The value is stored as given, with no range check.
    this.blockSize = blockSize;
  }

  public void setContent(Object obj, String contentType)
  {
    boolean handled = false;

    // A Part keeps its own handler and headers, and its nested crypto content is parsed out of it.
    if (obj instanceof Part) {
      try {
        Part part = (Part)obj;

        DataHandler dataHandler = part.getDataHandler();
        if (dataHandler != null) {
          // A missing Content-Type is filled from the argument before the headers are copied onto
          // the wrapper.
          if (part.getContentType() == null)
            part.setHeader("Content-Type", contentType);

          // Any failure on this path is swallowed, and the object is then stored as raw content
          // through the fallback below.
          applyContent(dataHandler, true, true, true, ((Part)obj).getAllHeaders());

          handled = true;
        }
      }
      catch (Exception e) {
        // fall back to setting the raw object
      }
    }

    if (!handled) {
      // With the raw path, nothing is parsed, so a CryptoContent object becomes the nested content
      // directly.
      if (obj instanceof CryptoContent)
        this.nestedContent = (CryptoContent)obj;
      else
        this.nestedContent = null;

      applyContent(
        new DataHandler(obj, contentType),
        false, true, true, null);
    }
  }

  public void setContent(Multipart multipart)
  {
    // Only a SignedContent counts as nested crypto content; any other multipart clears it.
    if (multipart instanceof SignedContent)
      this.nestedContent = (SignedContent)multipart;
    else
      this.nestedContent = null;

    // The handler takes its MIME type from the multipart itself, so the boundary parameter is
    // kept.
    applyContent(
      new DataHandler(multipart, multipart.getContentType()),
      false, true, true, null);
  }

  /**
   * @param headers
   */
  public void setContentContentHeaders(Header[] headers)
  {
    // The header holder is created lazily the first time a header is set.
    if (this.contentHeaders == null)
      this.contentHeaders = new TransferEncodingHeaders();

    // The follow-up work runs only when setHeaders returns true.
    if (this.contentHeaders.setHeaders(headers)) {
      this.dataSource = null; // force new data source creation...

      InternetHeaders contentHeaders = this.contentHeaders.getHeaders();
      if (contentHeaders != null && this.message != null)
        try {
          // The true flag differs from the false used in applyContent, which copies without it.
          SMimeUtil.copyHeaders(this.message, contentHeaders, true);
        }
        catch (MessagingException e) {
          // A MessagingException is wrapped in an unchecked SMimeRuntimeException, so callers need
          // no throws clause.
          throw new SMimeRuntimeException(
            "Error setting header: " + e.toString(), e);
        }
    }
  }

  public void setContentContentTransferEncoding(String transferEncoding)
  {
    if (this.contentHeaders == null)
      this.contentHeaders = new TransferEncodingHeaders();

    // The wrapper is touched only when the encoding was accepted as a change.
    if (this.contentHeaders.setContentTransferEncoding(transferEncoding)) {
      this.dataSource = null; // force new data source creation...

      if (this.message != null)
        try {
          this.message.setHeader("Content-Transfer-Encoding", transferEncoding);
          // saveChanges runs again so that JavaMail re-derives dependent headers for the new
          // encoding.
          this.message.saveChanges();
        }
        catch (MessagingException e) {
          throw new SMimeRuntimeException(
            "Error setting header: " + e.toString(), e);
        }
    }
  }

  public void setDataHandler(DataHandler newDataHandler)
  {
    // Nested crypto content is always parsed from a handler set this way.
    applyContent(newDataHandler, true, true, true, null);
  }

  /**
   * @see iaik.smime.CryptoContent#setHeaders(javax.mail.Part)
   */
  public abstract void setHeaders(Part part);

  public void setText(String text)
  {
    // Text goes through setDataHandler, so it is handled like any other handler, including the
    // attempt to parse nested content.
    setDataHandler(new DataHandler(text, "text/plain"));
  }

  /**
   * Rethrows the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // At call sites T is inferred as RuntimeException, so the cast is unchecked and any checked
    // exception passes through. The return type lets callers write throw rethrow(t), so the
    // compiler sees the path end.
    throw (T)thrown;
  }

}
