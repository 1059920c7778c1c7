/*
 * Starts the SDK through LanviZa with the stub-normal configuration and records a custom event, a
 * screen, a network call and two identical trace events. It then stops the SDK and reads back the
 * events the server recorded for that session; tearDown stops it again so no session outlives a
 * test.
 */
package com.lanviza;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;

/** begin -> events -> stop through LanviZa: the stand-in holds the session and its events. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobTest {

	@After
	public void tearDown() {
		LanviZa.stop();
	}

	@Test
	public void eventsOfASessionReachTheStandIn() throws Exception {
		LanviZa.begin(Host.freshSdk(), "stub-normal");
		// Host.sessionToken(60000) yields the new session's token, and sessionDir maps it to the
		// folder the received events are read from.
		File dir = Host.sessionDir(Host.sessionToken(60000));

		LanviZa.addEvent("checkout");
		LanviZa.setCurrentScreen("Cart");
		LanviZa.addNetworkEvent(URI.create("https://shop.example/pay"), "POST", 200, System.currentTimeMillis(), System.currentTimeMillis() + 5, 10, 20, null);
		LanviZa.addTraceEvent("onCreate");
		LanviZa.addTraceEvent("onCreate");
		LanviZa.stop();

		// Polls for up to 60000 ms until a type 19 event shows up, and only then reads the full
		// event list once for the checks below.
		assertTrue(Host.waitFor(() -> Host.events(dir).toString().contains("\"type\":19"), 60000));
		String sent = Host.events(dir).toString();
		assertTrue(sent, sent.contains("\"name\":\"checkout\"") && sent.contains("\"type\":25"));
		assertTrue(sent, sent.contains("{\"type\":18,") && sent.contains("\"name\":\"Cart\""));
		assertTrue(sent, sent.contains("{\"type\":24,") && sent.contains("\"host\":\"shop.example\""));
		// indexOf equal to lastIndexOf means onCreate appears no more than once, so the second,
		// identical trace event is not sent again.
		assertTrue(sent, sent.indexOf("\"method\":\"onCreate\"") == sent.lastIndexOf("\"method\":\"onCreate\""));
	}
}
