/*
 * Starts a real session against the stub server, then drives AutoUpdateController through each
 * failure and decline path and checks which SessionStateListener callbacks result. Each step's
 * calls are compared in order and cleared by expect, and the package manager is altered so the
 * activity and permission checks fail.
 */
package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanviza.Host;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.update.AutoUpdateController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Each auto-update status reaches the SessionStateListener callback that matches it. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateStatusTest {
	private final SessionManager sm = new SessionManager();
	/**
	 * Synchronized, as the recorder may add from a thread other than the test's.
	 */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	@After
	public void tearDown() {
		sm.stop();
	}

	@Test
	public void statusesReachTheSessionListeners() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName updateActivity = new ComponentName(RuntimeEnvironment.getApplication(), AutoUpdateActivity.class);
		// Kept so the update activity can be declared again after it is removed below.
		ActivityInfo declared = pm.getActivityInfo(updateActivity, 0);
		Host.freshSdk();
		Activity top = Robolectric.buildActivity(Activity.class).setup().get();
		sm.setServerUrl(Host.server().url());
		sm.begin(top, "stub-normal");
		assertTrue(Host.waitFor(() -> sm.getSessionUrl() != null, 10000)); // active: no restarts below
		// Added after the start so calls holds only update statuses.
		sm.addSessionListener(Host.recorder(calls));
		AutoUpdateController updates = sm.autoUpdateManager;
		String download = Host.server().url().replace("/services/", "/downloads/update.apk");

		updates.parseUpdateInfo(new JSONObject()); // 1: parse failed
		expect("downloadFailed");
		updates.parseUpdateInfo(info(download));
		updates.checkAndShow(null, false); // 0: no activity
		expect("downloadFailed");
		updates.parseUpdateInfo(info(""));
		updates.checkAndShow(top, false); // 7: no download URL
		expect("downloadFailed");
		updates.parseUpdateInfo(info(download));
		updates.onDecline(); // 2: declined
		expect("dismissed");

		// The .missing suffix makes the download fail.
		updates.parseUpdateInfo(info(download + ".missing"));
		updates.startNativeInstall(top); // 3: the download fails, no install
		// Robolectric records the started activity without launching it, so the test builds it
		// from the intent.
		Intent start = shadowOf(top).getNextStartedActivity();
		Robolectric.buildActivity(AutoUpdateActivity.class, start).setup();
		assertTrue(Host.waitFor(() -> calls.contains("dismissed"), 10000));
		// The activity reports the download starting, then the failure as a dismissal.
		expect("downloadStarted", "dismissed");

		shadowOf(pm).removeActivity(updateActivity);
		updates.parseUpdateInfo(info(download));
		updates.checkAndShow(top, false); // 5: activity not declared
		expect("downloadFailed");
		shadowOf(pm).addOrUpdateActivity(declared);

		// Reinstalls the app requesting only INTERNET, so the install permission check fails.
		PackageInfo app = pm.getPackageInfo(top.getPackageName(), PackageManager.GET_PERMISSIONS);
		app.requestedPermissions = new String[] {"android.permission.INTERNET"};
		shadowOf(pm).installPackage(app);
		updates.parseUpdateInfo(info(download));
		updates.checkAndShow(top, false); // 6: install permission not declared
		// This case reaches no listener callback.
		expect();
	}

	private void expect(String... names) throws Exception {
		// A condition that never holds makes waitFor return after 100 ms; the exact list is then
		// compared and cleared, so each step sees only its own calls.
		Host.waitFor(() -> false, 100); // runs what is posted
		assertEquals(Arrays.asList(names), new ArrayList<>(calls));
		calls.clear();
	}

	private static JSONObject info(String downloadUrl) throws Exception {
		return new JSONObject().put("appName", "Stub").put("newVersion", "5").put("upgradeUrl", "https://localhost/")
				.put("downloadUrl", downloadUrl);
	}
}
