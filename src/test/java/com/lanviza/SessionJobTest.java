package com.lanviza;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
		assertTrue(Host.waitFor(() -> LanviZa.getSessionUrl() != null, 60000));
		String url = LanviZa.getSessionUrl();
		File events = new File(Host.sessionDir(url.substring(url.lastIndexOf('/') + 1)), "events.jsonl");

		LanviZa.addEvent("checkout");
		LanviZa.setCurrentScreen("Cart");
		LanviZa.addNetworkEvent(URI.create("https://shop.example/pay"), "POST", 200, System.currentTimeMillis(), System.currentTimeMillis() + 5, 10, 20, null);
		LanviZa.addTraceEvent("onCreate");
		LanviZa.addTraceEvent("onCreate");
		LanviZa.stop();

		assertTrue(Host.waitFor(() -> read(events).contains("\"type\":19"), 60000));
		String sent = read(events);
		assertTrue(sent, sent.contains("\"name\":\"checkout\"") && sent.contains("\"type\":25"));
		assertTrue(sent, sent.contains("{\"type\":18,") && sent.contains("\"name\":\"Cart\""));
		assertTrue(sent, sent.contains("{\"type\":24,") && sent.contains("\"host\":\"shop.example\""));
		assertTrue(sent, sent.indexOf("\"method\":\"onCreate\"") == sent.lastIndexOf("\"method\":\"onCreate\""));
	}

	private static String read(File f) throws Exception {
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}
}
