package com.lanviza.core;

import android.app.Activity;

/**
 * Activity lifecycle hooks that ActivityTracker forwards to the session manager.
 */
public interface LifecycleListener {
    boolean onActivityCreated(Activity activity);

    boolean onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onAppForeground(Activity activity);
}
