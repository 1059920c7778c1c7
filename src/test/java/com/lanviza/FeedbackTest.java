/*
 * Runs the feedback feature end to end under Robolectric with native drawing. Each test begins the
 * SDK against the stub server from Host. The form tests then open the form with showFeedbackForm
 * on a plain host activity, work its views, and read what the server wrote under its data
 * directory. openForm builds on showForm and keeps the form's controller in the form field, which
 * tearDown closes. Host.waitFor runs the main looper while it polls, so the SDK's posted work and
 * sending can finish before any file is read.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.activities.feedback.DrawingView;
import com.lanviza.activities.feedback.FeedbackFormLayout;
import com.lanviza.activities.feedback.FeedbackLayout;
import com.lanviza.h.feedback.FeedbackSender;
import com.lanviza.utils.ObjectRegistry;
import com.lanviza.utils.Sanitizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

/** Feedback through LanviZa: the form opened from a hosted activity, and the text call. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class FeedbackTest {
	/**
	 * Set only by openForm, so it stays null in tests that never open the in-app form; tearDown
	 * checks for that.
	 */
	private ActivityController<ProvideFeedbackActivity> form;

	/**
	 * Takes the form activity through pause, stop and destroy first, then LanviZa.stop ends
	 * whatever session the test began.
	 */
	@After
	public void tearDown() {
		if (form != null)
			form.pause().stop().destroy();
		LanviZa.stop();
	}

	@Test
	public void formFeedbackWithDrawnScreenshotReachesTheSession() throws Exception {
		LanviZa.begin(Host.freshSdk(), "stub-normal");
		// Waits up to 10 s for the session URL; its last path segment names the server's
		// sessions/<token> directory that is read below.
		String token = Host.sessionToken(10000);
		FeedbackLayout layout = openForm(new FeedbackOptions.Builder().build());
		layout.getEmailField().setText("tester@example.com");
		layout.getFeedbackField().setText("The button is hidden");
		// save writes under target/ relative to the working directory, so that directory must
		// already exist.
		save(form.get(), "feedback-form.png");

		// The thumbnail is found by content description, not text; clicking it opens the drawing
		// overlay.
		find(layout, FeedbackFormLayout.THUMBNAIL_DESCRIPTION).performClick();
		View drawing = find(DrawingView.class, layout);
		// The drawing view gets a size only after a layout pass, and stroke computes its
		// coordinates from that size, so the wait also needs a nonzero width.
		assertTrue(Host.waitFor(() -> layout.isDrawingVisible() && drawing.getWidth() > 0, 5000));
		stroke(drawing);
		save(form.get(), "feedback-drawing.png");
		find(layout, "Done").performClick();
		assertFalse(layout.isDrawingVisible());
		find(layout, "Send").performClick();

		// Feedback is first stored under the app's files directory and counted there; a count of
		// zero is taken as stored, then sent.
		String files = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		assertTrue(Host.waitFor(() -> FeedbackSender.countFeedback(files) == 0, 10000));
		// feedback/1 is the first feedback of this freshly begun session.
		File sent = new File(Host.sessionDir(token), "feedback/1");
		Properties fields = load(new File(sent, "fields.txt"));
		assertEquals("The button is hidden", fields.getProperty("text"));
		assertEquals("tester@example.com", fields.getProperty("email"));
		assertEquals(token, fields.getProperty("sessionToken"));
		byte[] jpeg = java.nio.file.Files.readAllBytes(new File(sent, "screenshot").toPath());
		Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// At i = 5 the stroke passes w/4 + 5·w/20 = w/2, the centre, so this pixel lies on the
		// drawn line; red below 60 tells it from the host background, whose red is 120.
		assertTrue(Color.red(shot.getPixel(drawing.getWidth() / 2, drawing.getHeight() / 2)) < 60);
		// A successful send finishes the form activity.
		assertTrue(form.get().isFinishing());
	}

	@Test
	public void formFeedbackWithoutSessionIsSentAnonymous() throws Exception {
		// This app token gives no session URL, so the test never calls sessionToken and looks for
		// the feedback under anonymous/feedback.
		LanviZa.begin(Host.freshSdk(), "stub-unknown-app");
		FeedbackLayout layout = openForm(new FeedbackOptions.Builder().build());
		// The nanoTime suffix makes the text unique, because the anonymous directory is shared by
		// every test using the same server; the loop below picks the entry with this text.
		String text = "No session " + System.nanoTime();
		layout.getFeedbackField().setText(text);
		find(layout, FeedbackFormLayout.CHECKBOX_DESCRIPTION).performClick(); // leave the screenshot out
		// The screenshot is attached by default, so one checkbox click turns it off.
		assertFalse(layout.isScreenshotAttached());
		find(layout, "Send").performClick();

		String files = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		assertTrue(Host.waitFor(() -> FeedbackSender.countFeedback(files) == 0, 10000)); // stored, then sent
		File sent = null;
		for (File dir : new File(Host.server().dataDir(), "anonymous/feedback").listFiles())
			if (text.equals(load(new File(dir, "fields.txt")).getProperty("text")))
				sent = dir;
		// Properties returns null for a missing key, so this passes only when fields.txt has no
		// sessionToken entry at all.
		assertEquals(null, load(new File(sent, "fields.txt")).getProperty("sessionToken"));
		assertFalse(new File(sent, "screenshot").exists());
	}

	@Test
	public void textFeedbackReachesTheSession() throws Exception {
		LanviZa.begin(Host.freshSdk(), "stub-normal");
		String token = Host.sessionToken(10000);
		LanviZa.sendFeedback("Great app");

		File fields = new File(Host.sessionDir(token), "feedback/1/fields.txt");
		// Also waits for the timestamp key, not only for the file, so the reads below see a file
		// that already holds that property.
		assertTrue(Host.waitFor(() -> fields.isFile() && load(fields).getProperty("timestamp") != null, 10000));
		assertEquals("Great app", load(fields).getProperty("text"));
		assertEquals(token, load(fields).getProperty("sessionToken"));
		assertEquals("stub-normal", load(fields).getProperty("appToken"));
	}

	@Test
	public void optionsHideTheEmailFieldOrOpenTheFormUrl() throws Exception {
		LanviZa.begin(Host.freshSdk(), "stub-normal");
		Host.sessionToken(10000);
		// With a form URL set, the started intent is a VIEW of that URL carrying the session URL
		// as a query parameter, instead of the in-app form.
		Intent view = showForm(new FeedbackOptions.Builder().setFeedbackFormUrl("https://forms.example/f").build());
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString(), view.getDataString().startsWith("https://forms.example/f?"));
		assertEquals(LanviZa.getSessionUrl(), view.getData().getQueryParameter("sessionUrl"));

		// A second host activity; this time the in-app form opens with the email field hidden.
		FeedbackLayout layout = openForm(new FeedbackOptions.Builder().setEmailVisible(false).build());
		assertEquals(View.GONE, layout.getEmailField().getVisibility());
	}

	@Test
	public void sendWithoutTextKeepsTheFormOpenAndSendsNothing() throws Exception {
		LanviZa.begin(Host.freshSdk(), "stub-normal");
		String token = Host.sessionToken(10000);
		FeedbackLayout layout = openForm(new FeedbackOptions.Builder().build());
		View send = find(layout, "Send");
		// With empty text the click sends nothing: the button stays enabled, focus goes to the
		// text field and the activity stays open.
		send.performClick();
		assertTrue(send.isEnabled() && layout.getFeedbackField().hasFocus() && !form.get().isFinishing());

		layout.getFeedbackField().setText("Now with text");
		send.performClick();
		// Still feedback/1, which shows the empty click stored nothing for this session.
		File fields = new File(Host.sessionDir(token), "feedback/1/fields.txt");
		assertTrue(Host.waitFor(() -> fields.isFile(), 10000));
		assertEquals("Now with text", load(fields).getProperty("text"));
		assertTrue(form.get().isFinishing());
	}

	@Test
	public void withoutTheFeedbackActivityInTheManifestTheFormStaysOff() throws Exception {
		android.app.Application app = Host.freshSdk();
		// Removing the component from the shadow package manager makes the activity look absent
		// from the manifest.
		shadowOf(app.getPackageManager()).removeActivity(new android.content.ComponentName(app, ProvideFeedbackActivity.class));
		LanviZa.begin(app, "stub-normal");
		Host.sessionToken(10000);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		LanviZa.showFeedbackForm();
		// A false result after 2 s means the host activity started nothing in that time.
		assertFalse(Host.waitFor(() -> shadowOf(host).getNextStartedActivity() != null, 2000));
	}

	/** A host screen, LanviZa.showFeedbackForm() on it with the options, and the intent that it starts. */
	private Intent showForm(FeedbackOptions options) throws Exception {
		// Only created here; the content is set before start, resume and visible, so the host
		// window shows a drawn screen with a distinct background when the form opens.
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		TextView content = new TextView(controller.get());
		content.setText("Host screen");
		content.setBackgroundColor(Color.rgb(120, 200, 240));
		controller.get().setContentView(content);
		Activity host = controller.start().resume().visible().get();

		LanviZa.setFeedbackOptions(options);
		LanviZa.showFeedbackForm();
		// getNextStartedActivity removes the intent from the shadow's queue, so the one found must
		// be kept; the one-element array lets the lambda hand it out.
		Intent[] started = new Intent[1];
		assertTrue(Host.waitFor(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null, 10000));
		return started[0];
	}

	/** The screen that showForm starts. */
	private FeedbackLayout openForm(FeedbackOptions options) throws Exception {
		// A fresh verifier instance, used only to check by identity that it travels with the
		// intent.
		FeedbackVerifier verifier = new FeedbackVerifier() {
		};
		LanviZa.setFeedbackVerifier(verifier);
		Intent started = showForm(options);
		assertEquals(ProvideFeedbackActivity.class.getName(), started.getComponent().getClassName());
		// The intent carries only an int id; the options and verifier are kept in ObjectRegistry
		// under it, with -1 when the extra is missing.
		Map<String, Object> bundle = ObjectRegistry.getInstance().get(started.getIntExtra(Sanitizer.EXTRA_BUNDLE_ID, -1));
		assertSame(options, bundle.get(Sanitizer.KEY_FEEDBACK_OPTIONS));
		assertSame(verifier, bundle.get(Sanitizer.KEY_VERIFIER));
		// setup takes the form through create, start, resume and visible, and the controller is
		// kept for tearDown.
		form = Robolectric.buildActivity(ProvideFeedbackActivity.class, started).setup();
		FeedbackLayout layout = find(FeedbackLayout.class, form.get().getWindow().getDecorView());
		// The form must already hold a screenshot when it opens.
		assertNotNull(layout.getScreenshot());
		return layout;
	}

	/** The first shown view whose text or content description contains the given text. */
	static View find(View root, String text) {
		ArrayList<View> out = new ArrayList<>();
		// findViewsWithText matches views whose text or description contains the given text,
		// case-insensitively.
		root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// With no match this throws IndexOutOfBoundsException, which fails the test at that point.
		return out.get(0);
	}

	/**
	 * Depth-first search, root first; returns the first instance of type in pre-order, or null if
	 * there is none.
	 */
	static <T> T find(Class<T> type, View view) {
		if (type.isInstance(view))
			return type.cast(view);
		// The instanceof check in the loop condition makes leaf views skip the loop.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(type, ((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** A finger stroke across the view's middle, from a quarter to three quarters of the way. */
	static void stroke(View view) {
		// Every event shares the down time t and its event time grows by 1 ms; for w = 360 the
		// moves run x = 108, 126, …, 270, and the up lands at 3w/4 = 270.
		long t = SystemClock.uptimeMillis();
		float w = view.getWidth(), h = view.getHeight();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 4, h / 4, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, w / 4 + i * w / 20, h / 4 + i * h / 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 3 * w / 4, 3 * h / 4, 0));
	}

	static Properties load(File file) throws Exception {
		Properties p = new Properties();
		// Reads as UTF-8, because Properties.load on a raw stream would decode ISO-8859-1.
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			p.load(in);
		}
		return p;
	}

	/** The screen as it is drawn, as a PNG under target/ to look at. */
	static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out; a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File("target", name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
