/*
 * Runs the optional-update flow. parseUpdateInfo fills the update fields from server JSON.
 * checkAndShow then checks those fields and the app's manifest setup before showing a new-version
 * dialog whose buttons call back into startNativeInstall, openInBrowser or onDecline. Outcomes
 * reach the AutoUpdateHost as STATUS_ codes. The display step is kept as a ShowCallback so the
 * session can rebuild the dialog on a later activity. Launching the install activity registers an
 * AutoUpdateCallback that forwards download events and falls back to the browser when the
 * installer is missing.
 */
package com.lanviza.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.PackageInfoUtils;
import com.lanviza.utils.PermissionChecks;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdateController implements UpdateDialogs.NewVersionListener {

    public static final int STATUS_NO_ACTIVITY = 0;
    public static final int STATUS_PARSE_FAILED = 1;
    public static final int STATUS_DECLINED = 2;
    public static final int STATUS_LAUNCHED = 3;
    public static final int STATUS_DIALOG_SHOWN = 4;
    public static final int STATUS_ACTIVITY_NOT_DECLARED = 5;
    public static final int STATUS_PERMISSION_NOT_DECLARED = 6;
    public static final int STATUS_DOWNLOAD_URL_MISSING = 7;
    private final AutoUpdateHost listener;
    private String appName;
    private String newVersion;
    private String upgradeUrl;
    private String downloadUrl;
    /**
     * Starts as true, so checkAndShow shows nothing until parseUpdateInfo has succeeded.
     */
    private boolean parseFailed = true;
    /**
     * A non-null value means a dialog is tracked, whether or not it is on screen. It is cleared by
     * reset, by startNativeInstall, and by a successful browser open.
     */
    private AlertDialog dialog;
    // deferred display of the new version dialog, created once an activity is known
    private ShowCallback pendingShow;

    public AutoUpdateController(AutoUpdateHost listener) {
        this.listener = listener;
    }

    /*
     * Clear the pending update state.
     */
    private void reset() {
        // Setting parseFailed back to true and dropping pendingShow means the dialog cannot return
        // until new update info is parsed.
        dialog = null;
        appName = null;
        newVersion = null;
        upgradeUrl = null;
        parseFailed = true;
        pendingShow = null;
    }


    /*
     * Open the given url in system browser.
     */
    public static boolean openUrlInBrowser(Activity activity, String url) {

        if (url == null) {
            Log.w(Constants.LOG_TAG, "Cannot download auto update from browser due to missing download url.");
            return false;
        }

        Uri uri = Uri.parse(url);
        Uri builtUri = uri.buildUpon().build();
        Intent intent = new Intent(Intent.ACTION_VIEW, builtUri);
        activity.startActivity(intent);

        return true;
    }

    /*
     * Parse the JSON of server returned data when update availability is checked.
     */
    public void parseUpdateInfo(JSONObject json) {
        try {
            appName = json.getString("appName");
            newVersion = json.getString("newVersion");
            upgradeUrl = json.getString("upgradeUrl");
            // downloadUrl is optional: a missing key yields "" and does not fail the parse, and
            // checkAndShow later reports it as STATUS_DOWNLOAD_URL_MISSING. The other three keys
            // are required, and fields assigned before a missing key keep their new values.
            downloadUrl = json.optString("downloadUrl");

            parseFailed = false;
        } catch (JSONException e) {
            parseFailed = true;

            Log.d(Constants.LOG_TAG, "Fail to update, can parse data", e);
            // The parse failure is reported to the host here; checkAndShow later returns silently
            // on parseFailed.
            listener.onStatus(STATUS_PARSE_FAILED);
        }
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    /*
     * Check whether auto update can be offered and, if so, show the new version dialog.
     */
    public void checkAndShow(final Activity activity, final boolean inBackground) {
        // reuse a previously prepared callback
        if (pendingShow != null) {
            // A stored callback skips every check below and builds a fresh dialog on each call,
            // which is how the session's resume path redisplays it.
            pendingShow.show(activity, inBackground);
            return;
        }

        // prepare the callback for the given activity
        if (activity != null) {
            // The dialog is built on the activity captured here, but finishing is checked on the
            // one passed to show(). The second argument receives the caller's inBackground, and
            // when it is true nothing is shown.
            pendingShow = new ShowCallback() {
                @Override
                public void show(Activity currentActivity, boolean inBackground) {
                    if (inBackground) {
                        return;
                    }

                    // The reference is stored before the finishing check and before show(), so
                    // isDialogShowing turns true even when the dialog never appears.
                    dialog = UpdateDialogs.createNewVersionDialog(activity, newVersion, AutoUpdateController.this);
                    if (!currentActivity.isFinishing()) {
                        try {
                            dialog.show();
                        } catch (Throwable e) {
                            // ignored
                        }
                    }
                }
            };
        }

        // The callback is built before this check and then discarded. No status is sent because
        // parseUpdateInfo already reported the failure.
        if (parseFailed) {
            // no valid update info, so nothing may be shown
            pendingShow = null;
            return;
        }

        // Checks run in order and only the first failure is reported. For example, a missing
        // permission together with an empty download URL reports STATUS_PERMISSION_NOT_DECLARED.
        if (activity == null && !inBackground) {
            Log.d(Constants.LOG_TAG, "Fail to update, there is no Activity to show the 'New version is ready' Dialog");
            reset();
            listener.onStatus(STATUS_NO_ACTIVITY);
        } else if (!PermissionChecks.canInstallPackages(activity)) {
            Log.w(Constants.LOG_TAG, "android.permission.REQUEST_INSTALL_PACKAGES is not listed in your Manifest, AutoUpdate will not be available. Please add <uses-permission android:name=\"android.permission.REQUEST_INSTALL_PACKAGES\"/>");
            reset();
            listener.onStatus(STATUS_PERMISSION_NOT_DECLARED);
        } else if (!PackageInfoUtils.hasActivity(activity, AutoUpdateActivity.class)) {
            Log.w(Constants.LOG_TAG, "AutoUpdateActivity is not listed in your Manifest, AutoUpdate will not be available. Please add <activity android:name=\"com.lanviza.activities.AutoUpdateActivity\"/>");
            reset();
            listener.onStatus(STATUS_ACTIVITY_NOT_DECLARED);
        } else if (TextUtils.isEmpty(downloadUrl)) {
            Log.w(Constants.LOG_TAG, "Auto update download url is empty");
            reset();
            listener.onStatus(STATUS_DOWNLOAD_URL_MISSING);
        } else if (pendingShow != null) {
            pendingShow.show(activity, inBackground);
        }
    }

    /*
     * Called to dismiss the dialog. This is called by the session on pause; the dialog stays
     * tracked, so the session rebuilds it on resume.
     */
    public void dismissDialog() {
        if (dialog == null) {
            return;
        }

        if (dialog.isShowing()) {
            DialogUtils.dismissSafely(dialog);
        }
    }

    public boolean isDialogShowing() {
        // Reports whether a dialog reference is held, not whether the dialog is visible.
        return dialog != null;
    }

    /*
     * Launch auto update activity.
     */
    @Override
    public void startNativeInstall(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.d(Constants.LOG_TAG, "Fail to update, there is no Activity");
            reset();
            listener.onStatus(STATUS_NO_ACTIVITY);
            return;
        }

        // The callback holds the controller and activity only through weak references, so it keeps
        // neither of them alive.
        AutoUpdateActivity.setListener(new AutoUpdateCallback(this, activity));

        Intent intent = new Intent(activity, AutoUpdateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("appName", appName);
        intent.putExtra("newVersion", newVersion);
        intent.putExtra("upgradeUrl", upgradeUrl);
        intent.putExtra("downloadUrl", downloadUrl);
        // This controller handles only optional updates, so the flag is always false here.
        intent.putExtra("isUpgradeMandatory", false);
        activity.startActivity(intent);
        // Clearing the reference makes isDialogShowing false, so the session's resume path no
        // longer rebuilds the dialog.
        dialog = null;
    }

    /*
     * Open browser for auto update.
     */
    @Override
    public void openInBrowser(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.d(Constants.LOG_TAG, "Fail to update, there is no Activity");
            reset();
            listener.onStatus(STATUS_NO_ACTIVITY);
            return;
        }

        if (openUrlInBrowser(activity, downloadUrl)) {
            // The dialog is forgotten only when openUrlInBrowser returns true; with a null
            // download URL it stays tracked.
            dialog = null;
        }
    }

    @Override
    public void onDecline() {
        reset();
        // reset runs before the host is told, so the prompt cannot reappear until parseUpdateInfo
        // succeeds again.
        listener.onStatus(STATUS_DECLINED);
    }

    public interface AutoUpdateHost {
        void onStatus(int code);

        void onDownloadStarted();

        void onDownloadCompleted();
    }

    private interface ShowCallback {
        void show(Activity activity, boolean inBackground);
    }

    private static class AutoUpdateCallback implements AutoUpdateActivity.AutoUpdateListener {

        /**
         * Each callback must check for null, because either referent may have been collected by
         * the time the install activity reports back.
         */
        WeakReference<AutoUpdateController> controllerRef;
        WeakReference<Activity> activityRef;

        public AutoUpdateCallback(AutoUpdateController controller, Activity activity) {
            this.controllerRef = new WeakReference<>(controller);
            this.activityRef = new WeakReference<>(activity);
        }


        @Override
        public void onUpdateRetry() {
            AutoUpdateController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            controller.reset();
            // A retry clears the update state and reports STATUS_LAUNCHED to the host.
            controller.listener.onStatus(STATUS_LAUNCHED);
        }

        @Override
        public void onUpdateAccepted() {
            AutoUpdateController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            controller.listener.onDownloadStarted();
        }

        @Override
        public void onDownloadCompleted() {
            AutoUpdateController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            controller.listener.onDownloadCompleted();
        }

        @Override
        public void onInstallerMissing() {
            AutoUpdateController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Falls back to the browser on the activity that launched the install, provided both
            // it and the controller are still reachable; otherwise nothing happens.
            controller.openInBrowser(activity);
        }
    }
}
