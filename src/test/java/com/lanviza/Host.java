package com.lanviza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.lanviza.session.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.StubServer;

/**
 * The host app's part in the tests: the stand-in server on a free port, the INTERNET permission an
 * installed app has, a fresh SDK pointed at the stand-in, and a main looper that runs.
 */
public final class Host {
	/**
	 * One server for every test in the JVM, started on first use.
	 */
	private static StubServer server;

	private Host() {
	}

	public static synchronized StubServer server() throws Exception {
		if (server == null)
			server = StubServer.start(0, Files.createTempDirectory("stub").toFile(), new File("stubs/apps.tsv"));
		return server;
	}

	/** A new SDK instance (LanviZa keeps one for the process), pointed at the stand-in. */
	public static Application freshSdk() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
		// An installed app is signed.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] {new Signature("0a0b0c")};
		// Putting a new SessionManager into the private static field drops any session state left
		// by an earlier test. Renaming the field breaks this.
		Field field = LanviZa.class.getDeclaredField("sessionManager");
		field.setAccessible(true);
		field.set(null, new SessionManager());
		// Set after the manager is replaced, so the new instance uses the stub server.
		LanviZa.setServerUrl(server().url());
		return app;
	}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			// idle() runs the main looper's pending tasks on this thread, so callbacks posted to
			// the main thread run between checks.
			shadowOf(Looper.getMainLooper()).idle();
			// A null result counts as false.
			if (Boolean.TRUE.equals(condition.call()))
				return true;
			// Gives background threads time between checks.
			Thread.sleep(20);
		}
		return false;
	}

	public static File sessionDir(String token) throws Exception {
		return new File(server().dataDir(), "sessions/" + token);
	}

	/** Waits up to timeoutMs for the session to start; its token, the last part of the session URL. */
	public static String sessionToken(long timeoutMs) throws Exception {
		assertTrue(waitFor(() -> LanviZa.getSessionUrl() != null, timeoutMs));
		String url = LanviZa.getSessionUrl();
		// The text after the last '/': for "x/y/abc" that is "abc".
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * Every event the stand-in got for the session (events.jsonl: a batch a line), in order; none
	 * before the first batch. A last line still being written is left for the next read.
	 */
	public static List<JSONObject> events(File sessionDir) throws Exception {
		List<JSONObject> events = new ArrayList<>();
		File file = new File(sessionDir, "events.jsonl");
		// A missing file means no events yet.
		String text = file.isFile() ? Files.readString(file.toPath()) : "";
		// Drops everything after the last newline, so "A\nB" becomes "A\n". With no newline at
		// all, lastIndexOf gives -1 and the text becomes empty.
		text = text.substring(0, text.lastIndexOf('\n') + 1);
		// "".split("\n") would give one empty line, which is not valid JSON.
		if (!text.isEmpty())
			for (String line : text.split("\n")) {
				JSONArray batch = new JSONObject(line).getJSONArray("events");
				for (int i = 0; i < batch.length(); i++)
					events.add(batch.getJSONObject(i));
			}
		return events;
	}

	/** A listener that adds the name of each session and auto-update callback to calls (not the length reached). */
	public static SessionStateListener recorder(List<String> calls) {
		return new SessionStateListener() {
			public void onSessionStarted(String sessionUrl) { calls.add("started"); }
			public void onSessionStopped() { calls.add("stopped"); }
			public void onSessionFailed() { calls.add("failed"); }
			// Left out on purpose, so calls holds only the names listed.
			public void onSessionLengthReached(long seconds) { }
			public void onNoAutoUpdateAvailable() { calls.add("noUpdate"); }
			public void onAutoUpdateAvailable(String upgradeUrl) { calls.add("available"); }
			public void onAutoUpdateDismissed() { calls.add("dismissed"); }
			public void onAutoUpdateDownloadFailed() { calls.add("downloadFailed"); }
			public void onAutoUpdateDownloadStarted() { calls.add("downloadStarted"); }
			public void onAutoUpdateDownloadCompleted() { calls.add("downloadCompleted"); }
		};
	}
}
