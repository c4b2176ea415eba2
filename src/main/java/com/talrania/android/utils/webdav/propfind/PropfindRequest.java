/*
 * Upload job that sends a document's content and, once the upload is accepted, issues a WebDAV
 * PROPFIND on a fixed URL and parses the returned properties against the document. It is also the
 * transfer callback: setState stores a total length, reportProgress records how far a resumable
 * upload has got, and onStart, onProgress and shouldRetry turn those into status and error events
 * through scaleProgress. The fields are the state these callbacks share, so percentages appear
 * only after a positive total has been set.
 */
package com.talrania.android.utils.webdav.propfind;

import com.talrania.android.utils.cache.job.FileDigestCalculator;
import com.talrania.android.utils.cache.job.TaskControl;
import com.talrania.android.utils.cache.job.UploadJob2;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.common.EncryptingStream;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.download.Downloader.HttpMethod;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.webdav.props.DavPropertyHandler;
import com.talrania.android.utils.xml.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PropfindRequest extends UploadJob2 implements TaskControl {
	
	/**
	 * Bytes confirmed by reportProgress; added to per-attempt counts so progress covers the whole
	 * file across retries.
	 */
	private int baseOffset = 0;
	/**
	 * Total from setState; zero or less means unknown, and no percentage is derived from the
	 * fields.
	 */
	private int totalLength = 0;
	/**
	 * -1 while no error is held; set by shouldRetry when it declines to retry.
	 */
	private int errorCode = -1;
	/**
	 * Duration from the last onResponse, the divisor for speed in reportProgress; -1 until then.
	 */
	private long elapsed = -1;
	
	private final URL url;

	public PropfindRequest(CmisStorage storage, CmisItem manager, DocumentItem file, String path, Object streamResolver, int action, boolean encrypted, CryptoService binding, long timeout, CmisEventListener listener, URL uploadUrl) {
		super(storage, manager, file, path, streamResolver, action, encrypted, binding, timeout, listener);
		this.url = uploadUrl;
	}

	@Override
	public int getRetryCount() {
		return errorCode;
	}

	@Override
	public void setState(int state) {
		this.totalLength = state;
	}

	@Override
	public void onResponse(DownloadResponse response, long timeMillis) {
		this.elapsed = timeMillis;
	}

	@Override
	public void onStart(String method, URL request, Object payload, String requestMime, Map<String, String> requestHeaders, long responseStatus, long responseLength) {
		// Without a total only the response length is reported; with a total and nothing confirmed
		// a zero-offset status is sent; a resumed transfer reports nothing here.
		if(totalLength == 0) {
			fireStatus(1, responseLength);
		} else if(totalLength > 0 && baseOffset == 0) {
			fireStatus(1, 0, totalLength, baseOffset, responseLength);
		}
	}

	@Override
	public void onProgress(URL request, int percentage, long totalLength, long loaded, long responseStatus, long responseLength, int speedBytesPerSecond, long elapsedMillis) {
		int progressPercentage = percentage;

		// Example: total 1000, baseOffset 400 and 100 loaded this attempt give loaded 500 and 50
		// percent, replacing the caller's per-attempt figures.
		if(this.totalLength > 0) {
			totalLength = this.totalLength;
			loaded = this.baseOffset + loaded;

			progressPercentage = (int)(loaded * 100 / totalLength);
		}

		fireStatus(scaleProgress(progressPercentage), speedBytesPerSecond, totalLength, loaded, elapsedMillis);
	}

	@Override
	protected boolean uploadContent(DocumentItem crypto, CmisItem manager, Object streamResolver, long timeout) throws RepositoryException, IOException, NoSuchAlgorithmException, ParserConfigurationException {
		// The stream is closed in finally whether or not updateContent succeeds.
		final InputStream in = openStream(streamResolver);
		DownloadResponse dr;
		try {
			dr = this.manager.getConfig().updateContent(this.manager, crypto, in, noConditional, false, timeout, this);
		} finally {
			if(in != null)
				try { in.close(); } catch(IOException e) { }
		}
		
		// A missing or uncached response counts as a failed upload, and no PROPFIND is sent.
		if(dr == null || !dr.isCached())
			return false;

		// The digest is read after upload, which relies on openStream having returned an
		// EncryptingStream.
		if(in != null && getInfo() instanceof FileDigestCalculator)
			digestHex = ((FileDigestCalculator) getInfo()).toHex(((EncryptingStream) in).getDigest());
		
		InputStream propertiesIn = null;
		try {
			try {
				// Configured extra headers are copied into a fresh map, so the configuration's own
				// map is not the one handed to getSessionValue.
				Map<String, String> headers = new HashMap<String, String>(10);
				if(this.manager.getConfig().getExtraHeaders() != null)
					headers.putAll(this.manager.getConfig().getExtraHeaders());
				crypto.getSessionValue(headers);
				
				// Asks for four properties of the upload URL: creation date, display name, content
				// length and last-modified time.
				dr = this.manager.getConfig().getTransport().startRequest(new HttpMethod("PROPFIND"), url, "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:propfind xmlns:D=\"DAV:\"><D:prop><D:creationdate/><D:displayname/><D:getcontentlength/><D:getlastmodified/></D:prop></D:propfind>", "application/xml", headers, timeout, null);
				if(dr != null && dr.isCached()) {
					XmlParser parser = this.manager.getTaskRunner().createParser();
					propertiesIn = dr.getStream();
					if(propertiesIn != null) {
						try {
							parser.parse(propertiesIn, new DavPropertyHandler(crypto));
						} catch(SAXException e) { // Fail silently
						}
					}
				}
			} finally { // Always close the response stream
				if(propertiesIn != null)
					try { propertiesIn.close(); } catch(IOException e) { }
			}
		} catch(HttpException e) { // Ignore request errors
		}
		
		// True once the upload itself succeeded, whatever happened to the PROPFIND.
		return true;
	}

	@Override
	public boolean shouldRetry(Exception ex, int errorCode, long timeout) {
		// Retrying depends only on whether the manager is active, not on the exception or code.
		boolean shouldRetry = getManager().isActive();
		if(shouldRetry)
			this.errorCode = -1; // Reset and retry
		else
			this.errorCode = errorCode;
		
		// Notify observers
		if(this.totalLength > 0 && this.baseOffset > 0) {
			// Errors are reported only after some bytes were confirmed; e.g. baseOffset 300 of
			// 1200 gives 25 percent, with 100L keeping the product in long range.
			int currentProgress = (int) (this.baseOffset * 100L / this.totalLength);
			fireError(scaleProgress(currentProgress), 0, this.totalLength, this.baseOffset, ex, timeout);
		}
		
		return shouldRetry;
	}

	@Override
	public void reportProgress(int baseOffset, long timeout) {
		// offset is the bytes added since the last report; times 1000 over elapsed milliseconds
		// gives bytes per second, e.g. 2000 bytes over 500 ms gives 4000.
		int offset = baseOffset - this.baseOffset;
		this.baseOffset = baseOffset;
		// Confirmed progress clears any held error code.
		this.errorCode = -1; // Reset
		
		if(this.totalLength > 0) {
			int progressPercentage = (int)(baseOffset * 100L / this.totalLength);
			int speed = elapsed <= 0 ? 0 : (int) ((offset * 1000L) / elapsed);
			fireStatus(scaleProgress(progressPercentage), speed, this.totalLength, this.baseOffset, timeout);
		}
	}

}
