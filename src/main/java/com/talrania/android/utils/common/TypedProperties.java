package com.talrania.android.utils.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TypedProperties extends Properties implements Serializable {

	/**
	 * Unparsable values fall back to the default. For example, "12 " with a trailing space fails,
	 * because parseInt does not trim.
	 */
	public int getInt(String key, int defaultValue) {
		int ret = defaultValue;
		String value = getProperty(key);
		if (value != null) {
			try {
				ret = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				// keep default
			}
		}
		return ret;
	}

	public long getLong(String key, long defaultValue) {
		long ret = defaultValue;
		String value = getProperty(key);
		if (value != null) {
			try {
				ret = Long.parseLong(value);
			} catch (NumberFormatException e) {
				// keep default
			}
		}
		return ret;
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defaultvalue) {
		String ret = defaultvalue;
		String value = getProperty(key);
		if (value != null) {
			ret = value;
		}
		return ret;
	}

	/**
	 * Parses the property and splits at commas (,), semicolons (;), tabs (\t)
	 * or newlines if found and returns the trimmed, non-empty items in a
	 * list<br/>
	 * 
	 * If property at given key is empty an empty list is returned.<br/>
	 * If property is not set defaultValue is returned as a list, or null if
	 * defaultValue is null.
	 * 
	 * @param key
	 *            key string of the property
	 * @param defaultValue
	 *            items returned if property is not set
	 */
	public List<String> getStringList(String key, String[] defaultValue) {
		String strList = getProperty(key);
		if (strList != null) {// really there is something
			// split separated by comma, semicolon, tab or newline
			final String[] arr = strList.split("[\n,;\t]");
			List<String> list = new ArrayList<String>(arr.length);
			for (String s : arr) {
				if (s != null && s.trim().length() > 0) {
					list.add(s.trim());
				}
			}
			return list;
		}
		if (defaultValue != null) {
			// Arrays.asList is fixed-size and backed by the caller's array, so add and remove
			// throw.
			return Arrays.asList(defaultValue);
		} else {
			return null;
		}
	}

	/**
	 * Parses the property and returns all int values. Values must be separated
	 * by comma, tab, semicolon or newline if found.<br/>
	 * If property is not set defaultValue is returned.
	 * 
	 * @param key
	 *            key string of the property
	 * @param defaultValue
	 *            returned if property is not set
	 * @throws NumberFormatException
	 *             if an item is empty or not a number
	 */
	public int[] getIntArray(String key, int[] defaultValue) {
		String strList = getProperty(key);
		if (strList != null) {// really there is something
			// split separated by comma, semicolon, tab or newline
			final String[] arr = strList.split("[\n,;\t]");
			// Unlike getStringList, an empty item throws. "1,,2" and an empty property both fail.
			// "1,2," gives [1, 2] because split drops trailing empty strings.
			final int[] intArr = new int[arr.length];

			int posPut = 0;
			for (String s : arr) {
				if (s != null && s.trim().length() > 0) {
					int val = Integer.parseInt(s.trim());
					intArr[posPut++] = val;
				} else {
					throw new NumberFormatException();
				}
			}
			return intArr;
		}
		return defaultValue;
	}

	public int[] getIntArray(String key) {
		return getIntArray(key, null);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		final boolean ret;
		String value = getProperty(key);
		if (value != null) {
			// Only "1" or "true" in any case count as true; "yes" gives false, not the default.
			ret = value.equals("1") || value.equalsIgnoreCase("true");
		} else {
			ret = defaultValue;
		}
		return ret;
	}


	public List<String> getStringList(String key) {
		return getStringList(key, null);
	}

	@Override
	public String toString() {

		// Assumes about 50 characters per entry as a starting capacity.
		StringBuilder b = new StringBuilder(this.size() * 50);
		b.append(getClass().getSimpleName()).append(" (").append(this.size())
				.append("):\n");
		for (Map.Entry e : this.entrySet()) {
			b.append(e.getKey()).append(": ").append(e.getValue())
					.append('\n');
		}
		return b.toString();
	}
}
