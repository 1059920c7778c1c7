/*
 * Chooses, once at construction, which ScreenshotProvider draws captures. It uses a GL pixel
 * reader when the Unity player class loads, a no-op when the Flutter plugin class loads, and
 * otherwise a ScreenshotCapturer configured from options by capture mode. capture() fetches the
 * current root views and runs the chosen provider on the main or calling thread, and results reach
 * the shared sink rather than the caller. setOnComplete later swaps in an
 * ExternalScreenshotCapturer around the normal capturer, after which offerBitmap routes outside
 * bitmaps to it.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lanviza.Constants;
import com.lanviza.options.OptionsReader;
import com.lanviza.session2.ActivityTracker;
import com.lanviza.utils.Sanitizer;
import com.lanviza.utils.ThreadUtils;
import com.lanviza.utils.WindowHelper;

/**
 * Captures screenshots from root views.
 * Picks a strategy for Unity, Flutter or regular view hierarchies.
 */

public class ScreenshotStrategySelector {
    /**
     * Starts from the static no-op, which is set before any instance exists; the constructor then
     * always overwrites it.
     */
    private ScreenshotProvider activeStrategy = noOpStrategy;
    private final ScreenshotProvider mainStrategy;
    private final ScreenshotSink listener;

    public enum CaptureMode {
        SINGLE_USE, MULTIPLE_USE;
        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null.
         */
        public static CaptureMode parse(String name) {
            return Enum.valueOf(CaptureMode.class, name);
        }
    }

    // Default strategy is to do nothing, this is for FlutterPlugin
    private static ScreenshotProvider noOpStrategy = new ScreenshotProvider() {
        @Override
        public void drawViews(View[] views) {
        }
    };

    public ScreenshotStrategySelector(CaptureMode mode, OptionsReader options, ActivityTracker activityTracker, HiddenViews hiddenViews, ScreenshotSink listener) {
        Class unityPlayer = null;

        try {
            // Looked up by name so the code runs without the Unity classes present; Unity takes
            // precedence over the Flutter check below.
            unityPlayer = Class.forName(Sanitizer.UNITY_PLAYER_CLASS);
            Log.d(Constants.LOG_TAG, "unityPlayerClass was found.");
        } catch (ClassNotFoundException e) {
            // ok, no Unity
        }

        ScreenshotCapturer normalCapturer = new ScreenshotCapturer(hiddenViews, listener);
        this.mainStrategy = normalCapturer;

        // SINGLE_USE leaves user-input hiding and native-view and app-bar invalidation at the
        // capturer's defaults; MULTIPLE_USE also sets these from options.
        switch (mode) {
            case SINGLE_USE:
                normalCapturer.setInvalidateBackgrounds(options.isInvalidateViewOnScreenshot());
                normalCapturer.setIncludeViewTree(options.isViewTreeRecorded());
                normalCapturer.setIncludeTextOnScreen(options.isTextOnScreenRecorded());

                break;
            case MULTIPLE_USE:
                normalCapturer.setHideUserInput(options.isHideUserInput());
                normalCapturer.setInvalidateBackgrounds(options.isInvalidateViewOnScreenshot());
                normalCapturer.setInvalidateNativeViews(options.isNativeScriptInvalidate());
                normalCapturer.setInvalidateAppBars(options.isAppBarInvalidate());
                normalCapturer.setIncludeTextOnScreen(options.isTextOnScreenRecorded());
                normalCapturer.setIncludeViewTree(options.isViewTreeRecorded());
                break;
        }

        if (unityPlayer != null) {
            // The normal capturer serves as the GL capturer's fallback when no player view is
            // found, which is why it is configured above even in the Unity case.
            activeStrategy = new GlViewCapturer(unityPlayer, activityTracker, normalCapturer, listener);
        } else if (hasFlutterPlugin()) {
            activeStrategy = noOpStrategy;
        } else {
            activeStrategy = normalCapturer;
        }
        this.listener = listener;
    }

    private boolean hasFlutterPlugin() {
        try {
            Class.forName(Sanitizer.FLUTTER_PLUGIN_CLASS);
            Log.d(Constants.LOG_TAG, "lanvizaFlutterPluginClass was found.");
            return true;
        } catch (ClassNotFoundException e) {
            // ok, no Flutter plugin
        }
        return false;
    }

    /**
     * With no root views nothing is drawn and the sink gets no callback. hasTouched true forces
     * drawing onto the main thread; false draws on the calling thread. Returns false only when
     * there were no root views, so the caller knows that no callback will come.
     */
    public boolean capture(boolean hasTouched) {
        final View[] rootViews = WindowHelper.getRootViews();

        if (null == rootViews || rootViews.length == 0) {
            return false;
        }

        if (hasTouched) {
            if (ThreadUtils.isMainThread()) {
                activeStrategy.drawViews(rootViews);
            } else {
                // rootViews is fetched now but drawn later on the main thread, so this method
                // returns true before any drawing happens.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        activeStrategy.drawViews(rootViews);
                    }
                });
            }
        } else {
            // No thread switch here: the provider runs on whatever thread called capture.
            activeStrategy.drawViews(rootViews);
        }
        return true;
    }

    public void setOnComplete(Runnable onComplete) {
        // Replaces whichever strategy was chosen, including Unity or no-op, with one that wraps
        // mainStrategy, the configured normal capturer.
        this.activeStrategy = new ExternalScreenshotCapturer(onComplete, mainStrategy, listener);
    }

    public boolean offerBitmap(Bitmap bmp) {
        // True only after setOnComplete; otherwise the caller must handle the bitmap itself.
        if (activeStrategy instanceof ExternalScreenshotCapturer) {
            ((ExternalScreenshotCapturer) activeStrategy).deliver(bmp);
            return true;
        } else {
            return false;
        }
    }
}
