package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lines the app logs while a session runs reach the stand-in as log events, encrypted (4) once a
 * public key is set. The app's log buffer is target/logcat/main, which the logcat stand-in
 * (stubs/bin/logcat, first on the tests' PATH) follows.
 */
@RunWith(RobolectricTestRunner.class)
public class LogCaptureTest {

	/**
	 * Closed in tearDown.
	 */
	private PrintStream buffer;

	/** A launcher activity that begins the SDK in its onCreate, as the example does. */
	public static class LauncherActivity extends Activity {
		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			LanviZa.begin(this, "stub-normal");
		}
	}

	@After
	public void tearDown() {
		LanviZa.stop();
		// Unhooked before the buffer closes, so later log calls do not write into a closed stream.
		ShadowLog.stream = null;
		buffer.close();
	}

	@Test
	public void linesLoggedDuringASessionReachTheStandIn() throws Exception {
		Application app = logToBuffer();
		// The filter drops messages starting with "private", so "I/App: private data" must not
		// arrive.
		LanviZa.setLogEventFilter((level, tag, message) -> !message.startsWith("private"));

		LanviZa.begin(app, "stub-normal");
		File dir = Host.sessionDir(Host.sessionToken(10000));
		// This line must not arrive either.
		Log.w("dalvikvm", "noise");
		Log.i("App", "private data");
		// A custom event arrives as a log event at level V with the given tag.
		LanviZa.logCustomEvent("Custom", "direct");
		logUntilABatchArrives(dir);

		List<String> logged = logEvents(dir);
		assertTrue(logged.toString(), logged.contains("V/Custom: direct"));
		assertTrue(logged.toString(), !logged.contains("W/dalvikvm: noise") && !logged.contains("I/App: private data"));
		for (JSONObject e : Host.events(dir))
			if (e.getInt("type") == 2 && e.getJSONObject("values").getString("message").matches("line 0|direct")) {
				double time = e.getJSONObject("values").getDouble("time");
				assertTrue("seconds since the session start: " + time, time >= 0 && time < 60);
			}
	}

	@Test
	public void beginInTheLauncherOnCreateOpensOneSessionWhoseLinesArriveOnce() throws Exception {
		logToBuffer();
		// Null when no session directory exists yet.
		String[] before = new File(Host.server().dataDir(), "sessions").list();
		// The launcher's onCreate is what begins the SDK here.
		Robolectric.buildActivity(LauncherActivity.class).setup();
		File dir = Host.sessionDir(Host.sessionToken(10000));
		Log.i("App", "once");
		logUntilABatchArrives(dir);

		// The line must arrive exactly once.
		assertEquals(1, Collections.frequency(logEvents(dir), "I/App: once"));
		// Exactly one new session directory.
		assertEquals((before == null ? 0 : before.length) + 1, new File(Host.server().dataDir(), "sessions").list().length);
	}

	@Test
	public void withAPublicKeyLinesGoEncryptedWithTheExchangedKey() throws Exception {
		Application app = logToBuffer();
		LanviZa.begin(app, "stub-normal");
		String token = Host.sessionToken(10000);
		// The public key is set after the session has started.
		KeyPair pair = ScreenshotsTest.setNewPublicKey();
		int[] n = {0};
		JSONObject[] line = {null};
		assertTrue(Host.waitFor(() -> {
			// Each poll logs a new numbered line, until an encrypted App line and the key exchange
			// have both arrived.
			Log.i("App", "secret " + n[0]++);
			for (JSONObject e : Host.events(Host.sessionDir(token)))
				if (e.getInt("type") == 4 && line[0] == null && e.getJSONObject("values").getString("tag").equals("App"))
					line[0] = e.getJSONObject("values");
			return line[0] != null && ScreenshotsTest.keyExchange(token) != null;
		}, 60000));

		JSONObject exchange = ScreenshotsTest.keyExchange(token);
		byte[] message = ScreenshotsTest.decrypter(pair, exchange).doFinal(Base64.getDecoder().decode(line[0].getString("message")));
		// The first encrypted App line is expected to be "secret 0", the first one logged after
		// the key was set.
		assertEquals("secret 0", new String(message, StandardCharsets.UTF_8));
		assertEquals("I", line[0].getString("level"));
		// Once encrypted, the line must not also arrive in plain text.
		assertFalse(logEvents(Host.sessionDir(token)).contains("I/App: secret 0"));
	}

	/** The app's log lines go to the buffer, stamped as logcat stamps them; a fresh SDK. */
	private Application logToBuffer() throws Exception {
		// logcat names the app's process by its pid
		ShadowProcess.setPid((int) ProcessHandle.current().pid());
		Application app = Host.freshSdk();
		new File("target/logcat").mkdirs();
		// With autoflush on, each line reaches the file as soon as it is logged, for the logcat
		// stub that follows it.
		buffer = new PrintStream(new FileOutputStream("target/logcat/main"), true, "UTF-8");
		ShadowLog.stream = buffer;
		// Stamps lines as month-day hour:minute:second.millis, in the US locale.
		ShadowLog.setTimeSupplier(() -> new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
		return app;
	}

	/** Events go out in batches of 64 (or on a flush): the app logs "line n" until "line 0" arrives. */
	private static void logUntilABatchArrives(File sessionDir) throws Exception {
		// An array, because the lambda can only change an effectively final holder.
		int[] n = {0};
		assertTrue(Host.waitFor(() -> {
			// Each poll logs one more line, so the batch fills even without a flush.
			Log.i("App", "line " + n[0]++);
			return logEvents(sessionDir).contains("I/App: line 0");
		}, 60000));
	}

	/** Log events (type 2) as "level/tag: message". */
	private static List<String> logEvents(File sessionDir) throws Exception {
		List<String> lines = new ArrayList<>();
		for (JSONObject e : Host.events(sessionDir))
			if (e.getInt("type") == 2) {
				JSONObject v = e.getJSONObject("values");
				lines.add(v.getString("level") + "/" + v.getString("tag") + ": " + v.getString("message"));
			}
		return lines;
	}
}
