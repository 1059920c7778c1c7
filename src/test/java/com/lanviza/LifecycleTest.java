package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app going to the background and back: background (4) and foreground (5) events reach the
 * stand-in, and staying in the background past the server's timeout (stub-background: 3000 ms) ends
 * the session (17). LanviZa.pauseManually stops screenshots and metrics until resumeManually.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

	@After
	public void tearDown() {
		LanviZa.stop();
	}

	@Test
	public void backgroundAndForegroundReachTheStandInAndTheTimeoutEndsTheSession() throws Exception {
		AtomicBoolean stopped = new AtomicBoolean();
		LanviZa.begin(Host.freshSdk(), "stub-background");
		// Only onSessionStopped is recorded. Every call returns null.
		LanviZa.addSessionListener((SessionStateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {SessionStateListener.class}, (proxy, method, args) -> {
					if (method.getName().equals("onSessionStopped"))
						stopped.set(true);
					return null;
				}));
		File dir = Host.sessionDir(Host.sessionToken(10000));
		String url = LanviZa.getSessionUrl();

		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		LanviZa.setCurrentScreen(Activity.class.getName()); // the same screen again: no event
		long left = System.currentTimeMillis();
		toBackground(activity);
		toForeground(activity);
		// back within the timeout: the session outlives it
		Host.waitFor(() -> System.currentTimeMillis() > left + 4500, 10000);
		assertFalse(stopped.get());
		toBackground(activity);
		// Left in the background, the session ends after the timeout.
		assertTrue(Host.waitFor(stopped::get, 20000));
		assertTrue(Host.waitFor(() -> types(dir).contains("16/17"), 20000));
		List<String> types = types(dir);
		// Other event types are filtered out. Expected: the two type-18 events with these names,
		// then background, foreground, background and timeout, in that order.
		assertEquals(types.toString(), List.of("18 " + Application.class.getName(), "18 " + Activity.class.getName(), "16/4", "16/5", "16/4", "16/17"),
				types.stream().filter(t -> t.startsWith("18 ") || t.startsWith("16/")).toList());

		// coming back after the timeout starts a new session
		toForeground(activity);
		// A different session URL means a new session.
		assertTrue(Host.waitFor(() -> LanviZa.getSessionUrl() != null && !LanviZa.getSessionUrl().equals(url), 10000));
	}

	@Test
	public void manualPauseStopsScreenshotsAndMetricsUntilResumed() throws Exception {
		LanviZa.begin(Host.freshSdk(), "stub-viewtree"); // video, and the window count (30) as a metric
		File dir = Host.sessionDir(Host.sessionToken(10000));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The first screenshot shows capturing is running before the pause.
		assertTrue(Host.waitFor(() -> new File(dir, "screenshots/1.headers.txt").isFile(), 20000));
		LanviZa.pauseManually();
		Host.waitFor(() -> false, 1000); // a capture or tick under way ends
		long paused = System.currentTimeMillis();
		View view = new View(activity);
		view.setBackgroundColor(Color.RED);
		activity.setContentView(view); // new pixels and a new view count
		Host.waitFor(() -> false, 3000); // a running recorder would report them now
		long resumed = System.currentTimeMillis();
		LanviZa.resumeManually();
		// A screenshot taken after resuming shows capturing has started again.
		assertTrue(Host.waitFor(() -> times(dir).stream().anyMatch(t -> t.endsWith(" shot") && ms(t) >= resumed), 20000));
		Host.waitFor(() -> System.currentTimeMillis() > resumed + 3000, 10000); // a metric tick or more
		LanviZa.stop(); // sends the events in memory
		assertTrue(Host.waitFor(() -> times(dir).stream().anyMatch(t -> t.endsWith(" 30") && ms(t) >= resumed), 20000));
		// Nothing may carry a timestamp inside the paused window.
		for (String t : times(dir))
			assertFalse(t, ms(t) >= paused && ms(t) < resumed);
	}

	/** "<ms> shot" for each screenshot, "<ms> 30" for each window count event. */
	private static List<String> times(File sessionDir) throws Exception {
		List<String> times = new ArrayList<>();
		for (File f : new File(sessionDir, "screenshots").listFiles((d, name) -> name.endsWith(".headers.txt"))) {
			Properties headers = new Properties();
			headers.load(Files.newBufferedReader(f.toPath()));
			times.add(headers.getProperty("timestamp") + " shot");
		}
		for (JSONObject e : Host.events(sessionDir))
			if (e.getInt("type") == 30)
				times.add(Math.round(e.getDouble("ts") * 1000) + " 30");
		return times;
	}

	private static long ms(String time) {
		// The number before the first space.
		return Long.parseLong(time.substring(0, time.indexOf(' ')));
	}

	private static void toForeground(ActivityController<Activity> activity) throws Exception {
		activity.restart().resume();
		// Cleared after resume, so later checks see an activity in front again.
		setRecordsPaused(false);
	}

	private static void toBackground(ActivityController<Activity> activity) throws Exception {
		activity.pause();
		// Set between pause and stop, so the flag already shows no activity left when stop is
		// dispatched.
		setRecordsPaused(true);
		activity.stop();
	}

	/**
	 * Sets the paused flag that the platform's ActivityThread keeps for each activity, which the SDK
	 * reads to tell whether any activity is left; Robolectric's controller leaves it unpaused.
	 */
	private static void setRecordsPaused(boolean paused) throws Exception {
		Class<?> thread = Class.forName("android.app.ActivityThread");
		Field activities = thread.getDeclaredField("mActivities");
		activities.setAccessible(true);
		// Private platform names. If a platform build lacks them, getDeclaredField throws.
		for (Object record : ((Map<?, ?>) activities.get(thread.getMethod("currentActivityThread").invoke(null))).values()) {
			Field field = record.getClass().getDeclaredField("paused");
			field.setAccessible(true);
			field.setBoolean(record, paused);
		}
	}

	/** Each event's type and name, and "16/<kind>" for meta events. */
	private static List<String> types(File sessionDir) throws Exception {
		List<String> types = new ArrayList<>();
		for (JSONObject e : Host.events(sessionDir)) {
			JSONObject v = e.getJSONObject("values");
			// Other events become "<type> <name>", with an empty name when the values have none.
			types.add(e.getInt("type") == 16 ? "16/" + v.get("type") : e.getInt("type") + " " + v.optString("name"));
		}
		return types;
	}
}
