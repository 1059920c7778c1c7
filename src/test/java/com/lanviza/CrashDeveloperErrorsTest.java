/*
 * Starts a session, records three exceptions and three messages alternately, and checks that only
 * the first five reach the server as developer error events. A second session of the same SDK then
 * accepts a new message while the first session's count stays at five.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** recordException and recordMessage reach the stand-in as events 24, five per session. */
@RunWith(RobolectricTestRunner.class)
public class CrashDeveloperErrorsTest {

	@After
	public void tearDown() {
		LanviZa.stop();
	}

	@Test
	public void developerErrorsAreSentFivePerSession() throws Exception {
		Application app = Host.freshSdk();
		LanviZa.begin(app, "stub-normal");
		String first = Host.sessionToken(30000);
		for (int i = 1; i <= 3; i++) {
			LanviZa.recordException(new IllegalStateException("thrown " + i));
			LanviZa.recordMessage("message " + i);
		}
		LanviZa.stop();
		// Six errors are recorded but five expected: exception 1, message 1, exception 2, message
		// 2, exception 3; message 3 is dropped.
		assertTrue(Host.waitFor(() -> errors(first).size() == 5, 30000));
		List<String> sent = errors(first);
		assertTrue(sent.get(0), sent.get(0).startsWith("java.lang.IllegalStateException: thrown 1\n\tat "));
		assertEquals("message 1", sent.get(1));
		assertTrue(sent.get(4), sent.get(4).startsWith("java.lang.IllegalStateException: thrown 3"));

		// A new session of the same SDK renews the budget.
		LanviZa.begin(app, "stub-normal");
		String second = Host.sessionToken(30000);
		LanviZa.recordMessage("in a new session");
		LanviZa.stop();
		assertTrue(Host.waitFor(() -> errors(second).contains("in a new session"), 30000));
		// The first session's errors stay at five after the second session sends its own.
		assertEquals(5, errors(first).size());
	}

	/** The "throwable" texts of the developer events 24 the stand-in got for the session, in order. */
	private static List<String> errors(String token) throws Exception {
		List<String> found = new ArrayList<>();
		// Keeps events of type 16 whose values carry type 24.
		for (JSONObject e : Host.events(Host.sessionDir(token))) {
			JSONObject values = e.optJSONObject("values");
			if (e.getInt("type") == 16 && values != null && values.optInt("type") == 24) {
				// Parsing the string form of data works whether the stored value is a JSON string
				// or an object.
				JSONObject data = new JSONObject(values.get("data").toString());
				assertEquals("developer", data.getString("source"));
				found.add(data.getString("throwable"));
			}
		}
		return found;
	}
}
