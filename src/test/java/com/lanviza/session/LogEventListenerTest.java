/*
 * Feeds log lines straight into SessionManager's LogReaderCallbacks and checks the log events it
 * queues, with the session start pinned so event times come out as predictable seconds from it.
 * Also checks that a failing file reader is swapped for a LogcatReader, and that logcat ending is
 * marked as a failure.
 */
package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanviza.Host;
import com.lanviza.events.Event;
import com.lanviza.logging.LogFileReader;
import com.lanviza.logging.LogReaderCallbacks;
import com.lanviza.logging.LogcatReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** How SessionManager turns the log reader's lines into log events, and its reader fallback. */
@RunWith(RobolectricTestRunner.class)
public class LogEventListenerTest {

	/**
	 * Fixed session start, so START + 5 ms prints as time 0.005.
	 */
	private static final long START = 1700000000000L;

	/**
	 * Enables the queue so events are kept, and sets the private start time by reflection.
	 */
	private SessionManager sessionManager() throws Exception {
		SessionManager sm = new SessionManager();
		sm.eventQueue.setEnabled(true);
		Field start = SessionManager.class.getDeclaredField("sessionStartTime");
		start.setAccessible(true);
		start.setLong(sm, START);
		return sm;
	}

	/** "time level/tag: message" of each log event, or "16/<kind>" of meta events. */
	private static List<String> events(SessionManager sm) throws Exception {
		List<String> events = new ArrayList<>();
		for (Event event : sm.eventQueue.getEvents()) {
			JSONObject e = event.toJson();
			JSONObject v = e.getJSONObject("values");
			// Type 16 events print only their kind; others print relative time, level, tag and
			// message.
			events.add(e.getInt("type") == 16 ? "16/" + v.get("type")
					: v.get("time") + " " + v.get("level") + "/" + v.get("tag") + ": " + v.get("message"));
		}
		return events;
	}

	@Test
	public void linesInOneMillisecondKeepTheirOrderInMicroseconds() throws Exception {
		SessionManager sm = sessionManager();
		LogReaderCallbacks log = sm.logReaderCallbacks;
		// A line stamped before the session start gives no event.
		log.onEntry(START - 1, "I", "App", "before the session");
		// Lines sharing a millisecond get one more microsecond each: 0.005, 0.005001, 0.005002; a
		// new millisecond starts again at 0.007.
		for (String m : new String[] {"a", "b", "c"})
			log.onEntry(START + 5, "I", "App", m);
		log.onEntry(START + 7, "I", "App", "d");
		log.onEntry(START + 7, "I", "App", "e");

		assertEquals(List.of("0.005 I/App: a", "0.005001 I/App: b", "0.005002 I/App: c", "0.007 I/App: d",
				"0.007001 I/App: e"), events(sm));
	}

	@Test
	public void filteredAndSecureViewLinesBecomeNoEvent() throws Exception {
		SessionManager sm = sessionManager();
		LogReaderCallbacks log = sm.logReaderCallbacks;
		sm.setLogEventFilter((level, tag, message) -> !tag.equals("Private"));
		// Only the W/App line is expected to survive: the GC line, the filtered tag and both
		// secure-viewid lines give no event.
		log.onEntry(START, "D", "dalvikvm", "GC");
		log.onEntry(START, "D", "Private", "secret");
		// A numeric secure-viewid message adds that id to the hidden views; the non-numeric one
		// adds nothing.
		log.onEntry(START, "I", "lanviza-secure-viewid", "1234");
		log.onEntry(START, "I", "lanviza-secure-viewid", "not a number");
		log.onEntry(START + 2, "W", "App", "kept");

		assertEquals(List.of("0.002 W/App: kept"), events(sm));
		assertEquals(Collections.singleton(1234), sm.sessionContext.getHiddenViews().getHiddenIds());
	}

	@Test
	public void aFailedFileReaderFallsBackToLogcatOnce() throws Exception {
		SessionManager sm = sessionManager();
		// No log file on this host (/dev/log/main): the file reader fails and hands over to logcat.
		sm.logReader = new LogFileReader(sm.logReaderCallbacks);
		sm.logReader.start();
		// Polls for up to 10 s for the swap.
		assertTrue(Host.waitFor(() -> sm.logReader instanceof LogcatReader, 10000));
		LogcatReader logcat = (LogcatReader) sm.logReader;
		try {
			// logcat ending without output: a failure marker (3) instead of another reader
			sm.logReaderCallbacks.onEnd();
			assertSame(logcat, sm.logReader);
			assertEquals(List.of("16/3"), events(sm));
		} finally {
			// Stops the logcat reader even if an assertion fails.
			logcat.requestStop();
		}
	}
}
