package com.app.telemetry;

/**
 * Telemetry under the short names some callers use: a() is getInstance, a(long, String) logText,
 * a(long, byte[]) logBytes, a(long) readBytes and b(long) end.
 */
public final class a_2 {
	private static final a_2 instance = new a_2();

	private a_2() {
	}

	public static a_2 a() {
		Telemetry.getInstance();
		return instance;
	}

	public static long a(long parent, String text) {
		return Telemetry.logText(parent, text);
	}

	public static long a(long parent, byte[] token) {
		return Telemetry.logBytes(parent, token);
	}

	public static byte[] a(long id) {
		return Telemetry.readBytes(id);
	}

	public static void b(long id) {
		Telemetry.end(id);
	}
}
