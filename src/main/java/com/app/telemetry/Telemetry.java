package com.app.telemetry;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The telemetry agent's entry point: traces (logText/logBytes ... end), the context token that
 * carries a trace to another thread (readBytes), module loggers (getLogger), feedback reports
 * (logEvent/logTripleFull/attach) and the collector target. Every member is static, so callers may
 * also reach them through getInstance(). Until registerLoggerFor hands over the application there
 * is no agent: traces are 0 and nothing is recorded.
 */
public final class Telemetry {

	/** blockIds of the queued events */
	static final short TRACE_START = 1;
	static final short TRACE_END = 2;
	static final short MODULE_EVENT = 3;
	static final short REPORT = 4;
	static final short REPORT_VALUE = 5;
	static final short SYNC_MARK = 6;

	private static final Telemetry instance = new Telemetry();
	private static volatile TelemetryManager manager;
	private static Application application;
	/** a target registered before the agent exists, applied when it is made */
	private static Uri pendingUri;
	/** the collector url last registered */
	private static Uri targetUri;
	private static Sender pendingSender;

	private Telemetry() {
	}

	public static Telemetry getInstance() {
		return instance;
	}

	static TelemetryManager manager() {
		return manager;
	}

	/**
	 * Makes the agent if an application is known and it does not exist yet.
	 */
	public static synchronized void ensureInitialized() {
		if (manager == null && application != null) {
			TelemetryManager created = new TelemetryManager(application);
			if (pendingUri != null || pendingSender != null) {
				created.setTarget(pendingUri, pendingSender);
			}
			manager = created;
		}
	}

	/**
	 * Sets the collector url and the sender. An empty url stops sending, a null one keeps the
	 * target; a url that is not http(s) is refused with IllegalArgumentException.
	 */
	public static synchronized void registerLogger(String url, Sender sender) {
		// no url (the configuration needs no reload): the target stays
		Uri uri = url == null ? targetUri : null;
		if (url != null && url.length() > 0) {
			uri = Uri.parse(url);
			String scheme = uri.getScheme();
			if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
				throw new IllegalArgumentException("not a collector url: " + url);
			}
		}
		targetUri = uri;
		if (manager != null) {
			manager.setTarget(uri, sender);
		} else {
			pendingUri = uri;
			pendingSender = sender != null ? sender : pendingSender;
		}
	}

	public static void registerLoggerFor(Application app, String url, Sender sender) {
		synchronized (Telemetry.class) {
			if (application == null) {
				application = app;
			}
		}
		registerLogger(url, sender);
		ensureInitialized();
	}

	/**
	 * Names the application to the collector (name, id, tier name, tier id); sending starts only
	 * after this.
	 */
	public static void logEvent(String applicationName, String applicationId, String tierName, String tierId) {
		TelemetryManager m = manager;
		if (m != null) {
			m.configure(applicationName, applicationId, tierName, tierId);
		}
	}

	/**
	 * Records a feedback report: who sent it, its key and its message.
	 */
	public static void logEvent(long parent, String user, String reportKey, String message) {
		record(REPORT, parent, reportKey, user, message);
	}

	/**
	 * Records one named value of the report with the given key.
	 */
	public static void logTripleFull(long parent, String reportKey, String name, String value) {
		record(REPORT_VALUE, parent, reportKey, name, value);
	}

	/**
	 * Queues an attachment for the report with the given key.
	 */
	public static void attach(String reportKey, Attachment attachment) {
		TelemetryManager m = manager;
		if (m != null && attachment != null) {
			attachment.setReportKey(reportKey);
			m.addContent(attachment);
		}
	}

	/**
	 * Draws the view into a JPEG attachment; null if the view has no size.
	 */
	public static Attachment captureScreenshot(View view) {
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
		bitmap.recycle();
		return new Attachment("screenshot.jpg", "image/jpeg", out.toByteArray());
	}

	/**
	 * Starts a send cycle now.
	 */
	public static void flush() {
		TelemetryManager m = manager;
		if (m != null) {
			m.schedule();
		}
	}

	public static EventLogger getLogger(String name) {
		TelemetryManager m = manager;
		return new EventLogger(m != null ? m.registerModule(name) : -1);
	}

	/**
	 * Opens a trace under a text (user, session, ...); the filters matching the text set how much
	 * is recorded in it. Returns the trace id, 0 when there is no agent.
	 */
	public static long logText(long parent, String text) {
		TelemetryManager m = manager;
		if (m == null) {
			return 0L;
		}
		JSONArray hits = new JSONArray();
		byte level = m.applyFilters(text, hits);
		return start(m, parent, level, text, hits);
	}

	/**
	 * Opens a trace that continues the one a token from readBytes stands for, usually on another
	 * thread. A null or short token opens a trace at the agent's level.
	 */
	public static long logBytes(long parent, byte[] token) {
		TelemetryManager m = manager;
		if (m == null) {
			return 0L;
		}
		if (token == null || token.length < 9) {
			return start(m, parent, m.getLogLevel(), null, null);
		}
		ByteBuffer buffer = ByteBuffer.wrap(token);
		long origin = buffer.getLong();
		byte level = buffer.get();
		return start(m, parent, (byte) Math.max(level, m.getLogLevel()), origin, null);
	}

	private static long start(TelemetryManager m, long parent, byte level, Object origin, JSONArray hits) {
		long id = m.nextThreadId();
		Byte parentLevel = parent != 0 ? m.getByte(parent) : null;
		m.putByte(id, level);
		if (parentLevel != null) {
			m.putByte(id, parentLevel);
		}
		if (m.getByte(id) > 0) {
			JSONArray event = m.createEvent(TRACE_START, id);
			event.put(parent);
			event.put(origin == null ? JSONObject.NULL : origin);
			event.put(hits == null ? new JSONArray() : hits);
			m.queueEvent(event);
		}
		return id;
	}

	/**
	 * The token of an open trace (its id and level), for logBytes; null for 0 or an ended trace.
	 */
	public static byte[] readBytes(long id) {
		TelemetryManager m = manager;
		Byte level = (m != null && id != 0) ? m.getByte(id) : null;
		if (level == null) {
			return null;
		}
		return ByteBuffer.allocate(9).putLong(id).put(level).array();
	}

	/**
	 * Closes a trace.
	 */
	public static void end(long id) {
		TelemetryManager m = manager;
		if (m == null || id == 0) {
			return;
		}
		Byte level = m.getByte(id);
		m.removeByte(id);
		if (level != null && level > 0) {
			m.queueEvent(m.createEvent(TRACE_END, id));
		}
	}

	/**
	 * Records the sync mark the server sent back for a trace.
	 */
	public static void logBinary(long id, byte[] data) {
		TelemetryManager m = manager;
		Byte level = (m != null && id != 0) ? m.getByte(id) : null;
		if (level != null && level > 0 && data != null) {
			JSONArray event = m.createEvent(SYNC_MARK, id);
			event.put(Base64.encodeToString(data, Base64.NO_WRAP));
			m.queueEvent(event);
		}
	}

	private static void record(short kind, long parent, String reportKey, String first, String second) {
		TelemetryManager m = manager;
		if (m != null) {
			JSONArray event = m.createEvent(kind, parent);
			event.put(reportKey);
			event.put(first == null ? "" : first);
			event.put(second == null ? "" : second);
			m.queueEvent(event);
		}
	}
}
