/*
 * Stores user feedback as files in a directory and later uploads them. saveFeedback writes the
 * form fields as JSON to a data file and an optional screenshot to a second file, and both names
 * end in the same timestamp. sendFeedback lists files with the feedback prefix, rebuilds request
 * parameters from each data file, attaches the screenshot with the matching timestamp, and posts
 * through ApiClient with or without a session token. The timestamp suffix is the only link between
 * a data file and its screenshot.
 */
package com.lanviza.h.feedback;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.network.api.ApiClient;
import com.lanviza.network.api.FeedbackCallback;
import com.lanviza.library.http.HttpParams;
import com.lanviza.utils.FileHelper;
import com.lanviza.utils.PrefixFilter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackSender {

    /**
     * Writes the feedback on the storage so that
     * it can be uploaded later.
     */
    public static void saveFeedback(Map<String, String> fields, byte[] screenshot, String path) {

        // One millisecond timestamp is shared by both files so that sendFeedback can pair them
        // later.
        long timestamp = System.currentTimeMillis();

        // save the feedback details to a file
        JSONObject feedbackData = new JSONObject(fields);
        // Example: timestamp 123 gives "lanviza-feedback.data.123".
        File dataFile = new File(path + "/" + "lanviza-feedback" + ".data." + timestamp);
        FileHelper.tryWriteBytes(dataFile, feedbackData.toString().getBytes());

        // save the screenshot to a file if exist
        if (null != screenshot) {
            File imageFile = new File(path + "/" + "lanviza-feedback" + ".screenshot." + timestamp);
            FileHelper.tryWriteBytes(imageFile, screenshot);
        }
    }


    /**
     * Scan the storage for previous feedbacks made by the user
     * and send the request.
     */
    public static void sendFeedback(String path, ApiClient apiClient) {

        // Find if there are feedback on the storage
        String[] feedbacks = listFeedbackFiles(path);

        // If no feedback was found, return
        if (feedbacks == null) {
            return;
        }

        // read the feedback from the filesystem
        for (String fileName : feedbacks) {
            try {
                Log.v(Constants.LOG_TAG, "Sending " + fileName);

                File file = new File(path + "/" + fileName);

                // Screenshot files also match the listing prefix; they are skipped here and read
                // only when their data file is handled.
                if (fileName.contains("lanviza-feedback.data.")) {
                    // The text after the last dot of the data file name is its timestamp, e.g.
                    // "...data.123" gives "123", which is used to find the matching screenshot.
                    String timestamp = extensionOf(file);
                    String content = FileHelper.readFileText(file);

                    logDebug("Read this from file: '" + content + "'");

                    HttpParams requestParams = new HttpParams();
                    JSONObject feedbackData = new JSONObject(content);
                    // Every stored field becomes a request parameter under its own key, including
                    // sessionToken when one was saved.
                    Iterator<?> keys = feedbackData.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        requestParams.put(key, feedbackData.getString(key));
                    }

                    // check if have screenshot
                    File screenshotFile = new File(path + "/" + "lanviza-feedback" + ".screenshot." + timestamp);
                    if (screenshotFile.exists()) {
                        byte[] screenshotBytes = FileHelper.readFileBytes(screenshotFile);
                        if (null != screenshotBytes) {
                            requestParams.put("screenshot", new ByteArrayInputStream(screenshotBytes));
                        }
                    }

                    // send with the session token if one was stored with the feedback
                    if (feedbackData.has("sessionToken")) {
                        logDebug("Sending feedback with sessionToken " + feedbackData.getString("sessionToken"));

                        // Send
                        apiClient.sendFeedbackWithToken(requestParams, new FeedbackCallback(file.getAbsolutePath(), screenshotFile.getAbsolutePath()));

                    } else {
                        // If no session token was stored, send anonymous feedback
                        logDebug("Sending anonymous feedback");

                        // Send
                        apiClient.sendAnonymousFeedback(requestParams, new FeedbackCallback(file.getAbsolutePath(), screenshotFile.getAbsolutePath()));
                    }
                }
            } catch (Exception exc) {
                // An error in one file is logged and the loop moves on, so one corrupt file does
                // not stop the others from being sent.
                logError("Could not read stack feedback data from " + fileName, exc);
            }
        }

    }

    private static String[] listFeedbackFiles(String dir) {
        Log.v(Constants.LOG_TAG, "Absolute path: " + dir);

        if (dir == null) {
            return null;
        }

        try {
            // List all files
            File directory = new File(dir + "/");
            // File.list returns null when the path is not a readable directory, which falls
            // through to the null return below.
            String[] names = directory.list(new PrefixFilter("lanviza-feedback"));
            if (names != null && names.length > 0) {
                logDebug("Found " + names.length + " feedback");
                return names;
            }
            logDebug("No previous feedback found");
        } catch (Exception ex) {
            logError("Can't send old feedback", ex);
        }
        return null;
    }


    public static int countFeedback(String path) {
        String[] feedbacks = listFeedbackFiles(path);

        // If no feedback was found, return
        if (feedbacks == null) {
            return 0;
        }

        // count
        int count = 0;
        for (String fileName : feedbacks) {
            // Only data files are counted, because each saved feedback has one data file and at
            // most one screenshot.
            if (fileName.contains(".data.")) {
                count++;
            }
        }
        return count;
    }

    private static void logDebug(String message) {
        Log.v(Constants.LOG_TAG, message);
    }

    private static void logError(String message, Throwable throwable) {
        Log.e(Constants.LOG_TAG, message, throwable);
    }

    private static String extensionOf(File file) {
        String name = file.getName();
        try {
            // With no dot, lastIndexOf gives -1 and the whole name is returned.
            return name.substring(name.lastIndexOf(".") + 1);
        } catch (Exception e) {
            return "";
        }
    }
}
