package com.talrania.android.utils.devicebinding;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.SparseMap;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.download.Downloader;
import com.talrania.android.utils.job.Job;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.webservice.WebServiceManager;
import com.talrania.android.utils.xml.DefaultXmlParserFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * The DeviceBindingHandler class creates and dispatches the jobs 
 * which get, set and update the binding of the current device 
 * at the web service.
 * 
 */
public abstract class DeviceBindingHandler extends WebServiceManager {

	/**
	 * This enum contains the states of a device 
	 * binding together with their numeric codes.
	 *
	 */
	public enum DeviceState {
		
		/**
		 * The codes run from 7000 to 7004. fromCode maps them with its own switch and does not
		 * read the code field, so a new constant needs a matching case there.
		 */
		DS_OFFLINE(7000),
		DS_ONLINE(7001),
		DS_TODELETE(7002),
		DS_DELETING(7003),
		DS_DELETED(7004);
		
		private final int code;
		
		DeviceState(int code) {
			this.code = code;
		}
		
		/**
		 * Returns null for any code outside 7000 to 7004; for example, fromCode(7005) is null.
		 */
		public static DeviceState fromCode(int c) {
			switch (c) {
			case 7000:
				return DS_OFFLINE;
			case 7001:
				return DS_ONLINE;
			case 7002:
				return DS_TODELETE;
			case 7003:
				return DS_DELETING;
			case 7004:
				return DS_DELETED;
			default:
				return null;
			}
		}
	}
	
	/**
	 * The storage created from the URL of this handler, 
	 * null if the URL is malformed.
	 */
	private CmisStorage connection = null;
	
	/**
	 * The jobs started by syncAll which are cancelled 
	 * by clearPendingUpdates.
	 */
	private ArrayList<Job> pendingUpdates = new ArrayList<Job>();

	/**
	 * The URL used when creating the CMIS connection.
	 */
	private final String url;

	/**
	 * The value returned by getMaxAttempts.
	 */
	private final int maxAttempts;
	
	/**
	 * Constructs a new DeviceBindingHandler.
	 * 
	 * @param downloader An implementation of Downloader which 
	 * is used when creating the connection.
	 * 
	 * @param endpointUrl The URL of the device bindings service 
	 * which is used when creating the connection.
	 * 
	 * @param templateRegistryId The URL templates which are passed 
	 * to the super class.
	 * 
	 * @param attempts The value returned by getMaxAttempts.
	 * 
	 * @param errors The raw text templates which are passed 
	 * to the super class.
	 */
	protected DeviceBindingHandler(
			Downloader downloader,
			String endpointUrl,
			SparseMap<UrlTemplate> templateRegistryId,
			int attempts,
			SparseMap<UrlTemplate.RawText> errors
	) {
		// Until the three lines below run, including inside the super constructor, url and
		// connection are null and maxAttempts is 0.
		super(
				templateRegistryId,
				errors
		);
		url = endpointUrl;
		maxAttempts = attempts;
		// Must come after url is assigned, because initConnection reads getUrl().
		initConnection(downloader);
	}
	
	/**
	 * A storage without workspaces (no CmisWorkspace among its entries) is bound as itself.
	 */
	private static boolean isStandalone(final CmisStorage storage) {
		for (final CmisEntry entry : storage) {
			if (entry instanceof CmisWorkspace) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected String getTag() {
		// The empty tag makes job tags look like "DeviceBindingGet__f1_1000" for entry id2 "f1" at
		// millis 1000.
		return "";
	}
	
	@Override
	protected String formatTemplate(
			int cacheKey, 
			int templateKey, 
			CmisStorage storage, 
			CmisEntry entry, 
			Object... args
	) {
		return super.formatTemplate(cacheKey, templateKey, storage, entry, args);
	}

	/**
	 * Called with the current logging context before 
	 * device binding jobs are run.
	 */
	protected abstract void onStart(long context);
	
	/**
	 * @param certs A source of client side certificates as well 
	 * as server (trusted) certificates.
	 * 
	 * @param context The current logging context identifier.
	 */
	public abstract void dispatch(CertificateSource certs, long context);
	
	/**
	 * Dispatches a DeviceBindingGetTask for every folder of the 
	 * connection and keeps it as a pending update.
	 * 
	 * @param certs A source of client side certificates as well 
	 * as server (trusted) certificates.
	 * 
	 * @param headers The headers used in order to extend the final HTTP 
	 * request if applicable.
	 * 
	 * @param listener The ResultListener which is passed to the jobs.
	 */
	public void syncAll (
			CertificateSource certs,
			Map<String,String> headers,
			ResultListener listener
	) {
		// Without a connection, because the URL was malformed, nothing is logged or dispatched.
		final CmisStorage storage = getConnection();
		if ( storage != null ) {
			final EventLogger logger = getStatsManager().getWebService();
			// Each call opens its own logging context. It is ended in the finally block as soon as
			// the dispatch loop returns, even though the jobs keep it.
			final long context = Telemetry.logText(0L, getStatsManager().getCurrentUser());
			try {
				logger.logWithArgs(context, 1021L, (byte)50, (byte)1, new Object[0]);
				// For a standalone storage onStart runs once here, and again from each job's
				// prepare.
				if ( isStandalone(storage) ) {
					onStart(context);
				}
				for (final CmisEntry entry : storage) {
					if (entry instanceof CmisWorkspace) {
						final Job job = new DeviceBindingGetTask(
								this,
								getConnection(),
								(CmisWorkspace)entry,
								getProtocol(),
								headers,
								context,
								listener
						);
						// The job is added before it is dispatched so that clearPendingUpdates can
						// cancel it. The list only grows until clearPendingUpdates replaces it.
						pendingUpdates.add(job);
						dispatchJob(certs, false, context, job);
					}
				}
			} finally {
				// Runs even if dispatching throws, so the start and end events for this context
				// always come in pairs.
				logger.log(context, 1021L, (byte)50, (byte)2);
				Telemetry.end(context);
			}
		}
	}
	
	/**
	 * Sends the state of the current device to the 
	 * device bindings service.
	 * 
	 * @param certs A source of client side certificates as well 
	 * as server (trusted) certificates.
	 * 
	 * @param headers The headers used in order to extend the final HTTP 
	 * request if applicable.
	 * 
	 * @param otp The value which is sent as the device in the request body.
	 * 
	 * @param state The state which is sent in the request body.
	 * 
	 * @param immediate Passed on when the job is dispatched.
	 * 
	 * @param context The current logging context identifier.
	 * 
	 * @param listener The ResultListener which is passed to the jobs.
	 */
	public void sendUpdate (
			CertificateSource certs,
			Map<String,String> headers,
			String otp,
			DeviceState state,
			boolean immediate,
			long context,
			ResultListener listener
	) {
		// A standalone storage gets one job with a null entry. Otherwise each CmisWorkspace entry
		// gets one job, other entry types are skipped, and a storage without folders gets none.
		final CmisStorage storage = getConnection();
		if ( storage != null ) {
			if ( isStandalone(storage) ) {
				dispatchJob(
						certs,
						immediate,
						context,
						new DeviceBindingUpdate(
							this, 
							getConnection(), 
							null, 
							getProtocol(), 
							headers, 
							otp, 
							state,
							context,
							listener
						)
				);
			} else {
				for (final CmisEntry entry : storage) {
					if (entry instanceof CmisWorkspace) {
						dispatchJob(
								certs,
								immediate,
								context,
								new DeviceBindingUpdate(
									this, 
									getConnection(), 
									(CmisWorkspace)entry, 
									getProtocol(), 
									headers, 
									otp, 
									state,
									context,
									listener
								)
						);
					}
				}
			}
		}
	}
	
	/**
	 * Requests the binding state of the current device 
	 * from the device bindings service.
	 * 
	 * @param certs A source of client side certificates as well 
	 * as server (trusted) certificates.
	 * 
	 * @param headers The headers used in order to extend the final HTTP 
	 * request if applicable.
	 * 
	 * @param immediate Passed on when the job is dispatched.
	 * 
	 * @param context The current logging context identifier.
	 * 
	 * @param listener The ResultListener which is passed to the jobs.
	 */
	public void sendGet (
			CertificateSource certs,
			Map<String,String> headers,
			boolean immediate,
			long context,
			ResultListener listener
	) {
		// Same fan-out as sendUpdate: one job with a null entry for a standalone storage,
		// otherwise one job per CmisWorkspace entry.
		final CmisStorage storage = getConnection();
		if ( storage != null ) {
			if ( isStandalone(storage) ) {
				dispatchJob(
						certs,
						immediate,
						context,
						new DeviceBindingGet(
							this, 
							getConnection(), 
							null, 
							getProtocol(), 
							headers, 
							context,
							listener
						)
				);
			} else {
				for (final CmisEntry entry : storage) {
					if (entry instanceof CmisWorkspace) {
						dispatchJob(
								certs,
								immediate,
								context,
								new DeviceBindingGet(
									this, 
									getConnection(), 
									entry, 
									getProtocol(), 
									headers, 
									context,
									listener
								)
						);
					}
				}
			}
		}
	}
	
	/**
	 * Dispatches a DeviceBindingSet job for every folder 
	 * of the connection unless the handler is busy.
	 * 
	 * @param certs A source of client side certificates as well 
	 * as server (trusted) certificates.
	 * 
	 * @param headers The headers used in order to extend the final HTTP 
	 * request if applicable.
	 * 
	 * @param immediate Passed on when the job is dispatched.
	 * 
	 * @param listener The ResultListener which is passed to the jobs.
	 * 
	 * @return True if the handler was not busy and had a connection. 
	 */
	public boolean trySet(
			CertificateSource certs, 
			Map<String, String> headers, 
			boolean immediate, 
			ResultListener listener
	) {
		// Stays false when busy or without a connection. It becomes true even if no folder entry
		// was found and nothing was dispatched.
		boolean result = false;
		if ( ! isBusy() ) {
			final CmisStorage storage = getConnection();
			if ( storage != null ) {
				final EventLogger logger = getStatsManager().getWebService();
				final long context = Telemetry.logText(0L, getStatsManager().getCurrentUser());
				try {
					logger.logWithArgs(context, 1020L, (byte)50, (byte)1, new Object[0]);
					if ( isStandalone(storage) ) {
						onStart(context);
					}
					for (final CmisEntry entry : storage) {
						if (entry instanceof CmisWorkspace) {
							// Called once per folder, so N folders give N onBindStart calls.
							onBindStart();
							dispatchJob(
									certs, 
									immediate, 
									context, 
									new DeviceBindingSet(
										this, 
										storage, 
										entry,
										getProtocol(),
										headers,
										context,
										listener
									)
							);
						}
					}
					// Not reached if dispatchJob throws; the exception then propagates after the
					// finally block.
					result = true;
				} finally {
					logger.log(context, 1020L, (byte)50, (byte)2);
					Telemetry.end(context);
				}
			}
		}
		return result;
	}
	
	@Override
	public void fireEvent(RequestEvent event, long context) {
		if ( event != null && event.getRequestKind() != null ) {
			// Compares classes exactly rather than using instanceof. An enum constant with its own
			// body has a subclass as its class and would not match here.
			if ( RequestEvent.RequestType.class == event.getRequestKind().getClass() ) {
				final RequestEvent.RequestType requestType = (RequestEvent.RequestType)event.getRequestKind();
				switch ( requestType ) {
				case DeviceBindingSet: { 
					// Acts on the handler that is the event source, which need not be this
					// handler.
					if ( event.getManager() instanceof DeviceBindingHandler ) {
						final DeviceBindingHandler handler = (DeviceBindingHandler)event.getManager();
						if ( handler.isOnline() ) {
							if (event.hasError()) {
								handler.onBindFailure();
							} else {
								handler.onBindSuccess();
							}
						}
						// Runs whether or not the handler is online.
						if ( ! event.hasError() ) {
							handler.onUnbind();
						}
					}
				}
				break;
				default:
					break;
				}
			}
		}
		// Every event, matched or not, reaches the super class afterwards.
		super.fireEvent(event, context);
	}
	
	protected void initConnection(
			Downloader downloader
	) {
		// A null or malformed URL throws MalformedURLException and leaves connection null. After
		// that, every send method and syncAll does nothing, and trySet returns false.
		try {
			final CmisConnection cmisConnection = new CmisConnection(
				downloader, 
				new URL(getUrl()), 
				true, 
				false
			);
			connection = new CmisStorage(
					cmisConnection, 
					getUrl(), 
					new DefaultXmlParserFactory(), 
					null
			);
		} catch (MalformedURLException e) {
			// the connection stays null
		}
	}
	 
	@Override
	public void clearListeners() {
		super.clearListeners();
		// Listeners are cleared before the pending jobs are cancelled.
		clearPendingUpdates();
	}

	protected String getUrl() {
		return url;
	}
	
	protected Downloader getProtocol() {
		// Null when there is no connection or the connection has no config.
		return 
			getConnection() != null
			&& getConnection().getConfig() != null
				? getConnection().getConfig().getTransport()
				: null
		;
	}
	
	protected CmisStorage getConnection () {
		return connection;
	}
	
	/**
	 * Checked before onBindSuccess or onBindFailure 
	 * is called for a DeviceBindingSet event.
	 */
	protected abstract boolean isOnline();
	
	/**
	 * Called before each DeviceBindingSet job is dispatched.
	 */
	protected abstract void onBindStart();
	
	/**
	 * Called for a DeviceBindingSet event if the handler is online.
	 */
	protected abstract void onBindFailure();
	
	/**
	 * Called for a DeviceBindingSet event if the handler is online.
	 */
	protected abstract void onBindSuccess();

	/**
	 * Returns true if trySet must not dispatch jobs.
	 */
	protected abstract boolean isBusy();

	/**
	 * Called for a DeviceBindingSet event.
	 */
	protected abstract void onUnbind();
	
	/**
	 * Returns the device id which is sent to the 
	 * device bindings service.
	 */
	public abstract String getDeviceId();
	
	/**
	 * @return The current device token.
	 */
	protected abstract String getDeviceToken();
	
	/**
	 * @see #getDeviceToken()
	 */
	protected boolean hasDeviceToken() {
		// Null and empty both count as no token, so DeviceBindingSet does not run for either.
		return ! StringUtils.isNullOrEmpty(getDeviceToken());
	}
	
	/**
	 * Returns the value which DeviceBindingGetTask uses as 
	 * its retry delay once a device id is known.
	 */
	protected int getMaxAttempts () {
		return maxAttempts;
	}
	
	/**
	 * Cancels pending updates.
	 */
	public boolean clearPendingUpdates () {
		// pendingUpdates is only ever assigned a new list, so this always returns true.
		boolean result = false;
		if ( pendingUpdates != null ) {
			for ( final Job j : pendingUpdates ) {
				j.cancel();
			}
			// Cancelled jobs are dropped by replacing the list rather than clearing it; a job that
			// is still running keeps no link to it.
			pendingUpdates = new ArrayList<Job>();
			result = true;
		}
		return result;
	}
}
