package com.lanviza.userdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanviza.Host;
import com.lanviza.LanviZa;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** User identity and attributes, from LanviZa to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

	@After
	public void tearDown() {
		LanviZa.stop();
	}

	@Test
	public void identityAttributesAndUserIdReachTheStandIn() throws Exception {
		Application app = Host.freshSdk();
		Map<String, Object> traits = new HashMap<>();
		traits.put("email", "ann@example.com");
		traits.put("plan", "gold");
		LanviZa.setCorrelationId("ann-1", traits);
		// only the first call with traits counts
		LanviZa.setCorrelationId("bob-2", Collections.<String, Object>singletonMap("plan", "free"));
		LanviZa.begin(app, "stub-normal");
		String token = Host.sessionToken(10000);
		File dir = Host.sessionDir(token);

		JSONObject identity = new JSONObject(load(new File(dir, "start.txt")).getProperty("identity"));
		assertEquals("ann-1", identity.getString("correlationId"));
		assertEquals("ann@example.com", identity.getString("email"));

		assertTrue(LanviZa.setAttribute("level", "3"));
		LanviZa.setUserId("ann-2");
		File userdata = new File(dir, "userdata.txt");
		assertTrue(Host.waitFor(userdata::isFile, 10000));
		Properties sent = load(userdata);
		assertEquals(token, sent.getProperty("sessionToken"));
		JSONObject data = new JSONObject(sent.getProperty("data"));
		assertEquals("ann-2", data.getString("correlationId"));
		assertEquals("ann@example.com", data.getString("email"));

		LanviZa.stop();
		Map<String, String> attributes = new HashMap<>();
		assertTrue(Host.waitFor(() -> {
			for (JSONObject e : Host.events(dir)) {
				JSONObject values = e.optJSONObject("values");
				if (e.getInt("type") == 16 && values.getInt("type") == 20)
					for (String key : new String[] {"email", "plan", "level"})
						if (values.has(key))
							attributes.put(key, values.getString(key));
			}
			return attributes.size() == 3;
		}, 10000));
		assertEquals("gold", attributes.get("plan"));
		assertEquals("3", attributes.get("level"));
	}

	@Test
	public void attributeLimitsAndRepeats() throws Exception {
		Host.freshSdk();
		assertFalse(LanviZa.setAttribute(null, "v"));
		assertFalse(LanviZa.setAttribute(repeat('k', 65), "v"));
		assertFalse(LanviZa.setAttribute("k", repeat('v', 1025)));
		assertTrue(LanviZa.setAttribute(repeat('k', 64), repeat('v', 1024)));
		assertFalse("the same value twice", LanviZa.setAttribute(repeat('k', 64), repeat('v', 1024)));
		assertTrue(LanviZa.setAttribute(repeat('k', 64), "other"));
		for (int i = 1; i < 64; i++)
			assertTrue(LanviZa.setAttribute("a" + i, "v"));
		assertFalse("a 65th attribute", LanviZa.setAttribute("a64", "v"));
	}

	private static String repeat(char c, int n) {
		return new String(new char[n]).replace('\0', c);
	}

	private static Properties load(File file) throws Exception {
		Properties p = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			p.load(in);
		}
		return p;
	}
}
