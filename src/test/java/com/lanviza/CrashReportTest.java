/*
 * Checks crash reporting through the default uncaught-exception handler, which crash() calls
 * directly instead of throwing. Before each test three static CrashHandler fields are reset by
 * reflection and a recording handler becomes the default, so chaining to it can be checked. The
 * first test crashes during a session, checks chaining also on a second crash, the report's
 * fields, and that the next start sends the crash screenshot and closes the saved params. The
 * second crashes with an unreachable server, checks a stored anonymous report is sent on the next
 * start with lastSessionCrashed true, and false on the start after.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.lanviza.crash.CrashHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/** An uncaught exception in the host app reaches the stand-in as a crash report. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	/**
	 * Saved so tearDown can restore the JVM-wide default handler.
	 */
	private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
	/**
	 * Set when the recording handler runs, showing the crash was passed on to the handler from
	 * before.
	 */
	private final AtomicBoolean previousCalled = new AtomicBoolean();

	@Before
	public void setUp() throws Exception {
		// A crash ends a real process; here the JVM goes on, so the handler's state is that of a new one.
		for (String name : new String[] {"crashing", "olderHandler", "previousHandler"}) {
			Field field = CrashHandler.class.getDeclaredField(name);
			field.setAccessible(true);
			// crashing goes back to false, the two handler fields to null.
			field.set(null, name.equals("crashing") ? false : null);
		}
		// This is the default handler in place when the test starts the SDK.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> previousCalled.set(true));
	}

	@After
	public void tearDown() {
		LanviZa.stop();
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	@Test
	public void crashInHostedActivityIsReportedForTheSession() throws Exception {
		Robolectric.buildActivity(Activity.class).setup();
		LanviZa.begin(Host.freshSdk(), "stub-normal");
		String token = Host.sessionToken(30000);
		LanviZa.setUserId("user-7");
		LanviZa.setAttribute("plan", "gold");

		crash("boom in activity");

		assertTrue(previousCalled.get());
		// A second crash while the first is handled goes on to the handler from before.
		previousCalled.set(false);
		crash("second boom");
		assertTrue(previousCalled.get());
		// The first crash report for the session, numbered 1.
		File report = new File(Host.sessionDir(token), "crashes/1.txt");
		assertTrue(Host.waitFor(report::isFile, 30000));
		Properties fields = load(report);
		assertEquals(token, fields.getProperty("sessionToken"));
		String data = fields.getProperty("data");
		for (String part : new String[] {"\"message\":\"boom in activity\"", "RuntimeException: boom in activity",
				"\"userId\":\"user-7\"", "gold", "\"deviceData\"", "\"appToken\":\"stub-normal\""})
			assertTrue(part + " in " + data, data.contains(part));

		// The next start sends the screenshot taken at the crash for the crashed session.
		LanviZa.stop();
		LanviZa.begin(Host.freshSdk(), "stub-normal");
		File screenshot = new File(Host.sessionDir(token), "screenshots/1000000.jpg");
		assertTrue(Host.waitFor(screenshot::isFile, 30000));
		// The saved params it was sent with are read and closed again.
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				assertFalse(Files.readSymbolicLink(fd.toPath()).toString().contains("lanviza-screenshot-params"));
			} catch (NoSuchFileException closedMeanwhile) {
			}
	}

	@Test
	public void reportStoredOfflineIsSentOnNextStartWithTheCrashFlagOnce() throws Exception {
		Application app = Host.freshSdk();
		int closedPort;
		// Port 0 gets a free port that is closed at once, so the server URL points where nothing
		// listens and the report cannot be sent.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		LanviZa.setServerUrl("https://localhost:" + closedPort + "/services/");
		LanviZa.initialize(app, "stub-normal");
		// nanoTime makes the message unique, so this run's report is found among anonymous reports
		// from earlier runs.
		String message = "offline boom " + System.nanoTime();

		crash(message);

		assertTrue(previousCalled.get());
		// With no session the report is stored under the anonymous prefix; exactly one file must
		// exist.
		File[] stored = app.getFilesDir().listFiles((dir, name) -> name.startsWith("lanviza-stacktrace.anonymous."));
		assertEquals(1, stored.length);

		LanviZa.begin(Host.freshSdk(), "stub-normal");
		String token = Host.sessionToken(30000);
		// Waits until the report is on the server and the local copy is deleted.
		assertTrue(Host.waitFor(() -> anonymousCrashWith(message) != null && !stored[0].exists(), 30000));
		Properties start = load(new File(Host.sessionDir(token), "start.txt"));
		assertEquals("true", start.getProperty("lastSessionCrashed"));
		assertNotNull(start.getProperty("secondsSinceCrash"));
		assertTrue(LanviZa.didLastSessionCrash(app));

		LanviZa.stop();
		// The next clean start reports no crash, so the flag is set only once.
		LanviZa.begin(Host.freshSdk(), "stub-normal");
		token = Host.sessionToken(30000);
		assertEquals("false", load(new File(Host.sessionDir(token), "start.txt")).getProperty("lastSessionCrashed"));
		assertFalse(LanviZa.didLastSessionCrash(app));
	}

	private static void crash(String message) {
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException(message));
	}

	/**
	 * Scans the server's anonymous crash reports for the given message; returns null when the
	 * directory is absent or nothing matches.
	 */
	private static File anonymousCrashWith(String message) throws Exception {
		File[] reports = new File(Host.server().dataDir(), "anonymous/crashes").listFiles();
		for (int i = 0; reports != null && i < reports.length; i++)
			if (message.equals(load(reports[i]).getProperty("message")))
				return reports[i];
		return null;
	}

	/**
	 * Reads through a UTF-8 reader because Properties.load on a raw stream decodes ISO-8859-1.
	 */
	private static Properties load(File file) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return p;
	}
}
