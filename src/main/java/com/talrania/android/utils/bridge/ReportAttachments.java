/*
 * Builds telemetry attachments and build records for problem reports: a plain-text dump of device,
 * build, memory and process details, and JPEG screenshots taken from a bitmap, an activity's
 * window or images loaded for a URI. systemInfoAttachment feeds the map from collectSystemInfo
 * into StringUtils.mapToString, and uriAttachments passes each bitmap from ImageLoader.capture
 * through screenshotAttachment. Exceptions while encoding or wrapping an attachment are swallowed
 * and yield null, which uriAttachments drops from its list. addBuildInfo logs separately through
 * Telemetry instead of returning an attachment.
 */
package com.talrania.android.utils.bridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.StringBuilderPrinter;
import android.view.View;

import com.app.telemetry.Attachment;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.ReflectionUtils;
import com.talrania.android.utils.common.ImageLoader;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.activities.ActionBarUtils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportAttachments
{
	private static final Log2 log = Log2.getLogger(ReportAttachments.class);

	/**
	 * JPEG output goes with the quality of 60 in screenshotAttachment and the "image/jpg" content
	 * type set there.
	 */
	private static final Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

	/**
	 * Only the formatting and attachment construction are guarded, so an exception inside
	 * collectSystemInfo reaches the caller, while one during formatting returns null.
	 */
	public static Attachment systemInfoAttachment(Context context) {
		Attachment attach = null;
		HashMap<String, String> info = collectSystemInfo(context);
		if (info != null) {
			try {
				String report = StringUtils.mapToString(info, true, true);
				attach = new Attachment("system_information.txt", "text/plain", report.getBytes());
			} catch (Exception ignored) {}
		}
		return attach;
	}

	/**
	 * Quality 60 is on the 0 to 100 scale of Bitmap.compress; a null bitmap or any exception
	 * returns null, and a null or empty entry falls back to "screenshot.jpg".
	 */
	public static Attachment screenshotAttachment(Bitmap bmp, String entry) {
		Attachment attach = null;
		if (bmp != null) {
			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bmp.compress(format, 60, stream);
				byte[] image = stream.toByteArray();
				if (StringUtils.isNullOrEmpty(entry)) {
					entry = "screenshot" + ".jpg";
				}
				attach = new Attachment(entry, "image/jpg", image);
			} catch (Exception ignored) {}
		}
		return attach;
	}

	protected static BaseApplication getApplication() {
		return BaseApplication.getInstance();
	}

	/**
	 * Yields one attachment captured from the window's decor view, added as returned by
	 * Telemetry.captureScreenshot without a null check, or an empty list for a null activity.
	 */
	public static ArrayList<Attachment> activityScreenshots(Activity activity) {
		ArrayList<Attachment> list = new ArrayList<Attachment>();
		if (list == null || list.isEmpty()) {
			if (activity != null) {
				View view = activity.getWindow().getDecorView();
				list.add(Telemetry.captureScreenshot(view));
			}
		}
		return list;
	}

	/**
	 * When the URI has a last path segment every bitmap gets that same name; otherwise names count
	 * from 1, so the third bitmap becomes "screenshot_3.jpg". Bitmaps whose compression fails are
	 * left out, so the list can be shorter than the capture.
	 */
	public static ArrayList<Attachment> uriAttachments(Uri uri, Activity activity) {
		ArrayList<Attachment> list = new ArrayList<Attachment>();
		String entry = null;
		if (uri != null) {
			entry = uri.getLastPathSegment();
		}
		List<Bitmap> screens = ImageLoader.capture(uri, activity, false);
		if (screens != null && !screens.isEmpty()) {
			int size = screens.size();
			for (int i = 0; i < size; ++i) {
				Bitmap bmp = screens.get(i);
				String name = entry;
				if (StringUtils.isNullOrEmpty(entry)) {
					name = "screenshot_" + (i + 1) + ".jpg";
				}
				Attachment attach = screenshotAttachment(bmp, name);
				if (attach != null) {
					list.add(attach);
				}
			}
		}
		return list;
	}

	/**
	 * Logs five triples under the given id, each with 0L as first argument; nothing is logged for
	 * a null or empty id.
	 */
	public static void addBuildInfo(String id) {
		if (!StringUtils.isNullOrEmpty(id)) {
			Telemetry.logTripleFull(0L, id, "Version Name", getApplication().getVersionName());
			Telemetry.logTripleFull(0L, id, "Version Code", String.valueOf(getApplication().getVersionCode()));
			Telemetry.logTripleFull(0L, id, "Build MODEL", Build.MODEL);
			Telemetry.logTripleFull(0L, id, "Build DEVICE", Build.DEVICE);
			Telemetry.logTripleFull(0L, id, "Build SDK", ""+Build.VERSION.SDK_INT);
		}
	}

	public static String getActivityInfo(Activity activity) {
		return ActionBarUtils.getTitleText(activity);
	}

	/**
	 * Keys from the ApplicationInfo dump carry an "ApplicationInfo_" prefix; the fixed keys added
	 * afterwards overwrite any equal key, and a null context returns an empty map.
	 */
	private static HashMap<String, String> collectSystemInfo(Context context) {
		HashMap<String, String> info = new HashMap<String, String>();
		if (context != null) {
			ApplicationInfo app = context.getApplicationInfo();
			StringBuilder dump = new StringBuilder();
			app.dump(new StringBuilderPrinter(dump), "");
			String dumpStr = dump.toString();
			if (!StringUtils.isNullOrEmpty(dumpStr)) {
				// Turning spaces into newlines splits lines holding several "name=value" pairs
				// into single tokens; a token with no '=' or more than one is skipped, so "a=b"
				// becomes key "ApplicationInfo_a" with value "b".
				dumpStr = dumpStr.replace(" ", "\n");
				List<String> strs = StringUtils.split(dumpStr, "\n");
				if (strs != null) {
					for (String str : strs) {
						if (!StringUtils.isNullOrEmpty(str)) {
							String[] values = str.split("=");
							if (values != null && values.length == 2) {
								String key = "ApplicationInfo_" + values[0];
								String val = values[1];
								info.put(key, val);
							}
						}
					}
				}
			}
			info.put("External Storage Emulated", Boolean.toString(Environment.isExternalStorageEmulated()));
			info.put("External Storage Removable", Boolean.toString(Environment.isExternalStorageRemovable()));
			info.put("Build Board", Build.BOARD);
			info.put("Build BOOTLOADER", Build.BOOTLOADER);
			info.put("Build BRAND", Build.BRAND);
			info.put("Build CPU_ABI", Build.CPU_ABI);
			info.put("Build CPU_ABI2", Build.CPU_ABI2);
			info.put("Build DEVICE", Build.DEVICE);
			info.put("Build DISPLAY", Build.DISPLAY);
			info.put("Build FINGERPRINT", Build.FINGERPRINT);
			info.put("Build HARDWARE", Build.HARDWARE);
			info.put("Build HOST", Build.HOST);
			info.put("Build ID", Build.ID);
			info.put("Build MANUFACTURER", Build.MANUFACTURER);
			info.put("Build MODEL", Build.MODEL);
			info.put("Build PRODUCT", Build.PRODUCT);
			info.put("Build RADIO", Build.getRadioVersion());
			info.put("Build SERIAL", Build.SERIAL);
			info.put("Build TAGS", Build.TAGS);
			info.put("Build TYPE", Build.TYPE);
			info.put("Build USER", Build.USER);
			info.put("Build VERSION CODENAME", Build.VERSION.CODENAME);
			info.put("Build VERSION INCREMENTAL", Build.VERSION.INCREMENTAL);
			info.put("Build VERSION RELEASE", Build.VERSION.RELEASE);
			info.put("Build VERSION SDK_INT", ""+Build.VERSION.SDK_INT);
			ActivityManager activity = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
			activity.getMemoryInfo(mem);
			info.put("Memory Available", "" + mem.availMem);
			info.put("Memory Threshold", "" + mem.threshold);
			info.put("Memory Is Low Memory", "" + mem.lowMemory);
			long total = 0L;
			// totalMem is read via reflection; failures leave it at 0
			try {
				Field fld = mem.getClass().getDeclaredField("totalMem");
				total = (Long) ReflectionUtils.getFieldValue(fld, mem);
			} catch (Exception ignored) {}
			// A zero total, whether read as zero or left by a failed read, is not recorded.
			if (total > 0L) {
				info.put("Memory Total", String.valueOf(total));
			}
			List<ActivityManager.RunningAppProcessInfo> def = activity.getRunningAppProcesses();
			List<String> processes = new ArrayList<String>();
			if (def != null) {
				for (ActivityManager.RunningAppProcessInfo proc : def) {
					String name = proc.processName;
					processes.add(name);
				}
				int size = processes.size();
				for (int i = 0; i < size; ++i) {
					String name = processes.get(i);
					// Both numbers are padded to three characters, so the second of 12 processes
					// gets key "Running Processes [  2/ 12]" and each name keeps a distinct key.
					String key = String.format("Running Processes [%3d/%3d]", i + 1, size);
					info.put(key, name);
				}
			}
		}
		return info;
	}
}
