/*
 * Feeds ShakeDetector synthetic accelerometer samples spaced 50 ms apart and counts shake
 * callbacks: first on a bare detector, then through the listener the SDK registers, where each
 * shake shows a dialog. The shared time field keeps advancing across calls to samples, so
 * consecutive batches form one continuous stream of timestamps. The second test answers No, then
 * Yes, expects the feedback activity to start, and expects no third dialog.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;


import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.session.feedback.ShakeDetector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.function.Consumer;

/** Shakes: force over the threshold for a quarter second, prompting at most max-shakes-allowed times. */
@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {
	private static final long STEP_NS = 50_000_000L;
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * Timestamp in nanoseconds for the next sample; samples advances it, and nothing resets it
	 * within a test.
	 */
	private long time;

	@After
	public void tearDown() {
		LanviZa.stop();
	}

	@Test
	public void aShakeIsForceOverTheThresholdForAQuarterSecond() {
		int[] shakes = {0};
		ShakeDetector detector = new ShakeDetector();
		detector.setListener(() -> shakes[0]++);
		// 20 samples 0.5 under the threshold span 950 ms and never start a shake.
		samples(detector::onSensorChanged, ShakeDetector.THRESHOLD_MEDIUM - 0.5f, 20);
		assertEquals(0, shakes[0]);

		detector = new ShakeDetector();
		detector.setListener(() -> shakes[0]++);
		samples(detector::onSensorChanged, ShakeDetector.THRESHOLD_MEDIUM + 0.5f, 5); // 200 ms
		assertEquals(0, shakes[0]);
		samples(detector::onSensorChanged, ShakeDetector.THRESHOLD_MEDIUM + 0.5f, 1); // 250 ms
		assertEquals(1, shakes[0]);
		samples(detector::onSensorChanged, ShakeDetector.THRESHOLD_MEDIUM + 0.5f, 5); // a fresh 200 ms
		assertEquals(1, shakes[0]);
		// The sixth sample of the new run reaches 250 ms and fires the second shake, so the
		// detector rearms right after firing.
		samples(detector::onSensorChanged, ShakeDetector.THRESHOLD_MEDIUM + 0.5f, 1);
		assertEquals(2, shakes[0]);
	}

	@Test
	public void shakesPromptAtMostMaxShakesAllowedTimes() throws Exception {
		Application app = Host.freshSdk();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Registers the test accelerometer with the shadow SensorManager before begin, so the SDK
		// has a sensor to listen on.
		shadowOf(sensors).addSensor(accelerometer);
		LanviZa.begin(app, "stub-shake"); // options: shake,max-shakes-allowed=2
		assertTrue(Host.waitFor(() -> LanviZa.getSessionUrl() != null, 10000));
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Samples are delivered only through the manager's registered listeners, so the test waits
		// until the SDK has added one.
		assertTrue(Host.waitFor(() -> !shadowOf(sensors).getListeners().isEmpty(), 10000));
		Consumer<SensorEvent> send = e -> shadowOf(sensors).sendSensorEventToListeners(e);

		for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
			// prompts is the dialog count expected after this shake: one more than the dialogs
			// already shown.
			int prompts = ShadowDialog.getShownDialogs().size() + 1;
			// Six samples of force 20 span 250 ms, the length one shake needs.
			samples(send, 20, 6);
			assertTrue(Host.waitFor(() -> ShadowDialog.getShownDialogs().size() == prompts, 10000));
			AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
			// No first, then Yes; each answer must close its dialog before the next shake is sent.
			prompt.getButton(button).performClick();
			assertTrue(Host.waitFor(() -> !prompt.isShowing(), 5000));
		}
		// Yes opens the form.
		assertEquals(ProvideFeedbackActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		samples(send, 20, 6);
		// With max-shakes-allowed=2 used up, a third shake must not add a dialog within 2000 ms;
		// waitFor returning false is the pass.
		assertFalse(Host.waitFor(() -> ShadowDialog.getShownDialogs().size() > 2, 2000));
	}

	/** count accelerometer samples of the given force, 50 ms apart. */
	private void samples(Consumer<SensorEvent> listener, float force, int count) {
		for (int i = 0; i < count; i++, time += STEP_NS)
			listener.accept(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, force}).setTimestamp(time).build());
	}
}
