package com.app.telemetry;

/**
 * One event a module declares: its description (name) and its parameter names, as Module keeps
 * and serializes them.
 */
class EventEntry {
	private final String description;
	private final String data;

	public EventEntry(String description, String data) {
		this.description = description;
		this.data = data;
	}

	public String getDescription() {
		return description;
	}

	public String getData() {
		return data;
	}
}
