package com.lanviza.crash;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.library.http.HttpParams;
import com.lanviza.network.api.ApiClient;
import com.lanviza.network.api.FeedbackCallback;
import com.lanviza.utils.FileHelper;
import com.lanviza.utils.Sanitizer;
import com.lanviza.utils.StackTraceStore;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps crash reports as files through the store and sends them, either right away or from files
 * saved earlier.
 */
public class CrashReportSender {

    private final ApiClient sender;

    private StackTraceStore fileStore;

    /**
     * @param sender    the {@link ApiClient} that will be used to send crash information
     * @param directory the name passed to the store that keeps crash information
     */
    public CrashReportSender(ApiClient sender, String directory) {
        this.sender = sender;
        this.fileStore = new StackTraceStore(directory);
    }

    /**
     * Read crash information from files and send them to the server, if any.
     */
    public void sendStoredCrashes() {
        File[] files = fileStore.findSavedTraces();
        // Null from the store means there is nothing to send.
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // Each file is handled on its own. An unreadable or malformed file is logged and the
            // loop moves on.
            try {
                Log.v(Constants.LOG_TAG, "Sending " + file.getName());
                String content = FileHelper.readFileText(file);

                Log.d(Constants.LOG_TAG, "Read this from file: '" + content + "'");
                JSONObject json = new JSONObject(content);

                // With a session token, "data" is sent as a string. Without one, "data" must be a
                // JSON object, and each of its values is sent as a string parameter.
                if (json.has("sessionToken")) {
                    Log.d(Constants.LOG_TAG, "Sending crash report with sessionToken " + json.getString("sessionToken"));
                    sender.send(json.getString("data"), json.getString("sessionToken"), new FeedbackCallback(file.getAbsolutePath()));

                } else {
                    Log.d(Constants.LOG_TAG, "Sending anonymous crash report from " + Sanitizer.sanitize(file.getName()));
                    JSONObject data = json.getJSONObject("data");
                    Iterator<String> keys = data.keys();
                    String key;
                    HttpParams params = new HttpParams();

                    while (keys.hasNext()) {
                        key = keys.next();
                        params.put(key, data.getString(key));
                    }
                    sender.send(params, new FeedbackCallback(file.getAbsolutePath()));
                }
            } catch (Throwable e) {

                Log.d(Constants.LOG_TAG, "Could not read stack trace data from " + file, e);
            }
        }
    }

    /**
     * Store crash information and send it to the server.
     *
     * @param info the data being sent in either textual or key-value forms.
     */
    public void sendCrash(String sessionToken, Map<String, String> info) {
        JSONObject json = new JSONObject(info);
        // The report is saved before it is sent, so sendStoredCrashes can send it again if this
        // send never completes. This send passes no callback.
        fileStore.saveTrace(sessionToken, json);

        Log.i(Constants.LOG_TAG, "Sending crash " + json.toString());

        // with a session token the data is sent as JSON text, otherwise as parameters
        if (sessionToken != null) {
            sender.send(json.toString(), sessionToken, null);

        } else {
            sender.send(new HttpParams(info), null);
        }

    }
}
