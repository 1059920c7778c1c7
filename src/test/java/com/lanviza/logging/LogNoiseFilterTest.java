/*
 * Runs LogNoiseFilter.accept on tag and message pairs, all at level I, and compares the kept lines
 * in order with the expected list. The first eleven pairs are dropped, either by tag alone or by a
 * tag paired with a given message; the last five are kept.
 */
package com.lanviza.logging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Which log lines LogNoiseFilter drops as noise. */
public class LogNoiseFilterTest {

	@Test
	public void dropsNoiseTagsAndMessagesOnly() {
		String[][] lines = {
				{"dalvikvm", "GC freed"}, {"libc", "x"}, {"memmalloc", "x"}, {"NativeCrypto", "x"}, {"TS_DISCARD_TEST", "x"},
				{"System.out", "propertyValue:false"}, {"System.out", "Thread-5 calls detatch()"},
				{"System.out", "(ApacheHTTPLog):isShipBuild true"}, {"App", "result get result from proxy >>"},
				{"App", "RegisterTcmMonitor from: org.apache.http.impl.conn.TcmIdleTimerMonitor"},
				{"libc-netbsd", "[getaddrinfo]: host"},
				// kept: the System.out lists apply to System.out only, and exact texts must match exactly
				{"App", "propertyValue:false"}, {"App", "Thread-5 calls detatch()"}, {"System.out", "propertyValue:false!"},
				{"libc-netbsd", "other"}, {"Dalvikvm", "GC freed"}};
		List<String> kept = new ArrayList<>();
		for (String[] line : lines)
			if (new LogNoiseFilter().accept("I", line[0], line[1]))
				kept.add(line[0] + ": " + line[1]);

		assertEquals(List.of("App: propertyValue:false", "App: Thread-5 calls detatch()", "System.out: propertyValue:false!",
				"libc-netbsd: other", "Dalvikvm: GC freed"), kept);
	}
}
