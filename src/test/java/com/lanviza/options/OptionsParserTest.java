/*
 * Builds an OptionsReader from a comma-separated server option list and a settings map through the
 * parse helper, then reads the session length cap in milliseconds and the feature flags. Settings
 * switch listed features on or off. For session length the smaller of the two caps wins, and
 * unlimited (-1) means no cap on that side.
 */
package com.lanviza.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanviza.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Session-length values, and the developer's settings laid over the server's option list. */
@RunWith(RobolectricTestRunner.class)
public class OptionsParserTest {

	@Test
	public void sessionLengthTokens() {
		assertEquals(300000, parse(null, "session-length=5m").getSessionLengthCap());
		assertEquals(30000, parse(null, "session-length=30s").getSessionLengthCap());
		assertEquals(-1, parse(null, "session-length=unlimited").getSessionLengthCap());
		// 2h comes out as 900000 ms, 15 minutes, the same value a list with no session-length
		// gets, as the next line shows.
		assertEquals(900000, parse(null, "session-length=2h").getSessionLengthCap());
		assertEquals(900000, parse(null, "logcat").getSessionLengthCap());
		// When session-length appears twice, the later entry is the one used.
		assertEquals(-1, parse(null, "session-length=5m,session-length=unlimited").getSessionLengthCap());
	}

	@Test
	public void settingsOverrideTheServerOptions() {
		Map<String, String> s = new HashMap<String, String>();
		s.put("logcat", "off");
		s.put("cpu", "on");
		s.put("disable-video-recording", "true");
		s.put("session-length", "1m");
		// logcat off, cpu on and disable-video-recording true win over the list, which enables
		// logcat and video but not cpu.
		OptionsReader o = parse(s, "logcat,video,session-length=5m");
		assertFalse(o.isLogcatEnabled());
		assertTrue(o.isCpuEnabled());
		assertFalse(o.isVideoEnabled());
		assertEquals(60000, o.getSessionLengthCap());

		// settings keep the smaller cap: they shorten the server's length, never lengthen it
		s.clear();
		s.put("session-length", "10m");
		// An unrecognised value such as maybe leaves the server's logcat setting on.
		s.put("logcat", "maybe");
		o = parse(s, "logcat,session-length=5m");
		assertEquals(300000, o.getSessionLengthCap());
		assertTrue(o.isLogcatEnabled());
	}

	@Test
	public void unlimitedIsNoCapBetweenSettingsAndServer() {
		Map<String, String> s = new HashMap<String, String>();
		s.put("session-length", "1m");
		assertEquals(60000, parse(s, "session-length=unlimited").getSessionLengthCap());
		s.put("session-length", "unlimited");
		assertEquals(300000, parse(s, "session-length=5m").getSessionLengthCap());
		assertEquals(-1, parse(s, "session-length=unlimited").getSessionLengthCap());
	}

	private static OptionsReader parse(Map<String, String> options, String list) {
		Settings settings = new Settings();
		settings.setOptions(options);
		return new OptionsParser(RuntimeEnvironment.getApplication(), settings).parse(list.split(","));
	}
}
