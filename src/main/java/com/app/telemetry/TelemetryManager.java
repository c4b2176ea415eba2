/*
 * Collects events, modules, filter values and attachments in memory, and a single-thread executor
 * flushes them to a collector every 60 seconds or whenever schedule() is called. Each run sends a
 * JSON report once the agent is configured and the target can send, then at most one attachment,
 * and rewrites a cache file in the app cache directory when the state has changed. The cache is
 * read back by the first task queued on the same executor. Collector responses replace the
 * sessions, log level and guid that applyFilters and the reports use. Memory-trim callbacks drop
 * queued events when they cannot be sent.
 */
package com.app.telemetry;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class TelemetryManager implements ComponentCallbacks2, Runnable {
	/**
	 * Per-thread byte values, guarded by locking the map itself rather than the manager.
	 */
	private Map<Long, Byte> byteValues;
	/**
	 * Incremented once per created event and stored in the cache, so the sequence continues after
	 * a restart.
	 */
	private AtomicLong logicalClock;
	private AtomicLong threadId;
	private String guid;
	private String procId;
	private String applicationName;
	private String applicationId;
	private String applicationTierId;
	private String applicationTierName;
	/**
	 * Next module id to hand out; after a cache load it is one past the largest stored id.
	 */
	private int moduleCount;
	/**
	 * Array of session objects with "filters", "id" and "level" keys, replaced by collector
	 * responses and read by applyFilters.
	 */
	private JSONArray sessions;
	private int failureCount;
	private boolean sendSucceeded;
	/**
	 * Time of the last full report; zero forces the next report to be full, which is why every
	 * module, target or configuration change resets it.
	 */
	private long lastSendTime;
	private byte logLevel;
	/**
	 * Until configure() is called, no report is sent and no cache is written.
	 */
	private boolean configured;
	private SendTarget target;
	private File cacheDir;
	/**
	 * Set whenever state changes; the worker rewrites the cache while it is true, and buildState
	 * clears it.
	 */
	private boolean dirty;
	private Map<Integer, Module> modules;
	private Map<String,String> filterValues;
	/**
	 * Filled from any thread; the worker moves it in batches of at most 500 into sendEvents.
	 */
	private ConcurrentLinkedQueue<JSONArray> events;
	/**
	 * The batch being sent; it is kept after a failed send so the same batch is retried.
	 */
	private LinkedList<JSONArray> sendEvents; 
	private ConcurrentLinkedQueue<Attachment> contents;
	/**
	 * Asks the worker to discard sendEvents at the end of its next run.
	 */
	private volatile boolean clearPending;
	/**
	 * A single thread, so cache loading, periodic runs and scheduled runs execute one after
	 * another.
	 */
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	
	public TelemetryManager(Application application) {
		this.byteValues = new TreeMap<Long,Byte>();
		this.logicalClock = new AtomicLong(0);
		this.threadId = new AtomicLong(1);
		this.moduleCount = 0;
		this.target = new SendTarget(null,null);
		this.sendSucceeded = false;
		this.lastSendTime = 0;
		this.logLevel = 0;
		this.configured = false;
		this.dirty = false;
		this.modules = new TreeMap<Integer,Module>();
		this.filterValues = new TreeMap<String,String>();
		this.events = new ConcurrentLinkedQueue<JSONArray>();
		this.sendEvents = new LinkedList<JSONArray>();
		this.contents = new ConcurrentLinkedQueue<Attachment>();
		this.clearPending = false;
		// The guid is 16 random bytes as 32 hex digits; procId is another 16 bytes as 22 unpadded
		// Base64 characters. The cache load may overwrite both.
		byte[] bytes = new byte[16];
		Random random = new Random();
		random.nextBytes(bytes);
		this.guid = toHex(bytes);
		random.nextBytes(bytes);
		this.procId = Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP);
		this.cacheDir = application.getCacheDir();
	
		application.registerComponentCallbacks(this);
	
		// Queued before the periodic run on the single thread, so the cache is loaded before the
		// first flush.
		executor.submit(new CacheLoader());
		// The 60 seconds count from the end of one run to the start of the next.
		executor.scheduleWithFixedDelay(this, 0, 60, TimeUnit.SECONDS);
	}
	
	private static final String toHex(byte[] data) {
			StringBuffer result = new StringBuffer(data.length*2); 
			for (byte b: data) {
				// The mask keeps one nibble even though >> sign-extends negative bytes, e.g.
				// (byte)0xF0 gives (b>>4)&0xf = 15, so "F0"; digits are uppercase, high nibble
				// first.
				result.append("0123456789ABCDEF".charAt((b>>4) & 0xf)).append("0123456789ABCDEF".charAt(b & 0xf));
			}
			
			return result.toString();
	}
	
	
	private void sendReport(SendTarget target) throws JSONException {
		long currentTime = System.currentTimeMillis();
		// Full on the first send or after more than 600000 ms, e.g. last 1000 and now 601001 gives
		// 601000 < 601001, so full.
		boolean sendFull = lastSendTime == 0 || lastSendTime + 10 * 60 * 1000 < currentTime;
		long sendTime = lastSendTime;
		// Reads as !configured || (!sendFull && nothing queued): an incremental report is sent
		// only when there are events to carry.
		if (!configured || !sendFull && events.isEmpty() && sendEvents.isEmpty()) {
			return;
		}
		JSONObject json = new JSONObject();
		JSONArray top = new JSONArray();
		json.put("apm", top);
		// Header with a fixed version string, the send time in milliseconds and as local date
		// text, and the guid.
		JSONArray agentInfo = new JSONArray();
		top.put(agentInfo);
		
		agentInfo.put("17.0.98");
		agentInfo.put(currentTime);
		agentInfo.put(1000L);
		agentInfo.put(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date(currentTime)));
		agentInfo.put(guid);
		
		// The configuration, filter values and modules are changed by synchronized public methods,
		// so they are read under the same lock.
		synchronized(this) {
			JSONArray agentConfig = new JSONArray();
			top.put(agentConfig);
			
			agentConfig.put(procId);
			agentConfig.put(applicationName);
			agentConfig.put(applicationId);
			agentConfig.put(applicationTierName);
			agentConfig.put(applicationTierId);
			
			// Only a full report carries filter values and every module; an incremental one
			// carries the header and events.
			if (sendFull) {
				JSONObject values = new JSONObject();
				agentConfig.put(values);
				
				for (Map.Entry<String, String> entry: filterValues.entrySet()) {
					values.put(entry.getKey(), entry.getValue());
				}
			
				JSONArray modules = new JSONArray();
				agentConfig.put(modules);

				for (Module module: this.modules.values()) {
					modules.put(module.toJson());
				}
			} else {
				// Only a full report moves the time of the last send forward
				currentTime = sendTime;
			}
		}
		
		//Note: not synchronized
		if (sendEvents.isEmpty()) {
			// A new batch is taken only once the previous one has been cleared by a successful
			// send, so a failed batch is resent unchanged and new events wait.
			for (int i=0; i<500; ++i) {
				JSONArray eventData = events.poll();
				if (eventData == null) {
					break;
				}
				
				sendEvents.addLast(eventData);
			}
		}
		
		if (!sendEvents.isEmpty()) {
			JSONArray list = new JSONArray();
			top.put(list);
			
			for (JSONArray event: sendEvents) {
				list.put(event);
			}
		}
		
		ConfigResponseHandler responseHandler = new ConfigResponseHandler();
		// The response handler applies any configuration that comes back.
		sendSucceeded = target.sender.send(target.uri.buildUpon().build(), "application/json; charset=utf-8", json.toString().getBytes(Charset.forName("UTF-8")), responseHandler);
		if (sendSucceeded) {
			sendEvents.clear();
			dirty = true;
			// For an incremental report currentTime was reset to the old value above, so
			// lastSendTime moves only after a full report.
			lastSendTime = currentTime;
			failureCount = 0;
		} else {
			failureCount += 1;
			// From the 11th failure in a row on, each failure discards the held batch at the end
			// of the run; the queue itself stays. The count resets only on success.
			if (failureCount > 10) {
				clearPending = true;
				dirty = true;
			}
		}
	}
	
	private void sendNextContent(SendTarget target) {
		// One attachment per run; ContentResponseHandler queues another run while more remain.
		Attachment attachment = contents.poll();
		if (attachment != null) {
			dirty = true;
			// query() replaces the target's query with ReportContent, and the appended parameters
			// follow it, giving ?ReportContent&filename=...&agentguid=....
			Uri uri = target.uri.buildUpon()
					.query("ReportContent")
					.appendQueryParameter("filename", attachment.getFileName())
					.appendQueryParameter("reportkey", attachment.getReportKey())
					.appendQueryParameter("mimetype", attachment.getMimeType())
					.appendQueryParameter("procid", procId)
                    .appendQueryParameter("agentguid", guid)
                    .build();
			ContentResponseHandler responseHandler = new ContentResponseHandler();
			target.sender.send(uri, attachment.getMimeType(), attachment.getContent(), responseHandler);
		}
	}
	
	
	/**
	 * Builds a snapshot of the whole persisted state under the manager lock, using the key names
	 * readCache expects, and clears dirty because this snapshot is what gets written. Attachment
	 * bytes are stored as unpadded Base64.
	 */
	private synchronized JSONObject buildState(SendTarget target) throws JSONException {
		JSONObject json = new JSONObject();
		
		dirty = false;
		json.put("targetURL", target.uri);
		
		if (applicationName != null) {
			json.put("applicationName", applicationName);
		}
		if (applicationId != null) {
			json.put("applicationId", applicationId);
		}
		if (applicationTierId != null) {
			json.put("applicationTierId", applicationTierId);
		}
		if (applicationTierName != null) {
			json.put("applicationTierName", applicationTierName);
		}
		
		json.put("logicalClock", logicalClock.get());
		json.put("threadId", threadId.get());
		if (sessions != null) {
			json.put("sessions", sessions);
		}
		json.put("loglevel", logLevel);
		json.put("guid", guid);
		json.put("procid", procId);
		
		JSONArray modules = new JSONArray();
		json.put("modules", modules);
		for (Module module: this.modules.values()) {
			modules.put(module.toJson());
		}
		
		JSONObject values = new JSONObject();
		json.put("filterValues", values);
		for (Map.Entry<String, String> entry: filterValues.entrySet()) {
			values.put(entry.getKey(), entry.getValue());
		}
		
		JSONArray sendEvents = new JSONArray();
		json.put("sendevents", sendEvents);
		for (JSONArray eventData: this.sendEvents) {
			sendEvents.put(eventData);
		}
		
		JSONArray events = new JSONArray();
		json.put("events", events);
		for (JSONArray eventData: this.events) {
			events.put(eventData);
		}
		
		JSONArray contents = new JSONArray();
		json.put("contents", contents);
		for (Attachment content: this.contents) {
			JSONObject cj = new JSONObject();
			cj.put("fileName", content.getFileName());
			cj.put("mimeType", content.getMimeType());
			cj.put("reportKey", content.getReportKey());
			cj.put("content", Base64.encodeToString(content.getContent(), Base64.NO_PADDING | Base64.NO_WRAP));
			contents.put(cj);
		}
		
		return json;
	}
	
	/**
	 * Runs on the executor thread through CacheLoader. Files of two characters or fewer are
	 * ignored. A missing guid or procid throws JSONException, which is only logged, so fields
	 * restored before it keep their new values.
	 */
	private synchronized void readCache() {
		try {
			File state = new File(cacheDir,"telemetry.cache");
			if (state.exists() && state.canRead() && state.length() > 2) {
				StringBuffer buffer = new StringBuffer();
				FileReader reader = null;
				try {
					reader = new FileReader(state);
					char[] data = new char[8192];
					int read;
					// Reads 8192-character chunks until read returns -1 at end of file.
					do {
						read = reader.read(data);
						if (read > 0) {
							buffer.append(data,  0, read);
						}
					}
					while  (read > 0);
				} finally {
					if (reader != null) {
						reader.close();
					}
				}
				
				String data = buffer.toString();
				if (data.length() > 2) {
					JSONObject json = new JSONObject(data);

					if (json != null) {
						// optString yields an empty string for a missing key, so these fields
						// become "" rather than null.
						this.applicationName = json.optString("applicationName");
						this.applicationId = json.optString("applicationId");
						this.applicationTierId = json.optString("applicationTierId");
						this.applicationTierName = json.optString("applicationTierName");
						// The current values are the defaults, so a cache without these keys
						// leaves the counters as they are.
						this.logicalClock = new AtomicLong(json.optLong("logicalClock", logicalClock.get()));
						this.threadId = new AtomicLong(json.optLong("threadId", threadId.get()));
						this.sessions = json.optJSONArray("sessions");
						this.logLevel = (byte)json.optInt("loglevel", logLevel);
						this.guid = json.getString("guid");
						this.procId = json.getString("procid");
						
						JSONArray modules = json.optJSONArray("modules");
						if (modules != null) {
							for (int i=0; i<modules.length(); ++i) {
								JSONArray value = modules.getJSONArray(i);
								Module module = new Module(value);
								this.modules.put(module.getId(), module);
								// E.g. stored ids 0 and 3 give moduleCount 4, so later
								// registrations cannot reuse a stored id.
								moduleCount = Math.max(moduleCount, module.getId() + 1);
							}
						}
						
						JSONObject values = json.optJSONObject("filterValues");
						if (values != null) {
							Iterator<String> keys = values.keys();
							while (keys.hasNext()) {
								String key = keys.next();
								filterValues.put(key, values.getString(key));
							}
						}
						
						JSONArray sendEvents = json.optJSONArray("sendevents");
						if (sendEvents != null) {
							for (int i=0; i<sendEvents.length(); ++i) {
								this.sendEvents.add(sendEvents.getJSONArray(i));
							}
						}
						
						JSONArray events = json.optJSONArray("events");
						if (events != null) {
							for (int i=0; i<events.length(); ++i) {
								this.events.add(events.getJSONArray(i));
							}
						}
						
						JSONArray contents = json.optJSONArray("contents");
						if (contents != null) {
							for (int i=0; i<contents.length(); ++i) {
								JSONObject content = contents.getJSONObject(i);
								String fileName = content.getString("fileName");
								String mimeType = content.optString("mimeType");
								String reportKey = content.getString("reportKey");
								String data64 = content.getString("content");
								// Decoded with NO_PADDING to match the encoding in buildState.
								this.contents.add(new Attachment(reportKey, fileName, mimeType, Base64.decode(data64, Base64.NO_PADDING)));
							}
						}
					}
				}
			}
		} catch(IOException e) {
			Log.e(getClass().getName(), "readCache failed", e);
		} catch(JSONException e) {
			Log.e(getClass().getName(), "readCache failed", e);
		}
	}
	
	/**
	 * Overwrites the cache file with the current snapshot; I/O and JSON errors are only logged, so
	 * a run never fails because of the cache.
	 */
	private void writeCache(SendTarget target) {
		FileOutputStream fos = null;
		OutputStreamWriter writer = null;
		try {
			JSONObject json = buildState(target);
			
			fos = new FileOutputStream(new File(cacheDir,"telemetry.cache"));
			writer = new OutputStreamWriter(fos, "UTF-8");
			writer.write(json.toString());
			writer.flush();
			fos.flush();
		} catch (IOException e) {
			Log.e(getClass().getName(), "writeCache failed", e);
		} catch (JSONException e) {
			Log.e(getClass().getName(), "writeCache failed", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Log.e(getClass().getName(), "writeCache flush failed", e);
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e(getClass().getName(), "writeCache flush failed", e);
				}
			}
		}
		
	}
	
	private boolean canSend(SendTarget target) {
		// The uri is checked first, so the initial target, whose sender is null, is never asked
		// isReady.
		return target.uri != null && target.sender.isReady();
	}
	
	//Public interface
	/**
	 * get the current log level
	 */
	public byte getLogLevel() {
		return this.logLevel;
	}
	
	/**
	 * apply the filter values to the current set of filters of the agent. This will modify the json data in filterHit
	 * @param filterValue the filter expression to match filter descriptions against
	 * @param filterHit a json array that receives the filter id's that this action was matching
	 * @return The highest log level of the current log level and any filter matching 
	 */
	public synchronized byte applyFilters(String filterValue, JSONArray filterHit) {
		// Starts from the current level. A session matches when it has no filters array, an empty
		// one, or any entry that is empty or equal to filterValue ignoring case, e.g.
		// ["Login","Cart"] with "cart". Each match appends its id (default 0) to filterHit and
		// raises the result to its level if higher.
		byte result =  getLogLevel();
		if (sessions != null) {
			for (int i=0; i<sessions.length(); ++i) {
				JSONObject session = sessions.optJSONObject(i);
				if (session != null) {
					JSONArray filters = session.optJSONArray("filters");
					boolean hit = true;
					if (filters != null) {
						for (int j=0; j <filters.length();++j) {
							String test = filters.optString(j);
							if (test.length() == 0 || test.equalsIgnoreCase(filterValue)) {
								hit = true;
								break;
							}
							hit = false;
						}
					}
					if (hit) {
						int filterId = session.optInt("id", 0);
						int logLevel = session.optInt("level", 0);
						if (logLevel > result) {
							result = (byte) logLevel;
						}
						filterHit.put(filterId);
					}
					
				}
			}
		}
		return result;
	}
	/**
	 * register a module within the agent. This function is thread safe and can be called any number of times 
	 * @param name The name of the module
	 * @return the unique id of the module within the agent. This will be a sequential id counting from 0
	 */
	public synchronized int registerModule(String name) {
		int result = 0;
		// Linear search by name, so registering the same name again returns the existing id.
		for (Module module: modules.values()) {
			if (module.getName().equals(name)) {
				return module.getId();
			}
		}
		result = moduleCount;
		moduleCount += 1;
		
		Module module = new Module(result, name == null ? "": name);
		
		modules.put(result,  module);
		
		// Forces the next report to be full so the collector receives the new module.
		lastSendTime = 0;
		dirty = true;
		
		return result;
	}
	
	/**
	 * get a byte from the byteValue thread id map
	 * @param threadId
	 * @return the value in the map if it exists, otherwise null
	 */
	public Byte getByte(long threadId) {
		synchronized(byteValues) {
			return byteValues.get(threadId);
		}
	}
	
	/**
	 * create an event conststruct for the agent
	 * @param blockId the id of the block
	 * @param data data about the event
	 * @return an unsynchronized JsonArray of the event
	 */
	public JSONArray createEvent(short blockId, long data) {
		JSONArray list = new JSONArray();
		list.put(blockId);
		list.put(System.currentTimeMillis());
		list.put(logicalClock.getAndIncrement());
		list.put(data);
		
		return list;
	}
	
	/**
	 * add an event entry into a module of the agent
	 * @param moduleId the module id to add the event into
	 * @param time the time of the event
	 * @param eventType the event type
	 * @param data the data about the first data
	 */
	public synchronized void addModuleEntry(int moduleId, long time, String eventType, String data) {
		Module module = modules.get(moduleId);
		if (module != null) {
			module.addEvent(time, eventType, data);
			dirty = true;
		}
		// Reset even when the module id is unknown, so the next report is full either way.
		lastSendTime = 0;
	}
	
	/**
	 * put a byte into the byteValue thread id map
	 * @param threadId the thread id to map the value to
	 * @param value the value to map to the thread id
	 */
	public void putByte(long threadId, byte value) {
		synchronized(byteValues) {
			// Keeps the larger of the old and new value, e.g. old 5 and new 3 restores 5, while
			// old 3 and new 5 keeps 5.
			Byte old = byteValues.put(threadId,  value);
			if (old != null) {
				byte old_ = old;
				if (old_ > value) {
					byteValues.put(threadId, old);
				}
			}
		}
	}
	
	/**
	 * update the target to send the metrics to. Use a null sender to leave the sender unchanged
	 * @param uri the uri to send to
	 * @param sender the sender to use 
	 */
	public void setTarget(Uri uri, Sender sender) {
		Uri oldUri = target.uri;
		Sender oldSender = target.sender;
		
		// An equal uri is swapped for the old reference so that the identity comparison below
		// detects only real changes; a null sender keeps the old one.
		if (uri != null && uri.equals(oldUri)) {
			uri = oldUri;
		}
		if (sender == null) {
			sender = oldSender;
		}
		
		if (uri != target.uri || sender != target.sender) {
			//Flush pending data
			schedule();
			
			// schedule queues a flush and yield gives the worker a chance to start it first; a run
			// that has already read the target keeps using the old pair.
			Thread.yield();
			
			// A new pair is built rather than the old one changed, so a run holding the old
			// reference sees a matching uri and sender.
			target = new SendTarget(uri, sender);
			synchronized(this) {
				this.dirty = true;
				this.lastSendTime = 0L;
			}
		}
	}
	
	/**
	 * add another content item
	 */
	public void addContent(Attachment attachment) {
		contents.add(attachment);
		dirty = true;
		
		schedule();
	}
	
	/**
	 * configure the agent
	 * @param applicationName
	 * @param applicationId
	 * @param applicationTierName
	 * @param applicationTierId
	 */
	public synchronized void configure(String applicationName, String applicationId, String applicationTierName, String applicationTierId) {
		
		this.applicationName = applicationName;
		this.applicationId = applicationId;
		this.applicationTierName = applicationTierName;
		this.applicationTierId = applicationTierId;
		this.configured = true;
		this.dirty = true;
		this.lastSendTime = 0;
		// Being configured allows reports and cache writes, and a cleared lastSendTime makes the
		// first report full.
		schedule();
	}
	/**
	 * queue an event to sent to the collector asynchronously
	 * @param event
	 */
	public void queueEvent(JSONArray event) {
		// Nothing is sent here; the event goes out with the next run, periodic or scheduled.
		events.add(event);
		dirty = true;
	}
	
	/**
	 * schedule a sending cycle
	 */
	public synchronized void schedule() {
		// Runs queued this way execute one after another on the single executor thread.
		executor.submit(this);
	}
	
	/**
	 * remove some byte entry form the byteValue thread map
	 */
	public void removeByte(long threadId) {
		synchronized(byteValues) {
			byteValues.remove(threadId);
		}
	}
	
	public long nextThreadId() {
		// Starts at 1 unless a stored value was loaded from the cache.
		return threadId.getAndIncrement();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		
	}
	
	public void onLowMemory() {
		
	}
	
	@Override
	public synchronized void onTrimMemory(int level) {
		boolean clear = false;
		// TRIM_MEMORY_COMPLETE is above TRIM_MEMORY_MODERATE, so events are dropped at moderate
		// pressure only when sending is impossible, and at complete pressure always.
		if (level >= TRIM_MEMORY_MODERATE && !canSend(target)) {
			Log.v(getClass().getName(), "onTrimMemory: trimming events because the api is not fully initialized / the device is offline and memory is getting low");
			clear = true;
		}
		if (level >= TRIM_MEMORY_COMPLETE) {
			Log.v(getClass().getName(), "onTrimMemory: trimming events because we are a background process and the system memory is low");
			clear = true;
		}
		
		if (clear) {
			events.clear();
			clearPending = true;
		}
		// Always queues a run so the worker can act on clearPending.
		schedule();
		
	}
	
	
	 
	/*
	 * The runnable performing the flushing of the metrics
	 */
	@Override
	public void run() {
		// Read once so the whole run uses one uri and sender pair even if setTarget replaces it
		// meanwhile.
		SendTarget target = this.target;
		if (canSend(target)) {
			try {
				sendReport(target);
				//Attachments are only sent once all queued events have been sent
				if (events.isEmpty()) {
					sendNextContent(target);
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "sending telemetry data failed", e);
			}
		} else {
			int eventCount = events.size();
			// Keeps memory bounded while offline, e.g. 2500 queued: the loop polls 1499 oldest
			// events and 1001 remain.
			if (eventCount > 2000) {
				while (--eventCount > 1000) {
					events.poll();
				}
			}
		}
		// Handled after sending, so a batch given up after repeated failures or a memory trim is
		// discarded here.
		if (clearPending) {
			sendEvents.clear();
			clearPending = false;
		}
		
		// The cache is written only once configured, and only when something changed.
		if (configured) {
			if (this.dirty) {
				writeCache(target);
			}
		}
	}
	
	/**
	 * Any response, whatever its status, queues another run while attachments remain, so they go
	 * out one per response.
	 */
	class ContentResponseHandler implements ResponseCallback {
		@Override
		public void onResponse(int code, String contentType, InputStream response) {
			if (!contents.isEmpty()) {
				schedule();
			}
		}
		
	}
	
	
	class ConfigResponseHandler implements ResponseCallback {
		
		private boolean isSuccessResponse(int statusCode, String contentType, InputStream response) {
			// Requires a 2xx status plus a content type and a body before the response is parsed.
			return statusCode >= 200 && statusCode < 300 && contentType != null && response != null;
		}
		
		@Override
		public void onResponse(int code, String contentType, InputStream response) {
			
			// Only JSON bodies update the configuration; other responses are ignored.
			if (isSuccessResponse(code, contentType, response) && contentType.toLowerCase(Locale.US).startsWith("application/json")) {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(response, "UTF-8"));
					StringBuilder builder = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						builder.append(line).append("\n");
					}
					JSONTokener jsonTokener = new JSONTokener(builder.toString());
					JSONObject responseJson = (JSONObject)jsonTokener.nextValue();
					
					synchronized (TelemetryManager.this) {
						// Sessions become null if absent, the log level falls back to 0, and the
						// guid keeps its current value when the response has no GUID.
						TelemetryManager.this.sessions = (JSONArray) responseJson.opt("sessions");
						TelemetryManager.this.logLevel = (byte) responseJson.optInt("loglevel", 0);
						TelemetryManager.this.guid = responseJson.optString("GUID", guid);
					}
					schedule();
				} catch (UnsupportedEncodingException e) {
					Log.w(TelemetryManager.class.getName(), "Could not decode response:", e);
				} catch (IOException e) {
					Log.w(TelemetryManager.class.getName(), "Could not read response:", e);
				} catch (JSONException e) {
					Log.w(TelemetryManager.class.getName(), "Could not process response:", e);
				} finally {
					if (response != null) try {response.close();} catch (IOException e) {Log.w(TelemetryManager.class.getName(),  "Failed to close sendData response stream:", e);}
				}
			}
		}		
	}
	
	/**
	 * Runs readCache on the executor thread instead of the constructor's thread.
	 */
	class CacheLoader implements Runnable {

		@Override
		public void run() {
			readCache();
		}
		
	}
	
}
