/*
 * Runs one web-service call as a job. execute prepares the job and tries each fallback URL in
 * order, or the default URL when there are none, through executeRequest. It turns the first
 * non-null parsed object, or the last error together with getCachedResult, into a RequestEvent.
 * Subclasses supply the URL, the HTTP method, the POST body and the parsing through the abstract
 * hooks. The event goes to the manager's listeners, then the job's callback, then the extra
 * listeners, and is kept as lastEvent so that listeners merged later through addListenersFromJob
 * still receive it.
 */
package com.talrania.android.utils.webservice;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.WeakSet;
import com.talrania.android.utils.download.Downloader;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.job.BaseJob;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.webservice.messages.ApiErrorException;
import com.talrania.android.utils.cryptoservice.protocol.FscRequestException;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebServiceJob implements a job that execute a network step and converts the received data into an object
 */
public abstract class WebServiceJob extends BaseJob {

	protected final WebServiceManager manager;
	protected final CertificateSource jobHandler;
	protected final CmisStorage request;
	protected final CmisEntry requestConfig;
	protected final String taskId;
	protected final Downloader httpClient;
	protected final Map<String, String> headers;
	private final List<String> fallbackUrls;
	protected final ResultListener callback;
	/**
	 * Read from Telemetry using the constructor's logId; each execute run and each availability
	 * check derives a fresh log id from it with logBytes and ends that id in a finally block.
	 */
	protected byte[] sessionKey = null;

	protected WebServiceJob(String name, WebServiceManager manager, CertificateSource jobHandler, CmisStorage request,
			CmisEntry requestConfig, String taskId, Downloader httpClient, Map<String, String> headers,
			List<String> fallbackUrls, long logId, ResultListener callback) {
		super(name);
		this.manager = manager;
		this.jobHandler = jobHandler;
		this.request = request;
		this.requestConfig = requestConfig;
		this.taskId = taskId;
		this.httpClient = httpClient;
		this.headers = headers;
		this.fallbackUrls = fallbackUrls;
		sessionKey = Telemetry.getInstance().readBytes(logId);
		this.callback = callback;
	}

	protected abstract Object parseResponse(DownloadResponse response, String url) throws HttpException,
			MalformedURLException;

	protected abstract Object parseJson(JSONObject json) throws FscRequestException;

	/**
	 * Merges job's callback and extra listeners into this job's set so that later dispatches reach
	 * them. If this job has already dispatched, lastEvent is replayed to them at once; each
	 * failure is logged and not passed on.
	 */
	public void addListenersFromJob(WebServiceJob job) {
		if (job != null) {
			listeners.add(job.getCallback());
			listeners.addAll(job.getListeners());
			//also fire the event if its already fired.
			RequestEvent evt = lastEvent;
			if (evt != null) {
				//fire on first listener
				try {
					if (job.getCallback() != null) {
						job.getCallback().onResult(evt);
					}
				} catch (Throwable e) {
					LOG.warn("ACmisJob::addAdditionalListenersFromJob:: "
							+ "failed to fireEvent with already fired one for listener: " + job.getCallback(), e);
				}

				//fire on extraListeners
				try {
					for (ResultListener extraListener : job.getListeners()) {
						if (extraListener != null) {
							try {
								extraListener.onResult(evt);
							} catch (Throwable e) {
								LOG.warn("ACmisJob::addAdditionalListenersFromJob:: "
										+ "failed to fireEvent with already fired one for extraListener: " + extraListener, e);
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Sends a GET to endpoint plus "/status" and reports whether the reply isCached(). While
	 * request is active it returns false without sending. Transport errors leave as HttpException,
	 * and the start and end log entries are written either way.
	 */
	private boolean checkAvailability(String endpoint) throws HttpException {

		boolean available = false;

		if (!request.isActive()) {
			EventLogger logger = getStore().getWebService();
			long logId = Telemetry.getInstance().logBytes(0, sessionKey);
			try {
				logger.logWithArgs(logId, 1009L, (byte) 60, (byte) 01, endpoint);

				Map<String, String> requestHeaders = new HashMap<String, String>(10);

				if (request.getConfig().getExtraHeaders() != null) {
					requestHeaders.putAll(request.getConfig().getExtraHeaders());
				}
				// do not cache response
				requestHeaders.put("Cache-Control", "no-store,no-cache");
				// Job headers are put last, so they override both the config headers and the
				// Cache-Control entry.
				if (headers != null) {
					requestHeaders.putAll(headers);
				}
				String urlString = appendPath(endpoint, "status");
				DownloadResponse response = httpClient.fetchUrlString(urlString, requestHeaders, logId);
				available = response.isCached();
			} finally {
				logger.logWithArgs(logId, 1009L, (byte) 60, (byte) 02);
				Telemetry.getInstance().end(logId);
			}
		}
		return available;
	}

	/**
	 * Returns the parsed object. It returns null when the availability check fails, when the
	 * response is missing or not isCached(), or when parsing yields nothing. A reply goes to
	 * parseResult first. Only when that returns null is the reply read as JSON: an API error
	 * object is thrown, and otherwise parseJson decides the result.
	 */
	protected Object executeRequest(String urlSuffix, long logId) {
		try {
			Object result = null;
			EventLogger logger = getStore().getWebService();
			String fullUrl = null;
			try {
				logger.logWithArgs(logId, getEventCode(), (byte) 60, (byte) 01, urlSuffix);
				if (!requiresCheck() || checkAvailability(urlSuffix)) {
					Map<String, String> requestHeaders = new HashMap<String, String>(10);

					if (request.getConfig().getExtraHeaders() != null) {
						requestHeaders.putAll(request.getConfig().getExtraHeaders());
					}
					// do not cache response
					requestHeaders.put("Cache-Control", "no-store,no-cache");
					if (headers != null) {
						requestHeaders.putAll(headers);
					}
					//use an individual suffix
					if (urlSuffix != null) {
						fullUrl = buildUrl(urlSuffix);
					} else {
						//use the default suffix for this request
						fullUrl = getDefaultUrl();

					}
					DownloadResponse response = null;
					// POST takes precedence when isPost() is true. If sendRequest returns false,
					// no request is made and response stays null, so parseResponse below receives
					// null.
					if (isPost()) {
						String postBody = null;
						if (sendRequest(urlSuffix, requestHeaders, logId)) {
							postBody = getPostBody();
							Log2.initConfig(getConfig());
							response = httpClient.fetchString(fullUrl, postBody, "application/json", requestHeaders, logId);
						}
					} else if (supportsGet()) {
						response = httpClient.fetchUrlString(fullUrl, requestHeaders, logId);
					} else {
						throw new IllegalArgumentException("Either doPost() or doGet() must return true");
					}
					String info = null;
					if (response != null && response.isCached()) {
						info = response.getEncoding();
						result = parseResult(info);
						if (result != null) {
							logger.logWithArgs(logId, 1002L, (byte) 60, (byte) 01, "webservice result: "
									+ result);
						} else {
							// an error object in the json is thrown as exception
							JSONObject json = new JSONObject(info);
							ApiErrorException errorMessage = ApiErrorException.fromJson(json);
							if (errorMessage != null) {
								LOG.warn("AWebServiceJob::execute: returned error:", errorMessage);
								throw errorMessage;
							}
							result = parseJson(json);
							if (result != null) {
								logger.logWithArgs(logId, 1002L, (byte) 60, (byte) 01, "webservice result: "
										+ result);
							}
						}
					} else {
						// Its return value is dropped, so result stays null here; the hook can
						// affect the outcome only by throwing.
						parseResponse(response, fullUrl);
					}
				}
			} catch (JSONException ex) {
				LOG.warn(ex);
				throw ex;
			} catch (ApiErrorException ex) {
				LOG.warn(ex);
				throw ex;
			} catch (HttpException ex) {
				LOG.warn(ex);
				throw ex;
			} catch (Throwable ex) {
				// Each failure is logged, with expected kinds at warn level and others at error
				// level, and is rethrown unchanged.
				LOG.error(ex, ex);
				throw ex;
			}
			return result;
		} catch (Throwable undeclared) {
			// checked exceptions are passed on without being declared
			throw sneakyThrow(undeclared);
		}
	}

	protected abstract Object parseResult(String result);

	protected abstract boolean sendRequest(String urlSuffix, Map<String, String> requestHeaders, long logId);

	protected abstract boolean isPost();

	protected abstract boolean supportsGet();

	protected abstract boolean isRetryable();

	protected abstract boolean requiresCheck();

	protected abstract RequestEvent.RequestKind getEventType();

	protected abstract long getEventCode();

	protected abstract String getDefaultUrl();

	protected abstract Object getCachedResult();

	/**
	 * prepares this job for the execution, called as the first execute() task.
	 * 
	 * @param sessionId
	 */
	protected abstract void prepare(long sessionId);

	protected abstract String getRequestPath();

	/**
	 * create url
	 * @param suffix
	 * @return the url string
	 */
	protected abstract String buildUrl(String suffix);

	/**
	 * Inserts a slash only when url lacks a trailing one: appendPath("api/v1", "status") and
	 * appendPath("api/v1/", "status") both give "api/v1/status". A leading slash on suffix is not
	 * trimmed.
	 */
	protected String appendPath(String url, String suffix) {
		StringBuilder sb = new StringBuilder(url);
		// check if url has a / suffix
		if (!url.endsWith("/")) {
			sb.append("/");
		}
		return sb.append(suffix).toString();
	}

	/**
	 * @return true if the request should be sent
	 */
	protected abstract boolean shouldRun();

	protected abstract String getPostBody() throws JSONException;

	/**
	 * Nothing is sent, and no event is dispatched, when the job is cancelled, shouldRun() is
	 * false, request is active or httpClient is null.
	 */
	@Override
	public boolean execute() throws RepositoryException, InterruptedException {
		super.execute();
		Throwable httpException = null;
		long logId = Telemetry.getInstance().logBytes(0, sessionKey);
		try {
			prepare(logId);
			if (!isCancelled() && shouldRun()) {
				//connect to individual webservices
				if (!request.isActive() && httpClient != null) {
					Object result = null;
					try {
						// URLs are tried in list order until one returns non-null. A failure only
						// records its exception, so httpException holds the last failure even if a
						// later URL succeeds. For [A, B] where A throws and B returns x, the event
						// carries x with no error, yet httpException still holds A's exception.
						if (fallbackUrls != null && fallbackUrls.size() > 0) {
							for (String fallbackUrl : fallbackUrls) {
								try {
									//subclasses return an object or null
									//if a valid connection is established
									//but do not return anything 
									result = executeRequest(fallbackUrl, logId);
									if (result != null) {
										//successfully received result
										break;
									}
								} catch (Throwable e) {
									httpException = e;
								}
							}
						} else {
							//no fall backs, so try a single request
							try {
								result = executeRequest(null, logId);
							} catch (Throwable e) {
								httpException = e;
							}
						}
					} finally {
						//propagate event
						RequestEvent event = null;
						// The event is dispatched from the finally block, so listeners hear about
						// the run even when an unexpected error escapes the loop.
						if (result != null) {
							//object has been returned, create an event
							event = new RequestEvent(getManager(), getEventType(), null, result, taskId, false,
									isRetryable(), false, logId);
						} else {
							//no success, send empty result plus the error info
							event = new RequestEvent(getManager(), getEventType(), httpException, getCachedResult(),
									taskId, false, isRetryable(), false, logId);
						}
						// notify listeners
						dispatchEvent(event, logId);
					}
				}
			}
		} finally {
			getStore().getWebService().logWithArgs(logId, getEventCode(), (byte) 60, (byte) 02);
			Telemetry.getInstance().end(logId);
		}
		//check if the request should be repeated
		int delay = getRetryDelay();
		if (delay > 0) {
			if (!isCancelled()) {
				setDelay(delay);
				if (httpException == null || isFailFast()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * dispatches job related events to job specific and global listener. 
	 * 
	 * 
	 * @param event
	 * @param logId
	 */
	protected void dispatchEvent(RequestEvent event, long logId) {
		// The manager's listeners run first, then the callback, whose exceptions are not caught
		// here. lastEvent is recorded before the extra listeners run, and each extra listener is
		// isolated by its own catch.
		getManager().fireEvent(event, logId);
		//propagate to explicitly added listeners
		if (getCallback() != null) {
			getCallback().onResult(event);
		}
		lastEvent = event;
		updateTimestamp();
		//propagate add on listeners
		try {
			for (ResultListener extraListener : getListeners()) {
				if (extraListener != null) {
					try {
						extraListener.onResult(event);
					} catch (Throwable e) {
						LOG.warn("AWebServcieJob::fireEvent:: failed to fireEvent for extraListener: " + extraListener,e) ;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	protected WebServiceManager getManager() {
		return manager;
	}

	/**
	 * affective retry delay
	 * 
	 * @return a positive retry delay or -1 if the request should not be repeated
	 */
	protected int getRetryDelay() {
		return -1;
	}

	protected boolean isFailFast() {
		return false;
	}

	private final WeakSet<ResultListener> listeners = new WeakSet<ResultListener>();
	private long lastUpdateTime = -1;
	/**
	 * Last dispatched event, replayed by addListenersFromJob to listeners merged afterwards; null
	 * until the first dispatch.
	 */
	private RequestEvent lastEvent = null;

	public ResultListener getCallback() {
		return callback;
	}

	public WeakSet<ResultListener> getListeners() {
		return listeners;
	}

	/**
	 * Records the wall-clock time of the latest dispatch in lastUpdateTime.
	 */
	public void updateTimestamp() {
		lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * Rethrows any Throwable without wrapping it. T is inferred as RuntimeException at the call
	 * site, so the compiler asks for no throws declaration, while the unchecked cast lets the
	 * original exception, checked or not, leave the method. The RuntimeException return type only
	 * lets callers write throw sneakyThrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
