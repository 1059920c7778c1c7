/*
 * Builds the update dialogs without showing them: an indeterminate download progress dialog, the
 * optional new-version prompt and the mandatory-update prompt. Button presses go to
 * NewVersionListener or MandatoryUpdateListener, and AutoUpdateController implements the first.
 * Only the new-version prompt goes through LocalizationProvider; the other texts are fixed
 * English. The back key cannot dismiss any of the three: two use setCancelable(false), and the
 * mandatory prompt consumes the back key itself.
 */
package com.lanviza.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import com.lanviza.Constants;
import com.lanviza.localization.LocalizationProvider;
import com.lanviza.localization.LocalizedStrings;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.PermissionChecks;

public class UpdateDialogs {

    // update

    public static ProgressDialog createProgressDialog(Context context, String appName, String newVersion, DialogInterface.OnKeyListener listener) {
        // The title and message here are not translated, unlike createNewVersionDialog.
        String updateText = "Downloading " + appName + " " + newVersion;

        ProgressDialog progressDialog = DialogUtils.createProgressDialog(context);
        progressDialog.setCancelable(false);
        // A maximum of 0 with indeterminate mode leaves no fixed total until the caller sets one.
        progressDialog.setMax(0);
        progressDialog.setTitle("Please wait!");

        progressDialog.setMessage(updateText);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnKeyListener(listener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The labels assume the caller passes progress and maximum in kilobytes, so 120 and
            // 512 show as "120 KB/512 KB". Before ICE_CREAM_SANDWICH the platform's default format
            // is kept.
            progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
        }
        return progressDialog;
    }

    // new version

    public static AlertDialog createNewVersionDialog(final Activity activity, String newVersion,
                                                     final NewVersionListener listener) {

        LocalizedStrings strings = LocalizationProvider.getStrings(activity);

        String newVersionIsAvailable = strings.translate("New version is available!");
        // The version is appended after the translated sentence, followed by " ?", so version 2.1
        // gives "...install version 2.1 ?".
        String wouldYouLike = strings.translate("Would you like to download and install version") + " " + newVersion + " ?";
        String yes = strings.translate("Yes");
        String no = strings.translate("No");

        return DialogUtils.createAlertDialogBuilder(activity)
                .setTitle(newVersionIsAvailable)
                .setMessage(wouldYouLike)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_popup_sync)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Permission is checked again at click time. Without it the browser is
                        // used directly, and if the install activity cannot be launched, the
                        // resulting ActivityNotFoundException also falls back to the browser.
                        if (PermissionChecks.canInstallPackages(activity)) {
                            try {
                                listener.startNativeInstall(activity);
                            } catch (ActivityNotFoundException e) {
                                Log.w(Constants.LOG_TAG, "Native activity couldn't launch for auto update. Falling back to browser.");
                                listener.openInBrowser(activity);
                            }
                        } else {
                            listener.openInBrowser(activity);
                        }
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The No button hands off to onDecline; the dialog itself keeps no decline
                        // state.
                        listener.onDecline();
                    }
                })
                .create();
    }

    public static AlertDialog createMandatoryUpdateDialog(final Activity activity,
                                                          final MandatoryUpdateListener listener) {

        return DialogUtils.createAlertDialogBuilder(activity)
                .setTitle("Update required!")
                .setMessage("Update is mandatory. In order to continue using the app, please install the new version.")
                .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onInstall();
                    }
                })
                .setNegativeButton("Exit App", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onExit();
                    }
                })
                .setIcon(android.R.drawable.ic_popup_sync)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning true for KEYCODE_BACK swallows both its down and up events, so
                        // back cannot close the mandatory prompt. Every other key is passed on by
                        // returning false.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                })
                .setOnCancelListener(null)
                .create();
    }

    /**
     * The three outcomes of the new-version prompt, called from its Yes and No buttons.
     */
    public interface NewVersionListener {

        public void startNativeInstall(Activity activity);

        public void openInBrowser(Activity activity);

        void onDecline();
    }

    /**
     * The two choices offered by the mandatory-update prompt.
     */
    public interface MandatoryUpdateListener {

        public void onInstall();

        public void onExit();
    }
}
