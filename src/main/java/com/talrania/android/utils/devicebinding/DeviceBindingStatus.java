/*
 * Holds the binding state that the service reports for a device, parsed from a JSON reply together
 * with the device id the job asked about. Only isPendingDelete and toString read the state, and
 * the raw JSON is stored but not read here.
 */
package com.talrania.android.utils.devicebinding;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.devicebinding.DeviceBindingHandler.DeviceState;

import org.json.JSONObject;

public class DeviceBindingStatus {
	
	private DeviceState state;
	private String deviceId;
	private JSONObject json;
	
	public DeviceBindingStatus(String deviceId, DeviceState state) {
		setDeviceId(deviceId);
		setState(state);
	}
	
	/**
	 * Example: {"action":{"state":"7002"}} gives DS_TODELETE, so isPendingDelete is true. A reply
	 * without an action object leaves the state null.
	 */
	public static DeviceBindingStatus fromJson(String deviceId, JSONObject json) {
		DeviceState state = null;
		final JSONObject svc = json.optJSONObject("action");
		if ( svc != null ) {
			final String actionStatus = svc.optString("state", null);
			try {
				// A missing state makes optString return null and parseInt throw, as non-numeric
				// text does, so the state stays null; numbers outside 7000 to 7004 also give null
				// through fromCode.
				state = DeviceState.fromCode(Integer.parseInt(actionStatus));
			} catch (NumberFormatException e) { 
				// invalid value specified for device state
			}
		}
		final DeviceBindingStatus result = new DeviceBindingStatus(deviceId, state);
		result.setJson(json);
		return result;
	}
	
	private void setState(DeviceState state) {
		this.state = state;
	}

	private void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	private void setJson(JSONObject json) {
		this.json = json;
	}

	private DeviceState getState() {
		return state;
	}

	/**
	 * True only for DS_TODELETE and DS_DELETING; a null state counts as not pending.
	 */
	public boolean isPendingDelete() {
		return 
			getState() != null 
			&& ( 
				getState().equals(DeviceState.DS_TODELETE)
				|| getState().equals(DeviceState.DS_DELETING)
			)
		;
	}
	
	protected BaseApplication getApp() {
		return BaseApplication.getInstance();
	}

	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public String toString() {
		// Whether the state and device id appear in the text depends on Log2.initConfig.
		return 
			Log2.initConfig(getApp())
			? "DeviceBindingGet has device state: " + getState() + " for device id: " + getDeviceId()
			: "DeviceBindingGet must not be logged in non-debug build."
		;
	}
}
