/*
 * A DeviceBindingGet that syncAll dispatches for each workspace entry and keeps as a pending
 * update until clearPendingUpdates cancels it. execute wraps the inherited run in its own
 * telemetry context, logging the start and end of event 1021 and ending the context in a finally
 * block. The task counts as persistent until it is cancelled.
 */
package com.talrania.android.utils.devicebinding;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.download.Downloader;
import com.talrania.android.utils.webservice.ResultListener;

import java.util.Map;

/**
 * A job which queries a remote device bindings service
 * for the registration status for the current device.
 * 
 *
 */
public class DeviceBindingGetTask extends DeviceBindingGet {

	protected DeviceBindingGetTask(
			DeviceBindingHandler binding,
			CmisStorage storage, 
			CmisEntry e,
			Downloader protocol,
			Map<String, String> headers,
			long context,
			ResultListener listener
	) {
		super(
				DeviceBindingGetTask.class.getSimpleName()
				+ "_" 
				+ binding.getTag()
				+ "_"
				+ (e != null ? e.getId2() : "")
				+ "_" 
				+ System.currentTimeMillis(), 
				binding, 
				storage, 
				e,
				protocol,
				headers,
				context,
				listener
		);
	}
	
	@Override
	public boolean execute() 
			throws RepositoryException, InterruptedException 
	{
		final EventLogger logger = getStore().getWebService();
		// Opens a fresh context for the current user; it is separate from the context passed to
		// the constructor.
		final long context = Telemetry.logText(0l, getStore().getCurrentUser());
		try {
			logger.logWithArgs(context, getEventCode(), (byte)50, (byte)1, new Object[0]);
			Telemetry.getInstance();
			// The session key is read from the new context before super.execute, so the request
			// runs with it.
			sessionKey = Telemetry.readBytes(context);
			return super.execute();
		} finally {
			logger.log(context, getEventCode(), (byte)50, (byte)2);
			Telemetry.end(context);
		}
	}

	@Override
	public boolean isPersistent() {
		return ! isCancelled();
	}
	
	@Override
	protected int getRetryDelay() {
		// Once a device id is known, the handler's max-attempts value replaces the inherited
		// delay; a handler built with attempts 3 makes this return 3.
		int result = super.getRetryDelay();
		if ( ! StringUtils.isNullOrEmpty(getBinding().getDeviceId()) ) {
			final DeviceBindingHandler binding = getBinding();
			if ( binding != null ) {
				result = binding.getMaxAttempts();
			}
		}
		return result;
	}

	@Override
	protected boolean isFailFast() {
		return true;
	}
}
