/*
 * Answers two capability questions for an Activity and treats older API levels as allowed. From
 * API 23, writing external storage needs a runtime grant. From API 26, installing packages needs
 * REQUEST_INSTALL_PACKAGES declared in the manifest.
 */
package com.lanviza.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lanviza.Constants;

public class PermissionChecks {

    public static boolean hasWriteStoragePermission(Activity activity) {
        // SDK_INT greater than LOLLIPOP_MR1 means API 23 or higher, where runtime grants exist;
        // lower levels return true.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && PackageManager.PERMISSION_DENIED == activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.d(Constants.LOG_TAG, "no write_external_storage");
            return false;
        }
        return true;
    }

    public static boolean canInstallPackages(Activity activity) {
        // Greater than N_MR1 means API 26 or higher. Only the manifest declaration is checked, not
        // the user's install-sources setting.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && !com.lanviza.utils.PackageInfoUtils.hasPermission(activity, "android.permission.REQUEST_INSTALL_PACKAGES")) {
            return false;
        }

        return true;
    }

}
