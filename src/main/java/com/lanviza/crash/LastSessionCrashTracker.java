package com.lanviza.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.screenshot.CaptureResult;
import com.lanviza.session2.SessionListener;

/**
 * Keeps a "crashed" flag and a crash time in shared preferences, so a later run can ask whether
 * the last session crashed.
 */
public class LastSessionCrashTracker extends SessionListener {

  private static final String DID_CRASH_KEY = "lanviza.didLastSessionCrash";

  private static final String CRASH_TIME_KEY = "lanviza.lastSessionCrashedTime";

  /**
   * Null means the stored flag has not been read yet.
   */
  private Boolean didCrashCache = null;

  private SharedPreferences getPreferences(Context context) {
    context = context.getApplicationContext();
    return context.getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
  }

  @Override
  public void onSessionStarting(Context context) {
    // Reading here moves the stored flag into the cache and removes it from preferences.
    didLastSessionCrash(context);
  }

  @Override
  public void onSessionStopped() {
    // Only the cache is cleared; the stored crash time stays.
    resetCrashFlag();
  }

  @Override
  public void onReportReady(Context context, CaptureResult report) {
    if (context != null) {
      // The last session's answer is read first, so this run keeps it and the new flag is left
      // for the next run. commit writes before returning, unlike apply, which matters when the
      // process is about to end.
      didLastSessionCrash(context);
      getPreferences(context).edit()
          .putBoolean(DID_CRASH_KEY, true)
          .putLong(CRASH_TIME_KEY, System.currentTimeMillis())
          .commit();
    } else {
      Log.d(Constants.LOG_TAG, "onCrash: Context cannot be null");
    }
  }

  public boolean didLastSessionCrash(Context context) {
    if (context != null) {
      // the stored flag is read once, cached and then removed
      if (didCrashCache == null) {
        SharedPreferences preferences = getPreferences(context);
        didCrashCache = Boolean.valueOf(preferences.getBoolean(DID_CRASH_KEY, false));
        preferences.edit().remove(DID_CRASH_KEY).apply();
      }
      return didCrashCache.booleanValue();
    } else {
      Log.d(Constants.LOG_TAG, "didLastSessionCrash: Context cannot be null");
      return false;
    }
  }

  public long lastSessionCrashedTime(Context context) {
    if (context != null) {
      // -1 if no crash was ever recorded. The time is not removed along with the flag.
      return getPreferences(context).getLong(CRASH_TIME_KEY, -1);
    } else {
      Log.d(Constants.LOG_TAG, "lastSessionCrashedTime: Context cannot be null");
      return -1;
    }
  }

  public void resetCrashFlag() {
    didCrashCache = Boolean.FALSE;
  }
}
