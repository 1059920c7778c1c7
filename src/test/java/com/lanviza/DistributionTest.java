/*
 * Calls LanviZa.checkDistribution for several tokens against the test server and checks the one
 * status each call delivers to its listener.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** LanviZa.checkDistribution answers with the stand-in registry's status, and also when the check fails. */
@RunWith(RobolectricTestRunner.class)
public class DistributionTest {

	@Test
	public void statusComesFromTheRegistry() throws Exception {
		Application app = Host.freshSdk();

		DistributionStatus update = check(app, "stub-update");
		assertTrue(update.isEnabled());
		assertTrue(update.isAutoUpdateAvailable());
		assertEquals(Host.server().url().replace("/services/", "/downloads/update.apk"), update.getAutoUpdateDownloadUrl());

		DistributionStatus current = check(app, "stub-normal");
		assertTrue(current.isEnabled());
		assertFalse(current.isAutoUpdateAvailable());

		// "stub-buildinfo" comes back disabled and without an update.
		DistributionStatus disabled = check(app, "stub-buildinfo");
		assertFalse(disabled.isEnabled());
		assertFalse(disabled.isAutoUpdateAvailable());
	}

	@Test
	public void failedCheckStillAnswersTheListener() throws Exception {
		// An unknown token still calls the listener, with everything off and a null URL.
		DistributionStatus unknown = check(Host.freshSdk(), "no-such-app");
		assertFalse(unknown.isEnabled());
		assertFalse(unknown.isAutoUpdateAvailable());
		assertNull(unknown.getAutoUpdateDownloadUrl());
	}

	/**
	 * Waits up to 10 seconds for an answer and asserts exactly one arrived, so the listener is not
	 * called twice.
	 */
	private static DistributionStatus check(Application app, String token) throws Exception {
		final List<DistributionStatus> answers = new ArrayList<>();
		LanviZa.checkDistribution(app, token, answers::add);
		assertTrue(Host.waitFor(() -> !answers.isEmpty(), 10000));
		assertEquals(1, answers.size());
		return answers.get(0);
	}
}
