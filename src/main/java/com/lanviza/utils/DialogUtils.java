/*
 * Creates alert and progress dialogs wrapped in the newest built-in dialog theme the running API
 * level provides, and dismisses dialogs without letting errors escape.
 */
package com.lanviza.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;

public class DialogUtils {

    public static void dismissSafely(DialogInterface dialog) {
        // A null dialog is skipped and any Throwable from dismiss is swallowed, so callers need no
        // checks of their own.
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Throwable e) {
            // no op
        }
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        // Checks run newest first: API 14 and up gets DeviceDefault, 11 to 13 gets Holo, and older
        // versions get the classic dialog theme. API 12, for example, falls to the Holo branch;
        // createProgressDialog applies the same choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
        } else {
            return new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Dialog));
        }
    }

    public static ProgressDialog createProgressDialog(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
        } else {
            return new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_Dialog));
        }
    }

}
