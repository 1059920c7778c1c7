/*
 * Stores two crash reports through a sender whose server port is closed, one with a session token
 * and one without, then checks their file names and JSON content. A second sender pointed at the
 * test server picks the stored files up. The test checks that each report reached the server and
 * was deleted locally, while a malformed report and an events file stay in place.
 */
package com.lanviza.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanviza.Host;
import com.lanviza.network.api.ApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

/** Crash reports are stored as lanviza-stacktrace.<token or anonymous>.<millis> and sent from there. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportSenderTest {

	@Test
	public void storedReportsAreNamedByTokenAndSentOnPickUp() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash-store");
		dir.mkdirs();
		// Nothing stored: nothing to send.
		new CrashReportSender(new ApiClient(Host.server().url()), dir.getPath()).sendStoredCrashes();

		// nanoTime makes the token unique, so a report left by an earlier run cannot match the
		// prefixes checked below.
		String token = "tok" + System.nanoTime();
		String message = "anonymous " + token;
		int closedPort;
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
		// so these sends fail and the reports stay on disk.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		CrashReportSender offline = new CrashReportSender(new ApiClient("https://localhost:" + closedPort + "/services/"), dir.getPath());
		offline.sendCrash(token, Collections.singletonMap("message", "with " + token));
		// A null token files the report under anonymous and leaves sessionToken out of its JSON.
		offline.sendCrash(null, Collections.singletonMap("message", message));
		File withToken = only(dir, "lanviza-stacktrace." + token + ".");
		File anonymous = only(dir, "lanviza-stacktrace.anonymous.");
		assertTrue(withToken.getName().matches("lanviza-stacktrace\\." + token + "\\.\\d+"));
		assertTrue(anonymous.getName().matches("lanviza-stacktrace\\.anonymous\\.\\d+"));
		JSONObject stored = new JSONObject(new String(Files.readAllBytes(withToken.toPath()), StandardCharsets.UTF_8));
		assertEquals(token, stored.getString("sessionToken"));
		assertEquals("with " + token, stored.getJSONObject("data").getString("message"));
		assertFalse(new JSONObject(new String(Files.readAllBytes(anonymous.toPath()), StandardCharsets.UTF_8)).has("sessionToken"));
		File broken = new File(dir, "lanviza-stacktrace.broken.1");
		Files.write(broken.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
		// Named like the event sink's files, it shows that only lanviza-stacktrace files are
		// picked up for sending.
		File other = new File(dir, "lanviza-events.x.000001");
		Files.write(other.toPath(), "{}".getBytes(StandardCharsets.UTF_8));

		new CrashReportSender(new ApiClient(Host.server().url()), dir.getPath()).sendStoredCrashes();

		// Both reports are deleted once sent; waiting on the deletion is how the test knows
		// delivery has finished.
		assertTrue(Host.waitFor(() -> !withToken.exists() && !anonymous.exists(), 30000));
		Properties sent = load(new File(Host.sessionDir(token), "crashes/1.txt"));
		assertEquals(token, sent.getProperty("sessionToken"));
		assertEquals("with " + token, new JSONObject(sent.getProperty("data")).getString("message"));
		boolean found = false;
		// Anonymous reports have no session folder, so every file under anonymous/crashes is
		// searched for this run's unique message.
		for (File report : new File(Host.server().dataDir(), "anonymous/crashes").listFiles())
			found |= message.equals(load(report).getProperty("message"));
		assertTrue(found);
		assertTrue(broken.exists() && other.exists());
	}

	private static File only(File dir, String prefix) {
		File[] files = dir.listFiles((d, name) -> name.startsWith(prefix));
		assertEquals(1, files.length);
		return files[0];
	}

	private static Properties load(File file) throws Exception {
		Properties p = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			p.load(in);
		}
		return p;
	}
}
