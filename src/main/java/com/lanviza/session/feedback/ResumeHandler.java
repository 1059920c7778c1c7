/*
 * Runs the shake-to-feedback flow. ShakeDetector reports shakes through shakeListener, and onShake
 * then checks its guards and collects session data, including a screenshot, into a map. It
 * registers that map with ObjectRegistry under bundleId and shows a Yes/No dialog. Yes opens
 * either an external form URL or ProvideFeedbackActivity; onShakeDirect skips the dialog. The busy
 * flag lets only one prompt be prepared at a time. bundleId carries collected data over to later
 * prompts until feedback is opened, declined or cancelled. startListening and stopListening attach
 * the detector to the accelerometer.
 */
package com.lanviza.session.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.h.feedback.FeedbackSender;
import com.lanviza.screenshot.CaptureResult;
import com.lanviza.screenshot.CaptureResultCallback;
import com.lanviza.screenshot.ScreenshotTask;
import com.lanviza.session2.ActivityTracker;
import com.lanviza.session2.SessionInfo;
import com.lanviza.localization.LocalizationProvider;
import com.lanviza.localization.LocalizedStrings;
import com.lanviza.network.api.ApiClient;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.ObjectRegistry;
import com.lanviza.utils.PackageInfoUtils;
import com.lanviza.utils.Sanitizer;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ResumeHandler {

    /**
     * Created before the manifest check, so onResume can always call it; when feedback is off,
     * onShake returns at once because sessionInfo stays null.
     */
    private final ShakeDetector.ShakeListener shakeListener;
    private final SensorManager sensorManager;
    private ActivityTracker activityTracker;
    /**
     * Seconds from session start to data collection, taken from the last collected map and reused
     * along with bundleId when a prompt repeats.
     */
    private float elapsedSeconds;
    private AlertDialog dialog;

    /**
     * Registry id of the collected data map; null means the next prompt must collect fresh data.
     */
    private Integer bundleId;

    // Prompts shown so far; limited by the session's max shakes option.
    private int shakeCount = 0;

    /**
     * Taken with compareAndSet so only one prompt is prepared at a time; every early return and
     * each callback's finally block clears it again.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);

    private FeedbackOptions feedbackOptions;
    private FeedbackVerifier feedbackVerifier;
    private SessionInfo sessionInfo;
    private ShakeDetector shakeDetector;
    /**
     * Only mirrors the last startListening or stopListening call; it is not read back from the
     * sensor manager.
     */
    private boolean listening;

    private LocalizedStrings strings;

    public ResumeHandler(ActivityTracker activityTracker, SessionInfo session, Context context, SensorManager sensorManager) {
        this.activityTracker = activityTracker;
        this.sensorManager = sensorManager;
        shakeListener = new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                Log.i(Constants.LOG_TAG, "Shake detected.");
                ResumeHandler.this.onShake();
            }
        };

        // Without the activity in the manifest the constructor stops here, leaving shakeDetector,
        // sessionInfo and strings null; the other methods test sessionInfo == null to mean
        // feedback is off.
        if (!PackageInfoUtils.hasActivity(context, ProvideFeedbackActivity.class)) {
            Log.w(Constants.LOG_TAG, "ProvideFeedbackActivity is not listed in your Manifest, Feedback will not be available. Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
            return;
        }

        shakeDetector = new ShakeDetector();
        shakeDetector.setListener(shakeListener);
        sessionInfo = session;
        strings = LocalizationProvider.getStrings(context);
        listening = false;
    }

    private void onShake() {
        // Feedback is off for this instance (see the constructor).
        if (sessionInfo == null) {
            return;
        }

        // Ignore if open
        if (activityTracker.getCurrentActivity() instanceof ProvideFeedbackActivity) {
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            return;
        }

        // The flag is taken only after the cheap checks; each later return must release it, or no
        // prompt could ever show again.
        if (!busy.compareAndSet(false, true)) {
            return;
        }

        // Example: with max shakes 2, a third prompt is refused once shakeCount is 2; cancelDialog
        // gives a shake back.
        if (sessionInfo.getOptions().getMaxShakes() <= shakeCount) {
            busy.set(false);
            return;
        }



        final Activity activity = activityTracker.getCurrentActivity();

        if (null == activity) {
            Log.w(Constants.LOG_TAG, "onShake failed, can't find Activity");
            busy.set(false);
            return;
        }

        // Also catches a dialog that exists but is not showing, and the feedback screen being
        // visible while it is not the tracked current activity.
        if (dialog != null || ProvideFeedbackActivity.isVisible) {
            // We already have a dialog open
            busy.set(false);
            return;
        }

        // Counted before the dialog is built, so a prompt that fails to show still uses up a
        // shake.
        shakeCount++;

        DataCallback dataCallback = new DataCallback() {
            @Override
            public void onData(HashMap<String, Object> data) {
                try {
                    // Returns without showing anything if busy is no longer set when the data
                    // arrives.
                    if (!busy.get()) {
                        return;
                    }

                    // data is null when an earlier bundleId is reused. elapsedSeconds and bundleId
                    // then keep their earlier values.
                    if (data != null) {
                        // This is the elapsed-seconds value that collectData stores under
                        // KEY_ELAPSED_SECONDS.
                        elapsedSeconds = (Float) data.get(Sanitizer.KEY_ELAPSED_SECONDS);
                        bundleId = ObjectRegistry.getInstance().register(data);
                    }
                    // show dialog
                    Log.d(Constants.LOG_TAG, Sanitizer.MSG_SHOWING_DIALOG + ", bundleId: " + bundleId);
                    // Built on the activity captured when the shake was handled, not on whichever
                    // activity is current when data arrives.
                    AlertDialog.Builder dialogBuilder = DialogUtils.createAlertDialogBuilder(activity);

                    dialogBuilder.setTitle(strings.translate("Feedback"));
                    dialogBuilder.setMessage(strings.translate("Would you like to provide feedback?"));
                    // With setCancelable(false) the back key does not close the prompt, so
                    // cancelListener runs only when the dialog is cancelled from code.
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
                    dialogBuilder.setOnCancelListener(cancelListener);

                    // The listener copies bundleId and elapsedSeconds now, so later changes to the
                    // fields do not affect this click.
                    dialogBuilder.setPositiveButton(strings.translate("Yes"), new FeedbackClickListener(bundleId, elapsedSeconds));

                    dialogBuilder.setNegativeButton(strings.translate("No"), negativeListener);

                    dialog = dialogBuilder.create();
                    dialog.show();

                } catch (Throwable ignored) {
                    // a dialog that failed to show must not block later prompts
                    dialog = null;
                } finally {
                    // Released in finally so a thrown exception cannot leave later shakes blocked.
                    busy.set(false);
                }
            }
        };

        // Reuses data registered for an earlier prompt that was neither accepted nor declined, so
        // no new screenshot is taken.
        if (bundleId == null) {
            // No data, collect data
            collectData(dataCallback);
        } else {
            dataCallback.onData(null);
        }
    }

    /**
     * With a feedback form URL set, opens that URL with session details as query parameters;
     * otherwise opens the in-app screen, passing only the bundle id. The URL path does not pass
     * the bundle id.
     */
    private void openFeedback(int bundleId, float elapsedSeconds) {
        final Activity activity = activityTracker.getCurrentActivity();
        if (null == activity) {
            Log.w(Constants.LOG_TAG, "openProvideFeedback failed, can't find Activity");
            return;
        }

        Log.d(Constants.LOG_TAG, "openPF " + bundleId);

        Intent intent;

        if (feedbackOptions != null && feedbackOptions.getFeedbackFormUrl() != null) {
            intent = new Intent("android.intent.action.VIEW", buildFeedbackUri(activity, feedbackOptions.getFeedbackFormUrl(), elapsedSeconds));
        } else {
            // Open ProvideFeedbackActivity
            intent = new Intent(activity, ProvideFeedbackActivity.class);
            intent.putExtra(Sanitizer.EXTRA_BUNDLE_ID, bundleId);
        }

        activity.startActivity(intent);
        // Clearing the id makes the next shake collect fresh data; the registry entry is not
        // removed here.
        this.bundleId = null;
    }

    /**
     * Query parameters whose value is null are left out. The builder encodes each value.
     */
    private Uri buildFeedbackUri(Context context, String url, float elapsedSeconds) {
        // Values that come back null are skipped by appendParam, so, for example, an unset
        // correlation id simply leaves out the user parameter.
        String sessionUrl = sessionInfo.getCurrentSession().getSessionUrl();

        Uri.Builder builder = Uri.parse(url).buildUpon();

        appendParam(builder, "sessionUrl", sessionUrl);
        // Example: elapsedSeconds 15.5 adds timestamp=15.5.
        appendParam(builder, "timestamp", String.valueOf(elapsedSeconds));
        appendParam(builder, "user", sessionInfo.getCorrelationId());
        appendParam(builder, "platform", "android");
        appendParam(builder, "packageName", PackageInfoUtils.getPackageName(context));
        appendParam(builder, "versionName", PackageInfoUtils.getVersionName(context));
        appendParam(builder, "versionCode", String.valueOf(PackageInfoUtils.getVersionCode(context)));
        appendParam(builder, "screenName", sessionInfo.getAppPackage());

        return builder.build();
    }

    private Uri.Builder appendParam(Uri.Builder uriBuilder, String paramKey, String paramValue) {
        if (paramValue != null) {
            uriBuilder.appendQueryParameter(paramKey, paramValue);
        }

        return uriBuilder;
    }

    /**
     * Collect data from the session to store in the Feedback Bag.
     *
     * @param callback Callback that receives property bag with session data.
     */
    public void collectData(DataCallback callback) {
        // Example: a session started at 10000 ms, collected at 25500 ms, gives 15500 / 1000f =
        // 15.5 seconds. The clock is read twice, so now may be a few milliseconds past the instant
        // used for elapsed.
        final float elapsed = (System.currentTimeMillis() - sessionInfo.getStartTime()) / 1000f;
        final float now = System.currentTimeMillis() / 1000f;

        // The map is built inside the capture callback; a null capture result stores a null
        // screenshot instead of failing.
        ScreenshotTask.captureOnce(sessionInfo, activityTracker, new CaptureResultCallback() {
            @Override
            public void onCaptured(CaptureResult captureResult) {
                // Capacity 32 at the default 0.75 load factor holds 24 entries before resizing,
                // enough for the 20 keys put here.
                HashMap<String, Object> data = new HashMap<>(32);
                data.put(Sanitizer.KEY_SESSION_TOKEN, sessionInfo.getCurrentSession().getSessionId());
                data.put(Sanitizer.KEY_EXTRAS, sessionInfo.getUserAttributes());
                data.put(Sanitizer.KEY_CORRELATION_ID, sessionInfo.getCorrelationId());
                data.put(Sanitizer.KEY_ELAPSED_SECONDS, elapsed);
                data.put(Sanitizer.KEY_TIMESTAMP, now);
                // feedbackOptions and feedbackVerifier are read when the capture completes, so
                // setter calls made before then are included.
                data.put(Sanitizer.KEY_FEEDBACK_OPTIONS, feedbackOptions);
                data.put(Sanitizer.KEY_VERIFIER, feedbackVerifier);
                data.put(Sanitizer.KEY_HIDE_BRANDING, sessionInfo.getOptions().isFeedbackFooterDisabled());
                data.put(Sanitizer.KEY_API_CLIENT, new ApiClient(sessionInfo.getServerUrl()));
                data.put(Sanitizer.KEY_APP_PACKAGE, sessionInfo.getAppPackage());
                data.put(Sanitizer.KEY_SCREENSHOT, captureResult == null ? null : captureResult.getBitmap());
                data.put(Sanitizer.KEY_SESSION_URL, sessionInfo.getSessionUrl());
                // Stored as its string form, not as the metadata object.
                data.put(Sanitizer.KEY_METADATA, sessionInfo.getMetadata().toString());
                data.put(Sanitizer.KEY_APP_LABEL, sessionInfo.getAppLabel());
                data.put(Sanitizer.KEY_VERSION_CODE, sessionInfo.getVersionCode());
                data.put(Sanitizer.KEY_VERSION_NAME, sessionInfo.getVersionName());
                data.put(Sanitizer.KEY_TESTER_ID, sessionInfo.getTesterId());
                data.put(Sanitizer.KEY_SCREEN_NAME, sessionInfo.getCurrentScreenName());
                data.put(Sanitizer.KEY_PLATFORM, sessionInfo.getPlatform());
                data.put(Sanitizer.KEY_FILES_DIR, sessionInfo.getFilesDirPath());

                // With a null callback the data is still collected but then dropped.
                if (callback != null) {
                    callback.onData(data);
                }
            }
        });
    }

    public void onResume() {
        // Goes through shakeListener, so resuming is handled exactly like a detected shake,
        // including the log line.
        shakeListener.onShake();
    }

    /**
     * Dismisses the alert dialog and gives back the shake it used.
     * The dialog reference itself is kept.
     */
    public void cancelDialog() {
        if (null != dialog) {
            // The shake used by this prompt is given back, so it does not count against the max
            // shakes option.
            --shakeCount;
            DialogUtils.dismissSafely(dialog);
        }
    }

    /**
     * Forgets the current dialog and asks for feedback again.
     */
    public void onDismiss() {
        if (null != dialog) {
            dialog = null;
            // Re-prompts straight away; bundleId is still set, so the earlier data is reused
            // without a new screenshot.
            onShake();
        }
    }

    /**
     * Opens the feedback screen directly, without asking first.
     */
    public void onShakeDirect() {
        // Feedback is off for this instance (see the constructor).
        if (sessionInfo == null) {
            return;
        }

        // Ignore if open
        if (activityTracker.getCurrentActivity() instanceof ProvideFeedbackActivity) {
            return;
        }

        if (!busy.compareAndSet(false, true)) {
            return;
        }


        // Unlike onShake, there is no max-shakes check and shakeCount is not raised.
        final Activity activity = activityTracker.getCurrentActivity();

        if (null == activity) {
            Log.w(Constants.LOG_TAG, "onShake failed, can't find Activity");
            busy.set(false);
            return;
        }

        if (dialog != null || ProvideFeedbackActivity.isVisible) {
            // We already have a dialog open
            busy.set(false);
            return;
        }

        DataCallback dataCallback = new DataCallback() {
            @Override
            public void onData(HashMap<String, Object> data) {
                if (!busy.get()) {
                    return;
                }

                try {
                    if (null != data) {
                        elapsedSeconds = (Float) data.get(Sanitizer.KEY_ELAPSED_SECONDS);
                        bundleId = ObjectRegistry.getInstance().register(data);
                    }

                    Log.d(Constants.LOG_TAG, Sanitizer.MSG_OPENING_FEEDBACK + ", bundleId: " + bundleId);

                    // openFeedback clears bundleId, so the next shake of either kind collects new
                    // data.
                    openFeedback(bundleId, elapsedSeconds);
                } catch (Throwable ignored) {
                } finally {
                    busy.set(false);
                }
            }
        };

        if (bundleId == null) {
            // No data, collect data
            collectData(dataCallback);
        } else {
            dataCallback.onData(null);
        }
    }

    private void dismissDialog() {
        // Shared by the Yes, No and cancel handlers; nulling the reference lets the dialog != null
        // guards pass for the next shake.
        DialogUtils.dismissSafely(dialog);
        dialog = null;
    }

    public void startListening() {
        listening = true;
        // Uses the normal delay rate; each event goes to ShakeDetector.onSensorChanged.
        sensorManager.registerListener(shakeDetector,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopListening() {
        listening = false;
        sensorManager.unregisterListener(shakeDetector, sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }

    public boolean isListening() {
        return listening;
    }

    /**
     * Sends the feedback saved in the session's files dir. Does nothing when feedback is off for
     * this instance (sessionInfo unset).
     */
    public void flush() {
        if (sessionInfo == null) {
            return;
        }
        // Uses the session's files dir and API client rather than a new ApiClient as collectData
        // does.
        FeedbackSender.sendFeedback(sessionInfo.getFilesDirPath(), sessionInfo.getApiClient());
    }

    public void setFeedbackOptions(FeedbackOptions feedbackOptions) {
        this.feedbackOptions = feedbackOptions;
    }

    public void setFeedbackVerifier(FeedbackVerifier feedbackVerifier) {
        this.feedbackVerifier = feedbackVerifier;
    }

    /**
     * Receives the freshly collected map, or null when an earlier bundleId is being reused.
     */
    public interface DataCallback {
        void onData(HashMap<String, Object> data);
    }

    /**
     * Keeps the bundle id and elapsed seconds captured when the dialog was built.
     */
    private class FeedbackClickListener implements DialogInterface.OnClickListener {
        private final float elapsedSeconds;
        /**
         * Held as int, so the Integer bundleId is unboxed when the listener is built.
         */
        private final int bundleId;

        public FeedbackClickListener(int bundleId, float elapsedSeconds) {
            this.bundleId = bundleId;
            this.elapsedSeconds = elapsedSeconds;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Closes the prompt before starting the feedback screen.
            dismissDialog();
            openFeedback(bundleId, elapsedSeconds);
        }
    }

    private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            dismissDialog();
            // Declining frees the registry entry and forces fresh data next time; the shake it
            // used is not given back.
            ObjectRegistry.getInstance().remove(bundleId);
            bundleId = null;
        }
    };

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            dismissDialog();
            // Same cleanup as declining.
            ObjectRegistry.getInstance().remove(bundleId);
            bundleId = null;
        }
    };
}
