package com.lanviza;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lines the app logs while a session runs reach the stand-in as log events. The app's log buffer is
 * target/logcat/main, which the logcat stand-in (stubs/bin/logcat, first on the tests' PATH) follows.
 */
@RunWith(RobolectricTestRunner.class)
public class LogCaptureTest {

	private PrintStream buffer;

	@After
	public void tearDown() {
		LanviZa.stop();
		ShadowLog.stream = null;
		buffer.close();
	}

	@Test
	public void linesLoggedDuringASessionReachTheStandIn() throws Exception {
		// logcat names the app's process by its pid
		ShadowProcess.setPid((int) ProcessHandle.current().pid());
		Application app = Host.freshSdk();
		new File("target/logcat").mkdirs();
		buffer = new PrintStream(new FileOutputStream("target/logcat/main"), true, "UTF-8");
		ShadowLog.stream = buffer;
		ShadowLog.setTimeSupplier(() -> new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
		LanviZa.setLogEventFilter((level, tag, message) -> !message.startsWith("private"));

		LanviZa.begin(app, "stub-normal");
		File dir = Host.sessionDir(Host.sessionToken(10000));
		Log.w("dalvikvm", "noise");
		Log.i("App", "private data");
		LanviZa.logCustomEvent("Custom", "direct");
		// Events go out in batches of 64 (or on a flush): the app keeps logging until a batch arrives.
		int[] n = {0};
		assertTrue(Host.waitFor(() -> {
			Log.i("App", "line " + n[0]++);
			return logEvents(dir).contains("I/App: line 0");
		}, 60000));

		List<String> logged = logEvents(dir);
		assertTrue(logged.toString(), logged.contains("V/Custom: direct"));
		assertTrue(logged.toString(), !logged.contains("W/dalvikvm: noise") && !logged.contains("I/App: private data"));
		for (JSONObject e : Host.events(dir))
			if (e.getInt("type") == 2 && e.getJSONObject("values").getString("message").equals("line 0")) {
				double time = e.getJSONObject("values").getDouble("time");
				assertTrue("seconds since the session start: " + time, time >= 0 && time < 60);
			}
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
