/*
 * Runs the download-and-install flow of an auto update. onCreate reads the app name, version and
 * URL from the intent. startDownload shows the progress dialog and fetches the file on a worker
 * thread, and then the UI thread either opens the installer or ends through endWithoutInstall. The
 * cancelled flag is shared by the Back key, onDestroy and the worker, which checks it between
 * reads and again before acting on its result. endWithoutInstall serves each refused or failed
 * step, reporting onUpdateRetry and finishing the activity.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.lanviza.Constants;
import com.lanviza.update.UpdateDialogs;
import com.lanviza.utils.DialogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new build from downloadUrl under a progress dialog and hands it to the package
 * installer. With isUpgradeMandatory it first asks with the mandatory update dialog. Each step is
 * reported to the static listener set by AutoUpdateController.
 */
public class AutoUpdateActivity extends Activity {
    private static final int REQUEST_INSTALL = 1;
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * Static, so one listener serves every instance; while it is null, each step goes unreported.
     */
    private static AutoUpdateListener listener;

    private String appName;
    private String newVersion;
    private String downloadUrl;
    private AlertDialog mandatoryDialog;
    private ProgressDialog progressDialog;
    // Set by Back during the download; the download thread then stops and reports nothing.
    private volatile boolean cancelled = false;

    public static void setListener(AutoUpdateListener autoUpdateListener) {
        listener = autoUpdateListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        appName = intent.getStringExtra("appName");
        newVersion = intent.getStringExtra("newVersion");
        downloadUrl = intent.getStringExtra("downloadUrl");

        // Without the extra, the flag defaults to false and the download starts at once.
        if (intent.getBooleanExtra("isUpgradeMandatory", false)) {
            mandatoryDialog = UpdateDialogs.createMandatoryUpdateDialog(this, new UpdateDialogs.MandatoryUpdateListener() {
                @Override
                public void onInstall() {
                    startDownload();
                }

                @Override
                public void onExit() {
                    if (listener != null) {
                        listener.onUpdateRetry();
                    }
                    // finishAffinity closes this activity and those below it in the same task, so
                    // the user leaves the app rather than skipping the update.
                    finishAffinity();
                }
            });
            mandatoryDialog.show();
        } else {
            startDownload();
        }
    }

    @Override
    protected void onDestroy() {
        // Set before the dialogs are dismissed so that the worker stops at its next read and its
        // posted result is ignored.
        cancelled = true;
        DialogUtils.dismissSafely(mandatoryDialog);
        DialogUtils.dismissSafely(progressDialog);
        super.onDestroy();
    }

    private void startDownload() {
        // Reported before any network work, so the listener hears of the acceptance even if the
        // download then fails.
        if (listener != null) {
            listener.onUpdateAccepted();
        }
        progressDialog = UpdateDialogs.createProgressDialog(this, appName, newVersion, new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // Back is consumed on both key events so that the dialog does not close itself;
                // only the first release cancels, and the worker's later result is then dropped.
                if (event.getAction() == KeyEvent.ACTION_UP && !cancelled) {
                    cancelled = true;
                    endWithoutInstall();
                }
                return true;
            }
        });
        progressDialog.show();

        // The external cache dir, when there is one, is readable by the installer on old releases.
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        // A fixed name, so each update overwrites the previous download.
        final File file = new File(dir, "update.apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; the outcome is handed back with runOnUiThread because
                // the dialogs and the installer are handled there.
                final boolean done = download(file);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Back or onDestroy has already ended the flow, so the result is dropped
                        // instead of ending it a second time.
                        if (cancelled) {
                            return;
                        }
                        DialogUtils.dismissSafely(progressDialog);
                        if (done) {
                            if (listener != null) {
                                listener.onDownloadCompleted();
                            }
                            install(file);
                        } else {
                            endWithoutInstall();
                        }
                    }
                });
            }
        }, "LanviZa-update").start();
    }

    /**
     * Returns true when the whole body was written to the file. Progress goes to the dialog in KB.
     */
    private boolean download(File file) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                Log.w(Constants.LOG_TAG, "Auto update download failed with HTTP " + code);
                return false;
            }
            // The content length is -1 when unknown, which gives 0 here, and a body under 1024
            // bytes also gives 0; the dialog then stays indeterminate. A 3,500,000-byte body gives
            // a maximum of 3417.
            final int totalKb = connection.getContentLength() / 1024;
            if (totalKb > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setIndeterminate(false);
                        progressDialog.setMax(totalKb);
                    }
                });
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            // cancelled is checked before each read, so Back stops the loop after the chunk in
            // progress; each chunk posts the running total in KB, so 20,480 bytes shows 20.
            while (!cancelled && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                final int kb = (int) (total / 1024);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setProgress(kb);
                    }
                });
            }
            // A loop cut short by cancelling leaves a partial file, which counts as a failure.
            return !cancelled;
        } catch (Exception e) {
            Log.w(Constants.LOG_TAG, "Auto update download failed", e);
            return false;
        } finally {
            // Both streams and the connection are released on every path, including the early
            // return on a non-2xx status.
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens the installer on the downloaded file, or reports a missing installer; the controller
     * then opens downloadUrl in the browser.
     */
    private void install(File file) {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setDataAndType(Uri.fromFile(file), APK_TYPE);
        // Asks the installer to return a result code, which onActivityResult uses to tell an
        // install from a refusal.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        // null when no activity handles the install intent; the listener then hears
        // onInstallerMissing and, through endWithoutInstall, onUpdateRetry.
        if (intent.resolveActivity(getPackageManager()) == null) {
            Log.w(Constants.LOG_TAG, "No installer found for the auto update");
            if (listener != null) {
                listener.onInstallerMissing();
            }
            endWithoutInstall();
            return;
        }
        try {
            startActivityForResult(intent, REQUEST_INSTALL);
        } catch (RuntimeException e) {
            // From API 24 a file Uri cannot leave the app when the host targets API 24 or higher.
            Log.w(Constants.LOG_TAG, "Could not start the installer", e);
            if (listener != null) {
                listener.onInstallerMissing();
            }
            endWithoutInstall();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful install the app is replaced; any other result means no install.
        if (requestCode == REQUEST_INSTALL) {
            if (resultCode != RESULT_OK) {
                endWithoutInstall();
            } else {
                finish();
            }
        }
    }

    /**
     * Shared end of the Back key, a failed download, a missing installer and a non-OK install
     * result.
     */
    private void endWithoutInstall() {
        DialogUtils.dismissSafely(progressDialog);
        if (listener != null) {
            listener.onUpdateRetry();
        }
        finish();
    }

    /**
     * Close failures are swallowed so that a cleanup error cannot replace download's return value.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * In every attempt that hits an install failure, onInstallerMissing comes before that
     * attempt's onUpdateRetry.
     */
    public interface AutoUpdateListener {
        void onUpdateRetry();

        void onUpdateAccepted();

        void onDownloadCompleted();

        void onInstallerMissing();
    }
}
