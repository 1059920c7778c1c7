/*
 * Checks that Backoff's delay grows on slow runs and shrinks on fast ones, staying between the
 * configured interval and MAX_DELAY_MS.
 */
package com.lanviza.screenshot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BackoffTest {

	@Test
	public void slowRunsDoubleTheDelayAndFastOnesHalveItWithinBounds() {
		Backoff backoff = new Backoff(1000);
		// A 200 ms run counts as slow here: 1000 doubles to 2000.
		backoff.adjust(200);
		assertEquals(2000, backoff.getCurrentDelay());
		backoff.adjust(Backoff.BASELINE_MS);
		assertEquals(2000, backoff.getCurrentDelay());
		backoff.adjust(100);
		assertEquals(1000, backoff.getCurrentDelay());
		backoff.adjust(100);
		assertEquals(1000, backoff.getCurrentDelay()); // never below the configured interval
		for (int i = 0; i < 10; i++)
			backoff.adjust(5000);
		assertEquals(Backoff.MAX_DELAY_MS, backoff.getCurrentDelay());
	}
}
