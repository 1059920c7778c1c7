/*
 * Drives the auto-update offer end to end under Robolectric against the test server, recording
 * session listener callbacks in order. One test accepts the dialog, builds the AutoUpdateActivity
 * from the started intent, and checks the installer intent points at a copy of the served APK. The
 * other pauses and resumes the host activity, checks a new dialog replaces the dismissed one,
 * declines it, and checks that a session starts with the ignore option and receives the
 * auto-update event. tearDown stops the SDK so state does not carry into the next test.
 */
package com.lanviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lanviza.activities.AutoUpdateActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** An app older than the stand-in's registry (stub-update, version 5) is offered the update. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateFlowTest {

	@After
	public void tearDown() {
		// Stops the SDK after each test so the next one starts with no running session or dialog.
		LanviZa.stop();
	}

	@Test
	public void acceptedOfferDownloadsAndStartsTheInstaller() throws Exception {
		Host.freshSdk();
		// Registers an activity that accepts ACTION_INSTALL_PACKAGE for file: data of the APK type
		// in the default category, so the installer intent has a matching activity in
		// Robolectric's package manager.
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName installer = new ComponentName("com.example.installer", "Installer");
		IntentFilter filter = new IntentFilter(Intent.ACTION_INSTALL_PACKAGE, "application/vnd.android.package-archive");
		filter.addDataScheme("file");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addActivityIfNotPresent(installer);
		shadowOf(pm).addIntentFilterForActivity(installer, filter);
		// Recording starts before begin so the earliest callbacks are captured.
		List<String> calls = record();
		Activity top = Robolectric.buildActivity(Activity.class).setup().get();
		LanviZa.begin(top, "stub-update");

		AlertDialog dialog = waitForDialog(null);
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("version 5 ?"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(top).getNextStartedActivity();
		assertEquals(AutoUpdateActivity.class.getName(), start.getComponent().getClassName());
		// Robolectric only records started intents, so the update activity is built by hand from
		// that intent.
		Activity update = Robolectric.buildActivity(AutoUpdateActivity.class, start).setup().get();

		assertTrue(Host.waitFor(() -> calls.contains("downloadCompleted"), 20000));
		// Exact callback order, including the "failed" that precedes "available".
		assertEquals(Arrays.asList("failed", "available", "downloadStarted", "downloadCompleted"), calls);
		Intent install = shadowOf(update).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		byte[] served = Files.readAllBytes(new File(Host.server().dataDir(), "downloads/update.apk").toPath());
		// The installer's file must match the served APK byte for byte.
		assertArrayEquals(served, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void pausedOfferIsShownAgainAndNoStartsASessionWithoutIt() throws Exception {
		Host.freshSdk();
		List<String> calls = record();
		// The controller is kept so the host activity can be paused and resumed.
		ActivityController<Activity> top = Robolectric.buildActivity(Activity.class).setup();
		LanviZa.begin(top.get(), "stub-update");
		AlertDialog first = waitForDialog(null);

		top.pause();
		assertFalse(first.isShowing());
		top.resume();
		// Passing the first dialog makes the wait accept only a different dialog, so resume shows
		// a new object rather than reshowing the old one.
		AlertDialog again = waitForDialog(first);
		assertNotSame(first, again);

		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Host.waitFor(() -> LanviZa.getSessionUrl() != null, 10000));
		assertEquals(Arrays.asList("failed", "available", "dismissed", "started", "noUpdate"), calls);
		String url = LanviZa.getSessionUrl();
		// The token is the URL's last path segment, e.g. ".../abc" gives "abc".
		File dir = Host.sessionDir(url.substring(url.lastIndexOf('/') + 1));
		Properties start = new Properties();
		try (InputStream in = Files.newInputStream(new File(dir, "start.txt").toPath())) {
			start.load(in);
		}
		assertTrue(start.getProperty("options"), start.getProperty("options").contains("\"ignore-auto-update\":true"));
		// The auto-update event, queued before the answer, reaches the session that it starts.
		assertTrue(Host.waitFor(() -> Host.events(dir).stream().anyMatch(e -> e.optInt("type") == 8), 10000));
	}

	/**
	 * Waits up to 10 seconds until the latest alert dialog exists, is not the given one and is
	 * showing, then returns it; passing null accepts any dialog.
	 */
	private static AlertDialog waitForDialog(AlertDialog not) throws Exception {
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != not
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> record() {
		// Synchronized so the listener and the waiting test thread can use the list together.
		List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		LanviZa.addSessionListener(Host.recorder(calls));
		return calls;
	}
}
