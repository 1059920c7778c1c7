/*
 * Opens ProvideFeedbackActivity with a white 200x240 screenshot handed over through
 * ObjectRegistry, opens the drawing board from the thumbnail, and checks that Cancel keeps the
 * very same bitmap while Done yields a new one with a red stroke in it. NATIVE graphics mode makes
 * bitmap pixels real, so drawn colors can be read back.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.activities.feedback.DrawingToolbar;
import com.lanviza.activities.feedback.DrawingView;
import com.lanviza.activities.feedback.FeedbackFormLayout;
import com.lanviza.activities.feedback.FeedbackLayout;
import com.lanviza.utils.ObjectRegistry;
import com.lanviza.utils.Sanitizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

/** Drawing on the feedback screenshot: a cancelled drawing is dropped, a confirmed one is drawn in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackLayoutTest {
	/**
	 * Kept in a field so tearDown can run the activity through to destroyed.
	 */
	private ActivityController<ProvideFeedbackActivity> form;

	@After
	public void tearDown() {
		form.pause().stop().destroy(); // ProvideFeedbackActivity.isVisible is process-wide
	}

	@Test
	public void onlyAConfirmedDrawingChangesTheScreenshot() throws Exception {
		Bitmap white = Bitmap.createBitmap(200, 240, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		Map<String, Object> bundle = new HashMap<>();
		bundle.put(Sanitizer.KEY_SCREENSHOT, white);
		bundle.put(Sanitizer.KEY_HIDE_BRANDING, false);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProvideFeedbackActivity.class)
				.putExtra(Sanitizer.EXTRA_BUNDLE_ID, ObjectRegistry.getInstance().register(bundle));
		form = Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup();
		View root = form.get().getWindow().getDecorView();
		FeedbackLayout layout = FeedbackTest.find(FeedbackLayout.class, root);
		View drawing = FeedbackTest.find(DrawingView.class, layout);
		DrawingToolbar toolbar = FeedbackTest.find(DrawingToolbar.class, layout);

		showBoard(layout, drawing);
		FeedbackTest.stroke(drawing);
		FeedbackTest.find(toolbar, "Cancel").performClick();
		assertFalse(layout.isDrawingVisible());
		// Cancel leaves the original object in place.
		assertSame(white, layout.getScreenshot());

		showBoard(layout, drawing);
		// Selects the color by pressing the toolbar's third child, so this depends on the
		// toolbar's child order.
		toolbar.getChildAt(2).setPressed(true); // the red swatch
		FeedbackTest.stroke(drawing);
		FeedbackTest.find(toolbar, "Done").performClick();
		Bitmap drawn = layout.getScreenshot();
		// Coordinates use the drawing view's size, not the bitmap's 200x240.
		int w = drawing.getWidth(), h = drawing.getHeight();
		// The stroke crosses the centre, which turns red, while the point at a quarter width and
		// three quarters height stays white.
		assertEquals(Color.RED, drawn.getPixel(w / 2, h / 2));
		assertEquals(Color.WHITE, drawn.getPixel(w / 4, 3 * h / 4));
		// The original bitmap stays white, so Done produced a new bitmap.
		assertEquals(Color.WHITE, white.getPixel(w / 2, h / 2));
	}

	private static void showBoard(FeedbackLayout layout, View drawing) throws Exception {
		// Waits up to 5 seconds until the board is visible and laid out, so the stroke lands
		// inside it.
		FeedbackTest.find(layout, FeedbackFormLayout.THUMBNAIL_DESCRIPTION).performClick();
		assertTrue(Host.waitFor(() -> layout.isDrawingVisible() && drawing.getWidth() > 0, 5000));
	}
}
