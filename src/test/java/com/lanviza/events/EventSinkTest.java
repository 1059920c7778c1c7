/*
 * Drives EventSink directly, without LanviZa: events queued while offline go to numbered
 * lanviza-events.<token>.<counter> files, and files written with no session carry
 * SessionController.anonymousId in place of a token. A later start with a real session renames
 * anonymous files to that session's token, and once an API client is set and the thread runs they
 * are sent and deleted.
 */
package com.lanviza.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanviza.Host;
import com.lanviza.network.api.ClientFactory;
import com.lanviza.session.SessionController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/** Batches of 64 go to files when offline; files saved without a session are renamed and sent by the next. */
@RunWith(RobolectricTestRunner.class)
public class EventSinkTest {

	@Test
	public void offlineQueueIsSavedInBatchesOf64() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		EventSink sink = new EventSink();
		sink.setStoragePath(dir.getPath());
		SessionController session = new SessionController();
		// tok1 becomes the token part of the file names checked below.
		session.start("tok1", new ClientFactory(), "https://localhost/services/");
		sink.start(session);
		sink.setEnabled(true);
		for (int i = 0; i < 70; i++)
			sink.add(new Event(25, Collections.singletonMap("name", "e" + i)));
		// Offline mode is switched on before the thread starts, so the queued events go to files
		// instead of the network.
		sink.enableOfflineMode();
		sink.startThread();

		File first = new File(dir, "lanviza-events.tok1.000001"), second = new File(dir, "lanviza-events.tok1.000002");
		// 70 events split 64 and 6, in order: e0 opens the first file and e64 the second.
		assertTrue(Host.waitFor(() -> second.isFile(), 60000));
		JSONArray a = events(first), b = events(second);
		assertEquals(64, a.length());
		assertEquals(6, b.length());
		assertEquals("e0", a.getJSONObject(0).getJSONObject("values").getString("name"));
		assertEquals("e64", b.getJSONObject(0).getJSONObject("values").getString("name"));
		sink.close();
	}

	@Test
	public void anonymousFilesAreRenamedForTheSessionAndSent() throws Exception {
		// only a file's name marks it anonymous, not an app directory such as this one
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "com.example.anonymous");
		dir.mkdirs();
		EventSink sink = new EventSink();
		sink.setStoragePath(dir.getPath());
		// A null session is the no-session case, so the file is named with anonymousId.
		sink.start(null);
		sink.setEnabled(true);
		sink.startThread();
		sink.add(new Event(25, Collections.singletonMap("name", "early")));
		sink.close();
		File anonymous = new File(dir, "lanviza-events." + SessionController.anonymousId + ".000001");
		// The wait also requires isEnabled to turn false, which the close call above brings about.
		assertTrue(Host.waitFor(() -> anonymous.isFile() && !sink.isEnabled(), 60000));

		String token = "sink" + System.nanoTime();
		SessionController session = new SessionController();
		session.start(token, new ClientFactory(), Host.server().url());
		// start with a session renames the anonymous file at once; the checks right after it run
		// without waiting.
		sink.start(session);
		assertFalse(anonymous.exists());
		File renamed = new File(dir, "lanviza-events." + token + ".000001");
		assertTrue(renamed.isFile());
		// An API client and a restarted thread are both needed before the renamed file can be
		// sent.
		sink.setApiClient(session.getClient());
		sink.setEnabled(true);
		sink.startThread();

		File sent = new File(Host.sessionDir(token), "events.jsonl");
		assertTrue(Host.waitFor(() -> sent.isFile() && !renamed.exists(), 60000));
		String lines = new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8);
		// Exactly one line arrives, holding the early event, so the file was sent once.
		assertEquals(lines, 1, lines.split("\n").length);
		assertTrue(lines, lines.contains("\"name\":\"early\""));
		sink.close();
	}

	@Test
	public void anonymousFilesLeftByAnEarlierRunAreSentByTheNextSession() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "earlier-run");
		dir.mkdirs();
		// A file written by hand in the stored format, as an earlier run would leave it: an events
		// array of type, ts and values.
		File left = new File(dir, "lanviza-events." + SessionController.anonymousId + ".000001");
		Files.write(left.toPath(), "{\"events\":[{\"type\":25,\"ts\":1,\"values\":{\"name\":\"left\"}}]}".getBytes(StandardCharsets.UTF_8));

		String token = "sink" + System.nanoTime();
		SessionController session = new SessionController();
		session.start(token, new ClientFactory(), Host.server().url());
		EventSink sink = new EventSink();
		sink.setStoragePath(dir.getPath());
		// This sink never ran without a session; start alone finds and adopts the leftover
		// anonymous file.
		sink.start(session);
		sink.setApiClient(session.getClient());
		sink.setEnabled(true);
		sink.startThread();

		File sent = new File(Host.sessionDir(token), "events.jsonl");
		assertTrue(Host.waitFor(() -> sent.isFile() && !left.exists(), 20000));
		assertTrue(new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8).contains("\"name\":\"left\""));
		sink.close();
	}

	private static JSONArray events(File f) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getJSONArray("events");
	}
}
