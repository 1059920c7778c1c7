/*
 * Runs whole sessions through the static LanviZa API against the stub server and checks the
 * SessionManager it drives, read by reflection. Covers a rejected token, a redirect saved with a
 * one-year expiry, an unreachable server followed by a working session, a session length limit,
 * and how stored endpoints and server URLs resolve.
 */
package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanviza.Host;
import com.lanviza.LanviZa;
import com.lanviza.SessionStateListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/** The start answers (107, 122, none), the stored endpoint's expiry and the server URL rules. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

	@After
	public void tearDown() {
		// Stops any session so it cannot leak into the next test.
		LanviZa.stop();
	}

	@Test
	public void wrongTokenGivesNoSessionAndNoCallback() throws Exception {
		Context app = Host.freshSdk();
		SessionManager sm = manager();
		List<String> calls = listen();

		LanviZa.begin(app, "no-such-app");

		// canStartSession turning true is taken as the end of the start attempt.
		assertTrue(Host.waitFor(() -> sm.canStartSession, 60000));
		assertNull(LanviZa.getSessionUrl());
		// A rejected token calls no listener, not even onSessionFailed.
		assertTrue(calls.toString(), calls.isEmpty());
	}

	@Test
	public void redirectIsSavedWithItsExpiryAndStartsTheSessionThere() throws Exception {
		Context app = Host.freshSdk();
		SessionManager sm = manager();
		List<String> calls = listen();

		LanviZa.begin(app, "stub-redirect");

		assertTrue(Host.waitFor(() -> LanviZa.getSessionUrl() != null, 60000));
		// The stub redirects to the same server under /r/, e.g. .../services/ becomes
		// .../r/services/.
		String redirect = Host.server().url().replace("/services/", "/r/services/");
		assertEquals(redirect, sm.serverUrl);
		assertEquals(redirect, app.getSharedPreferences("lanviza.endpoint", 0).getString("endpoint", null));
		// The expiry is stored as an ISO date one year from today.
		assertEquals(LocalDate.now().plusYears(1).toString(),
				app.getSharedPreferences("lanviza.endpoint", 0).getString("endpointExpires", null));
		// The first answer is reported as a failure before the session starts at the redirect.
		assertEquals("failed", calls.get(0));
		assertTrue(calls.toString(), calls.contains("started"));
	}

	@Test
	public void noAnswerLeavesNoSessionAndTheNextSessionStillSends() throws Exception {
		Context app = Host.freshSdk();
		SessionManager sm = manager();
		int port;
		// Binds a free loopback port and closes it, so nothing listens there and the connection is
		// refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		LanviZa.setServerUrl("https://localhost:" + port + "/services/");
		LanviZa.begin(app, "stub-normal");
		assertTrue(Host.waitFor(() -> sm.canStartSession, 60000));
		assertNull(LanviZa.getSessionUrl());

		LanviZa.setServerUrl(Host.server().url());
		LanviZa.begin(app, "stub-normal");
		// Waits up to 60 s for the new session's token, then gets the directory its events are
		// read from.
		File dir = Host.sessionDir(Host.sessionToken(60000));
		LanviZa.addEvent("after-offline");
		// Stopping right after the event; the wait below checks that it still arrives despite the
		// earlier offline session.
		LanviZa.stop();

		assertTrue(Host.waitFor(() -> Host.events(dir).toString().contains("after-offline"), 60000));
	}

	@Test
	public void sessionLengthSettingStopsTheSession() throws Exception {
		Context app = Host.freshSdk();
		List<String> calls = listen();

		LanviZa.beginWithOptions(app, "stub-normal", Collections.singletonMap("session-length", "3s"));

		File dir = Host.sessionDir(Host.sessionToken(60000));
		assertTrue(Host.waitFor(() -> calls.contains("stopped"), 60000));
		assertEquals(Arrays.asList("started", "length 3", "stopped"), calls);
		// The stopped session also records an event of type 9.
		assertTrue(Host.waitFor(() -> Host.events(dir).toString().contains("{\"type\":9,"), 60000));
	}

	@Test
	public void storedEndpointHoldsUntilItsExpiryAndServerUrlsAreNormalised() {
		Context app = RuntimeEnvironment.getApplication();
		SessionManager sm = new SessionManager();
		String def = "https://default.example/services/", saved = "https://saved.example/services/";

		assertEquals(def, sm.resolveServerUrl(app, def));
		// A null expiry keeps the saved endpoint in use.
		sm.saveEndpoint(app, saved, null);
		assertEquals(saved, sm.resolveServerUrl(app, def));
		sm.saveEndpoint(app, saved, LocalDate.now().plusDays(1).toString());
		assertEquals(saved, sm.resolveServerUrl(app, def));
		// An expiry of yesterday, or text that does not parse as a date, falls back to the
		// default.
		sm.saveEndpoint(app, saved, LocalDate.now().minusDays(1).toString());
		assertEquals(def, sm.resolveServerUrl(app, def));
		sm.saveEndpoint(app, saved, "next week");
		assertEquals(def, sm.resolveServerUrl(app, def));

		// http becomes https and /services/ is appended; a bare host gets the scheme and the
		// trailing slash.
		sm.setServerUrl("http://httpbin.example:8443");
		assertEquals("https://httpbin.example:8443/services/", sm.serverUrl);
		sm.setServerUrl("collect.example/services");
		assertEquals("https://collect.example/services/", sm.serverUrl);
	}

	private static SessionManager manager() throws Exception {
		// LanviZa's private static manager, so the test sees the instance the static calls use.
		Field field = LanviZa.class.getDeclaredField("sessionManager");
		field.setAccessible(true);
		return (SessionManager) field.get(null);
	}

	/** Registers a listener that notes start, failure and stop, in order. */
	private static List<String> listen() {
		// Vector, as the callbacks may come from a thread other than the one reading the list.
		final List<String> calls = new Vector<String>();
		LanviZa.addSessionListener(new SessionStateListener() {
			public void onSessionStarted(String sessionUrl) { calls.add("started"); }
			public void onSessionStopped() { calls.add("stopped"); }
			public void onSessionFailed() { calls.add("failed"); }
			public void onSessionLengthReached(long seconds) { calls.add("length " + seconds); }
			public void onNoAutoUpdateAvailable() { }
			public void onAutoUpdateAvailable(String upgradeUrl) { }
			public void onAutoUpdateDismissed() { }
			public void onAutoUpdateDownloadFailed() { }
			public void onAutoUpdateDownloadStarted() { }
			public void onAutoUpdateDownloadCompleted() { }
		});
		return calls;
	}
}
