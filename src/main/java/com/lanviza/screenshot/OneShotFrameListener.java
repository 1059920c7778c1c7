/*
 * Turns the first capture event, or a 2-second timeout, into a single onCaptured call and ignores
 * every later event. The three frame callbacks and the timeout runnable on the main thread read
 * and set done under the instance lock, so whichever runs first wins. Bitmap frames pass through
 * Bitmap.createBitmap before delivery, while GL pixel frames produce null.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.lanviza.utils.ViewNode;

import java.util.List;
import java.util.Set;

/**
 * Delivers exactly one frame to the callback as a CaptureResult.
 * scheduleTimeout() posts a timeout on the main thread that delivers null if no frame arrived in time.
 */
public class OneShotFrameListener implements ScreenshotSink {
    private final CaptureResultCallback listener;
    private static final int TIMEOUT_MS = 2000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by this instance's lock; once true, nothing more reaches the callback.
     */
    private boolean done = false;


    public OneShotFrameListener(CaptureResultCallback listener) {
        this.listener = listener;
    }

    /**
     * Without this call, a capture that never yields a frame never calls back.
     */
    public void scheduleTimeout() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (OneShotFrameListener.this) {
                    if (!done) {
                        if (listener != null) listener.onCaptured(null);
                        // Set even when listener is null, so a later frame is still dropped.
                        done = true;
                    }
                }
            }
        }, TIMEOUT_MS);
    }

    @Override
    public synchronized void onFrame(Bitmap frame, ViewNode tree, Set<String> text, List<ViewRegion> ads) {
        if (done) return;
        if (listener != null) {
            if (frame != null) {
                Bitmap copy = Bitmap.createBitmap(frame);
                // tree may be null; the text and ads arguments are not passed on.
                listener.onCaptured(new CaptureResult(copy, tree));
            } else {
                listener.onCaptured(null);
            }
        }
        done = true;
    }

    @Override
    public synchronized SurfaceHolder wrapSurfaceHolder(SurfaceHolder original) {
        return new BufferedSurfaceHolder(original);
    }

    @Override
    public synchronized void onPixelFrame(EventListener frame, long elapsedMillis) {
        if (done) return;
        // GL pixel frames carry no bitmap, so the callback receives null and the single delivery
        // is used up.
        if (listener != null) listener.onCaptured(null);
        done = true;
    }

    @Override
    public synchronized void onBitmap(Bitmap frame, long elapsedMillis) {
        if (done) return;
        if (listener != null) {
            if (frame != null) {
                Bitmap copy = Bitmap.createBitmap(frame);
                listener.onCaptured(new CaptureResult(copy, null));
            } else {
                listener.onCaptured(null);
            }
        }
        done = true;
    }
}
