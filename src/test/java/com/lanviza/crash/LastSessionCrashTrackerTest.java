package com.lanviza.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The crash flag is stored at a crash and read once by the next run. */
@RunWith(RobolectricTestRunner.class)
public class LastSessionCrashTrackerTest {

	@Test
	public void crashFlagIsReadOnceByTheNextRun() {
		Context context = RuntimeEnvironment.getApplication();
		LastSessionCrashTracker crashingRun = new LastSessionCrashTracker();
		assertFalse(crashingRun.didLastSessionCrash(context));
		// -1 means no crash time has been stored.
		assertEquals(-1, crashingRun.lastSessionCrashedTime(context));

		// onReportReady stores both the flag and the crash time, and the report itself may be
		// null.
		crashingRun.onReportReady(context, null);
		long crashTime = crashingRun.lastSessionCrashedTime(context);
		assertTrue(crashTime > 0);

		LastSessionCrashTracker nextRun = new LastSessionCrashTracker();
		// onSessionStarting reads the flag and clears it in storage, while this instance keeps its
		// answer.
		nextRun.onSessionStarting(context);
		assertTrue(nextRun.didLastSessionCrash(context));
		// Read once: a later run no longer sees the flag, only the crash time.
		LastSessionCrashTracker laterRun = new LastSessionCrashTracker();
		assertFalse(laterRun.didLastSessionCrash(context));
		assertEquals(crashTime, laterRun.lastSessionCrashedTime(context));

		// The next run keeps its answer until its session stops.
		assertTrue(nextRun.didLastSessionCrash(context));
		nextRun.onSessionStopped();
		assertFalse(nextRun.didLastSessionCrash(context));
		assertFalse(nextRun.didLastSessionCrash(null));
		// A crash in this run is left for the next one: this run keeps its answer, also once its
		// context is detached.
		nextRun.onReportReady(context, null);
		nextRun.onSessionStarting(context);
		assertFalse(nextRun.didLastSessionCrash(context));
		// The new flag stays in storage for a run that has not read it yet.
		assertTrue(new LastSessionCrashTracker().didLastSessionCrash(context));
	}
}
