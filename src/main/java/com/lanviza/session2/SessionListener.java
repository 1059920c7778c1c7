package com.lanviza.session2;

import android.app.Activity;
import android.content.Context;

import com.lanviza.screenshot.CaptureResult;

import java.io.File;

import org.json.JSONObject;

/**
 * Base with no-op hooks, so subclasses override only what they need. ActivityTracker calls
 * onAppBackgrounded, onAppForegrounded, onActivityPaused, onActivityResumed and
 * onActivityNameChanged. The activity and context arguments must not be stored.
 */
public abstract class SessionListener {

    /**
     * Called when an activity is stopped and no activity is left on the screen.
     */
    public void onAppBackgrounded() {
        // No-op
    }

    /**
     * Called when an activity is resumed after the app was in the background.
     *
     * @param context To avoid memory leaks make sure to not store a reference to the given
     *                context.
     */
    public void onAppForegrounded(Context context) {
        // No-op
    }

    /**
     * Called when an activity is paused.
     *
     * @param activity To avoid memory leaks make sure to not store a reference to the given
     *                 activity.
     */

    public void onActivityPaused(Activity activity) {
        // No-op
    }

    /**
     * Called when an activity is resumed.
     *
     * @param activity To avoid memory leaks make sure to not store a reference to the given
     *                 activity.
     */
    public void onActivityResumed(Activity activity) {
        // No-op
    }

    /**
     * Called when the resumed activity's class name differs from the previous one.
     */

    public void onActivityNameChanged(String activityName) {
        // No-op
    }

    /**
     * Whether no session start is under way. ActivityTracker forwards an activity's creation and
     * start to its LifecycleListener only then.
     */
    public boolean canStartSession() {
        return true;
    }

    public void onSessionStarting(Context context) {
        // No-op
    }

    public void onSessionDataReady(Context context, JSONObject sessionData) {
        // No-op
    }

    public void onOffline() {
        // No-op
    }

    public void onSessionStopped() {
        // No-op
    }

    public void onReportReady(Context context, CaptureResult captureResult) {
        // No-op
    }

    public void onError(Throwable throwable) {
        // No-op
    }

    public void onMessage(String message) {
        // No-op
    }

    public void onFileReady(File file) {
        // No-op
    }
}
