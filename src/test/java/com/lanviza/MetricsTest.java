/*
 * Begins the SDK with six metric options switched on, waits for the first heartbeat, then feeds a
 * battery broadcast and a location fix. After stopping the SDK it checks the event types the stub
 * server recorded, and the frameworks entry in start.txt. types flattens the session's event
 * batches, read through Host.events, into strings, so one contains check covers plain and meta
 * events alike.
 */
package com.lanviza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** The metrics the developer switches on reach the stand-in as events. */
@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

	@After
	public void tearDown() {
		LanviZa.stop();
	}

	@Test
	public void switchedOnMetricsReachTheStandIn() throws Exception {
		Application app = Host.freshSdk();
		Map<String, String> options = new HashMap<>();
		// Each key is set to "on".
		for (String key : new String[] {"memory", "cpu", "battery", "gps", "wifi", "phone-signal"})
			options.put(key, "on");
		LanviZa.beginWithOptions(app, "stub-normal", options);
		File dir = Host.sessionDir(Host.sessionToken(10000));
		// The first heartbeat (0) goes out after the collector's first tick.
		assertTrue(Host.waitFor(() -> types(dir).contains("0"), 30000));
		// A battery-changed broadcast with level 42 gives the battery collector a value to report.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
		Location location = new Location("gps");
		location.setLatitude(52.5);
		LanviZa.onLocationChanged(location);
		// Runs the broadcast receiver and any location work posted to the main looper before stop.
		shadowOf(Looper.getMainLooper()).idle();
		// Stopping sends the events still held in memory; the wait then polls for meta kind 19
		// before reading the full list.
		LanviZa.stop();
		assertTrue(Host.waitFor(() -> types(dir).contains("16/19"), 30000));

		// memory, device state, network, battery, location; no permission for Wi-Fi (9) or phone state (10)
		List<String> types = types(dir);
		for (String type : new String[] {"32", "36", "37", "7", "38", "16/9", "16/10"})
			assertTrue(type + " in " + types, types.contains(type));
		Properties start = new Properties();
		start.load(Files.newBufferedReader(new File(dir, "start.txt").toPath()));
		// The frameworks entry in start.txt must contain lanviza-sdk; the message shows the actual
		// value on failure.
		assertTrue(start.getProperty("frameworks"), start.getProperty("frameworks").contains("lanviza-sdk"));
	}

	/** Each event's type, and "16/<kind>" for meta events. */
	private static List<String> types(File sessionDir) throws Exception {
		List<String> types = new ArrayList<>();
		for (JSONObject e : Host.events(sessionDir))
			types.add(e.getInt("type") == 16 ? "16/" + e.getJSONObject("values").get("type") : "" + e.getInt("type"));
		return types;
	}
}
