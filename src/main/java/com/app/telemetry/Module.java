/*
 * Holds one module with a numeric id, a name and events ordered by timestamp, and converts it to
 * and from a JSON array of the form [id, name, [[time, description, data?], ...]], which is how
 * modules are sent in reports and stored in the cache.
 */
package com.app.telemetry;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

class Module {
	private Map<Long, EventEntry> events;
	private int id;
	private String name;
	
	public Module(int id, String name) {
		this.id = id;
		this.name = name;
		// The map is keyed by time, so a second event with the same timestamp replaces the first.
		this.events = new TreeMap<Long,EventEntry>();
	}
	
	public Module(JSONArray json) {
		this.events = new TreeMap<Long,EventEntry>();

		// Parsing stops at the first malformed element; events read before it are kept, and id or
		// name may keep their defaults.
		try {
			this.id = json.getInt(0);
			this.name = json.getString(1);
			JSONArray events = json.optJSONArray(2);
			if (events != null) {
				for (int i=0; i<events.length(); ++i) {
					JSONArray event = events.getJSONArray(i);
					long time = event.getLong(0);
					String description = event.getString(1);
					String data = event.optString(2, null);
					
					this.events.put(time, new EventEntry(description, data));
				}
			}
		} catch(JSONException e) {
			
		}
	}
	
	public synchronized JSONArray toJson() {
		JSONArray result = new JSONArray();
		result.put(id);
		result.put(name);
		// The events element is left out when there are none, which the parsing constructor
		// accepts through optJSONArray.
		if (!events.isEmpty()) {
			JSONArray list = new JSONArray();
			result.put(list);
			for (Map.Entry<Long, EventEntry> entry: events.entrySet()) {
				JSONArray piece = new JSONArray();
				list.put(piece);
				piece.put(entry.getKey());
				piece.put(entry.getValue().getDescription());
				if (entry.getValue().getData() != null) {
					piece.put(entry.getValue().getData());
				}
			}
		}
		
		return result;
	}
	

	public synchronized void addEvent(Long time, String description, String data) {
		this.events.put(time, new EventEntry(description, data));
	}
	
	public String getName() {
		return name;
	}
	
	public int getId() {
		return id;
	}
}
