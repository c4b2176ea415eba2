package com.talrania.android.utils.cmis;

import okhttp3.Headers;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.cmis.atom.WorkspaceParser;
import com.talrania.android.utils.cmis.document.AtomEntryStream;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisSearch;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.DigestCalculator;
import com.talrania.android.utils.cache.job.TaskControl;
import com.talrania.android.utils.common.DateFormats;
import com.talrania.android.utils.common.Stopwatch;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.image.ImageResource;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.download.CacheFile;
import com.talrania.android.utils.download.CacheStore;
import com.talrania.android.utils.download.DownloadListener;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.Downloader;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.appconfig.MobileAppConfig;
import com.talrania.android.utils.webdav.WebdavRequestFactory;

import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class CmisConnection implements DigestCalculator {
	//class name for logging
	private static final Log2 LOG = Log2.getLogger(CmisConnection.class);

	/**
	 * Content types accepted for CMIS responses
	 */
	private static final String[] CONTENT_TYPES = {
			"application/atom+xml",
			"application/atomsvc+xml",
			"text/xml",
			"application/xml",
			"application/octet-stream"
	};
	private static String ACCEPT_HEADER, acceptSuffix;
	static {
		// For five types each builder starts with 125 characters. ACCEPT_HEADER becomes
		// "application/atom+xml;...;application/octet-stream", and the trailing separator is cut
		// below. acceptSuffix has a leading comma before each type so it can follow "no-store".
		StringBuilder a1 = new StringBuilder(CONTENT_TYPES.length * 25), a2 = new StringBuilder(
				CONTENT_TYPES.length * 25);
		for (String contentType : CONTENT_TYPES) {
			a1.append(contentType).append(';'); // Accept
			a2.append(',').append(contentType); // Cache-Control: no-store
		}
		a1.setLength(a1.length() - 1);
		ACCEPT_HEADER = a1.toString();
		acceptSuffix = a2.toString();
	}

	final private Downloader transport;

	private boolean useCache = true, strictContentType = false,
			deleteInvalid = false;
	private Map<String, String> extraHeaders = null;

	private URL url; // CMIS root repository entry URL
	/**
	 * -1 means no expiry is known, and refreshExpiry leaves it untouched.
	 */
	private long expiresAt = -1; // cache expiry time
	private int maxAge = -1; // max-age cache-control entry

	/**
	 * Cached results of HTTP requests of {@link CmisEntry} instances.
	 */
	public static class CacheEntryResult {
		final protected Object content; // File, byte[], String or InputStream
		final protected boolean fromCache, readOnly;
		final protected String contentType;

		public CacheEntryResult(Object res, boolean cached, boolean ro,
				String type) {
			content = res;
			fromCache = cached;
			readOnly = ro;
			contentType = type;
		}

		public Object getContent() {
			return content;
		}

		public boolean isFromCache() {
			return fromCache;
		}

		public boolean isReadOnly() {
			return readOnly;
		}

		public String getContentType() {
			return contentType;
		}

		public InputStream openStream() throws FileNotFoundException {
			// A File opens a new stream on every call, while an InputStream content is returned
			// itself, so it can be read only once. Other types give null.
			if (content instanceof File)
				return new FileInputStream((File) content);
			else if (content instanceof byte[])
				return new ByteArrayInputStream((byte[]) content);
			else if (content instanceof String)
				return new ByteArrayInputStream(
						((String) content).getBytes(com.google.common.base.Charsets.UTF_8));
			else if (content instanceof InputStream)
				return (InputStream) content;
			return null;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other)
				return true;
			if (!(other instanceof CacheEntryResult))
				return false;
			return content.equals(((CacheEntryResult) other).content);
		}

		@Override
		public int hashCode() {
			return content.hashCode();
		}

		@Override
		public String toString() {
			if (content instanceof byte[]) {
				try {
					// Byte content is shown as UTF-8, with the platform charset as fallback.
					return new String((byte[]) content, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return new String((byte[]) content);
				}
			}
			return content.toString();
		}
	}

	/**
	 * CachedStreamResult is an HTTP result that is explicitly backed with a
	 * stream, usually pointing at a cached file.
	 */
	public static class CachedStreamResult extends CacheEntryResult {
		public CachedStreamResult(InputStream res, boolean cached, boolean ro,
				String type) {
			super(res, cached, ro, type);
		}

		@Override
		public Object getContent() {
			// The stream is the content itself. Consuming it through getContent, openStream or
			// getInputStream exhausts it for the others.
			return getInputStream();
		}

		@Override
		public InputStream openStream() {
			return (InputStream) content;
		}

		public InputStream getInputStream() {
			return (InputStream) content;
		}
	}

	/**
	 * Create a new CmisConnection with a given HTTP transport protocol
	 * implementation.
	 * 
	 * @param transport
	 * @param url
	 */
	public CmisConnection(Downloader transport, URL url, boolean useCache,
			boolean deleteInvalid) {
		this.transport = transport;
		this.url = url;
		this.useCache = useCache;
		this.deleteInvalid = deleteInvalid;
	}


	/**
	 * Check if result is cached and reusable, read HTTP with the cache file as
	 * cache to save bandwidth and delegate the final decision to the HTTP
	 * transport. Returns null if the server reports no change and no cache
	 * file exists.
	 * 
	 * @param cacheFile
	 *            (suggested) cache file to use for GET
	 * @param label
	 *            (optional) index of label to use as cache key
	 * @param withLabel
	 *            true to enable cache keys based on labels
	 * @param entry
	 *            entity for whom to download the content
	 * @param requestUrl
	 *            href from the source link of the appropriate type
	 * @param additionalHeaders
	 * @param timeoutMillis
	 *            maximum timeout until a request is abandoned
	 * @throws HttpException
	 *             if the request fails and no cached copy can be used
	 */
	private CacheEntryResult resolveEntry(CmisStorage storage,
			CacheFile cacheFile, int label, boolean withLabel,
			boolean useRange, CmisEntry entry, URL requestUrl,
			Map<String, String> additionalHeaders, long timeoutMillis,
			DownloadListener listener, boolean stream, boolean offlineCache,
			boolean noStore, CryptoService crypto) throws HttpException {

		boolean isCached = cacheFile != null && cacheFile.exists();
		// A partial cache file never counts as cached. With deleteInvalid it is removed, and the
		// request goes online without conditional headers from it.
		if (isCached && !cacheFile.isPartial()) {
			long lastModified = cacheFile.getModifiedDate();
			// In offline mode any complete cache file is used as is. Otherwise it is only reused
			// when it has a modification date and the entry's modification date is not newer than
			// that date.
			if (offlineCache
					|| lastModified > 0
					&& entry.getModifiedDate() != null
					&& entry.getModifiedDate().getTime() <= lastModified) { // valid
				// import restored files in case a decryption hint was attached
				boolean encrypted = false;
				// Re-encryption of a valid cache file is best effort. Any failure leaves
				// `encrypted` false and the file is still returned.
				if (entry.isEncryptionSet() && !entry.isFileLocked()
						&& crypto != null && crypto.isReady()) {
					// encrypt file if possible
					try {
						crypto.exportFile(cacheFile);
						cacheFile.saveMetadata(getCache());
						encrypted = true;
					} catch (IOException e) {}
					catch (Exception e) {}
				}

				if (stream) {
					try {
						// If the file disappeared after the existence check, the call repeats once
						// with no cache file. That second call cannot reach this branch again.
						return new CachedStreamResult(new FileInputStream(
								cacheFile), encrypted, true,
								cacheFile.getContentType());
					} catch (FileNotFoundException e) {
						// someone has deleted this meantime -> retry once more
						return resolveEntry(storage, null, label, withLabel,
								useRange, entry, requestUrl, additionalHeaders,
								timeoutMillis, listener, stream, offlineCache,
								noStore, crypto);
					}
				}
				return new CacheEntryResult(cacheFile, encrypted, true,
						cacheFile.getContentType());
			}

		} else if (isCached) {
			// cacheFile keeps pointing at the partial file even after deletion, but isCached is
			// false, so later steps ignore it.
			if (deleteInvalid) {
				cacheFile.delete();
			}
			isCached = false;
		}
		// Offline mode without a usable cache file fails with 2001 before any request. This throw
		// is outside the try below, so it never falls back to the cache.
		if (offlineCache)
			throw new HttpException(2001,
					requestUrl, "Storage is in offline mode");

		// result may not be cached or mismatched -> go online
		try {
			// A stored label takes precedence over the cache file's ETag as the validator.
			String etag = withLabel ? entry.getLabel(label) : null;
			if (etag == null && isCached)
				etag = cacheFile.getETag();
			Map<String, String> cacheHeaders = new HashMap<String, String>(
					extraHeaders != null ? extraHeaders.size() + 10 : 10);
			if (extraHeaders != null) {
				cacheHeaders.putAll(extraHeaders);
			}
			// Caller headers are added after the connection-wide extra headers and replace them on
			// equal keys. The content headers below replace both.
			if(additionalHeaders != null){
				cacheHeaders.putAll(additionalHeaders);
			}
			if(entry instanceof CmisFolder){
				// Folders ask for every CMIS content type unless noStore is set. An example value
				// is "no-store,application/atom+xml,application/atomsvc+xml,...".
				cacheHeaders.put("Cache-Control", noStore ? "no-store"
						: "no-store"+acceptSuffix);
				cacheHeaders.put("Accept", ACCEPT_HEADER);
			}else if(strictContentType && entry instanceof DocumentItem){
				// With strict content types, documents accept their declared type plus
				// octet-stream. If no type is declared, only octet-stream is accepted.
				String contentType = "application/octet-stream";
				if(((DocumentItem)entry).getContentType() != null){
					contentType = ((DocumentItem)entry).getContentType()+
							";application/octet-stream";
				}
				cacheHeaders.put("Cache-Control", noStore ? "no-store"
						: ("no-store,"+contentType));
				cacheHeaders.put("Accept", contentType);
			}else if(noStore){
				cacheHeaders.put("Cache-Control", "no-store");
			}
			// adds session headers
			entry.getSessionValue(cacheHeaders);
			DownloadResponse res = null;
			if (etag != null) {
				// A weak tag is sent as is. A strong tag is sent in both forms, so "abc" becomes
				// "abc, W/abc".
				if(StringUtils.startsWithIgnoreCase(etag, "W/")){
					cacheHeaders.put("If-None-Match", etag);
				}else{
					cacheHeaders.put("If-None-Match", etag + ", W/" + etag);
				}
				res = transport.fetch(requestUrl, cacheHeaders, timeoutMillis,
						listener);
			} else if (isCached) {
				// Without an ETag, a complete cache file turns the request into a conditional
				// fetch based on the file's modification date.
				res = transport.fetchRange(requestUrl, cacheHeaders, // If-Modified-Since
						cacheFile.getModifiedDate(), timeoutMillis, listener);
			} else if((entry instanceof CmisFolder) && entry.getCreationDate() != null){
				// if-modified-since for folder in case etag was not returned
				res = transport.fetchRange(requestUrl, cacheHeaders, entry.getCreationDate().getTime(),
						timeoutMillis, listener);
			} else {
				res = transport.fetch(requestUrl, cacheHeaders, timeoutMillis,
						listener);
			}
			
			refreshExpiry();
			
			// When the transport reports success here, the existing cache file is reused. Without
			// one the result is null, as described above.
			if (res.isSuccessful()) {
				if (isCached) {
					// adjust the file if required
					if(storage != null){
						// The cache file is moved to the storage's preferred location only when
						// the two paths differ and the target does not exist yet. An existing file
						// there is never overwritten.
						CacheFile file = storage.getCacheFileOf(entry);
						if(file != null && !StringUtils.equalsIgnoreCaseNullSafe(
								file.getAbsolutePath(), cacheFile.getAbsolutePath())){
							if(!file.exists()){
								file.getAbsoluteFile();
								cacheFile.renameTo(file.getAbsoluteFile());
							}
						}
					}
					
					if (entry instanceof DocumentItem) {
						// A DocumentItem needs a modification date here. A null date ends in the
						// Throwable handler as a 500.
						if (cacheFile.updateModifiedDate(entry.getModifiedDate()
								.getTime())) {
							// set encrypted flag first
							if (entry.isEncryptionSet()) {
								cacheFile.setEncrypted(true);
								if (!entry.isFileLocked() && crypto != null
										&& crypto.isReady()) {
									// encrypt file if possible
									crypto.exportFile(cacheFile);
								}
							}
							try {
								cacheFile.saveMetadata(getCache());
							} catch (IOException e) {}
						}
					}
					if (stream) {
						try {
							return new CachedStreamResult(new FileInputStream(
									cacheFile), false, false,
									cacheFile.getContentType());
						} catch (FileNotFoundException e) {
							// if someone has deleted this meantime -> retry
							// once more
							return resolveEntry(storage, null, label, withLabel,
									useRange, entry, requestUrl,
									additionalHeaders, timeoutMillis, listener,
									stream, offlineCache, noStore, crypto);
						}
					}
					return new CacheEntryResult(cacheFile, false, false,
							cacheFile.getContentType());
				} else {
					return null;
				}
			} else if (res.isCached()) {
				// check for extra FSC header X-FSC-ERRORDETAIL
				if (res.getBody() != null && res.getBody().get("X-FSC-ERRORDETAIL") != null && !res.getBody().get("X-FSC-ERRORDETAIL").isEmpty()) {
					// A non-empty X-FSC-ERRORDETAIL header is logged and 500 is passed to
					// setPriority, while the response is still handled as fresh content below.
					LOG.warn("CmisConnection::getCmisEntry: Response is OK, but got X-FSC-ERRORDETAIL: " + res.getBody().get("X-FSC-ERRORDETAIL"));
					LOG.warn("CmisConnection::getCmisEntry: ATTENTION! THE RESPONSECODE FROM THE SERVER IS CHANGED TO 500 (SERVER ERROR)!!! OTHERWISE IT WOULD BE INCONSISTENT");
					res.setPriority(500);
				}

				if (entry instanceof CmisFolder) {
					String ct = res.getErrorMessage();
					// getErrorMessage() is used as the response content type. A folder response
					// must match one of CONTENT_TYPES, ignoring case, or its downloaded cache file
					// is deleted and 406 is thrown.
					if (ct == null
							|| !StringUtils.equalsAnyIgnoreCase(ct,
									CONTENT_TYPES)) {
						// The body is logged with a line break inserted every 160 characters.
						LOG.warn("Content:\n"
								+ StringUtils.insertSeparatorEvery(
										res.getEncoding(), 160, '\n'));
						if (res.getTag() instanceof CacheFile)
							((CacheFile) res.getTag()).delete();
						throw new HttpException(406, getUrl(),
								"Unexpected content type [" + ct + "]",
								res.getContentLength());
					}
					// The content type is stored with the label index so the next request can
					// validate against it.
					if (withLabel) {
						entry.setLabelIfIndexZero(label, res.getMimeType());
					}
					if (useRange) {
						((CmisFolder) entry).setLabel(res.getMimeType());
					}
				} else if (entry instanceof DocumentItem) {
					if (strictContentType) {
						String ct = res.getErrorMessage();
						// A missing content type is always rejected. A declared type must match
						// exactly or the response must be octet-stream. If no type is declared,
						// any non-null type passes.
						if (ct == null
								|| (((DocumentItem) entry).getContentType() != null
										&& !ct.equalsIgnoreCase(((DocumentItem) entry)
												.getContentType()) && !ct
										.equalsIgnoreCase("application/octet-stream"))) {
							if (res.getTag() instanceof CacheFile)
								((CacheFile) res.getTag()).delete();
							throw new HttpException(406, getUrl(),
									"Unexpected content type [" + ct + "]",
									res.getContentLength());
						}
					}
					if (res.getTag() instanceof CacheFile) {
						CacheFile file = (CacheFile) res.getTag();
						try {
							if(entry.hasEncryption()){
								file.setEncrypted(true);
								file.setDecrypted(false);
							}

							// remove file at old location
							CacheFile old = entry.getLocalFile();
							// The previous local file is deleted only when its path differs. This
							// comparison is case-sensitive, unlike the rename check above.
							if (old != null
									&& !StringUtils
											.equalsNullSafe(
													old.getAbsolutePath(),
													file.getAbsolutePath())) {
								old.delete();
							}

							entry.setCacheFile(file);
							if (!entry.isFileLocked() && crypto != null
									&& crypto.isReady()) {
								crypto.exportFile(file);
							}
							entry.setRefreshTime(System.currentTimeMillis());
							// The modification date is only saved when it actually changed.
							if (file.updateModifiedDate(entry
									.getModifiedDate().getTime())) {
								try {
									file.saveMetadata(getCache());
								} catch (IOException e) {}
							}
						} catch (HttpException e) {
							// Rebinding cacheFile makes the fallback below serve the newly
							// downloaded file instead of the old cache file, provided a cache file
							// existed.
							cacheFile = file;
							throw e;
						}
					}
				}
				if (stream) {
					return new CachedStreamResult(res.getStream(), true, false,
							res.getErrorMessage());
				}
				return new CacheEntryResult(res.getTag(), true, false,
						res.getErrorMessage());
			}else{
				throw new HttpException( 
						res.getStatusCode(), requestUrl);
			}
		}catch (HttpException e) {
			// Every HttpException from the try block lands here, including the 406 content-type
			// errors above. It is answered from the cache file only when one existed and the error
			// is retryable, 304 or 412. Otherwise it is rethrown.
			if (!isCached || (!shouldRetry(e) && 
					!e.isNotModifiedStatus() &&
					!e.isPreconditionFailed())) {
				throw e;
			}
			CacheEntryResult res;
			if (stream) {
				try {
					res = new CachedStreamResult(new FileInputStream(cacheFile),
							false, true, cacheFile.getContentType());
				} catch (FileNotFoundException e2) {
					// request again without cache file if it has been deleted
					res = resolveEntry(storage, null, label, withLabel, useRange,
							entry, requestUrl, additionalHeaders, timeoutMillis,
							listener, stream, offlineCache, noStore, crypto);
				}
			} else
				res = new CacheEntryResult(cacheFile, false, true,
						cacheFile.getContentType());
			return res;
		} catch (Throwable e) {
			// Any other failure is reported as 500 with the original cause attached.
			throw new HttpException(500, requestUrl,
					e);
		}
	}

	/**
	 * Configure common headers and conditional fields to prevent lost updates
	 * 
	 * @param entry
	 * @param noConditional
	 *            true to force a creation operation
	 * @return
	 */
	private Map<String, String> buildHeaders(CmisEntry entry,
			boolean noConditional) {
		Map<String, String> cacheHeaders = new HashMap<String, String>(
				extraHeaders != null ? extraHeaders.size() + 10 : 10);
		if (extraHeaders != null) {
			cacheHeaders.putAll(extraHeaders);
		}
		// Creation passes true here because no version exists yet. Otherwise a label gives
		// If-Match, and only without one does the creation date give If-Unmodified-Since.
		if (!noConditional) {
			// conditional request on label or creation date
			if (entry.getLabel() != null)
				cacheHeaders.put("If-Match",
						entry.getLabel());
			else if (entry.getCreationDate() != null)
				cacheHeaders.put("If-Unmodified-Since",
						DateFormats.formatHttpDate(entry.getCreationDate()));
		}
		entry.getSessionValue(cacheHeaders); // adds session headers
		return cacheHeaders;
	}

	/**
	 * Resolve the exception wrapped with a {@link HttpException} and check
	 * {@link HttpException#getStatusCode()} for value 2001 (offline)
	 * 
	 * @param e
	 * @return
	 */
	public static boolean isOfflineError(Throwable e) {
		HttpException ex = HttpException.findHttpException(e);
		return ex != null && ex.getStatusCode() == 2001;
	}
	
	private void refreshExpiry(){
		// set expiry to relative date of now if determinable
		if(expiresAt > 0){
			expiresAt = System.currentTimeMillis()+maxAge*1000L;
		}
	}
	
	/** Returns the expiry time in milliseconds */
	public long getExpiry(){
		return expiresAt;
	}
	
	/**
	 * Update the expiry time
	 * @param now
	 * @param maxAgeSeconds
	 * @return
	 */
	public long updateExpiry(long now, int maxAgeSeconds){
		maxAge = maxAgeSeconds;
		// A negative `now` always replaces the expiry. Otherwise the expiry only moves forward.
		// With expiresAt -1, updateExpiry(1000, 60) sets it to 1000.
		if(now < 0 || now > expiresAt)
			expiresAt = now;
		return expiresAt;
	}
	
	/**
	 * Downloads the content of a {@link DocumentItem} from its alternate URL,
	 * reusing the local file of the document if it is still valid
	 * 
	 * @param storage target storage for the document download
	 * @param doc
	 * @param customCrypto interface for encrypting the downloaded file
	 * @param timeoutMillis max. number of millis until an error is thrown
	 * @param listener interface for job task reporting
	 * @return
	 * @throws HttpException 
	 */
	public CacheEntryResult loadContent(CmisStorage storage,
			DocumentItem doc, CryptoService customCrypto, long timeoutMillis,
			DownloadListener listener) throws HttpException {
		if (doc.getAlternateUrl() != null) {
			CacheFile old = doc.getLocalFile(storage);
			// A missing or partial local file means offline mode fails with 2001. Online, the
			// download is refused with 2002 when the cache limit is smaller than the document. For
			// example, a 50 MB document against a 20 MB limit fails.
			if (old == null || !old.exists() || old.isPartial()) {
				if(storage.isActive()){
					throw new HttpException(2001,
							doc.getAlternateUrl(), "Storage is in offline mode");
				}
				// check if file might not fit storage
				if(getCache() != null && doc.getSize() > 0){
					long maxSize = getCache().getMaxSize();
					if(maxSize > 0 && maxSize < doc.getSize()){
						throw new HttpException(2002, doc.getAlternateUrl(), 
								"Not enough disk space for download ("+doc.getSize()+" / "+maxSize+")");
					}
				}
				// An invalid local file is not handed on, so resolveEntry downloads without
				// conditional headers.
				old = null;
			}
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("X-FSC-USEPHONEOVERVIEW", "true");

			return resolveEntry(storage, old, 0,
					false, false, doc, doc.getAlternateUrl(), headers,
					timeoutMillis, listener, false,
					storage.isActive(), false, customCrypto);
		}
		return null;
	}

	/**
	 * Read data from the cache or, if the storage is online, from the
	 * network.
	 * 
	 * @param url
	 * @return cached result of offline cache or http
	 */
	@SneakyThrows
	public CacheEntryResult fetchCachedResult(URL url, CmisStorage storage,
			Date lastModified, boolean allowCacheRead, long connectTimeoutMillis, DownloadListener listener) {
		HttpException ex = null;
		CacheEntryResult res = null;
		if (url != null) {
			CacheFile old = allowCacheRead ? findCacheFile(url, storage,
					lastModified) : null;
			boolean isCached = old != null && old.exists()
					&& !old.isPartial();
			// In offline mode, a complete cache file is returned read-only. Otherwise the 2001
			// error skips the network and is thrown at the end.
			if (storage.isActive()) {
				if (isCached) {
					// offline mode
					return new CacheEntryResult(old, false, true,
							old.getContentType());
				}
				ex = new HttpException(2001, url,
						"Storage is in offline mode");
			}

			if(ex == null){
				try {
					// online
					String etag = old != null ? old.getETag() : null;
					Map<String, String> cacheHeaders = new HashMap<String, String>(
							extraHeaders != null ? extraHeaders.size() + 10 : 10);
					if (extraHeaders != null) {
						cacheHeaders.putAll(extraHeaders);
					}
					// no-store is added only when the cache must not be read, so the transport can
					// still store responses that will be read later.
					if(allowCacheRead)
						cacheHeaders.put("Cache-Control",
								"no-cache");
					else
						cacheHeaders.put("Cache-Control",
								"no-store,no-cache");
					if (etag != null)
						cacheHeaders.put("If-None-Match", etag);

					DownloadResponse dlResp = null;
					if(isCached && old.getModifiedDate() > 0){
						dlResp = transport.fetchRange(url, cacheHeaders, old.getModifiedDate(),
								connectTimeoutMillis, listener);
					} else{
						dlResp = transport.fetch(url, cacheHeaders,
								connectTimeoutMillis, listener);
					}
					refreshExpiry();
					if(dlResp.isSuccessful()){
						if(isCached)
							return new CacheEntryResult(old, false, false, old.getContentType());
						// Success without a cache file becomes a FileNotFoundException, which the
						// Throwable handler reports as 500.
						throw new FileNotFoundException("Cache file not found");
					}else if (dlResp.isCached()) {
						Object tag = dlResp.getTag();
						if (tag instanceof CacheFile) {
							((CacheFile) tag).updateModifiedDate(lastModified != null ? lastModified
									.getTime() : System.currentTimeMillis());
							((CacheFile) tag).saveMetadata(getCache());
						}
						return new CacheEntryResult(tag, true, false,
								dlResp.getErrorMessage());
					}else{
						ex = new HttpException( 
								dlResp.getStatusCode(), url);
					}
				}catch (HttpException e) {
					ex = e;
					if((shouldRetry(e) || e.isNotModifiedStatus()
							|| e.isPreconditionFailed()) && isCached){
						// no change or no access possible: use the cached copy
						return new CacheEntryResult(
								old, false, true, old.getContentType());
					}else if(e.isOfflineError() || e.isForbidden() ||
							e.isProxyAuthRequired() || e.isServiceUnavailable() ||
							e.isUnauthorized() || e.isUnsupportedMediaType() || e.isPreconditionFailed()){
						// errors that are passed on to the caller
						throw ex;
					}
				} catch (Throwable e) {
					throw new HttpException( 
							500, url, e);
				}
			}
		}
		// Only 404 ends in a null result. Any other recorded failure is thrown.
		if (ex != null) {
			if (!ex.isNotFound()) {
				throw ex;
			}
		}
		return res;
	}

	/**
	 * Resolve HTTP URL via cache or online read step by step from the given
	 * collection of URLs
	 * 
	 * @see CmisConnection#fetchCachedResult(URL, CmisStorage, Date, boolean,
	 *      long, DownloadListener)
	 * @param urls
	 * @param storage
	 * @param entry
	 * @param allowCacheRead
	 * @param connectTimeoutMillis
	 * @param listener
	 * @return stream on the file or resource pointed to by first valid link
	 */
	@SneakyThrows
	public CacheEntryResult fetchFromUrls(Iterator<CharSequence> urls,
			CmisStorage storage, CmisEntry entry,
			boolean allowCacheRead, long connectTimeoutMillis, DownloadListener listener) {
		HttpException ex = null;
		CacheEntryResult res = null;
		while (urls.hasNext()) {
			try {
				URL url = new URL(urls.next().toString());
				CacheFile old = allowCacheRead ? findCacheFile(url, storage,
						entry.getCreationDate()) : null;
				boolean isCached = old != null && old.exists()
						&& !old.isPartial();
				// A URL that is unavailable offline records 2001 and moves on, so a later URL with
				// a cached copy can still be served.
				if (storage.isActive()) {
					if (isCached) {
						// offline mode
						return new CacheEntryResult(old, false, true,
								old.getContentType());
					}
					ex = new HttpException(2001, url,
							"Storage is in offline mode");
					continue;
				}

				// online
				try {
					String etag = old != null ? old.getETag() : null;
					Map<String, String> cacheHeaders = new HashMap<String, String>(
							extraHeaders != null ? extraHeaders.size() + 10 : 10);
					if (extraHeaders != null) {
						cacheHeaders.putAll(extraHeaders);
					}
					if(allowCacheRead)
						cacheHeaders.put("Cache-Control",
								"no-cache");
					else
						cacheHeaders.put("Cache-Control",
								"no-store,no-cache");
					if (etag != null)
						cacheHeaders.put("If-None-Match", etag);
					if(entry != null)
						entry.getSessionValue(cacheHeaders);

					DownloadResponse dlResp = null;
					if(isCached && old.getModifiedDate() > 0){
						dlResp = transport.fetchRange(url, cacheHeaders, old.getModifiedDate(), 
								connectTimeoutMillis, listener);
					} else
						dlResp = transport.fetch(url, cacheHeaders, 
								connectTimeoutMillis, listener);
					refreshExpiry();
					if(dlResp.isSuccessful()){
						if(isCached)
							return new CacheEntryResult(old, false, false, old.getContentType());
						throw new FileNotFoundException("Cache file not found");
					}else if (dlResp.isCached()) {
						Object tag = dlResp.getTag();
						if (tag instanceof CacheFile) {
							((CacheFile) tag).updateModifiedDate((entry != null && entry
									.getCreationDate() != null) ? entry
									.getCreationDate().getTime() : System
									.currentTimeMillis());
							((CacheFile) tag).saveMetadata(getCache());
						}
						return new CacheEntryResult(tag, true, false,
								dlResp.getErrorMessage());
					}else{
						ex = new HttpException( 
								dlResp.getStatusCode(), url);
					}
				}catch (HttpException e) {
					ex = e;
					if((shouldRetry(e) || e.isNotModifiedStatus()
							|| e.isPreconditionFailed()) && isCached){
						// no change or no access possible: use the cached copy
						return new CacheEntryResult(
								old, false, true, old.getContentType());
					}else if(e.isOfflineError() || e.isForbidden() ||
							e.isProxyAuthRequired() || e.isServiceUnavailable() ||
							e.isUnauthorized() || e.isUnsupportedMediaType() || e.isPreconditionFailed()){
						// errors that are passed on to the caller
						throw ex;
					}
					// Errors outside the list above are remembered and the next URL is tried. Only
					// the last one is thrown at the end, and only when it is not a 404.
					continue; // try other link source
				} catch (Throwable e) {
					throw new HttpException( 
							500, url, e);
				}
			} catch (MalformedURLException e) {
				// Malformed URLs are skipped without recording an error. If every URL is skipped
				// or the iterator is empty, the result is null.
				continue;
			}
		}
		if (ex != null) {
			if (!ex.isNotFound()) {
				throw ex;
			}
		}
		return res;
	}


	/**
	 * Alternative link with pregenerated query part to get a paged result for
	 * the children of the given folder
	 * 
	 * @param parent
	 * @param skipCount
	 *            index of the label used as cache key
	 * @param pageStart
	 * @param pageSize
	 *            -1 to request all
	 * @param timeoutMillis
	 * @return result of request from cache or network
	 * @throws HttpException or status 2001 if the associated {@link CmisStorage} is offline.
	 * @throws MalformedURLException if entry contains invalid link
	 */
	public CachedStreamResult getChildrenPage(CmisStorage storage,
			CmisFolder parent, int skipCount, int pageStart,
			int pageSize, long timeoutMillis, DownloadListener listener)
			throws HttpException, MalformedURLException {
		if (parent.getAlternateUrl() != null) {
			String query = parent.getAlternateUrl().toString();

			// concatenate query parameters, raw with href
			StringBuilder buffer = new StringBuilder(query.length() + 50);
			buffer.append(query)
					.append(query.indexOf('?') > 0 ? '&' : '?')
					.append("includeAllowableActions=true"); // permissions
			// pageSize works as an end index. pageStart 20 and pageSize 50 add
			// "&maxItems=30&skipCount=20". A pageSize of 0 or less, or one not above pageStart,
			// requests everything.
			if (pageSize > 0 && pageSize > pageStart) {
				buffer.append("&maxItems=").append(pageSize - pageStart)
						.append("&skipCount=").append(pageStart);
			}
			MobileAppConfig.OrderByCategory orderBy = parent.getOrderBy();
			
			// use the order of the storage in case it has not been set to parent yet
			if(orderBy == null){
				orderBy = storage.getOrderBy();
			}
			
			// add sorting if wanted
			if (orderBy != null) {
				buffer.append(orderBy.getOrderByQuery());
			}
			// skipCount selects the label used as cache key. Only the first page stores the
			// response MIME type on the folder. noStore follows the storage's sync setting.
			return (CachedStreamResult) resolveEntry(storage, parent
							.getLocalFile(storage), skipCount,
					true, pageStart == 0, parent, new URL(buffer.toString()),
					null, timeoutMillis, listener, true,
					storage.isActive(), storage.isSyncEnabled(), null);
		}
		return null;
	}

	/**
	 * Request for a folder entry including its allowable actions
	 * 
	 * @param parent
	 * @param timeoutMillis
	 * @return
	 * @throws HttpException
	 *             if status is not OK
	 * @throws MalformedURLException
	 *             if link of entry is wrong
	 */
	public CachedStreamResult getObjectWithActions(CmisStorage storage, CmisFolder parent,
			long timeoutMillis, DownloadListener listener)
			throws HttpException, MalformedURLException {
		if (parent.getSelfUrl() != null) {
			String query = parent.getSelfUrl().toString();

			StringBuilder buffer = new StringBuilder(query.length() + 50);
			buffer.append(query).append(query.indexOf('?') > 0 ? '&' : '?')
					.append("includeAllowableActions=true");

			return (CachedStreamResult) resolveEntry(storage,
							parent.getLocalFile(storage), 0, false,
					false, parent, new URL(buffer.toString()), null,
					timeoutMillis, listener, true,
					storage.isActive(), storage
							.isSyncEnabled(), null);
		}
		return null;
	}

	/**
	 * Request for an entry including its allowable actions without a cache
	 * file
	 * 
	 * @param parent
	 * @param timeoutMillis
	 * @return
	 * @throws HttpException
	 *             if status is not OK
	 * @throws MalformedURLException
	 *             if link of entry is wrong
	 */
	public CachedStreamResult getEntryWithActions(CmisStorage storage,
			CmisEntry parent, long timeoutMillis, DownloadListener listener)
			throws HttpException, MalformedURLException {
		if (parent.getSelfUrl() != null) {
			String query = parent.getSelfUrl().toString();

			StringBuilder buffer = new StringBuilder(query.length() + 50);
			buffer.append(query).append(query.indexOf('?') > 0 ? '&' : '?')
					.append("includeAllowableActions=true");

			// No cache file is passed, and no-store is always sent.
			return (CachedStreamResult) resolveEntry(storage,
					null, 0, false, 
					false, parent, new URL(buffer.toString()),
					null, timeoutMillis, listener, true,
					storage.isActive(), true, null);
		}
		return null;
	}

	/**
	 * Return the result of the {@link CmisSearch} query, automatically
	 * returning results offline if needed
	 * 
	 * @param search
	 * @param skipCount
	 * @param maxItems
	 * @param connectTimeoutMillis
	 * @return
	 * @throws HttpException
	 *             if status is not OK
	 * @throws MalformedURLException
	 *             if link of entry is wrong
	 */
	public CachedStreamResult getPagedChildren(CmisStorage storage,
			CmisSearch search, int skipCount, int maxItems,
			long connectTimeoutMillis, DownloadListener listener)
			throws HttpException, MalformedURLException {
		if (search != null && search.getAlternateUrl() != null) {

			URL link;
			// Paging is only added for deep searches with maxItems above skipCount. skipCount 10
			// with maxItems 25 sends maxItems=15, skipCount=10 and the default locale, for example
			// "en_US".
			if (search.isAllowsDeep() && maxItems > 0
					&& maxItems > skipCount) {
				String query = search.getAlternateUrl().toString();
				// concatenate query parameters, raw with href
				String url = query
						+ (query.indexOf('?') > 0 ? '&' : '?')
						+ "maxItems="+(maxItems - skipCount)+"&skipCount="+skipCount+"&language="+Locale.getDefault();
				link = new URL(url);
			} else {
				link = search.getAlternateUrl();
			}
			return (CachedStreamResult) resolveEntry(storage,
					null, 0, search.isAllowsDeep(),
					skipCount == 0, search, link, null,
					connectTimeoutMillis, listener, true, 
					storage.isActive(), true, null);
		}
		return null;
	}

	/**
	 * Cache entry for certain URL if exists
	 * 
	 * @param urlResponse
	 * @param connectTimeoutMillis
	 * @return
	 * @throws HttpException
	 *             if the request fails
	 */
	public CachedStreamResult getByUrl(CmisStorage storage, URL urlResponse,
			long connectTimeoutMillis, DownloadListener listener) throws HttpException {
		// The storage itself serves as the entry, and its local file is the cache candidate.
		return (CachedStreamResult) resolveEntry(storage,
				storage.getLocalFile(storage), 0, true, true, storage,
				urlResponse, null, connectTimeoutMillis, listener, true, 
				storage.isActive(), false, null);
	}

	/**
	 * Load image via HTTP GET and if available do this from the cache as well.
	 * 
	 * @param link
	 * @param headers
	 *            (optional) headers to send with the request
	 * @param timeoutMillis
	 * @param listener
	 * 
	 * @return ImageResource for the image link
	 * @throws HttpException
	 *             if the request fails
	 */
	@SneakyThrows
	public ImageResource fetchImage(CmisStorage storage, URL link,
			Date lastModified, Map<String, String> headers, long timeoutMillis,
			DownloadListener listener) {
		com.app.telemetry.EventLogger stats = getSettings().getStatsManager().getCmisAdapter();
		CacheFile old = findCacheFile(link, storage,
				lastModified);
		boolean isCached = old != null && old.exists() && !old.isPartial();
		stats.log(timeoutMillis, 1000L,
				(byte) 50, (byte) 0, link, "isCached: "+isCached);

		HttpException ex = null;
		if(storage != null && storage.isActive()){
			if (isCached) {
				// offline mode
				return new ImageResource(null, old, link, false);
			}
			ex = new HttpException(2001, link,
					"Storage is in offline mode");
		}
		if (ex == null) {
			try {
				// The caller's map is used and modified in place. Extra headers and the fixed
				// image headers below override the caller's entries.
				if (headers == null)
					headers = new HashMap<String, String>(
							headers != null ? extraHeaders.size() + 10 : 10);
				String etag = old != null ? old.getETag() : null;
				if (extraHeaders != null)
					headers.putAll(extraHeaders);
				headers.put("Cache-Control", "no-cache,no-store,image/png,image/gif,image/jpeg");
				headers.put("Accept", "image/png;image/gif;image/jpeg");
				if (etag != null)
					headers.put("If-None-Match", etag);
				// Images always use a plain fetch. The cache file's modification date is not sent.
				DownloadResponse res = transport.fetch(link, headers, timeoutMillis, listener );
				refreshExpiry();
				if(res.isSuccessful()){
					if (isCached)
						return new ImageResource(null, old, link,
								false);
					throw new FileNotFoundException("Cache file not found");
					
				}else if (res.isCached()) {
					ImageResource icon = new ImageResource(res);
					if (icon.getFile() != null) {
						icon.getFile().updateModifiedDate(lastModified != null ? lastModified
								.getTime() : System.currentTimeMillis());
						icon.getFile().saveMetadata(getCache());
					}
					return icon;
				}else{
					ex = new HttpException( 
							res.getStatusCode(), link);
				}
			} catch (HttpException e) {
				ex = e;
				if((shouldRetry(e) || e.isNotModifiedStatus()
						|| e.isPreconditionFailed()) && isCached){
					// no change or no access possible: use the cached copy
					return new ImageResource(null, old, link, false);
				}else if(e.isOfflineError() || e.isForbidden() ||
						e.isProxyAuthRequired() || e.isServiceUnavailable() ||
						e.isUnauthorized() || e.isUnsupportedMediaType() || e.isPreconditionFailed()){
					// errors that are passed on to the caller
					throw ex;
				}
			} catch (Throwable e) {
				throw new HttpException( 
						500, link, e);
			}
		}
		if (ex != null) {
			// A missing image yields an empty ImageResource instead of an exception.
			if (ex.isNotFound()) {
				return new ImageResource(null, null, link,
						false);
			} else {
				throw ex;
			}
		}
		return new ImageResource(null, null, link, false);
	}

	/**
	 * Load image from the first valid URL of the given collection. Malformed
	 * URLs are skipped.
	 * 
	 * @param links
	 * @param storage
	 * @param item
	 * @param timeoutMillis
	 * @param listener
	 * @return ImageResource for the image link
	 */
	@SneakyThrows
	public ImageResource fetchImageFromUrls(Iterator<CharSequence> links,
			CmisStorage storage, CmisEntry item,
			long timeoutMillis, DownloadListener listener) {
		HttpException ex = null;
		URL link = null;

		HashMap<String, String> headers = new HashMap<String, String>();
		if(item != null)
			item.getSessionValue(headers);
		while (links.hasNext()) {
			try {
				String urlStr = links.next().toString();
				// replace the icon theme placeholder
				if(urlStr.contains("{property:icontheme}")){
					// The icon theme placeholder is replaced with the repository id before
					// parsing.
					urlStr = urlStr.replace("{property:icontheme}", storage.getRepositoryId());
				}
				link = new URL(urlStr);
				
				// Only the first well-formed URL is tried. Its failure is not followed by the
				// remaining URLs.
				return fetchImage(storage, link, item != null ? item.getModifiedDate() : null, headers, timeoutMillis, listener);
			} catch (MalformedURLException e) {
				continue;
			}
		}
		if (ex != null) {
			if (!ex.isNotFound()) {
				throw ex;
			}
		}
		// link is null when the iterator was empty or every entry was malformed.
		return new ImageResource(null, null, link,
				false);
	}

	/** Find cached file if existing and read only */
	public CacheFile findCacheFile(URL link, CmisStorage storage,
			Date expectedDate) {
		if (transport.getCache() != null) {
			CacheFile entry = transport.getCache().getEntry(link);
			if (entry != null && entry.exists()) {
				if (!entry.isPartial()) {
					// isActive() true is handled as offline mode throughout this class. Offline,
					// any complete cache file is returned regardless of its dates.
					if (storage == null || !storage.isActive()) {
						// server data valid
						long lastModified = entry.getModifiedDate();
						// Online, a file without a modification date or without an expected date
						// is not returned.
						if (lastModified > 0 && expectedDate != null) {
							if (expectedDate.getTime() <= lastModified) {
								return entry;
							} else if (expectedDate.getTime() > lastModified) {
								// reset dates in order to trigger sync
								entry.setExpiresDate(0);
								entry.updateModifiedDate(0);
								entry.setLastModified(0);
							}
						}
					} else {
						// just read if file really exists
						return entry;
					}
				} else if (deleteInvalid) {
					// Partial files are only removed when deleteInvalid is set. Otherwise they
					// stay on disk and null is returned.
					entry.delete();
				}
			}
		}
		return null;
	}

	/**
	 * Creates an entry in the given parent or updates an existing entry
	 * 
	 * @param subFolder
	 *            physical representation of the Atom entry
	 * @param parent
	 *            (optional) parent that receives a new entry
	 * @param noConditionalPOST
	 *            true to skip the conditional headers when updating an existing entry
	 * @param timeoutMillis
	 *            timeout for the HTTP request
	 * @param listener
	 *            (optional) a listener to track progress
	 */
	@SneakyThrows
	public DownloadResponse createEntry(CmisStorage storage, CmisItem parent,
			CmisFolder subFolder, boolean noConditionalPOST,
			long timeoutMillis, DownloadListener listener) {
		if (storage.isActive()) {
			throw new HttpException(2001,
					subFolder.getSelfUrl() != null ? subFolder.getSelfUrl() :
						(parent != null ? parent.getAlternateUrl() : null), 
							"Storage is in offline mode");
		}
		DownloadResponse res = null;
		// Without an id the entry is created by an unconditional POST to the parent. Otherwise a
		// PUT to its self URL updates it. A missing URL returns null.
		if (subFolder.getId2() == null) {
			if (parent != null && parent.getAlternateUrl() != null) {
				Map<String, String> cacheHeaders = buildHeaders( subFolder, true );
				res = transport.post(parent.getAlternateUrl(),
						subFolder.toAtomXml(), "application/atom+xml", cacheHeaders,
						timeoutMillis, listener);
			}
		} else {
			// update existing entry
			if(subFolder.getSelfUrl() != null){
				Map<String, String> cacheHeaders = buildHeaders( subFolder, noConditionalPOST );
				res = transport.put(subFolder.getSelfUrl(), subFolder.toAtomXml(),
						"application/atom+xml", cacheHeaders, timeoutMillis, listener);
			}
		}
		if(res != null && res.isCached()){
			// set expiry to relative date of now if determinable
			refreshExpiry();
		}
		return res;
	}

	/**
	 * Creates or updates a document entry by sending an Atom entry built from
	 * the given content.
	 * 
	 * @param parent
	 *            (optional) parent that receives a new entry
	 * @param document
	 *            physical representation of the Atom entry
	 * @param content
	 *            (optional) a stream to upload the contents from
	 * @param noConditionalPOST
	 *            true to skip the conditional headers when updating an existing entry
	 * @param timeoutMillis
	 *            timeout for the HTTP request
	 * @param listener
	 *            (optional) a listener to track progress
	 */
	@SneakyThrows
	public DownloadResponse uploadContent(CmisStorage storage, CmisItem parent,
			DocumentItem document, InputStream content,
			boolean noConditionalPOST, long timeoutMillis,
			DownloadListener listener) {
		if (storage.isActive()) {
			throw new HttpException(2001,
					document.getSelfUrl() != null ? document.getSelfUrl() :
						(parent != null ? parent.getAlternateUrl() : null), 
							"Storage is in offline mode");
		}
		DownloadResponse res = null;
		AtomEntryStream xmlStream = null;
		try {
			xmlStream = document.createAtomEntry(content);
			if (document.getId2() == null) {
				if (parent != null && parent.getAlternateUrl() != null) {
					Map<String, String> cacheHeaders = buildHeaders( document, true );
					res = transport.send(parent.getAlternateUrl(),
							xmlStream,
							"application/atom+xml", cacheHeaders, timeoutMillis, listener);
				}
			} else {
				// update existing entry
				if(document.getSelfUrl() != null){
					Map<String, String> cacheHeaders = buildHeaders( document, noConditionalPOST );
					res = transport.put(document.getSelfUrl(),
							xmlStream,
							"application/atom+xml", cacheHeaders, timeoutMillis, listener);
				}
			}
			if (res != null) {
				// set expiry to relative date of now if determinable
				refreshExpiry();
				// The document size is taken from the Atom stream length only when content was
				// uploaded.
				if (res.isCached() && content != null && xmlStream != null) {
					document.setSize(xmlStream.getContentLength());
				}
				return res;
			}
			throw new HttpException(
					500, null, "Upload URL not defined");
		} finally {
			// avoid too many open files
			if (xmlStream != null)
				try {
					xmlStream.close();
				} catch (IOException e) {}
		}
	}

	/**
	 * Uploads a stream to the content URL of the document. Set chunkedFSC to
	 * true if partial puts are allowed. For updating an entry without knowing
	 * the current ETag value, set noConditionalPUT to true
	 * 
	 * @param storage
	 * @param doc
	 * @param source
	 * @param noConditionalPUT
	 *            add header that disables ETag if your repository does not
	 *            support this and might reject it
	 * @param chunkedFSC
	 *            true to enable chunked file upload
	 * @param timeoutMillis
	 * @param listener
	 * @return
	 */
	@SneakyThrows
	public DownloadResponse updateContent(CmisStorage storage,
			DocumentItem doc, InputStream source, boolean noConditionalPUT,
			boolean chunkedFSC, long timeoutMillis, DownloadListener listener) {
		if (storage.isActive()) {
			throw new HttpException(2001,
					doc.getAlternateUrl(), 
							"Storage is in offline mode");
		}
		// create or update entry
		DownloadResponse res = null;
		if (doc.getAlternateUrl() != null) {

			// number of attempts per request
			int retry = transport.getQueueSize();
			String contentType = doc.getContentType() != null ? doc
					.getContentType() : "application/octet-stream";
			boolean locked = doc.isSessionWritable();
			int length = -1;
			boolean check = false;
			URL url = doc.getAlternateUrl();
			
			// For WebDAV root stores the upload target is rebuilt from the store's URL builder
			// instead of the alternate URL.
			if(storage.getRootStore() instanceof WebdavRequestFactory){
				// upload through the WebDAV URL with a write lock
				WebdavRequestFactory storeFactory = (WebdavRequestFactory)storage.getRootStore();
				url = new URL(storeFactory.getUrlBuilder().renderEntry(0, storage, doc, new Object[0])
						.toString());
				check = true;
				// Lock acquisition is tried up to `retry` times. If it never succeeds, the upload
				// below is skipped and the call ends in the "No response returned" 500.
				if(chunkedFSC && !locked){
					int counter = 0;
					while( !locked && counter < retry){
						try{
							doc.lockEntry(true, timeoutMillis);
							locked = true;
						}catch(RepositoryException.EntryLockException ex){
							counter++;
						}
					}
				}
			}

			try {
			if (!chunkedFSC || !check || locked) {
				
				Map<String, String> cacheHeaders = buildHeaders( doc, noConditionalPUT );

				// keep the lock token to send it with every chunk
				String lockTokenHeader = cacheHeaders.get("If");
				
				// read out the encryption type and define the X-FSC-ENCRYPT header
				if(doc.isEncryptionSet()){
					int encryptionType = doc.getEncryptionType();
					// X-FSC-ENCRYPT is only sent for a positive encryption type.
					if(encryptionType > 0){
						cacheHeaders.put("X-FSC-ENCRYPT", String.valueOf(encryptionType));
					}
				}
				
				// add the modified date from doc to the header
				Date changeDate = doc.getChangeDate();
				if (changeDate != null){
					// The content date is sent together with a zero time-zone offset header.
					cacheHeaders.put("X-FSC-TZ", "0");
					cacheHeaders.put("X-FSC-CONTENTDATE", 
							WorkspaceParser.createDateFormat().format(changeDate));
				}

				boolean createChunks = canChunkUpload(listener);
				if (createChunks) {
					// available() gives the byte count used for the size threshold, the range
					// totals and the final document size. It gives the full size only for a file
					// or a byte array: other content is read into memory first. Streams shorter
					// than getActiveCount() bytes go out in one request.
					if (!(source instanceof FileInputStream) && !(source instanceof ByteArrayInputStream))
						source = new ByteArrayInputStream(com.google.common.io.ByteStreams.toByteArray(source));
					length = source.available();
					// small streams are sent in a single request
					if (length < transport.getActiveCount()) {
						createChunks = false;
					}
				}
				if(createChunks){
					// Chunks start at a sixteenth of getActiveCount() and stay between that and
					// getActiveCount(). With an active count of 1048576 the first chunk is 65536
					// bytes, and four fast uploads in a row reach the 1048576 maximum.
					int maxChunkSize = transport.getActiveCount();
					int minChunkSize = maxChunkSize / 16;
	
					TaskControl control = (TaskControl)listener;
	
					byte[] lockId = control.getData();//get the lockId from the taskControl
					byte[] buffer = new byte[0];
					String address = doc.getId2();
					String contentId = StringUtils.bytesToHex(lockId);
					int position = 0;
	
					control.setState(length);
	
					control.reportProgress(0, timeoutMillis);

					int chunkSize = minChunkSize;
					res = null;
					// The chunk loop runs once unconditionally, because counter starts at 0. After
					// that it continues only while the previous chunk ended with done set. It also
					// stops on cancellation or once position reaches length, so a chunk whose
					// retries all returned a response without isCached() ends the upload with that
					// last response.
					boolean done = false;
					int counter = 0;
	
					// read the stream and divide it into chunks, the next chunk
					// is only sent after the previous one succeeded
					while ((done || counter == 0) && position < length
							&& control.isCancelled() == false) {
						int request = Math.min(chunkSize, length - position);
						if (request != buffer.length) {
							buffer = new byte[request];
						}
	
						// do not read the entire stream to save file space during
						// transmission
						int look = 0;
						while (look < buffer.length) {
							int n = source.read(buffer, look, buffer.length - look);
							if (n < 0)
								break;
							look += n;
						}
						if (look <= 0)
							break;
						if (look < buffer.length)
							buffer = Arrays.copyOf(buffer, look);
						// The range is inclusive on both ends and carries the total length. For
						// example, position 0, 65536 bytes read and length 200000 give
						// "0-65535/200000".
						String range = String.format(Locale.US, "%d-%d/%d", position,
								position + look - 1, length);
						
						// set the lock token, object address, content id and range
						cacheHeaders.put("If", lockTokenHeader);
						cacheHeaders.put("X-FSC-OBJADDRESS", address);
						cacheHeaders.put("X-FSC-CONTENTID", contentId);
						cacheHeaders.put("X-FSC-CONTENTRANGE", range);
						res = null;
						done = false;
						counter = 1;
						Exception lastError = null;
						// Each chunk gets at most `retry` attempts, counted from 1. An
						// HttpException on the last attempt, or after cancellation, fires the
						// error notification and is thrown. A response without isCached() is
						// simply retried.
						while (counter <= retry && !done && control.isCancelled() == false) {
							if (lastError != null) {
								// Before every retry after a failure, the task control is notified
								// with no error and a delay of -1.
								control.shouldRetry(null, -1, timeoutMillis);
							}
							try {
								// measure the upload time
								Stopwatch chunkUpload = new Stopwatch();
								chunkUpload.start();
								
								res = transport
										.put(url,
												buffer,
												contentType,
												cacheHeaders,
												timeoutMillis, listener);
								chunkUpload.stop();
	
								// increase chunk size for good connections
								if (chunkUpload.elapsedMillis() < 500) {
									if (chunkSize < maxChunkSize) {
										chunkSize *= 2;
									}
								} else if (chunkUpload.elapsedMillis() > 2000) {
									if (chunkSize > minChunkSize) {
										chunkSize /= 2;
									}
								}
	
							} catch (HttpException e) {
								control.isCancelled();
								if(listener instanceof CacheJob)
									lastError = new RepositoryException(
										(CacheJob) listener, e);
								else
									lastError = e;
								// The failure wrapped for a CacheJob listener is a
								// RepositoryException, so callers may see either exception type.
								if (counter == retry || control.isCancelled()) {
									// could not upload or cancelled
									listener.onResponse(null, 0L); // fire error notification
									throw lastError;
								}
							}
							if(res != null && res.isCached()){
								done = true;
							}else{
								// wait before the next attempt
								int secondsDelay = Math.min(counter-1+5, 30);
								// The wait between attempts is min(counter + 4, 30) steps. Each
								// step sleeps 10 s when shouldRetry on the control returns true,
								// otherwise 1 s. The first retry therefore waits 5 steps, which is
								// 5 s or 50 s.
								while( secondsDelay > 0 && !control.isCancelled()){
									if(control.shouldRetry(lastError, secondsDelay, timeoutMillis)){
										Thread.sleep(10000L);
									} else {
										Thread.sleep(1000L);
									}
									secondsDelay--;
								}
								counter++;
							}
						} // while wait for next retry
						if(done){
							// take over lock token, object address and content id for the next chunk
							Headers inp = res.getBody();
							if(inp != null){
								// The lock token is only replaced when the response carries a
								// non-empty Lock-Token. The object address and content id are
								// always taken from the response, even when they are null.
								lockTokenHeader = StringUtils.isNullOrEmpty(inp.get("Lock-Token")) 
										? 
												lockTokenHeader : 
													inp.get("Lock-Token");
								address = inp.get("X-FSC-OBJADDRESS");
								contentId = inp.get("X-FSC-CONTENTID");
							}
							// Progress advances by the bytes actually read, not by the buffer
							// length.
							position += look;
							control.reportProgress(position, timeoutMillis);
	
							double percentage = position * 100.0
									/ length;
						}
					} // while send all chunks
					
				} else {
					// Without chunking the whole stream is read into memory and sent in one PUT.
					byte[] fileContent = ViewUtils.readBytes(source);
					res = transport
							.put(url, fileContent,
									contentType, cacheHeaders,
									timeoutMillis, listener);
				}
			}
			} finally {
			// The lock is released whenever chunking was requested on a WebDAV store and a lock is
			// held, including a lock that existed before this call.
			if(chunkedFSC && check && locked){
				doc.releaseLock(true, timeoutMillis);
			}
			}
			
			if (res != null) {
				// set expiry to relative date of now if determinable
				refreshExpiry();
				// length stays -1 unless canChunkUpload accepted the listener, so the document
				// size is only updated on that path.
				if (res.isCached() && length > 0) {
					doc.setSize(length);
				}
				return res;
			}
			throw new HttpException(
					500, null, "No response returned - might not have sent anything");
		}else{
			throw new HttpException(
					500, null, "Upload URL not defined");
		}
	}

	/**
	 * Invoke any generic operation on the server that does not use special
	 * handling of the response content type.
	 * 
	 * @param storage
	 * @param method
	 *            POST or PUT
	 * @param action
	 * @param body
	 *            string value or binary content
	 * @param contentType
	 * @param headers
	 * @param timeout
	 *            the maximum number of millis to wait until servers respond
	 * @param listener
	 *            interface for task control
	 * @return
	 */
	public DownloadResponse invokeOperation(CmisStorage storage, Downloader.HttpMethod method, String action,
											Object body, String contentType, Map<String, String> headers,
											long timeout, DownloadListener listener)
			throws HttpException {
		// A null storage is treated as offline as well.
		if(storage == null || storage.isActive()){
			throw new HttpException(2001, null,
					"Storage is in offline mode");
		}
		
		return transport.startRequest(method, action, body,
				contentType, headers, timeout, listener);
	}
	
	
	/**
	 * Reads the ETag of the entry content
	 */
	@Override
	public String computeDigest(CmisStorage storage, CmisEntry entry,
			long timeoutMillis) throws HttpException {
		URL contentUrl = entry.getAlternateUrl();
		// The missing-URL check comes before the offline check, so it reports 500 even offline.
		if (contentUrl == null) {
			throw new HttpException(
					500, null, "Self url of CmisEntry not defined");
		}else if (storage.isActive()) {
			throw new HttpException(2001,
					contentUrl, "Storage is in offline mode");
		}

		Map<String, String> cacheHeaders = new HashMap<String, String>(10);
		if (extraHeaders != null) {
			cacheHeaders.putAll(extraHeaders);
		}
		entry.getSessionValue(cacheHeaders); // adds session headers
		DownloadResponse res = transport.head(contentUrl, cacheHeaders,
				timeoutMillis);
		refreshExpiry();
		// Any response without isCached() becomes 403.
		if (res.isCached()) {
			return res.getMimeType();
		}
		throw new HttpException(403,
				contentUrl, "Could not read etag of entry content");
	}

	/**
	 * Used to probe if the path is a valid CMIS repository URL. Accepts only
	 * results matching one of {@link #CONTENT_TYPES}.
	 * 
	 * @param timeoutMillis
	 *            HTTP read and connect timeout
	 * @throws HttpException
	 *             if the location is not a valid CMIS location
	 */
	public void checkRedirect(long timeoutMillis) throws HttpException {
		Map<String, String> cacheHeaders = new HashMap<String, String>(
				extraHeaders != null ? extraHeaders.size() + 1 : 1);
		if (extraHeaders != null) {
			cacheHeaders.putAll(extraHeaders);
		}
		// This produces "no-store,no-cache,application/atom+xml,...", with every CMIS content type
		// listed.
		cacheHeaders.put("Cache-Control", "no-store,no-cache" + acceptSuffix);
		cacheHeaders.put("Accept", ACCEPT_HEADER);
		try {
			DownloadResponse res = transport.fetch(getUrl(),
					cacheHeaders, timeoutMillis);
			refreshExpiry();
			String ct = res.getErrorMessage();
			if (ct == null
					|| !StringUtils.equalsAnyIgnoreCase(ct, CONTENT_TYPES)) {
				if (res.getTag() instanceof CacheFile) {
					((CacheFile) res.getTag()).delete();
				}
				// access forbidden (wrong URL passed)
				throw new HttpException(403, getUrl(),
						"Redirect or wrong CMIS URL", res.getContentLength());
			}
		} catch (HttpException e) {
			// Redirects are reported as 403 because they mean the URL is not the repository
			// itself.
			if (e.isRedirect()) {
				// access forbidden (wrong URL passed)
				throw new HttpException(403, getUrl(), e.getResponse(),
						"Redirect or wrong CMIS URL", 0, null);
			}
			throw e;
		}
	}

	/**
	 * Deletes the entry on the server and removes its cached file
	 * 
	 * @param storage
	 *            the storage the entry belongs to
	 * @param subItem
	 *            the CMIS entry to delete
	 * @param noConditionalDELETE
	 *            true if the deletion does not check for a specific ETag
	 * @param timeoutMillis
	 *            milliseconds to wait for a DELETE call
	 * @param listener
	 * @throws HttpException
	 *             if delete failed
	 */
	public void deleteEntry(CmisStorage storage, CmisEntry subItem,
			boolean noConditionalDELETE, long timeoutMillis,
			DownloadListener listener) throws HttpException {
		if (subItem.getSelfUrl() == null) {
			throw new HttpException(
					500, null, "Self url of CmisEntry not defined");
		}else if (storage.isActive()) {
			throw new HttpException(2001,
					subItem.getSelfUrl(), "Storage is in offline mode");
		}
		try {
			URL contentUrl = subItem.getSelfUrl();
			Map<String, String> cacheHeaders = buildHeaders( subItem, noConditionalDELETE );
			DownloadResponse res = transport.delete(contentUrl, cacheHeaders,
					timeoutMillis, listener);
			refreshExpiry();
			if (!res.isCached()) {
				throw new HttpException(
						403, subItem.getSelfUrl(), "Could not delete CMIS entry");
			}
		}catch (HttpException e) {
			// An entry that is already gone counts as deleted. Its local file is still removed.
			if(!e.isNotFound()){
				throw e;
			}
		}

		// delete cache file if existing as well
		CacheFile entry = subItem.getLocalFile(storage);
		if (entry != null) {
			entry.delete();
		}
		
		// This runs for folders only after the server delete and the local cleanup.
		if(subItem instanceof CmisFolder){
			((CmisFolder)subItem).deleteCache(storage);
		}
	}

	/**
	 * Change the repository endpoint explicitly when an access by HREF is not
	 * intended
	 * 
	 * @param url
	 */
	public void setUrl(URL url) {
		this.url = url;
	}

	/**
	 * (optional) headers that are added to every request to the current
	 * repository.
	 * 
	 * @param headers
	 */
	public void setExtraHeaders(Map<String, String> headers) {
		this.extraHeaders = headers;
	}

	/**
	 * Enables accept and content-control headers when loading an entry over
	 * HTTP. Default is false
	 */
	public void setStrictContentType(boolean accept) {
		this.strictContentType = accept;
	}

	/**
	 * Check if this connection is capable of uploading chunks of data and the
	 * listener is a {@link TaskControl} that provides a lock id.
	 * 
	 * @param listener
	 * 
	 * @return
	 */
	public boolean canChunkUpload(DownloadListener listener) {
		boolean result = transport != null && transport.isAvailable();
		byte[] lockId;
		// Chunking needs an available transport and a TaskControl listener whose data is
		// non-empty. That data is used as the upload's content id.
		result = result && listener instanceof TaskControl
				&& (lockId = ((TaskControl) listener).getData()) != null
				&& lockId.length > 0;
		return result;
	}

	/**
	 * Check if this connection may fall back to cached contents for the given
	 * error. Must be checked before retrieving contents from cache
	 * automatically
	 * 
	 * @return
	 */
	public boolean shouldRetry(Throwable t) {
		HttpException ex = HttpException.findHttpException(t);
		// Cache fallback is off when useCache is false. It is allowed for non-HTTP failures and
		// for 2001, and for any other status except 401, 404 and 400.
		return useCache && (ex == null || ex.getStatusCode() == 2001 ||
				!(ex.isUnauthorized() || ex.isNotFound() || ex.isBadRequest()));
	}

	/** Max-age in seconds added to the current time when the expiry is refreshed */
	public int getMaxAge() {
		return maxAge;
	}

	public boolean isStrictContentType() {
		return strictContentType;
	}

	public boolean isDeleteInvalid() {
		return deleteInvalid;
	}

	public Map<String, String> getExtraHeaders() {
		return extraHeaders;
	}

	/** Returns the cache used for any requests if enabled */
	public CacheStore getCache() {
		// Can be null when the transport has no cache. Callers here check for that before use.
		return transport.getCache();
	}

	/** Returns the HTTP transport */
	public Downloader getTransport() {
		return transport;
	}

	/**
	 * Returns the repository URL
	 * 
	 * @return
	 */
	public URL getUrl() {
		return url;
	}

	public void clearCache(){
		transport.shutdown();
	}

	public String getRepositoryName() {
		return transport.getUserAgent();
	}

	public String getRepositoryPath() {
		return transport.getBaseUrl();
	}

	protected BaseApplication getSettings() {
		return BaseApplication.getInstance();
	}
}
