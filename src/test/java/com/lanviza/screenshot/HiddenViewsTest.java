/*
 * Checks that ScreenshotCapturer leaves hidden views out of the frame it hands the sink and puts
 * them back afterwards, reading the centre pixel of each stacked band from the captured bitmap.
 */
package com.lanviza.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanviza.utils.ViewNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Set;

/** Views hidden by reference or by id are left out of the drawn frame, and put back after it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HiddenViewsTest {

	/**
	 * Last bitmap handed to the sink's onFrame; centre reads it, so each check needs a drawViews
	 * call before it.
	 */
	private Bitmap frame;

	private final ScreenshotSink sink = new ScreenshotSink() {
		public void onFrame(Bitmap bitmap, ViewNode tree, Set<String> text, List<ViewRegion> ads) {
			frame = bitmap;
		}

		public SurfaceHolder wrapSurfaceHolder(SurfaceHolder original) {
			return null;
		}

		public void onPixelFrame(EventListener pixels, long elapsedMillis) {
		}

		public void onBitmap(Bitmap bitmap, long elapsedMillis) {
		}
	};

	/**
	 * Gives the view a colour and adds it full width (-1) and 100 px tall, so each band sits below
	 * the one before in the vertical root.
	 */
	private static View band(LinearLayout parent, View view, int color) {
		view.setBackgroundColor(color);
		parent.addView(view, new LinearLayout.LayoutParams(-1, 100));
		return view;
	}

	/**
	 * Pixel of the frame at the centre of the view, taken in screen coordinates.
	 */
	private int centre(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return frame.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
	}

	@Test
	public void hiddenViewsAreNotDrawnAndAreRestoredAfterwards() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		View byView = band(root, new View(activity), Color.BLUE);
		// The holder is white, so once its red child is hidden its centre reads white.
		FrameLayout holder = (FrameLayout) band(root, new FrameLayout(activity), Color.WHITE);
		View byId = new View(activity);
		byId.setId(4242);
		byId.setBackgroundColor(Color.RED);
		holder.addView(byId);
		View shown = band(root, new View(activity), Color.GREEN);
		activity.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();

		HiddenViews hidden = new HiddenViews();
		hidden.hide(byView); // it has no id: one is given
		hidden.addHiddenId(4242); // found at any depth
		assertTrue(byView.getId() != View.NO_ID);
		View decor = activity.getWindow().getDecorView();
		ScreenshotCapturer capturer = new ScreenshotCapturer(hidden, sink);
		// The test reads frame right after this call, so onFrame is expected to run before
		// drawViews returns.
		capturer.drawViews(new View[] {decor});

		assertEquals(Color.WHITE, centre(byView));
		assertEquals(Color.WHITE, centre(byId));
		assertEquals(Color.GREEN, centre(shown));
		// Alpha back at 1 shows both views were restored after the frame.
		assertEquals(1f, byView.getAlpha(), 0f);
		assertEquals(1f, byId.getAlpha(), 0f);

		// A hidden root is not drawn at all, and nothing of the last frame is left in its place.
		frame = null;
		hidden.hide(decor);
		capturer.drawViews(new View[] {decor});
		// frame was cleared, so a 0 (fully transparent) pixel means onFrame was called again with
		// an empty bitmap.
		assertEquals(0, centre(shown));
	}
}
