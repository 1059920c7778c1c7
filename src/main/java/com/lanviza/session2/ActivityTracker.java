/*
 * Receives Application activity lifecycle callbacks and turns them into app-level events for a
 * SessionListener and a LifecycleListener. It keeps a weak reference to the most recently resumed
 * activity, clears it on pause, and treats a stop that finds no current activity as the app going
 * to the background. The inBackground flag makes the background and foreground notifications fire
 * once per transition. When no reference is held at all, getCurrentActivity falls back to a
 * reflective scan of ActivityThread records. A name-change event is sent only when the resumed
 * activity's class differs from the last one reported.
 */
package com.lanviza.session2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.core.LifecycleListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

/**
 * Tracks the activity
 *
 */

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private final SessionListener listener;
    private final LifecycleListener lifecycleListener;
    /**
     * Weak, so a finished activity can still be collected. It is null from a pause until the next
     * resume.
     */
    private WeakReference<Activity> activityRef;

    /**
     * The class name last sent to onActivityNameChanged, used to hold back repeats.
     */
    private String lastActivityName;
    private String currentActivityName;

    /**
     * Set when a stop leaves no current activity, and cleared on the next resume. It gates the
     * one-shot onAppBackgrounded and onAppForegrounded calls.
     */
    private boolean inBackground = false;

    public ActivityTracker(Context context, SessionListener listener, LifecycleListener lifecycleListener) {
        this.listener = listener;
        this.lifecycleListener = lifecycleListener;

        // An Activity context becomes the current activity at once, before any resume callback
        // arrives.
        if (context instanceof Activity) {
            setActivity((Activity)context);
        }
    }

    // Looks up the first activity that is not paused through ActivityThread internals
    private static Activity findResumedActivity() {
        // Reads the private ActivityThread fields mActivities, paused and activity. It returns the
        // first record, in map iteration order, whose paused flag is false, and returns null on
        // any reflection failure.
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * onAppForegrounded fires only on the first resume after going to the background.
     */
    private void onActivityReturned(Activity activity) {
        if (inBackground) {
            listener.onAppForegrounded(activity);
            lifecycleListener.onAppForeground(activity);
        }

        inBackground = false;
    }

    /**
     * onAppBackgrounded fires once per trip to the background. Further stops while in the
     * background do not fire it again.
     */
    private void onActivityLeft() {
        if (!inBackground) {
            listener.onAppBackgrounded();
        }

        inBackground = true;
    }

    private void notifyActivityChanged() {
        // Resuming the same class twice in a row reports the name only once.
        if (currentActivityName != null && !currentActivityName.equals(lastActivityName)) {
            lastActivityName = currentActivityName;

            listener.onActivityNameChanged(currentActivityName);
        }
    }


    /**
     * The fallback runs only when no reference is held. A held reference whose activity has been
     * collected returns null without scanning.
     */
    public Activity getCurrentActivity() {
        if (activityRef != null) {
            return activityRef.get();
        }

        return findResumedActivity();
    }


    void setActivity(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Not forwarded while a session start is under way, so it is not started a second time.
        if (listener.canStartSession())
            lifecycleListener.onActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (listener.canStartSession())
            lifecycleListener.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The name change is reported before the activity is stored and before the foreground
        // callbacks.
        currentActivityName = activity.getClass().getName();
        notifyActivityChanged();

        // activity is resumed, keep a reference to it
        setActivity(activity);
        onActivityReturned(activity);

        android.util.Log.d(Constants.LOG_TAG, "onActivityResumed " + currentActivityName);

        // The LifecycleListener hears about the resume before the SessionListener does.
        lifecycleListener.onActivityResumed(activity);
        listener.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared here so that a later stop sees no current activity unless another activity has
        // resumed in between.
        activityRef = null;

        listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // On Android, switching screens resumes the next activity before the previous one stops,
        // so this check finds it and no background event fires. When no reference is held, the
        // reflective scan must also find nothing (or fail) before the app counts as backgrounded.
        if (getCurrentActivity() == null) {
            onActivityLeft();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Starts false, so the app counts as foreground until the first stop that leaves no activity.
     */
    public boolean isInBackground() {
        return this.inBackground;
    }


}
