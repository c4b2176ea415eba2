package com.talrania.android.utils.common;

import android.content.Context;
import android.text.format.DateUtils;

import com.talrania.android.utils.cmis.document.CmisEntry;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Convenient date format routines
 * 
 */
public abstract class DateFormats {
	/**
	 * Format a timestamp
	 */
	public static String formatMillis(Context context, long millis) {
		return DateUtils.formatDateTime(context, millis,
				DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
	}

	/**
	 * Format a date
	 */
	public static String formatDate(Context context, Date date) {
		// A null date is shown as "-" instead of throwing.
		return date != null ? formatMillis(context, date.getTime()) : "-";
	}
	
	/**
	 * Format an item's date
	 */
	public static String formatItemDate(Context context, CmisEntry item) {
		return item.getModifiedDate() != null ? formatMillis(context,
				item.getModifiedDate().getTime()) : "-";
	}

	/**
	 * formats a date in HTTP format:<br/>
	 * 'EEE, dd MMM yyyy HH:mm:ss zzz'
	 * 
	 * @param date
	 *            date to format
	 * @throws IllegalArgumentException
	 *             if date is null
	 */
	public static String formatHttpDate(Date date) {
		return formatDateWithPattern(date, "EEE, dd MMM yyyy HH:mm:ss zzz");
	}

	/**
	 * Gets a cached formatter for the specified pattern and formats the date.
	 * 
	 * @throws IllegalArgumentException
	 *             if pattern or date is null
	 */
	public static String formatDateWithPattern(Date date, String pattern) {
		if (date == null)
			throw new IllegalArgumentException("date is null");

		if (pattern == null)
			throw new IllegalArgumentException("pattern is null");

		return SimpleDateFormatCache.getFormat(pattern).format(date);
	}

	/**
	 * Format an item's altDate
	 */
	public static String formatItemAltDate(Context context, CmisEntry item) {
		return item.getCreationDate() != null ? formatMillis(context,
				item.getCreationDate().getTime()) : "-";
	}

	/**
	 * Format a datetime to short
	 */
	public static String formatDateTimeShort(Context context, Date date) {
		// The date must not be null.
		return DateUtils.formatDateTime(context, date.getTime(),
				DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME);
	}

	/**
	 * Cache of SimpleDateFormatters for current thread, using SoftReferences.
	 * 
	 */
	final static class SimpleDateFormatCache {

		/**
		 * Thread local for caching SoftReferences of formatters map.
		 */
		private static final ThreadLocal<SoftReference> formatters = new ThreadLocal() {
			protected SoftReference<Map> createMap() {
				Map<String, SimpleDateFormat> formattersForThread = new HashMap<String, SimpleDateFormat>();
				return new SoftReference<Map>(formattersForThread);
			}

			@Override
			protected Object initialValue() {
				return createMap();
			}

		};

		public static SimpleDateFormat getFormat(String pattern) {
			Map cache = (Map) formatters.get().get();
			if (cache == null) {
				cache = new HashMap<String, SimpleDateFormat>();
				formatters.set(new SoftReference<Map>(cache));
			}

			SimpleDateFormat ret = (SimpleDateFormat) cache.get(pattern);
			if (ret == null) {
				// Locale.US and GMT keep day and month names and the zone the same on every
				// device, as HTTP dates require.
				ret = new SimpleDateFormat(pattern, Locale.US);
				ret.setTimeZone(TimeZone.getTimeZone("GMT"));
				cache.put(pattern, ret);
			}
			// The formatter is reused by later calls on this thread, so callers must not change
			// its zone or pattern.
			return ret;
		}
	}

}
