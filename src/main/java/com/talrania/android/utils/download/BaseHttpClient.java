/*
 * Runs HTTP requests for a subclass-supplied transport and adds response caching, resumable range
 * downloads, a few retry paths and listener callbacks on top of it. doRequest reads the caller's
 * Cache-Control and conditional headers and looks up a CacheFile. It then either answers from the
 * cache or picks a FileBodySink or MemoryBodySink, rewrites a copy of the headers if needed, and
 * hands everything to executeRequest. readBody and copyStream, available to subclasses, pump a
 * body into a sink, report progress through runTask and check the abort level after each chunk.
 * The volatile aborted flag set by shutdown is shared by every request and never cleared here.
 */
package com.talrania.android.utils.download;

import android.os.Build;
import android.webkit.CookieManager;

import okhttp3.Response;
import okhttp3.Route;
import okhttp3.Credentials;
import okhttp3.Request;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.http.ConfigurableSocketFactory;

import com.talrania.android.utils.job.BaseJob;
import com.talrania.android.utils.job.JobManager;
import com.talrania.android.utils.logging.Log2;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLSocketFactory;

/**
 * Convenience/abstract base class for implementing an actual HttpClient.
 */
public abstract class BaseHttpClient implements Downloader
{
	protected static final Log2 LOG = Log2.getLogger("HttpClient");

	protected String username;
	protected String password;
	/**
	 * Only stored by setCookieManager; no code in this class reads it.
	 */
	protected CookieManager cookieManager = null;

	private String userAgent = null;
	protected boolean redirectsEnabled = false;
	/**
	 * Built once by configureBasicAuth from the constructor credentials; stays null when the
	 * username is null or empty, and so does authInterceptor.
	 */
	protected String authHeader = null;
	protected okhttp3.Authenticator authInterceptor = null;
	private SSLSocketFactory sslSocketFactory = null;
	protected InetSocketAddress proxyAddress = null;
	protected okhttp3.Authenticator proxyAuthInterceptor = null;
	protected int connectTimeout = 10000;
	protected int readTimeout = 60000;
	protected boolean offlineMode = false;
	protected int bufferSize = 512 * 1024;
	protected int maxRetries = 10;
	/**
	 * Written by shutdown, possibly from another thread, and read on download threads by doRequest
	 * and getAbortLevel; volatile makes the change visible without locking.
	 */
	protected volatile boolean aborted = false;
	protected ResourceBundle messages = null;
	private boolean systemSslEnabled = false;
	/**
	 * Receives the same onStart, progress and response callbacks as each per-request listener, and
	 * also takes part in the abort level.
	 */
	protected DownloadListener globalListener = null;
	protected CacheStore responseCache = null;
	/**
	 * When true, a request that fails after its sink has received bytes calls sink.abort, which
	 * deletes a partly written cache file.
	 */
	protected boolean discardPartial = false;
	protected boolean acceptGzip = false;

	/**
	 * When null, runTask executes callback jobs inline on the calling thread instead of scheduling
	 * them.
	 */
	protected JobManager taskQueue = null;
	
	/**
	 * setSystemSslEnabled has to run before setSslProtocol, because setSslProtocol reads that flag
	 * to choose between the platform default factory and a protocol-specific one.
	 */
	public BaseHttpClient(CacheStore cache, String username, String password, String sslProtocol, boolean systemSsl)
	{
		this.responseCache = cache;
		this.username = username;
		this.password = password;
		configureBasicAuth(this.username, this.password);
		this.setSystemSslEnabled(systemSsl);
		this.setSslProtocol(sslProtocol);
	}

	public BaseHttpClient(CacheStore cache, boolean systemSsl)
	{
		this(cache, null, null, null, systemSsl);
	}

	public BaseHttpClient(boolean systemSsl)
	{
		this(null, null, null, null, systemSsl);
	}

	/**
	 * With a null or empty username nothing is set up, so requests carry no basic authorization.
	 */
	private void configureBasicAuth(String username, String password)
	{
		if (!StringUtils.isNullOrEmpty(username))
		{
			authHeader = Credentials.basic(username, password);
			
			authInterceptor = new okhttp3.Authenticator()
            {
                @Override
                public Request authenticate(Route route, Response response)
                {
                    // add the authorization header, unless it was already sent
                    if (authHeader.equals(response.request().header("Authorization")))
                    {
                    	return null;
                    }
                    else
                    {
                        return response.request().newBuilder().header("Authorization", authHeader).build();
                    }
                }
            };
		}
	}

	/**
	 * Starts from the http.agent system property. When that is missing, it composes VM name and
	 * version, OS name, Android release, device model and build display. In both cases the crash
	 * handler's user agent text is appended.
	 */
	public static String buildUserAgent()
	{
		// build a user-agent string for the http requests
		String h = System.getProperty("http.agent");

		if (h == null)
		{
			h = System.getProperty("java.vm.name") + "/" + System.getProperty("java.vm.version") + "(" + System.getProperty("os.name") + "; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.DISPLAY + ")";
		}
		
		h += getApplication().getCrashHandler().getUserAgent();

		return h;
	}
	
	protected static BaseApplication getApplication()
	{
		return BaseApplication.getInstance();
	}
	
	protected ServiceRegistry getConfig()
	{
		return getApplication().getStatsManager();
	}
	
	/**
	 * Combines the per-request listener, the global listener and the shutdown flag into one level
	 * by taking the largest value. 0 means continue, 1 maps to code 1001 and anything higher to
	 * 1002. For example, listener 0, global 2 and not aborted gives 2, and a FileBodySink then
	 * keeps its partial file for resuming.
	 */
	protected int getAbortLevel(URL url, DownloadListener listener)
	{
		int listenerAbort = listener != null ? listener.getRetryCount(url) : 0;
		int globalAbort = globalListener != null ? globalListener.getRetryCount(url) : 0;
		int aborted = this.aborted ? 1 : 0;
		return Math.max(listenerAbort, Math.max(globalAbort, aborted));
	}

	/**
	 * A malformed URL string surfaces as an HttpException that wraps the MalformedURLException.
	 * The request always starts with offset -1 and no redirects followed.
	 */
	@Override
	public DownloadResponse startRequest(HttpMethod method, String url, Object body, String contentType, Map<String, String> headers, long max, DownloadListener listener)
	{
		try
		{
			URL murl = new URL(url);
			return doRequest(method, murl, body, contentType, headers, -1, 0, max, listener);
		}
		catch (MalformedURLException e)
		{
			throw new HttpException(e.getMessage(), e, messages);
		}
	}

	/**
	 * Runs one request with cache lookup, resume and fallback retries. Returns either a cache hit
	 * or whatever executeRequest produced. The caller's headers map is never modified; every
	 * change goes into the cacheHeaders copy.
	 */
	protected DownloadResponse doRequest(HttpMethod method, URL url, Object body, String contentType, Map<String, String> headers, long offset, int followRedirects, long maxLength, DownloadListener listener)
	{
		// After shutdown every new request fails with 1001, the same code readBody uses for abort
		// level 1.
		if (aborted)
		{
			throw new HttpException(1001, url, messages);
		}

		String noCacheCheck = null;
		String noCacheValue = null;
		boolean partial = false;
		List<String> typeFilter = null;
		HashMap<String, String> cacheHeaders = null;
		boolean offlineOnly = false;
		boolean validate = true;
		BodySink sink = null;
		CacheFile entry = null;
		
		// Only GET requests on a client with a cache store touch the cache; everything else goes
		// straight to a memory sink.
		if (method == HttpMethod.GET && responseCache != null)
		{
			
			if (headers != null)
			{
				for (Map.Entry<String, String> e : headers.entrySet())
				{
					if (e.getKey().equalsIgnoreCase("Cache-Control"))
					{
						// Directives are split on commas or semicolons. only-if-cached forces a
						// cache answer, and no-cache turns off the freshness check so a complete
						// entry is always fetched again.
						List<String> tokens = StringUtils.splitTrimmed(e.getValue(), "[,;]", true);
						offlineOnly = tokens.contains("only-if-cached");
						validate = !tokens.contains("no-cache");
						
						if (tokens.contains("no-store"))
						{
							// With more than one token the Cache-Control header is left out of the
							// copy sent to the server. A lone no-store stays in the request and
							// leaves an empty type filter, which accepts no type, so nothing is
							// stored.
							if (tokens.size() > 1)
							{
								cacheHeaders = new HashMap<String, String>(headers.size() + 5);
								cacheHeaders.putAll(headers);
								cacheHeaders.remove(e.getKey());
							}
							
							// the remaining tokens restrict the accepted content types
							typeFilter = tokens;
							
							tokens.remove("no-store");
							tokens.remove("no-cache");
							tokens.remove("only-if-cached");
						}
					}
					else if (e.getKey().equalsIgnoreCase("If-Modified-Since") || e.getKey().equalsIgnoreCase("If-Match") || e.getKey().equalsIgnoreCase("If-None-Match") || e.getKey().equalsIgnoreCase("If-Unmodified-Since"))
					{
						// A conditional header from the caller is remembered so it can be compared
						// with the one a resume would add. It also disables serving a complete
						// entry without a request.
						noCacheCheck = e.getKey();
						noCacheValue = e.getValue();
						validate = false;
					}
				}
			}
			
			// check the cache for existing data
			entry = responseCache.getEntry(url);
			
			// A missing or zero-length entry is treated as no cache entry at all.
			if (entry != null && entry.exists() && entry.length() > 0)
			{
				// is the cached content type acceptable?
				if (typeFilter != null && entry.getContentType() != null && !typeFilter.contains(StringUtils.toLower(entry.getContentType(), false)))
				{
					// unacceptable cached type encountered: delete cache
					entry.delete();
					entry = null;
				}
				
				if (entry != null)
				{
					// A complete entry is returned directly when only-if-cached was asked for, or
					// when validation is on and the entry is not expired. Otherwise it is
					// downloaded again into the same entry.
					if (!entry.isPartial())
					{
						if (offlineOnly || (validate && !entry.isExpired()))
						{
							// return from cache
							return new HttpResponse(url, method.toString(), entry);
						}
						else
						{
							// the cached entry has to be downloaded again
							sink = new FileBodySink(entry, responseCache);
						}
					}
					else if (offset <= 0 && (entry.getETag() != null || entry.getModifiedDate() > 0))
					{
						// incomplete file that can be resumed with a conditional range request,
						// appending the new chunk to the local file
						String check = null;
						String value = null;
						
						// An ETag is preferred. Otherwise the modified date is sent as an HTTP
						// date in GMT, with a US locale so day and month names are English.
						if (entry.getETag() != null)
						{
							check = "If-Match";
							value = entry.getETag();
						}
						else
						{
							DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
							df.setTimeZone(TimeZone.getTimeZone("GMT"));
							check = "If-Unmodified-Since";
							value = df.format(new Date(entry.getModifiedDate()));
						}
						
						// If the caller sent a different conditional header or value, the partial
						// data may not match what the caller wants, so it is dropped and the
						// request runs without Range.
						if (noCacheCheck != null && (!noCacheCheck.equalsIgnoreCase(check) || !noCacheValue.equalsIgnoreCase(value)))
						{
							// the cached part was obtained with different preconditions, so it
							// cannot be used and must be refreshed without range requests
							entry.delete();
							entry = null;
							sink = null;
						}
						else
						{
							if (cacheHeaders == null)
							{
								if (headers != null)
								{
									cacheHeaders = new HashMap<String, String>(headers.size() + 5);
									cacheHeaders.putAll(headers);
								}
								else
								{
									cacheHeaders = new HashMap<String, String>(5);
								}
							}
							
							LOG.isInfoEnabled();
							
							// request a limited file range starting exactly at the end of the last chunk
							cacheHeaders.put(check, value);
							// The range starts at the current file length. For example, 40000
							// bytes on disk gives "bytes=40000-".
							cacheHeaders.put("Range", "bytes=" + entry.getFileLength() + "-");
							partial = true;
							sink = new FileBodySink(entry, responseCache);
							
							// remember the added precondition header, unless the caller sent it
							if (noCacheCheck != null)
							{
								noCacheCheck = null;
							}
							else
							{
								noCacheCheck = check;
							}
						}
					}
					else
					{
						// cannot resume this incomplete file
						entry.delete();
						entry = null;
						sink = null;
					}
				}
			}
			
			// Reaching here with only-if-cached means no complete entry was usable, for example
			// only a partial one, so the result is 404.
			if (offlineOnly)
			{
				// only cached data was requested, but none is available
				throw new HttpException(HttpURLConnection.HTTP_NOT_FOUND, url, messages);
			}
			
			// No reusable entry: a fresh file sink decides once the response headers are known
			// whether to create a cache entry.
			if (sink == null)
			{
				sink = new FileBodySink(typeFilter, responseCache);
			}
		}
		
		if (sink == null)
		{
			sink = new MemoryBodySink();
		}

		// Listeners see the caller's original headers, not the rewritten copy with Range or
		// Accept-Encoding.
		if (listener != null)
			listener.onStart(method.toString(), url, body, contentType, headers, offset, maxLength);
		
		if (globalListener != null)
			globalListener.onStart(method.toString(), url, body, contentType, headers, offset, maxLength);
		
		// The Accept-Encoding key check is case-sensitive, so a caller header spelled differently
		// still gets gzip,deflate added.
		if (method == HttpMethod.GET && acceptGzip && (headers == null || !headers.containsKey("Accept-Encoding")))
		{
			// add GZIP Accept-Encoding header if none exists yet
			if (cacheHeaders == null)
			{
				if (headers != null)
				{
					cacheHeaders = new HashMap<String, String>(headers.size() + 5);
					cacheHeaders.putAll(headers);
				}
				else
				{
					cacheHeaders = new HashMap<String, String>(5);
				}
			}
			
			cacheHeaders.put("Accept-Encoding", "gzip,deflate");
		}
		
		// Finds out whether the request body is declared as encoded: Content-Encoding first, then
		// Transfer-Encoding, with "identity" counted as none. Only used to decide on the 415 retry
		// below.
		String requestEncoding = cacheHeaders != null ? cacheHeaders.get("Content-Encoding") : headers != null ? headers.get("Content-Encoding") : null;
		if (requestEncoding == null) requestEncoding = cacheHeaders != null ? cacheHeaders.get("Transfer-Encoding") : headers != null ? headers.get("Transfer-Encoding") : null;
		if (requestEncoding != null && requestEncoding.equalsIgnoreCase("identity")) requestEncoding = null;

		DownloadResponse response = null;
		long start = System.currentTimeMillis();
		
		try
		{
			// Sends the modified copy if one was made, otherwise the caller's map unchanged.
			response = executeRequest(method, url, body, contentType, cacheHeaders != null ? cacheHeaders : headers, offset, followRedirects, sink, maxLength, listener);
			
			// let this happen in a runnable to avoid race conditions with the
			// listener being fired in the default callback thread
			if (listener != null || globalListener != null)
			{
				// Elapsed time covers the whole executeRequest call, including reading the body
				// into the sink.
				runTask(new ResponseCallbackTask(listener, globalListener, response, System.currentTimeMillis() - start));
			}
		}
		catch (HttpException e)
		{
			// A 412 on a resume request means the server copy changed. The partial entry is
			// deleted, Range and the precondition header added here are stripped, and the request
			// is retried once into a fresh sink. cacheHeaders is never null on this path, because
			// the resume branch created it.
			if (partial && e.isPreconditionFailed())
			{
				// plain re-request without conditional headers
				entry.delete();
				cacheHeaders.remove("Range");
				
				if (noCacheCheck != null)
				{
					cacheHeaders.remove(noCacheCheck);
				}
				
				sink = new FileBodySink(typeFilter, responseCache);

				try
				{
					response = executeRequest(method, url, body, contentType, cacheHeaders, offset, followRedirects, sink, maxLength, listener);
					if (listener != null || globalListener != null)
					{
						runTask(new ResponseCallbackTask(listener, globalListener, response, System.currentTimeMillis() - start));
					}
				}
				catch (HttpException e2)
				{
					// don't keep the file
					if (discardPartial && sink.getCount() > 0)
						sink.abort();
					throw e2;
				}
			}
			else if (requestEncoding != null && e.isUnsupportedMediaType())
			{
				// does this server not support encoded requests?
				if (cacheHeaders == null)
				{
					if (headers != null)
					{
						cacheHeaders = new HashMap<String, String>(headers.size() + 5);
						cacheHeaders.putAll(headers);
					}
					else
					{
						cacheHeaders = new HashMap<String, String>(5);
					}
				}
				
				// discard encoding headers and retry
				cacheHeaders.remove("Content-Encoding");
				cacheHeaders.remove("Transfer-Encoding");
				
				try
				{
					response = executeRequest(method, url, body, contentType, cacheHeaders, offset, followRedirects, sink, maxLength, listener);
					if (listener != null || globalListener != null)
					{
						runTask(new ResponseCallbackTask(listener, globalListener, response, System.currentTimeMillis() - start));
					}
				}
				catch (HttpException e2)
				{
					// don't keep the file
					if (discardPartial && sink.getCount() > 0)
						sink.abort();
					throw e2;
				}
			}
			else
			{
				// Every other failure is rethrown, optionally discarding any partly written data
				// first.
				if (discardPartial && sink.getCount() > 0)
					sink.abort();
				
				throw e;
			}
		}
		
		return response;
	}

	/**
	 * Unlike startRequest, this passes the caller's offset through while still starting with zero
	 * redirects followed.
	 */
	public DownloadResponse requestWithLimit(HttpMethod method, URL url, Object body, String contentType, Map<String, String> headers, long offset, long maxLength, DownloadListener listener)
	{
		return doRequest(method, url, body, contentType, headers, offset, 0, maxLength, listener);
	}

	@Override
	public DownloadResponse startRequest(HttpMethod method, URL url, Object body, String contentType, Map<String, String> headers, long max, DownloadListener listener)
	{
		return doRequest(method, url, body, contentType, headers, -1, 0, max, listener);
	}

	/**
	 * Implemented by the transport subclass. It receives the final header map and the sink chosen
	 * by doRequest, and reports HTTP failures as HttpException, which doRequest inspects for 412
	 * and 415.
	 */
	protected abstract DownloadResponse executeRequest(HttpMethod method, URL url, Object body, String contentType, Map<String, String> headers, long offset, int followRedirects, BodySink sink, long max, DownloadListener listener)
			throws HttpException;

	@Override
	public DownloadResponse fetchString(String url, String body, String contentType, Map<String, String> headers, long offset)
	{
		// The string body is sent as its UTF-8 bytes.
		return startRequest(HttpMethod.POST, url, body.getBytes(com.google.common.base.Charsets.UTF_8), contentType, headers, offset, null);
	}

	@Override
	public DownloadResponse fetchUrlString(String url, Map<String, String> headers, long offset)
	{
		return startRequest(HttpMethod.GET, url, null, null, headers, offset, null);
	}

	public DownloadResponse getWithTimeout(URL url, long timeout)
	{
		return fetch(url, null, timeout, null);
	}

	@Override
	public DownloadResponse send(URL url, InputStream body, String contentType, Map<String, String> headers, long offset, DownloadListener listener)
	{
		return startRequest(HttpMethod.POST, url, body, contentType, headers, offset, listener);
	}

	@Override
	public DownloadResponse fetch(URL url, Map<String, String> headers, long offset)
	{
		return startRequest(HttpMethod.GET, url, null, null, headers, offset, null);
	}

	@Override
	public DownloadResponse fetch(URL url, Map<String, String> headers, long offset, DownloadListener listener)
	{
		return startRequest(HttpMethod.GET, url, null, null, headers, offset, listener);
	}

	@Override
	public DownloadResponse fetchRange(URL url, Map<String, String> headers, long offset, long maxLength, DownloadListener listener)
	{
		return requestWithLimit(HttpMethod.GET, url, null, null, headers, offset, maxLength, listener);
	}

	@Override
	public DownloadResponse post(URL url, byte[] body, String contentType, Map<String, String> headers, long offset)
	{
		return startRequest(HttpMethod.POST, url, body, contentType, headers, offset, null);
	}

	@Override
	public DownloadResponse post(URL url, byte[] body, String contentType, Map<String, String> headers, long offset, DownloadListener listener)
	{
		return startRequest(HttpMethod.POST, url, body, contentType, headers, offset, listener);
	}

	/**
	 * Streams a response body into a sink, reporting progress and honouring aborts, and returns
	 * the sink's result. sink.start may hand back a different sink, for example the memory
	 * fallback, so the variable is reassigned.
	 */
	protected Object readBody(InputStream is, DownloadResponse response, BodySink sink, long telemetrySession, DownloadListener listener) throws IOException
	{
		sink = sink.start(response, messages);
		int nextPercent = 0;
		// baseStep is the percentage step between progress reports; -1 disables them. With
		// listener priority 10 and global priority 25 the step is 10, so reports come at roughly
		// 0, 10, 20 percent and so on.
		int baseStep = listener != null || globalListener != null ? 100 : -1;	// -1 disables progress notifications
		long start = System.currentTimeMillis();
		URL url = response.getUrl();
		
		if (listener != null)
		{
			baseStep = listener.getPriority(url);
		}
		
		if (globalListener != null)
		{
			baseStep = Math.min(baseStep, globalListener.getPriority(url));
		}
		
		// The getFileName value is treated as the content encoding. The CountingInputStream sits
		// under the decoder, so speed and offsets count raw bytes as received rather than
		// decompressed bytes.
		String encoding = response.getFileName();
		CountingInputStream cin = null;
		
		if (encoding != null && encoding.equalsIgnoreCase("gzip"))
		{
			try
			{
				cin = new CountingInputStream(is);
				is = new GZIPInputStream(cin, 32768);
			}
			catch (Exception e)
			{
				// If the decoder cannot be built (GZIPInputStream reads its header in the
				// constructor), the raw stream is used and cin is dropped.
				LOG.warn(e, e);
				cin = null;
			}
		}
		else if (encoding != null && encoding.equalsIgnoreCase("deflate"))
		{
			try
			{
				cin = new CountingInputStream(is);
				is = new InflaterInputStream(cin);
			}
			catch (Exception e)
			{
				LOG.warn(e, e);
				cin = null;
			}
		}
		
		int abort = 0;
		long estimatedSize;
		long lastStep;
		long up;
		
		try
		{
			// getStartTime is used as the expected body length. For a resumed file the bytes
			// already on disk are added. For example, 60000 remaining plus 40000 on disk gives
			// 100000.
			estimatedSize = response.getStartTime();
			
			if (estimatedSize > 0)
			{
				// the content length only covers the remaining part of a resumed file
				estimatedSize += sink.getOffset();
			}
			
			lastStep = start;
			up = 0;
			
			while (true)
			{
				int read = sink.readChunk(is, cin);
				if (read == -1) break;
				
				long now = lastStep;
				
				if (read > 0)
				{
					long num = sink.getOffset();
					
					// no need to do extra work if nobody's listening
					if (baseStep >= 0)
					{
						// up collects raw bytes since the last report, so the speed covers only
						// the latest window.
						up += cin == null ? read : cin.getLastCount();
						now = System.currentTimeMillis();
						long t = now - lastStep;
						
						if (t >= 1000)
						{
							// For example, 250000 bytes over 1250 ms gives 200000 bytes per
							// second.
							long bytesPerSecond = up * 1000 / t;
							
							if (estimatedSize > 0)
							{
								// For example, an offset of 50000 out of 100000 gives 50.
								int percentDone = (int)(100 * num / estimatedSize);
								
								if (percentDone >= nextPercent)
								{
									runTask(new ProgressCallbackTask(listener, globalListener, url, percentDone, estimatedSize, num, start, now, bytesPerSecond, telemetrySession));
									up = 0;
									nextPercent = percentDone + baseStep;
								}
								else
								{
									// Below the next step no report is sent, but the window is
									// still reset.
									up = 0;
								}
							}
							else
							{
								// unknown length: report the progress without a percentage
								runTask(new ProgressCallbackTask(listener, globalListener, url, 0, estimatedSize, num, start, now, bytesPerSecond, telemetrySession));
								up = 0;
							}
						}
						else
						{
							// Under a second since the last report, the window start stays put so
							// time keeps accumulating.
							now = lastStep;
						}
					}
				}
				
				// Checked after every chunk, including zero-byte reads, so an abort takes effect
				// even while the stream stalls between data.
				abort = getAbortLevel(url, listener);
				
				if (abort > 0)
				{
					// The level is kept in abort, so the finally block tells the sink whether to
					// delete (1) or keep a resumable partial file (higher).
					throw new HttpException(abort == 1 ? 1001 : 1002, url, response, messages);
				}
				
				lastStep = now;
			}
		}
		catch (IOException e)
		{
			// fail closes the file and deletes it only if empty, so partial data survives for a
			// later resume.
			sink.fail(e);
			throw e;
		}
		finally
		{
			// The sink is always flushed and finished. Errors there are swallowed unless the read
			// completed normally and the error is an IOException, so an abort's HttpException is
			// not masked.
			try
			{
				sink.flush();
				sink.finish(abort);
			}
			catch (Throwable t)
			{
				if (abort == 0 && t instanceof IOException) throw (IOException) t;
			}
		}
		
		// A CacheFile from a file sink, a byte array from a memory sink, or null when the file
		// sink ended without a file.
		return sink.getResult();
	}
	
	/**
	 * receives the native cookie manager object so custom cookies may
	 * be added to it
	 */
	public void setCookieManager(CookieManager manager)
	{
		this.cookieManager = manager;
	}

	/**
	 * Performs a callback event. If there is a {@link JobManager}, the
	 * task is queued, otherwise it will be executed synchronously.
	 */
	protected void runTask(BaseJob task)
	{
		try
		{
			if (taskQueue != null)
			{
				if (task instanceof ProgressCallbackTask && taskQueue.contains(task.getTag())) return;
				long session = 0;
				if (task instanceof CacheJob) session = Telemetry.getInstance().logBytes(0L, ((CacheJob)task).getHash());
				
				try
				{
					taskQueue.schedule(task, session);
				}
				catch (Exception e)
				{
					task.execute();
				}
				finally
				{
					Telemetry.getInstance().end(session);
				}
			}
			else
			{
				task.execute();
			}
		}
		catch (Exception e)
		{
		}
	}

	public void setTaskQueue(JobManager tasks)
	{
		this.taskQueue = tasks;
	}

	/**
	 * Reads systemSslEnabled at call time; changing that flag later does not rebuild the factory.
	 */
	public void setSslProtocol(String sslProtocol)
	{
		if (isSystemSslEnabled())
		{
			sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		else
		{
			sslSocketFactory = ConfigurableSocketFactory.createFactory(sslProtocol);
		}
	}
	
	public void setProxy(String host, int port)
	{
		setProxyWithAuth(host, port, null, null);
	}
	
	/**
	 * An empty host clears the proxy address. Credentials only replace the proxy authenticator
	 * when a username is given, so an earlier authenticator is otherwise kept. createUnresolved
	 * leaves name lookup to connect time.
	 */
	public void setProxyWithAuth(final String host, int port, final String username, final String password)
	{
		if (StringUtils.isNullOrEmpty(host))
		{
			proxyAddress = null;
		}
		else
		{
			proxyAddress = InetSocketAddress.createUnresolved(host, port);
			
			if (!StringUtils.isNullOrEmpty(username))
			{
				proxyAuthInterceptor = new okhttp3.Authenticator()
	            {
	                @Override
	                public Request authenticate(Route route, Response response)
	                {
	                    // add the authorization header, unless it was already sent
	                	String authHeader = Credentials.basic(username, password);
	                    
	                    if (authHeader.equals(response.request().header("Proxy-Authorization")))
	                    {
	                    	return null;
	                    }
	                    else
	                    {
	                        return response.request().newBuilder().header("Proxy-Authorization", authHeader).build();
	                    }
	                }
	            };
			}
		}
	}
	
	@Override
	public void shutdown()
	{
		// Permanent: the flag is never reset, so this client then refuses new requests and aborts
		// running transfers at level 1.
		aborted = true;
	}
	
	/**
	 * Throws 1001 or 1002 with the same mapping as readBody, for code that checks between steps
	 * rather than per chunk.
	 */
	protected void checkAbort(URL url, DownloadListener listener, DownloadResponse response)
	{
		int abort = getAbortLevel(url, listener);
		
		if (abort > 0)
		{
			throw new HttpException(abort == 1 ? 1001 : 1002, url, response, messages);
		}
	}
	
	/**
	 * Copies in 4 KB blocks and returns normally at end of stream. Progress needs a known content
	 * length (>= 0) and at least one listener; percentage starts at -1 so baseStep stays negative
	 * with no listeners. For example, 50000 of 200000 bytes reports 25 percent. An abort surfaces
	 * as ClosedByInterruptException, an IOException, and the output is flushed in every case.
	 */
	protected void copyStream(URL url, InputStream is, OutputStream os, long contentLength, long telemetrySession, DownloadListener listener) throws IOException
	{
		byte[] buffer = new byte[4096];
		long num = 0;
		int read = 0;
		int lastPercentage = 0;
		int percentage = -1;
		
		if (listener != null || globalListener != null)
		{
			percentage = 100;
		}
		
		long start = System.currentTimeMillis();
		long lastStep = start;
		int baseStep = listener != null ? listener.getPriority(url) : percentage;
		
		if (globalListener != null)
		{
			baseStep = Math.min(baseStep, globalListener.getPriority(url));
		}
		
		long block = 0;
		
		try
		{
			while ((read = is.read(buffer)) >= 0)
			{
				if (read > 0)
				{
					os.write(buffer, 0, read);
					num += read;
					
					if (contentLength >= 0 && baseStep >= 0)
					{
						block += read;
						
						// compute avg bps
						// no need to do extra work if nobody's listening
						long now = System.currentTimeMillis();
						long t = now - lastStep;
						
						if (t >= 1000)
						{
							long bytesPerSecond = block * 1000 / t;
							block = 0;
							lastStep = now;
							
							percentage = (int)(num * 100 / contentLength);
							
							if (percentage >= lastPercentage || percentage >= 100)
							{
								runTask(new ProgressCallbackTask(listener, globalListener, url, percentage, contentLength, num, start, now, bytesPerSecond, telemetrySession));
								lastPercentage = percentage + baseStep;
							}
						}
					}
				}
				else
				{
					// A zero-byte read yields the thread instead of spinning.
					Thread.yield();
				}
				
				if (getAbortLevel(url, listener) > 0)
				{
					throw new ClosedByInterruptException();
				}
			}
		}
		finally
		{
			os.flush();
		}
	}

	@Override
	public DownloadResponse put(URL url, InputStream body, String contentType, Map<String, String> headers, long offset, DownloadListener listener)
	{
		return startRequest(HttpMethod.PUT, url, body, contentType, headers, offset, listener);
	}

	@Override
	public DownloadResponse head(URL url, Map<String, String> headers, long offset)
	{
		return startRequest(HttpMethod.HEAD, url, null, null, headers, offset, null);
	}

	@Override
	public DownloadResponse delete(URL url, Map<String, String> headers, long offset, DownloadListener listener)
	{
		return startRequest(HttpMethod.DELETE, url, null, null, headers, offset, listener);
	}

	@Override
	public DownloadResponse put(URL url, byte[] body, String contentType, Map<String, String> headers, long offset, DownloadListener listener)
	{
		return startRequest(HttpMethod.PUT, url, body, contentType, headers, offset, listener);
	}

	public void setSystemSslEnabled(boolean enabled)
	{
		this.systemSslEnabled = enabled;
	}
	
	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}
	
	public void setAcceptGzip(boolean acceptGzip)
	{
		this.acceptGzip = acceptGzip;
	}
			
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}
	
	public JobManager getTaskQueue()
	{
		return taskQueue;
	}

	public void setDiscardPartial(boolean discardPartial)
	{
		this.discardPartial = discardPartial;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}
	
	@Override
	public CacheStore getCache()
	{
		return responseCache;
	}
	
	public void setOfflineMode(boolean offline)
	{
		this.offlineMode = offline;
	}
	
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public boolean isSystemSslEnabled()
	{
		return systemSslEnabled;
	}

	public boolean isDiscardPartial()
	{
		return discardPartial;
	}

	protected SSLSocketFactory getSslSocketFactory()
	{
		return sslSocketFactory;
	}

	public int getConnectTimeout()
	{
		return connectTimeout;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	@Override
	public boolean isAvailable()
	{
		return offlineMode;
	}

	@Override
	public int getActiveCount()
	{
		return bufferSize;
	}

	@Override
	public int getQueueSize()
	{
		return maxRetries;
	}

	@Override
	public String getUserAgent()
	{
		return username;
	}

	@Override
	public String getBaseUrl()
	{
		return password;
	}

	/**
	 * @return the userAgent
	 */
	public String getUserAgent2()
	{
		if (userAgent == null)
			userAgent = buildUserAgent();
		
		return userAgent;
	}
	
	/**
	 * Carries one progress snapshot to both listeners. The tag is the URL's hash, which lets
	 * runTask skip a new report while one for the same URL is still queued. The speed is clamped
	 * to Integer.MAX_VALUE.
	 */
	protected static class ProgressCallbackTask extends BaseJob
	{
		private final int percent;
		private final long total;
		private final long transferred;
		private final long startTime;
		private final long endTime;
		private final URL url;
		private final DownloadListener listener;
		private final DownloadListener cacheListener;
		private final int speed;
		protected final byte[] token;
		
		public ProgressCallbackTask(DownloadListener listener, DownloadListener cacheListener, URL url, int percent, long total, long transferred, long startTime, long endTime, long speed, long telemetry)
		{
			super(String.valueOf(url.hashCode()));
			this.speed = speed > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)speed;
			this.total = total;
			this.transferred = transferred;
			this.endTime = endTime;
			this.listener = listener;
			this.cacheListener = cacheListener;
			this.percent = percent;
			this.startTime = startTime;
			this.url = url;
			// Captures the transfer's telemetry session as bytes, so execute can open a linked
			// session and pass its id to the listeners.
			this.token = Telemetry.getInstance().readBytes(telemetry);
		}

		@Override
		public boolean execute()
		{
			long id = Telemetry.getInstance().logBytes(0L, token);
			
			try
			{
				if (listener != null)
				{
					try
					{
						listener.onProgress(url, percent, total, transferred, startTime, endTime, speed, id);
					}
					catch (Throwable e)
					{
					}
				}
				
				// The global listener is skipped once the job is cancelled; the per-request
				// listener is not. Listener exceptions are swallowed either way.
				if (cacheListener != null && !isCancelled())
				{
					try
					{
						cacheListener.onProgress(url, percent, total, transferred, startTime, endTime, speed, id);
					}
					catch (Throwable e)
					{
					}
				}
			}
			finally
			{
				Telemetry.getInstance().end(id);
			}
			
			return true;
		}
	}
	
	/**
	 * Delivers the finished response and its elapsed time to both listeners, swallowing their
	 * exceptions. runTask does not deduplicate these jobs.
	 */
	protected static class ResponseCallbackTask extends BaseJob
	{
		private final DownloadResponse response;
		private final DownloadListener firstListener;
		private final DownloadListener secondListener;
		private final long elapsedMillis;
		
		protected ResponseCallbackTask(DownloadListener listener, DownloadListener cacheListener, DownloadResponse response, long millis)
		{
			super(String.valueOf(response.getUrl().hashCode()));
			this.firstListener = listener;
			this.secondListener = cacheListener;
			this.response = response;
			this.elapsedMillis = millis;
		}

		@Override
		public boolean execute()
		{
			if (firstListener != null)
			{
				try
				{
					firstListener.onResponse(response, elapsedMillis);
				}
				catch (Throwable e)
				{
				}
			}
			
			if (secondListener != null)
			{
				try
				{
					secondListener.onResponse(response, elapsedMillis);
				}
				catch (Throwable e)
				{
				}
			}
			
			return true;
		}
	}
	
	/**
	 * Order of use: start, which may return a replacement sink, then readChunk until -1, flush,
	 * and finish with the abort level. fail replaces normal completion on an IOException, and
	 * abort discards everything written.
	 */
	protected static interface BodySink
	{
		/**
		 * Returns the number of decoded bytes stored, or -1 at end. cin, when present, gives the
		 * raw bytes behind them.
		 */
		public int readChunk(InputStream is, CountingInputStream cin) throws IOException;
		
		/**
		 * returns the number of bytes written to this sink
		 */
		public long getCount();
		
		public BodySink start(DownloadResponse response, java.util.ResourceBundle messages) throws HttpException;
		
		public void finish(int abort) throws IOException;
		
		public void fail(IOException e);
		
		/**
		 * The raw-byte position, which for a resumed file includes what was already on disk.
		 */
		public long getOffset();
		
		public Object getResult();
		
		public void flush() throws IOException;
		
		public void abort();
	}
	
	/**
	 * count is decoded bytes written in this run. number is the raw offset, starting at the
	 * entry's saved read length, so a resumed download continues its byte count.
	 */
	protected static class FileBodySink implements BodySink
	{
		private FileOutputStream fos = null;
		private long count = 0;
		private long number = 0;
		private CacheFile f = null;
		private List<String> typeFilter = null;
		private final byte[] readBuffer = new byte[32768];
		private final CacheStore responseCache;
		
		public FileBodySink(CacheFile f, CacheStore responseCache)
		{
			this.f = f;
			this.number = f.getReadLength();
			this.responseCache = responseCache;
		}
		
		public FileBodySink(List<String> typeFilter, CacheStore responseCache)
		{
			this.typeFilter = typeFilter;
			this.responseCache = responseCache;
		}
		
		public int readChunk(InputStream is, CountingInputStream cin) throws IOException
		{
			// fos is set only by start returning this sink, so readChunk must not run before that.
			int read = is.read(readBuffer);
			
			if (read > 0)
			{
				if (cin != null)
				{
					number += cin.getLastCount();
				}
				else
				{
					number += read;
				}
				
				fos.write(readBuffer, 0, read);
				count += read;
			}
			
			return read;
		}
		
		/**
		 * returns the number of bytes written to this file sink
		 */
		public long getCount()
		{
			return count;
		}
		
		public BodySink start(DownloadResponse response, java.util.ResourceBundle messages) throws HttpException
		{
			List<String> responseHeaders = response.getHeaderValues();
			
			// A response that is not cacheable, or carries "no-cache" among getHeaderValues, drops
			// any entry reference and falls through to the memory sink.
			if (!response.isCached() || responseHeaders != null && responseHeaders.contains("no-cache"))
			{
				// no cache allowed with this resource, nothing to do
				f = null;
			}
			else
			{
				boolean append = true;
				// A missing or "none" Accept-Ranges means the server cannot continue a partial
				// file.
				String rangeType = response.getBody().get("Accept-Ranges");
				
				if (f != null && f.exists())
				{
					// can the incomplete local file be continued?
					if (!f.isPartial() || rangeType == null || rangeType.equalsIgnoreCase("none"))
					{
						if (typeFilter == null || typeFilter.contains(StringUtils.toLower(response.getErrorMessage(), false)))
						{
							f.delete();
						}
						
						f = null;
					}
					else if (f.matchesResponse(response) && (typeFilter == null || typeFilter.contains(StringUtils.toLower(f.getContentType(), false))))
					{
						// the returned range must continue the local file
						String contentRange = response.getBody().get("Content-Range");
						
						if (contentRange != null)
						{
							if (!StringUtils.startsWithIgnoreCase(contentRange = contentRange.trim(), "bytes " + f.getFileLength() + "-") && !StringUtils.startsWithIgnoreCase(contentRange, "bytes *"))
							{
								if (typeFilter == null || typeFilter.contains(StringUtils.toLower(response.getErrorMessage(), false)))
								{
									f.delete();
								}
								
								f = null;
							}
						}
					}
					else
					{
						// The file does not match this response, so 412 is thrown; doRequest
						// treats that on a range request as a cue to retry from scratch.
						throw new HttpException(HttpURLConnection.HTTP_PRECON_FAILED, response.getUrl(), response, messages);
					}
				}
				
				try
				{
					// A new entry is created only when the response type passes the filter.
					// createEntry can hand back an existing file, which is checked next.
					if ((f == null) && (typeFilter == null || typeFilter.contains(StringUtils.toLower(response.getErrorMessage(), false))))
					{
						f = responseCache.createEntry(response.getUrl(), response.getErrorMessage());
						
						if (f != null)
						{
							if (f.exists() && f.length() > 0)
							{
								// An existing partial file is appended to only if ranges are
								// supported and it matches this response; otherwise a mismatch is
								// a 412.
								if (f.isPartial() && rangeType != null && !rangeType.equalsIgnoreCase("none"))
								{
									// continue the existing partial file, if it belongs to this response
									if (!f.matchesResponse(response))
									{
										throw new HttpException(HttpURLConnection.HTTP_PRECON_FAILED, response.getUrl(), response, messages);
									}
								}
								else
								{
									// cannot be continued: start a new file
									append = false;
									f.delete();
									f.updateFromResponse(response);
									// The entry is marked partial before any byte is written, so
									// an interrupted download is later recognised as incomplete.
									// Failures to save metadata are ignored.
									f.setPartial(true);
									
									try
									{
										f.saveMetadata(responseCache);
									}
									catch (IOException e)
									{
									}
								}
							}
							else
							{
								append = false;
								f.updateFromResponse(response);
								f.setPartial(true);
								
								try
								{
									f.saveMetadata(responseCache);
								}
								catch (IOException e)
								{
								}
							}
						}
						else
						{
							append = false;
						}
					}
					
					if (f != null)
					{
						// append selects continuing the file or starting it over.
						fos = responseCache.openOutput(f, append);
						return this;
					}
				}
				catch (IOException e)
				{
					// Any I/O failure while preparing the file deletes it and falls back to
					// memory.
					LOG.warn(e, e);
					
					if (f != null)
					{
						f.delete();
					}
				}
			}
			
			// No usable cache file: the body is buffered in memory instead, and getResult then
			// yields bytes.
			BodySink memSink = new MemoryBodySink();
			return memSink.start(response, messages);
		}
		
		/**
		 * Level 1 deletes the file. 0 marks it complete with the finish time. Higher levels keep
		 * it partial and save the raw offset for a later resume; for example, after 70000 raw
		 * bytes the read length becomes 70000.
		 */
		public void finish(int abort) throws IOException
		{
			if (fos != null)
			{
				fos.close();
				
				if (f != null)
				{
					if (abort == 1)
					{
						// discard this file
						f.delete();
					}
					else if (abort == 0)
					{
						f.setPartial(false);
						f.setFinishedDate(System.currentTimeMillis());
						f.saveMetadata(responseCache);
					}
					else
					{
						// update offsets
						f.setReadLength(number);
						f.saveMetadata(responseCache);
					}
				}
			}
		}
		
		public void fail(IOException e)
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (Throwable e1)
				{
				}
				
				fos = null;
				
				// Only an empty file is deleted, so partly downloaded data stays available for
				// resuming.
				if (f != null && f.length() == 0)
				{
					f.delete();
				}
			}
		}
		
		public long getOffset()
		{
			return number;
		}

		@Override
		public Object getResult() {
			return f != null ? f : null;
		}

		@Override
		public void flush() throws IOException {
			if (fos != null) {
				fos.flush();
				
				try {
					// sync pushes the written data to the storage device; failures there are
					// ignored.
					fos.getFD().sync();
				} catch (Throwable t) {
				}
			}
		}
		
		@Override
		public void abort() {
			if (fos != null) {
				try {
					fos.close();
				} catch (Throwable t) {
				}
			}
			
			if (f != null) {
				f.delete();
			}
		}
	}
	
	/**
	 * Buffers the whole body in memory. Only the first start allocates; later starts reuse the
	 * buffer.
	 */
	protected static class MemoryBodySink implements BodySink
	{
		private ChunkedByteBuffer buffer = null;
		private long number = 0;
		
		public MemoryBodySink()
		{
		}
		
		public int readChunk(InputStream is, CountingInputStream cin) throws IOException
		{
			// buffer exists only after start, so readChunk must follow start.
			int read = buffer.readFrom(is);
			
			if (cin != null)
			{
				number += cin.getLastCount();
			}
			else
			{
				number += read;
			}
			
			return read;
		}
		
		public long getCount()
		{
			return buffer != null ? buffer.size() : 0;
		}
		
		public BodySink start(DownloadResponse response, java.util.ResourceBundle messages) throws HttpException
		{
			if (buffer == null)
			{
				long estimatedSize = response.getStartTime();
				// Sized from the getStartTime estimate, or 5000 when unknown, and tripled when an
				// encoding name is present because decoded data is larger. For example, an
				// estimate of 20000 with gzip gives 60000.
				long capacity = estimatedSize > 0 ? estimatedSize : 5000;
				
				if (response.getFileName() != null)
				{
					capacity *= 3;
				}
				
				buffer = new ChunkedByteBuffer(capacity);
				number = 0;
			}
			
			return this;
		}
		
		public void finish(int abort) throws IOException
		{
			if (buffer != null) buffer.close();
		}
		
		public void fail(IOException e)
		{
		}
		
		public long getOffset()
		{
			return number;
		}
		
		public Object getResult()
		{
			return getBodyBytes();
		}

		@Override
		public void flush() throws IOException {
			if (buffer != null)
				buffer.flush();
		}
		
		public byte [] getBodyBytes()
		{
			return buffer != null ? buffer.toByteArray() : null;
		}
		
		@Override
		public void abort() {
			try {
				finish(1);
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Records how many bytes the most recent read of any overload returned, with 0 at end of
	 * stream. This lets readBody see raw traffic below a decompressing stream. skip does not
	 * update the count.
	 */
	private static class CountingInputStream extends InputStream
	{
		private int lastCount = 0;
		private final InputStream in;
		
		private CountingInputStream(InputStream in)
		{
			this.in = in;
		}
		
		public int getLastCount()
		{
			return lastCount;
		}
		
		@Override
		public int available() throws IOException
		{
			return in.available();
		}
		@Override
		public void close() throws IOException
		{
			in.close();
		}
		@Override
		public void mark(int readlimit)
		{
			in.mark(readlimit);
		}
		
		@Override
		public boolean markSupported()
		{
			return in.markSupported();
		}
		
		@Override
		public int read() throws IOException
		{
			int read = in.read();
			lastCount = read != -1 ? 1 : 0;
			return read;
		}
		
		@Override
		public int read(byte[] buffer) throws IOException
		{
			int read = in.read(buffer);
			lastCount = read != -1 ? read : 0;
			return read;
		}
		
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException
		{
			int read = in.read(buffer, offset, length);
			lastCount = read != -1 ? read : 0;
			return read;
		}
		
		@Override
		public void reset() throws IOException
		{
			in.reset();
		}
		
		@Override
		public long skip(long byteCount) throws IOException
		{
			return in.skip(byteCount);
		}
	}
	
	protected static class ChunkedByteBuffer extends ByteArrayOutputStream
	{
		private final byte[] readBuffer = new byte[32768];
		
		public ChunkedByteBuffer(long capacity)
		{
			super((int)capacity);
		}
		
		/**
		 * While the internal array has room, reads go straight into it with no copy. Once it is
		 * full, a 32 KB scratch read is appended with write, which grows the array.
		 */
		public int readFrom(InputStream is) throws IOException
		{
			int read;
			
			if (this.count == this.buf.length)
			{
				read = is.read(readBuffer);
				
				if (read > 0)
				{
					write(readBuffer, 0, read);
				}
			}
			else
			{
				read = is.read(this.buf, this.count, this.buf.length - this.count);

				if (read > 0)
				{
					this.count += read;
				}
			}
			
			return read;
		}
		
		@Override
		public byte [] toByteArray()
		{
			// When the array is exactly full it is returned itself, not copied, so the caller
			// shares it. For example, capacity 5000 and a 5000-byte body returns the same array,
			// 3000 bytes returns a 3000-byte copy, and an empty body returns a new empty array.
			return buf.length == count ? buf : count > 0 ? super.toByteArray() : new byte[0];
		}
	}
}
