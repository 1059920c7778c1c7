/*
 * Calls ListenerTimerTask.run directly with two listeners registered; each run while not paused
 * calls both, so one run gives 2 and resume plus one more run gives 4.
 */
package com.lanviza.monitors;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

/** The metrics collector skips its ticks while paused. */
public class ListenerTimerTaskTest {

	@Test
	public void pausedTicksAreSkippedNotQueued() {
		AtomicInteger ticks = new AtomicInteger();
		ListenerTimerTask collector = new ListenerTimerTask();
		collector.addListener(ticks::incrementAndGet);
		collector.addListener(ticks::incrementAndGet);
		collector.run();
		collector.pause();
		collector.run();
		collector.run();
		assertEquals(2, ticks.get());
		collector.resume();
		collector.run();
		assertEquals(4, ticks.get());
	}
}
