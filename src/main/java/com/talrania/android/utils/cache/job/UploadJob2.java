package com.talrania.android.utils.cache.job;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import android.net.Uri;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.common.EncryptingStream;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.download.DownloadResponse;

/**
 * Uploads the content of a document: a new document (no server id yet) is posted into its
 * parent, an existing one gets its content stream replaced. The server's answer is parsed back
 * into the document. Content is a File, byte[], String, InputStream or content Uri. Encryption is asked of the
 * server through the document's encryption type (CmisConnection.updateContent), so the crypto
 * service is not applied here.
 */
public class UploadJob2 extends UploadJob {

  protected final Object content;
  protected final int versioningState;
  /** Sent as noConditionalPOST/PUT: no If-Match headers for this upload. */
  protected final boolean noConditional;
  /** Hex digest of the uploaded bytes when the storage's digest calculator is a FileDigestCalculator. */
  protected String digestHex = null;

  public UploadJob2(CmisStorage manager, CmisItem parent, DocumentItem document, String label, Object content,
      int versioningState, boolean noConditional, CryptoService crypto, long now, CmisEventListener listener) {
    super(buildName(UploadJob2.class, document), manager, parent, document, label, null, false, now, listener);
    this.content = content;
    this.versioningState = versioningState;
    this.noConditional = noConditional;
  }//end-ctor

  @Override
  protected boolean doWork() throws RepositoryException, IOException, InterruptedException, ParserConfigurationException {
    // A duplicate exists: a cancelled job is done, the surviving one runs again after a second.
    if (cancelDuplicates()) {
      if (isCancelled()) {
        return true;
      }//end if
      setDelay(1000);
      return false;
    }//end if
    if (isCancelled()) {
      return true;
    }//end if
    long now = Telemetry.getInstance().logBytes(0, hash);
    try {
      boolean uploaded;
      try {
        uploaded = uploadContent((DocumentItem) getEntry(), getParent(), content, now);
      }//end-try
      catch (NoSuchAlgorithmException e) {
        throw new RepositoryException(UploadJob2.this, e.getMessage(), e);
      }//end-catch
      if (!uploaded) {
        throw new RepositoryException(UploadJob2.this);
      }//end if
      if (getParent() != null && !isCancelled()) {
        getParent().addEntry(getEntry());
      }//end if
      return true;
    }//end try
    finally {
      Telemetry.getInstance().end(now);
    }//end finally
  }//end-method

  /** Sends the content; true when the server answered with an entry, which is parsed into doc. */
  protected boolean uploadContent(DocumentItem doc, CmisItem parent, Object source, long now)
      throws RepositoryException, IOException, NoSuchAlgorithmException, ParserConfigurationException {
    InputStream in = openStream(source);
    DownloadResponse response;
    try {
      if (isLocal()) {
        response = manager.getConfig().uploadContent(manager, parent, doc, in, noConditional, now, this);
      }//end if
      else {
        response = manager.getConfig().updateContent(manager, doc, in, noConditional, this instanceof TaskControl, now, this);
      }//end if
    }//end-try
    finally {
      if (in != null) {
        try {
          in.close();
        }//end-try
        catch (IOException e) {
        }//end-catch
      }//end if
    }//end finally
    if (response == null || !response.isCached()) {
      return false;
    }//end if
    if (in instanceof EncryptingStream && getInfo() instanceof FileDigestCalculator) {
      digestHex = ((FileDigestCalculator) getInfo()).toHex(((EncryptingStream) in).getDigest());
    }//end if
    parseStream(doc, now, response);
    setResult(response);
    return true;
  }//end-method

  /**
   * Opens the content. With a FileDigestCalculator the stream is an EncryptingStream that
   * computes the digest of the bytes read.
   */
  protected InputStream openStream(Object source) throws IOException, NoSuchAlgorithmException {
    InputStream in;
    if (source instanceof File) {
      in = new FileInputStream((File) source);
    }//end if
    else if (source instanceof byte[]) {
      in = new ByteArrayInputStream((byte[]) source);
    }//end if
    else if (source instanceof String) {
      in = new ByteArrayInputStream(((String) source).getBytes(StandardCharsets.UTF_8));
    }//end if
    else if (source instanceof InputStream) {
      in = (InputStream) source;
    }//end if
    else if (source instanceof Uri) {
      // a picked or shared document (FileUtils.fromUri keeps its uri as the content)
      in = BaseApplication.getInstance().getContentResolver().openInputStream((Uri) source);
    }//end if
    else if (source == null) {
      // an empty document (a FileInfo without content)
      in = new ByteArrayInputStream(new byte[0]);
    }//end if
    else {
      throw new IOException("No content to upload: " + source);
    }//end if
    if (getInfo() instanceof FileDigestCalculator) {
      in = new EncryptingStream(in, ((FileDigestCalculator) getInfo()).getAlgorithm());
    }//end if
    return in;
  }//end-method

  /** Keeps 100% for the end of the job: progress fired while sending stays below it. */
  protected int scaleProgress(int percent) {
    return Math.max(0, Math.min(99, percent));
  }//end-method

  public boolean isUploadFile(File file) {
    return file != null && file.equals(content);
  }//end-method

  public CmisItem getItem() {
    return getParent();
  }//end-method

  public String getStateText() {
    return getLabel() != null ? getLabel() : "";
  }//end-method

  public String getDigestHex() {
    return digestHex;
  }//end-method
}//end:class
