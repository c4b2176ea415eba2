package com.app.telemetry;

import org.json.JSONArray;

/**
 * The logger of one module of the application: declares the module's events (logTriple) and
 * records them. An event is recorded when its level is at most the level in force for its trace
 * (for trace 0, the agent's level); level 0 is always recorded.
 */
public class EventLogger {

	private final int moduleId;

	EventLogger(int moduleId) {
		this.moduleId = moduleId;
	}

	/**
	 * Declares an event of this module: its id, its name and its parameter names separated by ';'.
	 */
	public void logTriple(int eventId, String eventName, String parameters) {
		TelemetryManager m = Telemetry.manager();
		if (m != null) {
			m.addModuleEntry(moduleId, eventId, eventName, parameters);
		}
	}

	/**
	 * Records event {@code eventId} of this module in the trace; type tells enter (1), leave (2)
	 * and the like, args are the event's parameters.
	 */
	public void log(long trace, long eventId, byte level, byte type, Object... args) {
		TelemetryManager m = Telemetry.manager();
		if (m == null || moduleId < 0) {
			return;
		}
		Byte traced = trace != 0 ? m.getByte(trace) : null;
		byte threshold = traced != null ? traced : m.getLogLevel();
		if (level > threshold) {
			return;
		}
		JSONArray event = m.createEvent(Telemetry.MODULE_EVENT, trace);
		event.put(moduleId);
		event.put(eventId);
		event.put(type);
		if (args != null) {
			for (Object arg : args) {
				event.put(String.valueOf(arg));
			}
		}
		m.queueEvent(event);
	}

	public void logWithArgs(long trace, long eventId, byte level, byte type, Object... args) {
		log(trace, eventId, level, type, args);
	}
}
