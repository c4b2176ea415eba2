/*
 * Reads values out of a user-data JSON object that subclasses supply through fetchUserData, and
 * logs each value it reads to the web-service event logger from getStatsManager. Each accessor
 * calls fetchUserData itself, so no parsed object is shared between calls. getAspects and
 * getSignCertificate walk the "udfeatures" array looking for one feature id each, and
 * getKeyByNameAndId builds on getAspects. storeKey stands apart: it renders a URL from a template,
 * performs a GET through the storage's transport and reads a flag from the JSON reply. Results are
 * also kept in the homeLocation, features and baseTypeFolder fields.
 */
package com.talrania.android.utils.webservice;

import com.app.telemetry.EventLogger;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.logging.Log2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseUserData implements KeyService {

	@SuppressWarnings("unused")
	private static final Log2 logger = Log2.getLogger(BaseUserData.class);

	/**
	 * Last value returned by getKeyByIdAndName; it is overwritten on every call.
	 */
	protected String homeLocation;

	protected BaseUserData() {
	}

	protected BaseApplication getApp() {
		return BaseApplication.getInstance();
	}

	/**
	 * Returns "udhomelocation" from the user data, or widgetLocation when the data is null, lacks
	 * that key, or reading it throws JSONException.
	 */
	@Override
	public String getKeyByIdAndName(long logId, String widgetLocation) {

		JSONObject jsonObject = fetchUserData(logId);
		if (jsonObject != null && jsonObject.has("udhomelocation")) {
			EventLogger logger = getStatsManager().getWebService();
			try {
				homeLocation = jsonObject.getString("udhomelocation");
				logger.logWithArgs(logId, 1000L, (byte) 60, (byte) 0, "homelocation: " + homeLocation);
			} catch (JSONException e) {
				homeLocation = widgetLocation;
			}
		} else {
			homeLocation = widgetLocation;
		}
		return homeLocation;
	}

	/**
	 * Returns the first aspect from getAspects that occurs as a substring of path, checked in
	 * array order; for example aspects ["a", "ab"] and path "xab" give "a" because it is tested
	 * first. A null path, no aspects or no match give null.
	 */
	@Override
	public String getKeyByNameAndId(String path, long logId) {
		if (path != null) {
			String[] aspeckts = getAspects(logId);
			if (aspeckts != null && aspeckts.length > 0) {
				for (String aspeckt : aspeckts) {
					if (path.contains(aspeckt)) {
						return aspeckt;
					}
				}
			}
		}
		return null;
	}

	public abstract JSONObject fetchUserData(long logId);

	/**
	 * Makes a request only when cmisRequest is non-null, not active and authtoken is non-empty;
	 * otherwise it returns false at once. The URL is the rendered template followed by the appref
	 * and setappactivated=FALSE query parameters. An HttpException from the transport is swallowed
	 * and gives false. A reply counts only when isCached() is true; its getEncoding() text is
	 * parsed as JSON, and bad JSON or a missing "licenseinfo" object also gives false.
	 */
	@Override
	public boolean storeKey(CmisStorage cmisRequest, String authtoken, String urlTemplateId, String appref, long logId) {
		boolean status = false;
		if (cmisRequest != null && !cmisRequest.isActive() && !StringUtils.isNullOrEmpty(authtoken)) {
			UrlTemplate template = new UrlTemplate(0, urlTemplateId, authtoken, false);
			String url = template.renderEntry(0, cmisRequest, cmisRequest, new Object[] { new Object() }).toString()
					+ "?appref=" + appref + "&setappactivated=FALSE";

			Map<String, String> headers = new HashMap<String, String>(10);
			if (cmisRequest.getConfig() != null && cmisRequest.getConfig().getExtraHeaders() != null) {
				// Config headers are copied first so the Cache-Control entry put after them
				// replaces any value they carry.
				headers.putAll(cmisRequest.getConfig().getExtraHeaders());
			}
			// do not cache response
			headers.put("Cache-Control", "no-store,no-cache");
			DownloadResponse response = null;
			try {
				response = cmisRequest.getConfig().getTransport().fetchUrlString(url, headers, logId);
			} catch (HttpException e) {
			}
			if (response != null && response.isCached()) {
				String info = response.getEncoding();
				EventLogger logger = getStatsManager().getWebService();
				try {
					JSONObject jsonObject = new JSONObject(info);
					status = jsonObject.getJSONObject("licenseinfo").optBoolean("lcislicensed", false);
					logger.logWithArgs(logId, 1001L, (byte) 60, (byte) 0, Boolean.valueOf(status));
				} catch (JSONException e) {
				}
			}
		}
		return status;
	}

	protected ServiceRegistry getStatsManager() {
		return getApp().getStatsManager();
	}

	/**
	 * Reads "objaddress" from the user data; null when the data or key is missing or reading
	 * fails.
	 */
	@Override
	public String getCertificate(long logId) {
		String address = null;
		JSONObject jsonObject = fetchUserData(logId);
		if (jsonObject != null && jsonObject.has("objaddress")) {
			EventLogger logger = getStatsManager().getWebService();
			try {
				address = jsonObject.getString("objaddress");
				logger.logWithArgs(logId, 1000L, (byte) 60, (byte) 0, "objaddress: " + address);
			} catch (JSONException e) {
				address = null;
			}
		}
		return address;
	}

	/**
	 * Reads "emailaddress" from the first entry of the "udemailinformation" array only; a missing
	 * or empty array, or a first entry without that key, gives null.
	 */
	@Override
	public String getPrivateKey(long logId) {
		String emailAddress = null;
		JSONArray array = getEmailInformation(logId);
		if (array != null && array.length() > 0) {
			EventLogger logger = getStatsManager().getWebService();
			try {
				JSONObject pictureObj = array.getJSONObject(0);
				emailAddress = pictureObj.getString("emailaddress");
				logger.logWithArgs(logId, 1000L, (byte) 60, (byte) 0, "emailaddress: " + emailAddress);
			} catch (JSONException e) {
				emailAddress = null;
			}
		}
		return emailAddress;
	}

	/**
	 * Reads "udfirstname" from the user data; null when absent or unreadable.
	 */
	@Override
	public String getTrustStore(long logId) {
		String firstname = null;
		JSONObject jsonObject = fetchUserData(logId);
		if (jsonObject != null && jsonObject.has("udfirstname")) {
			EventLogger logger = getStatsManager().getWebService();
			try {
				firstname = jsonObject.getString("udfirstname");
				logger.logWithArgs(logId, 1000L, (byte) 60, (byte) 0, "firstname: " + firstname);
			} catch (JSONException e) {
				firstname = null;
			}
		}
		return firstname;
	}

	/**
	 * Reads "udsurname" from the user data; null when absent or unreadable.
	 */
	@Override
	public String getCertStore(long logId) {
		String sureName = null;
		JSONObject jsonObject = fetchUserData(logId);
		if (jsonObject != null && jsonObject.has("udsurname")) {
			EventLogger logger = getStatsManager().getWebService();
			try {
				sureName = jsonObject.getString("udsurname");
				logger.logWithArgs(logId, 1000L, (byte) 60, (byte) 0, "surname: " + sureName);
			} catch (JSONException e) {
				sureName = null;
			}
		}
		return sureName;
	}

	/**
	 * Returns the "udemailinformation" array, or null when the data is null, lacks the key or
	 * holds a non-array value there.
	 */
	public JSONArray getEmailInformation(long logId) {
		JSONArray jsonArray = null;
		JSONObject jsonObject = fetchUserData(logId);
		if (jsonObject != null && jsonObject.has("udemailinformation")) {
			try {
				jsonArray = jsonObject.getJSONArray("udemailinformation");
			} catch (JSONException e) {
			}
		}
		return jsonArray;
	}

	/**
	 * Returns the "udfeatures" array, or null on the same conditions as getEmailInformation.
	 */
	public JSONArray getFeatures(long logId) {
		JSONArray jsonArray = null;
		JSONObject jsonObject = fetchUserData(logId);
		if (jsonObject != null && jsonObject.has("udfeatures")) {
			try {
				jsonArray = jsonObject.getJSONArray("udfeatures");
			} catch (JSONException e) {
			}
		}
		return jsonArray;
	}

	/**
	 * Result of the latest getAspects call; it is kept between calls and only replaced when the
	 * scan reaches an entry that assigns it, so a call that assigns nothing returns the earlier
	 * value.
	 */
	private String[] features = null;

	/**
	 * Scans "udfeatures" for the first entry whose "uffeatureid" equals "aspect", copies its
	 * "ufadditionalfeatureinfo" values as strings and stops. Entries before it that have an empty
	 * id or are not objects set features to null, and the scan continues. Example:
	 * [{"uffeatureid":""}, {"uffeatureid":"aspect","ufadditionalfeatureinfo":["x","y"]}] gives
	 * ["x","y"].
	 */
	public String[] getAspects(long logId) {
		JSONArray array = getFeatures(logId);
		if (array != null && array.length() > 0) {
			for (int index = 0; index < array.length(); index++) {
				try {
					JSONObject featuresObj = array.getJSONObject(index);
					String featureid = featuresObj.optString("uffeatureid");
					if (!StringUtils.isNullOrEmpty(featureid)) {
						if (featureid.equals("aspect")) {
							try {
								JSONArray infoArray = featuresObj.getJSONArray("ufadditionalfeatureinfo");
								// An empty info array leaves features as it was.
								if (infoArray != null && infoArray.length() > 0) {
									features = new String[infoArray.length()];
									for (int idx = 0; idx < infoArray.length(); idx++) {
										features[idx] = infoArray.optString(idx);
									}
								}
							} catch (JSONException e) {
								features = null;
							}
							break;
						}
					} else {
						features = null;
					}
				} catch (JSONException e) {
					features = null;
				}
			}
		}
		return features;
	}

	/**
	 * Result of the latest getSignCertificate call, kept between calls in the same way as
	 * features.
	 */
	private String baseTypeFolder;

	/**
	 * Finds the "basetypefolder" feature and takes its info value only when that array has exactly
	 * one element; with any other length the previous baseTypeFolder is kept and is still logged.
	 */
	@Override
	public String getSignCertificate(long logId) {
		JSONArray array = getFeatures(logId);
		if (array != null && array.length() > 0) {
			for (int index = 0; index < array.length(); index++) {
				try {
					JSONObject featuresObj = array.getJSONObject(index);
					String featureid = featuresObj.optString("uffeatureid");
					if (!StringUtils.isNullOrEmpty(featureid)) {
						if (featureid.equals("basetypefolder")) {
							EventLogger logger = getStatsManager().getWebService();
							try {
								JSONArray infoArray = featuresObj.getJSONArray("ufadditionalfeatureinfo");
								if (infoArray != null && infoArray.length() == 1) {
									baseTypeFolder = infoArray.optString(0);
								}
								logger.logWithArgs(logId, 1000L, (byte) 60, (byte) 0, "basetypefolder: " + baseTypeFolder);
							} catch (JSONException e) {
								baseTypeFolder = null;
							}
							break;
						}
					} else {
						baseTypeFolder = null;
					}
				} catch (JSONException e) {
					baseTypeFolder = null;
				}
			}
		}
		return baseTypeFolder;
	}
}
