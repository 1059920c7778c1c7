package com.lanviza.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The copiers that draw a GL surface or a web view into the screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurfaceCopiesTest {

	/** A web view that draws its content in onDraw, as the platform's does. */
	public static class PaintedWebView extends WebView {
		public PaintedWebView(Activity activity) {
			super(activity);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.RED);
		}
	}

	/** A subclass that does not itself declare onDraw. */
	public static class AppWebView extends PaintedWebView {
		public AppWebView(Activity activity) {
			super(activity);
		}
	}

	@Test
	public void aWebViewSubclassIsDrawnByItsCopier() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WebViewCopier copier = new WebViewCopier(activity);
		// The subclass declares no onDraw of its own; a red pixel shows the inherited onDraw is
		// what the copier draws.
		copier.setWebView(new AppWebView(activity));
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		copier.draw(new Canvas(bitmap));
		assertEquals(Color.RED, bitmap.getPixel(5, 5));
	}

	@Test
	public void aGlSurfaceThatCannotBeReadDoesNotHoldUpTheDrawing() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GLSurfaceView source = new GLSurfaceView(activity); // no renderer yet, so no GL thread
		// Gives the view a 10x10 size, as if it had been laid out.
		source.layout(0, 0, 10, 10);
		GLSurfaceCapture capture = new GLSurfaceCapture(activity, source);
		// Draws on a separate thread, so a hang fails the test after the 10 s join instead of
		// blocking it.
		Thread drawing = new Thread(() -> capture.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))));
		drawing.start();
		drawing.join(10000);
		assertFalse(drawing.isAlive());
	}
}
