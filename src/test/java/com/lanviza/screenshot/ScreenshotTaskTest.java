/*
 * Tests ScreenshotTask's upload rules by feeding it frames, or letting it capture a shown
 * activity, and running its screenshot job on the test thread. A fake ApiClient records each
 * upload with its callback, so each test decides when an upload succeeds or fails, and the task
 * waits for that answer before sending again. The rules covered are skipping unchanged and black
 * frames, resending a failed upload unchanged after the interval, encryption, and copying a
 * buffered surface into the shot.
 */
package com.lanviza.screenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.lanviza.BufferedSurfaceView;

import com.lanviza.Host;
import com.lanviza.events.EventSink;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.network.api.ApiClient;
import com.lanviza.options.Options;
import com.lanviza.session.SessionController;
import com.lanviza.session2.SessionInfo;
import com.lanviza.utils.AesCipher;
import com.lanviza.utils.Encryptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The task's rules, with its job run on the test thread and uploads caught by a fake client. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTaskTest {

	/** One upload call: "upload" or "uploadEncrypted", the headers, the body and the callback. */
	private static final class Sent {
		final String path;
		final Map<String, String> headers;
		final byte[] body;
		final HttpCallback callback;

		Sent(String path, Map<String, String> headers, byte[] body, HttpCallback callback) {
			this.path = path;
			this.headers = headers;
			this.body = body;
			this.callback = callback;
		}
	}

	/**
	 * Every upload the fake client received, in call order.
	 */
	private final List<Sent> sent = new ArrayList<>();
	/**
	 * Times the task called the listener's onReset.
	 */
	private int resets;

	private ScreenshotTask task(long interval, Encryptor cipher) {
		Options options = new Options();
		options.setScreenshotInterval(interval);
		SessionController controller = new SessionController();
		HiddenViews hidden = new HiddenViews();
		// The proxy answers the five methods the task needs; others get false, 0L or null, since a
		// proxy may not return null for a boolean or long result.
		SessionInfo session = (SessionInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {SessionInfo.class}, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getCurrentSession": return controller;
						case "getHiddenViews": return hidden;
						case "getOptions": return options;
						case "getAppPackage": return "com.example";
						case "isSessionActive": return true;
						default: return method.getReturnType() == boolean.class ? false
								: method.getReturnType() == long.class ? 0L : null;
					}
				});
		ScreenshotTask task = new ScreenshotTask(new EventSink(), options, session, null, new ScreenshotTask.UploadListener() {
			public void onUploaded(int size) {
			}

			public void onDuration(long ms) {
			}

			public void onReset() {
				resets++;
			}
		});
		// Overrides both upload paths to record the call instead of sending it, keeping the
		// callback for the test to answer.
		task.setRestClient(new ApiClient(null) {
			@Override
			public void upload(Map<String, String> headers, byte[] body, HttpCallback callback) {
				sent.add(new Sent("upload", headers, body, callback));
			}

			@Override
			public void uploadEncrypted(Map<String, String> headers, byte[] body, HttpCallback callback) {
				sent.add(new Sent("uploadEncrypted", headers, body, callback));
			}
		});
		task.setEncryptor(cipher);
		task.stop(); // frames are then processed only where the test runs the job
		return task;
	}

	/**
	 * A 40 x 30 frame of one colour, given to the task and processed at once by running its job
	 * here.
	 */
	private static void frame(ScreenshotTask task, int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		task.onFrame(bitmap);
		task.getScreenshotJob().run();
	}

	/** Shows content in an activity, whose screen the task's own capturer then draws. */
	private static void show(View content) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		root.setBackgroundColor(Color.WHITE);
		root.addView(content, new FrameLayout.LayoutParams(100, 100));
		activity.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * run lets the task capture the screen set up by show, then the job processes that capture.
	 */
	private static void tick(ScreenshotTask task) {
		task.run();
		task.getScreenshotJob().run();
	}

	private Sent last() {
		return sent.get(sent.size() - 1);
	}

	@Test
	public void unchangedAndBlackFramesAreNotUploaded() {
		ScreenshotTask task = task(1000, null);
		// First frame: seq starts at 1 and the package comes from the session proxy.
		frame(task, Color.BLUE);
		assertEquals(1, sent.size());
		assertEquals("upload", last().path);
		assertEquals("1", last().headers.get("seq"));
		assertEquals("com.example", last().headers.get("appPackage"));
		// Answering the upload frees the task to send the next one.
		last().callback.onSuccess("{}");

		// Repeating BLUE and then BLACK sends nothing; RED differs, and seq counts uploads, not
		// frames, so it reads 2 after four frames.
		frame(task, Color.BLUE);
		frame(task, Color.BLACK);
		assertEquals(1, sent.size());
		frame(task, Color.RED);
		assertEquals(2, sent.size());
		assertEquals("2", last().headers.get("seq"));
	}

	@Test
	public void failedUploadIsResentAsItWasOnceTheIntervalHasPassed() throws Exception {
		ScreenshotTask task = task(2000, null);
		frame(task, Color.BLUE);
		Sent first = last();
		first.callback.onFailure(new IOException("down"), null);
		assertEquals(1, resets);

		task.run(); // too early: the interval counts from the failure
		assertEquals(1, sent.size());
		// Polls run for up to 20 s until the 2000 ms interval has passed and the resend goes out.
		assertTrue(Host.waitFor(() -> {
			task.run();
			return sent.size() == 2;
		}, 20000));
		// assertSame: the resend reuses the same header map and body array rather than building
		// new ones.
		assertSame(first.headers, last().headers);
		assertSame(first.body, last().body);
		task.run(); // one upload at a time: nothing while the resend is out
		assertEquals(2, sent.size());
	}

	@Test
	public void encryptedBodyDecryptsToTheJpegAndIsResentEncrypted() throws Exception {
		byte[] key = new byte[32], iv = new byte[16];
		key[0] = 7;
		AesCipher cipher = new AesCipher(key, iv, true);
		// Interval 0 lets the resend go out on the very next run.
		ScreenshotTask task = task(0, cipher);
		frame(task, Color.GREEN);
		Sent first = last();
		assertEquals("uploadEncrypted", first.path);
		// Decrypting the body must give a decodable JPEG of the 40 px frame; green is checked with
		// a margin because JPEG is lossy.
		byte[] jpeg = cipher.decrypt(first.body);
		Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertNotNull(decoded);
		assertEquals(40, decoded.getWidth());
		assertTrue(Color.green(decoded.getPixel(20, 15)) > 200);

		first.callback.onFailure(new IOException("down"), null);
		task.run();
		assertEquals(2, sent.size());
		assertEquals("uploadEncrypted", last().path);
		// The resend carries the same ciphertext, not a fresh encryption.
		assertArrayEquals(first.body, last().body);
	}

	@Test
	public void aFailedEncryptionLetsTheNextTickCaptureAgain() {
		View content = new View(RuntimeEnvironment.getApplication());
		content.setBackgroundColor(Color.BLUE);
		show(content);
		ScreenshotTask task = task(0, new Encryptor() {
			public byte[] encrypt(byte[] bytes) throws GeneralSecurityException {
				throw new GeneralSecurityException("no key");
			}

			public String encryptToBase64(byte[] bytes) throws GeneralSecurityException {
				throw new GeneralSecurityException("no key");
			}
		});
		// Encryption throws, so this capture uploads nothing.
		tick(task);
		assertEquals(0, sent.size());

		task.setEncryptor(null);
		// Changing the colour keeps the next capture from matching the last one, so the
		// unchanged-frame rule cannot account for a missing upload.
		content.setBackgroundColor(Color.RED);
		tick(task);
		assertEquals(1, sent.size());
	}

	@Test
	public void aBufferedSurfaceIsCopiedIntoTheNextScreenshot() {
		BufferedSurfaceView surface = new BufferedSurfaceView(RuntimeEnvironment.getApplication());
		show(surface);
		ScreenshotTask task = task(0, null);
		tick(task); // the first capture puts a buffering holder under the surface
		// Frees the task for the second upload.
		last().callback.onSuccess("{}");

		surface.paint(Color.RED);
		tick(task);
		assertEquals(2, sent.size());
		Bitmap shot = BitmapFactory.decodeByteArray(last().body, 0, last().body.length);
		int[] at = new int[2];
		surface.getLocationOnScreen(at);
		// Offset 50 is the centre of the 100 x 100 surface; the colour is checked with margins
		// since the body is a JPEG.
		int pixel = shot.getPixel(at[0] + 50, at[1] + 50);
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50);
	}
}
