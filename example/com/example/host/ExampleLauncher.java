package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.lanviza.LanviZa;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Runs the example host app under Robolectric against the stand-in server and prints what the
 * stand-in recorded. Not a test (it asserts nothing); run it with
 * mvn -B test -Dtest=ExampleLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void run() throws Exception {
		File dataDir = Files.createTempDirectory("lanviza-example").toFile();
		StubServer server = StubServer.start(0, dataDir, new File("stubs/apps.tsv"));
		try {
			// This must run before the activity is built, so the SDK sees the activity, a
			// signature and the network permissions when it starts.
			installHostApp();
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
					.putExtra(ExampleActivity.EXTRA_SERVER, server.url())
					.putExtra(ExampleActivity.EXTRA_APP_TOKEN, "stub-normal");
			// setup() runs create, start and resume, so LanviZa.begin has been called once this
			// returns.
			ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
			ExampleActivity activity = controller.get();

			// The user works a few seconds once the session is up, then taps Finish.
			runFor(20000, () -> LanviZa.getSessionUrl() != null);
			// The condition never holds, so this simply lets the SDK run for the full two seconds.
			runFor(2000, () -> false);
			activity.checkOutButton.performClick();
			runFor(3000, () -> false);
			String sessionUrl = LanviZa.getSessionUrl();
			activity.finishButton.performClick();
			// The stop event (meta event 16, subtype 19) is the session's last.
			File session = new File(dataDir, "sessions/" + (sessionUrl == null ? "none" : sessionUrl.replaceAll(".*/", "")));
			// The session dir is named by the URL's last path segment: ".../s/abc" gives "abc".
			// With no URL the path ends in "none".
			runFor(15000, () -> countEvents(session).containsKey("16/19"));
			// The activity is torn down only after the stop event arrived or the wait ran out.
			controller.pause().stop().destroy();

			System.out.println("Session URL reported by the SDK: " + sessionUrl);
			System.out.println("Event types: 25 = custom event (LanviZa.addEvent), 18 = screen name, 16/n = meta event n (16/19 = stop)");
			String[] tokens = new File(dataDir, "sessions").list();
			System.out.println("Session tokens issued by the stand-in: " + Arrays.toString(tokens) + " (its files: " + dataDir + ")");
			// list() is null when the sessions dir does not exist, and the loop then runs over
			// nothing.
			for (String token : tokens == null ? new String[0] : tokens) {
				File dir = new File(dataDir, "sessions/" + token);
				System.out.println("Session " + token + ": files " + Arrays.toString(dir.list()));
				System.out.println("  events received, by type: " + countEvents(dir));
			}
		} finally {
			server.stop();
		}
	}

	/** What an installed host app has: its manifest's activities, a signature and its normal permissions. */
	private static void installHostApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
		ActivityInfo example = new ActivityInfo();
		example.name = ExampleActivity.class.getName();
		example.packageName = app.getPackageName();
		example.applicationInfo = info.applicationInfo;
		// activities is null when the manifest lists none. The example activity is appended to
		// whatever is there.
		ActivityInfo[] activities = info.activities == null ? new ActivityInfo[0] : info.activities;
		info.activities = Arrays.copyOf(activities, activities.length + 1);
		info.activities[activities.length] = example;
		info.signatures = new Signature[] {new Signature("0a0b0c")};
		// Registers this info, with the added activity and the one signature, under the app's own
		// package name.
		shadowOf(pm).installPackage(info);
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.ACCESS_WIFI_STATE");
	}

	/** Lets the main looper and the SDK's threads run until the condition holds or the time is up. */
	private static void runFor(long ms, BooleanSupplier until) throws InterruptedException {
		// The deadline is wall-clock time. Each pass idles the main looper, then sleeps 20 ms so
		// the SDK's own threads get to run.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end && !until.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One last idle runs what was posted during the final pass, even when the condition held
		// at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The events the stand-in received for a session, counted by type ("16/n" for meta events of subtype n). */
	private static Map<String, Integer> countEvents(File session) {
		// TreeMap prints the types sorted, e.g. {16/19=1, 18=1, 25=1}.
		Map<String, Integer> counts = new TreeMap<>();
		try {
			// Each line of events.jsonl is one batch: an object with an "events" array.
			for (String line : Files.readAllLines(new File(session, "events.jsonl").toPath(), StandardCharsets.UTF_8)) {
				JSONArray batch = new JSONObject(line).getJSONArray("events");
				for (int i = 0; i < batch.length(); i++) {
					JSONObject event = batch.getJSONObject(i);
					int type = event.getInt("type");
					JSONObject values = event.optJSONObject("values");
					// Meta events are keyed by their values.type, e.g. "16/19". A type 16 event
					// without values counts under plain "16".
					counts.merge(type == 16 && values != null ? "16/" + values.opt("type") : String.valueOf(type), 1, Integer::sum);
				}
			}
		} catch (Exception notYet) {
			// no events file yet, or a line still being written
		}
		// Counts read before a failure are kept, so a partly written file gives partial counts.
		return counts;
	}
}
