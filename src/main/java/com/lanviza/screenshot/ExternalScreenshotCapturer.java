/*
 * Hands screenshot taking to an outside trigger and times it. drawViews records the start time and
 * runs the trigger, and deliver later passes the resulting bitmap to the sink along with the
 * milliseconds since that start. If the trigger throws, the error is logged and the fallback
 * provider draws the same roots instead.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.lanviza.Constants;

public class ExternalScreenshotCapturer implements ScreenshotProvider {
	private final Runnable trigger;
	private final ScreenshotProvider fallback;
	private final ScreenshotSink callback;

	private long startTime = 0;
	
	public ExternalScreenshotCapturer(Runnable trigger, ScreenshotProvider fallback, ScreenshotSink callback) {
		this.trigger = trigger;
		this.fallback = fallback;
		this.callback = callback;
	}

	@Override
	public void drawViews(View[] roots) {
		try {
			startTime = System.currentTimeMillis();
			trigger.run();
		} catch (Throwable t) {
			Log.e(Constants.LOG_TAG, "Error during taking screenshots by external provider.", t);
			fallback.drawViews(roots);
		}
	}

	public void deliver(Bitmap newImage) {
		callback.onBitmap(newImage, System.currentTimeMillis() - startTime);
	}
}
