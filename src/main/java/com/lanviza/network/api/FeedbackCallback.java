package com.lanviza.network.api;

import com.lanviza.library.http.HttpCallback;

import java.io.File;

/**
 * Deletes the stored files of a report once the server has accepted it; nothing else deletes
 * them. On failure they stay for the next attempt.
 */
public class FeedbackCallback extends HttpCallback {

    private final String[] paths;

    public FeedbackCallback(String path) {
        this.paths = new String[]{path};
    }

    public FeedbackCallback(String path, String otherPath) {
        this.paths = new String[]{path, otherPath};
    }

    @Override
    public void onSuccess(String response) {
        super.onSuccess(response);
        for (String path : paths) {
            // The two-path constructor accepts null for either path, and such entries are skipped.
            if (path == null) continue;
            File file = new File(path);
            // The result of delete is ignored, so a file that cannot be removed stays behind with
            // no error.
            if (file.exists()) file.delete();
        }
    }
}
