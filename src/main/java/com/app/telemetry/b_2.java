package com.app.telemetry;

/**
 * An event logger as some callers hold it (short names): a(...) is EventLogger.log.
 */
public interface b_2 {
	void a(long trace, long eventId, byte level, byte type, Object... args);
}
