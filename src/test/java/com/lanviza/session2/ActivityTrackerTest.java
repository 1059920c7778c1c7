/*
 * Replays a sequence of lifecycle calls on ActivityTracker and checks the session listener and
 * lifecycle listener callbacks it makes, in order.
 */
package com.lanviza.session2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;

import com.lanviza.core.LifecycleListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Screen changes and trips to the background as ActivityTracker reports them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

	private final List<String> calls = new ArrayList<>();

	@Test
	public void sameScreenTwiceIsOneChangeAndEachTripIsOneBackground() {
		// not launched, so the platform knows of no resumed activity once these are paused
		Activity a = new Activity();
		// A ListActivity gives a second, different class name.
		Activity b = new ListActivity();
		ActivityTracker tracker = new ActivityTracker(a, new SessionListener() {
			@Override
			public void onAppBackgrounded() {
				calls.add("background");
			}

			@Override
			public void onAppForegrounded(Context context) {
				calls.add("foreground");
			}

			@Override
			public void onActivityNameChanged(String name) {
				calls.add(name);
			}
		}, new LifecycleListener() {
			public boolean onActivityCreated(Activity activity) {
				return false;
			}

			public boolean onActivityStarted(Activity activity) {
				return false;
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onAppForeground(Activity activity) {
				calls.add("app foreground");
			}
		});

		// Resuming a again after a pause is the same screen, so only one name change is reported.
		tracker.onActivityResumed(a);
		tracker.onActivityPaused(a);
		tracker.onActivityResumed(a);
		tracker.onActivityPaused(a);
		tracker.onActivityResumed(b);
		tracker.onActivityStopped(a); // another activity is on the screen
		// b paused and stopped with nothing resumed sends the app to the background once; the
		// repeated stop adds nothing.
		tracker.onActivityPaused(b);
		tracker.onActivityStopped(b);
		tracker.onActivityStopped(b);
		// Coming back reports foreground to both listeners, with no name change since b was the
		// last screen.
		tracker.onActivityResumed(b);

		assertEquals(List.of("android.app.Activity", "android.app.ListActivity", "background", "foreground",
				"app foreground"), calls);
	}
}
