package com.lanviza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.lanviza.session.SessionManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import server.StubServer;

/**
 * The host app's part in the tests: the stand-in server on a free port, the INTERNET permission an
 * installed app has, a fresh SDK pointed at the stand-in, and a main looper that runs.
 */
public final class Host {
	private static StubServer server;

	private Host() {
	}

	public static synchronized StubServer server() throws Exception {
		if (server == null)
			server = StubServer.start(0, Files.createTempDirectory("stub").toFile(), new File("stubs/apps.tsv"));
		return server;
	}

	/** A new SDK instance (LanviZa keeps one for the process), pointed at the stand-in. */
	public static Application freshSdk() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
		// An installed app is signed.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] {new Signature("0a0b0c")};
		Field field = LanviZa.class.getDeclaredField("sessionManager");
		field.setAccessible(true);
		field.set(null, new SessionManager());
		LanviZa.setServerUrl(server().url());
		return app;
	}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call()))
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	public static File sessionDir(String token) throws Exception {
		return new File(server().dataDir(), "sessions/" + token);
	}
}
