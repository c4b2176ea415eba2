/*
 * Runs the telemetry agent end to end against a fake Sender that parses each report as JSON,
 * answers it with log level 60 and queues it for the test. Setup registers the agent only once and
 * waits for the first report, whose answer puts level 60 in force. Each test then logs module
 * events and calls awaitEvent, which flushes and searches later reports for the event by id.
 * Events at level 60 or below should arrive, level 70 should not, and a token read from a trace
 * starts a continued trace whose id the event carries.
 */
package com.app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The agent (TelemetryManager) with a collector that answers every report with log level 60: a
 * module's event is recorded and sent when its level is within the level in force.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryEventLoggerTest {

	/** the collector: keeps each report, answers with {"loglevel":60} */
	static class Collector implements Sender {
		/**
		 * Unbounded, so the sender's add never blocks; tests take reports from it with timed
		 * polls.
		 */
		final BlockingQueue<JSONObject> reports = new LinkedBlockingQueue<JSONObject>();

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public boolean send(Uri uri, String mimeType, byte[] data, ResponseCallback responseHandler) {
			JSONObject report;
			try {
				report = new JSONObject(new String(data, StandardCharsets.UTF_8));
			} catch (Exception e) {
				return false;
			}
			// answered before the report is handed to the test, so the level is in force then
			responseHandler.onResponse(200, "application/json",
					new ByteArrayInputStream("{\"loglevel\":60}".getBytes(StandardCharsets.UTF_8)));
			reports.add(report);
			return true;
		}
	}

	/**
	 * Static because JUnit makes a new test instance per test, while the agent registered once
	 * keeps sending to this one collector.
	 */
	static Collector collector = new Collector();

	static boolean started;

	@Before
	public void startAgent() throws Exception {
		if (started) {
			return;
		}
		// Set before registering, so every later test skips setup and uses the already registered
		// agent.
		started = true;
		Application app = RuntimeEnvironment.getApplication();
		Telemetry.registerLoggerFor(app, "http://127.0.0.1:9/collector", collector);
		Telemetry.logEvent("Client", "", "Android", "");
		// the first full report carries the configuration; its answer sets the level to 60
		JSONObject first = collector.reports.poll(10, TimeUnit.SECONDS);
		assertNotNull("no report sent", first);
		// Entry 1 of the "apm" array holds the logged "Client" at index 1.
		assertEquals("Client", first.getJSONArray("apm").getJSONArray(1).getString(1));
	}

	/**
	 * Each round flushes, waits up to one second for a report and scans entry 2 of "apm" for a
	 * module event whose index 5 equals the id. It gives up after about ten seconds and returns
	 * null. Reports polled here without a match are consumed.
	 */
	private static JSONArray awaitEvent(long eventId) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Telemetry.flush();
			JSONObject report = collector.reports.poll(1, TimeUnit.SECONDS);
			if (report != null && report.getJSONArray("apm").length() > 2) {
				JSONArray events = report.getJSONArray("apm").getJSONArray(2);
				for (int i = 0; i < events.length(); i++) {
					JSONArray event = events.getJSONArray(i);
					if (event.getInt(0) == Telemetry.MODULE_EVENT && event.getLong(5) == eventId) {
						return event;
					}
				}
			}
		}
		return null;
	}

	@Test
	public void eventOfADeclaredModuleIsRecordedAndSent() throws Exception {
		EventLogger function = Telemetry.getLogger("Function");
		function.logTriple(1050, "ExecuteJob", "action");
		long trace = Telemetry.logText(0L, "user");
		// Level 50 is within 60, so this event is expected in a report with index 3 holding the
		// trace, 6 the byte 1 and 7 the text.
		function.logWithArgs(trace, 1050L, (byte) 50, (byte) 1, "DeleteJob");
		Telemetry.end(trace);

		JSONArray event = awaitEvent(1050L);
		assertNotNull("event not sent", event);
		assertEquals(trace, event.getLong(3));
		assertEquals(1, event.getInt(6));
		assertEquals("DeleteJob", event.getString(7));
	}

	@Test
	public void eventAboveTheLevelIsDroppedAndTokenCarriesTheTrace() throws Exception {
		EventLogger load = Telemetry.getLogger("Load");
		// Level 70 exceeds 60, so this event must not be queued.
		load.log(0L, 1001L, (byte) 70, (byte) 1);
		long trace = Telemetry.logText(0L, "user");
		byte[] token = Telemetry.readBytes(trace);
		long continued = Telemetry.logBytes(0L, token);
		// Level 60 equals the level in force, so this event is kept.
		load.log(continued, 1002L, (byte) 60, (byte) 2);
		Telemetry.end(continued);
		Telemetry.end(trace);
		assertNull("an ended trace still has a token", Telemetry.readBytes(trace));

		JSONArray event = awaitEvent(1002L);
		assertNotNull("event in the continued trace not sent", event);
		assertEquals(continued, event.getLong(3));
		// 1001 (level 70 > 60) must not have been queued
		for (JSONObject report; (report = collector.reports.poll()) != null; ) {
			assertTrue(!report.toString().contains(",1001,"));
		}
	}

	@Test
	public void collectorUrlMustBeHttp() {
		try {
			Telemetry.registerLogger("ftp://127.0.0.1/collector", collector);
			fail("a non-http collector url was taken");
		} catch (IllegalArgumentException expected) {
		}
	}
}
