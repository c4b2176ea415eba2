/*
 * Parses a search service reply into a list of items. The result field may hold one object or an
 * array of objects. Each object becomes a MobileAppSearchResult when its "_" field names that
 * type, otherwise a plain SearchResultItem, and objects that fail to parse are dropped. getResults
 * returns null when nothing was parsed.
 */
package com.talrania.android.utils.webservice;

import com.talrania.android.utils.cmis.atom.WorkspaceParser;
import com.talrania.android.utils.common.StringUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResults implements Serializable {

	private List<SearchResultItem> results = null;

	public SearchResults(JSONObject data) {
		// search service result
		if (!addResult(data.optJSONObject("result"), 1)) {
			JSONArray objects = data.optJSONArray("result");
			if (objects != null) {
				int size = objects.length();
				for (int i = 0; i < size; i++) {
					// Array entries that are not objects arrive as null and are skipped by
					// addResult.
					addResult(objects.optJSONObject(i), size);
				}
			}
		}
	}

	/**
	 * size only sets the initial capacity of the list, which is created when the first item
	 * parses.
	 */
	private boolean addResult(JSONObject objObject, int size) {
		SearchResultItem item = null;
		if (objObject != null) {
			String objType = objObject.optString("_", "");
			if (objType.equals("MobileAppSearchResult")) {
				item = MobileAppSearchResult.parseMobileAppResult(objObject);
			} else {
				item = SearchResultItem.parseBase(objObject);
			}
			if (item != null) {
				if (results == null) {
					results = new ArrayList<SearchResultItem>(size);
				}
				results.add(item);
			}
		}
		return false;
	}

	public List<SearchResultItem> getResults() {
		return results;
	}

	public static class SearchResultItem extends ObjectInfo {
		protected SearchResultItem() {
		}

		protected static SearchResultItem parseBase(JSONObject objObject) {
			SearchResultItem result = new SearchResultItem();
			// Returns null when populateFromJson signals failure by returning null.
			return populateFromJson(result, objObject) == null ? null : result;
		}
	}

	public static class MobileAppSearchResult extends SearchResultItem {
		private String baseType;
		private String objectType;
		private String objectClassName;
		private Date changedDate;
		private String changedBy;
		private String teamRoom;
		private String encryption = null;
		private String encryptionName = null;
		private long contentSize;
		private String icon;

		protected MobileAppSearchResult() {
		}

		private void setContentSize(long value) {
			contentSize = value;
		}

		private void setChangedDate(Date value) {
			changedDate = value;
		}

		protected static MobileAppSearchResult parseMobileAppResult(JSONObject objObject) {
			MobileAppSearchResult result = new MobileAppSearchResult();
			// The base fields are filled first; if that fails, the whole item is null.
			if (populateFromJson(result, objObject) == null) {
				return null;
			}
			String value = objObject.optString("cmisbasetype", null);
			String objectType = objObject.optString("cmisobjecttype", null);
			String objectClassName = objObject.optString("objclassname", null);
			String changedBy = objObject.optString("objchangedby", null);
			String team = objObject.optString("objteamroom", null);
			String encryption = objObject.optString("contencryption", null);
			String encryptionName = objObject.optString("contencryptionname", null);
			String icon = objObject.optString("objicon", null);

			// The eight string fields are set together, and only when cmisbasetype is non-empty;
			// otherwise they all stay null even if present in the JSON.
			if (!StringUtils.isNullOrEmpty(value)) {
				result.setBaseType(value);
				result.setObjectType(objectType);
				result.setObjectClassName(objectClassName);
				result.setChangedBy(changedBy);
				result.setTeamRoom(team);
				result.setEncryption(encryption);
				result.setEncryptionName(encryptionName);
				result.setIcon(icon);
			}

			value = null;
			try {
				value = objObject.optString("objchangedat", null);
				// A missing or unparseable date leaves changedDate null.
				Date test = value == null ? null : WorkspaceParser.createDateFormat().parse(value);
				if (test != null) {
					result.setChangedDate(test);
				}
			} catch (ParseException ex) {
			}

			value = null;
			try {
				value = objObject.optString("contsize", null);
				// Long.parseLong throws NumberFormatException for null as well as for bad text, so
				// a missing or malformed contsize leaves 0; for example "2048" gives 2048 and "2
				// KB" gives 0.
				result.setContentSize(Long.parseLong(value));
			} catch (NumberFormatException ex) {
			}
			return result;
		}

		private void setBaseType(String value) {
			baseType = value;
		}

		private void setObjectType(String value) {
			objectType = value;
		}

		private void setObjectClassName(String value) {
			objectClassName = value;
		}

		private void setChangedBy(String value) {
			changedBy = value;
		}

		private void setTeamRoom(String value) {
			teamRoom = value;
		}

		private void setEncryption(String value) {
			encryption = value;
		}

		private void setEncryptionName(String value) {
			encryptionName = value;
		}

		private void setIcon(String value) {
			icon = value;
		}

		public String getBaseType() {
			return baseType;
		}

		public String getObjectType() {
			return objectType;
		}

		public String getObjectClassName() {
			return objectClassName;
		}

		public Date getChangedDate() {
			return changedDate;
		}

		public String getChangedBy() {
			return changedBy;
		}

		public String getTeamRoom() {
			return teamRoom;
		}

		public String getEncryption() {
			return encryption;
		}

		public String getEncryptionName() {
			return encryptionName;
		}

		public String getIcon() {
			return icon;
		}

		public long getContentSize() {
			return contentSize;
		}
	}
}
