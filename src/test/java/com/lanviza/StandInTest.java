/*
 * Begins a session through LanviZa and checks that the session URL it reports points at the test
 * server and that the server recorded the session's start.
 */
package com.lanviza;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The SDK started through LanviZa and the stand-in server agree on a session. */
@RunWith(RobolectricTestRunner.class)
public class StandInTest {

	@After
	public void tearDown() {
		LanviZa.stop();
	}

	@Test
	public void beginGetsASessionFromTheStandIn() throws Exception {
		LanviZa.begin(Host.freshSdk(), "stub-normal");

		assertTrue(Host.waitFor(() -> LanviZa.getSessionUrl() != null, 10000));
		String url = LanviZa.getSessionUrl();
		// The session URL is the server URL with /services/ replaced by /sessions/, followed by
		// the token as its last path segment.
		assertTrue(url, url.startsWith(Host.server().url().replace("/services/", "/sessions/")));
		String token = url.substring(url.lastIndexOf('/') + 1);
		assertTrue(new File(Host.sessionDir(token), "start.txt").isFile());
	}
}
