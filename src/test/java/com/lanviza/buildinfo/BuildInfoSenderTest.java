/*
 * Starts the SDK with the stub-buildinfo configuration and waits for the app's build fields and
 * launcher icon to land in the session's appinfo folder on the server side. fields.txt is loaded
 * as a Properties file, so the activities and permissions entries are single strings checked by
 * substring. NATIVE graphics mode gives Robolectric real bitmap encoding, so the stored icon holds
 * actual image bytes.
 */
package com.lanviza.buildinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.lanviza.Host;
import com.lanviza.LanviZa;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

/** Build info and the app icon reach the stand-in when its registry asks for them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuildInfoSenderTest {

	@After
	public void tearDown() {
		LanviZa.stop();
	}

	@Test
	public void buildInfoAndIconArriveWhenAsked() throws Exception {
		Application app = Host.freshSdk();
		// An installed app has a launcher icon.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.icon =
				android.R.drawable.sym_def_app_icon;

		// begin comes after the icon is set, so the package info already carries it when build
		// info is gathered.
		LanviZa.begin(app, "stub-buildinfo");
		File appinfo = new File(Host.sessionDir(Host.sessionToken(10000)), "appinfo");
		File icon = new File(appinfo, "icon.jpeg");
		// Only the icon is waited on; fields.txt is then read without a wait, so it must already
		// be present by that point.
		assertTrue(Host.waitFor(icon::isFile, 10000));

		Properties fields = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(new File(appinfo, "fields.txt")), StandardCharsets.UTF_8)) {
			fields.load(in);
		}
		assertTrue(fields.getProperty("activities"), fields.getProperty("activities").contains("com.lanviza.activities.ProvideFeedbackActivity"));
		assertTrue(fields.getProperty("permissions"), fields.getProperty("permissions").contains("android.permission.INTERNET"));
		byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
		// Only the first four bytes of the stored icon are compared, against the png array.
		assertArrayEquals(png, Arrays.copyOf(Files.readAllBytes(icon.toPath()), 4));
	}

	@Test
	public void buildInfoArrivesForAnAppThatRequestsNoPermissions() throws Exception {
		Application app = Host.freshSdk();
		// A null requestedPermissions is how the package info looks for an app that declares none.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = null;

		LanviZa.begin(app, "stub-buildinfo");
		File fields = new File(new File(Host.sessionDir(Host.sessionToken(10000)), "appinfo"), "fields.txt");
		String[] text = {""};
		// The lambda stores the text it reads in text[0], so the assertion after it checks the
		// same content the wait matched.
		assertTrue(Host.waitFor(() -> fields.isFile()
				&& (text[0] = new String(Files.readAllBytes(fields.toPath()), StandardCharsets.UTF_8)).contains("permissions="), 10000));
		// permissions=[] shows that a null array is written as an empty list rather than left out.
		assertTrue(text[0], text[0].contains("permissions=[]"));
	}
}
