/*
 * Persists the newest capture of an active session and uploads what an earlier run left behind. On
 * each report, when video is enabled, it scales the bitmap, compresses it to JPEG and optionally
 * encrypts it. It then writes three files named prefix.<sessionId>.<millis>, one time value shared
 * by all: the image, a serialized parameter map and a JSON event holding the view node. On session
 * start it lists the image files and finds each file's partners by swapping the prefix. It then
 * sends the view node event and uploads the image with its parameters through a client built for
 * the stored collector name.
 */
package com.lanviza.crash;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.events.Event;
import com.lanviza.network.api.ApiClient;
import com.lanviza.network.api.FeedbackCallback;
import com.lanviza.options.OptionsReader;
import com.lanviza.screenshot.CaptureResult;
import com.lanviza.screenshot.ScreenshotTask;
import com.lanviza.session2.SessionInfo;
import com.lanviza.session2.SessionListener;
import com.lanviza.utils.Encryptor;
import com.lanviza.utils.FileHelper;
import com.lanviza.utils.PrefixFilter;
import com.lanviza.utils.Sanitizer;
import com.lanviza.utils.ViewNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saves the last screenshot of the session to disk and sends saved screenshots later.
 */
public class LastScreenshotSender extends SessionListener {

    /**
     * Source of the files directory, options, encryptor, app package and current session used by
     * both the save and the send path.
     */
    private final SessionInfo sessionInfo;

    /**
     * Stored as "seq" in the saved view node event and in the upload parameters; nothing in this
     * class changes it, so every record carries this value.
     */
    private String sequenceNumber = "1000000";

    public LastScreenshotSender(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    /**
     * Returns bare file names, not paths; callers join them with the files dir again. If listing
     * throws, the initial empty array is returned.
     */
    private String[] findLastScreenshots() {
        String[] result = new String[0];
        // The app's files dir holds the saved files; without one the array is empty.
        String directoryPath = sessionInfo.getFilesDirPath();
        Log.v(Constants.LOG_TAG, "Absolute path: " + directoryPath);
        if (directoryPath == null) {
            return result;
        }
        try {
            // Get last screenshots to be sent
            String prefix = "lanviza-last-screenshot";
            File folder = new File(directoryPath + "/");
            // Names look like "lanviza-last-screenshot.<token>.<millis>", as written by
            // saveLastScreenshot.
            result = folder.list(new PrefixFilter(prefix));
            // File.list gives null when the path is not a readable directory, so both null and
            // zero matches become an empty array.
            if (result == null || result.length <= 0) {
                logVerbose("No previous screenshot found");
                return new String[0];
            }
            logVerbose("Found " + result.length + " screenshots");

        } catch (Exception e) {
            logError("Can't send old screenshot", e);
        }
        return result;
    }

    private static void logVerbose(String msg) {
        Log.v(Constants.LOG_TAG, msg);
    }

    private static void logError(String msg, Throwable t) {
        Log.e(Constants.LOG_TAG, msg, t);
    }

    /**
     * Sending at start picks up files saved during an earlier run, before this session's reports
     * add new ones.
     */
    @Override
    public void onSessionStarting(Context context) {
        sendLastScreenshot();
    }

    /**
     * Each report produces a new set of files, because the time value in the names differs from
     * the last set.
     */
    @Override
    public void onReportReady(Context context, CaptureResult report) {
        saveLastScreenshot(report);
    }

    /**
     * Example: "lanviza-last-screenshot.s1.42" pairs with "lanviza-screenshot-params.s1.42" and
     * "lanviza-last-viewnode.s1.42", which saveLastScreenshot names from the same session id and
     * time.
     */
    void sendLastScreenshot() {
        // Send last screenshots pending to be sent
        for (String name : findLastScreenshots()) {
            String screenshotPath = null;
            try {
                Log.v(Constants.LOG_TAG, "Sending " + name);
                File screenshotFile = new File(sessionInfo.getFilesDirPath() + "/" + name);
                byte[] imageBytes = FileHelper.readFileBytes(screenshotFile);
                // Set only after the bytes were read, so the upload callback always gets the path
                // of a file that existed.
                screenshotPath = screenshotFile.getAbsolutePath();

                String paramsName = name.replace("lanviza-last-screenshot", "lanviza-screenshot-params");
                String paramsPath = sessionInfo.getFilesDirPath() + "/" + paramsName;

                // Expects the map saveLastScreenshot writes, with sessionToken, timestamp, app
                // package, type and collector.
                Map<String, String> params = (Map<String, String>) FileHelper.readSerialized(paramsPath);
                if (!params.containsKey("collector")) {
                    // do not send invalid screenshot. send only when collector is set.
                    return;
                }
                String collector = params.get("collector");
                // The collector name only selects the client and is left out of the parameters
                // sent with the image.
                params.remove("collector");
                ApiClient sender = sessionInfo.getClientFactory().create(collector);

                // send the view node before the last screenshot
                String viewnodeName = name.replace("lanviza-last-screenshot", "lanviza-last-viewnode");
                String viewnodePath = sessionInfo.getFilesDirPath() + "/" + viewnodeName;
                // A missing or unreadable view node file is logged and the image upload still goes
                // ahead.
                try {
                    String json = FileHelper.readFileText(new File(viewnodePath));
                    sender.sendEvents("BUILD_VERSION_TO_REPLACE", params.get("sessionToken"), json, new FeedbackCallback(viewnodePath));
                } catch (Exception e) {
                    logError("Can't find a viewNode " + viewnodePath, e);
                }

                // send last screenshot
                params.put("seq", sequenceNumber);
                // The callback is given both the image path and its params path.
                sender.upload(params, imageBytes, new FeedbackCallback(screenshotPath, paramsPath));
            } catch (Exception e) {
                logError("Could not send last screenshot data from " + name, e);
            }
        }
    }

    /**
     * Writes nothing when the report is null, no session is active or video is off.
     */
    void saveLastScreenshot(CaptureResult report) {
        if (report == null)
            return;

        if (!sessionInfo.isSessionActive()) {
            logVerbose("SaveLastScreenshot can't work, no valid session");
            return;
        }

        if (!sessionInfo.getOptions().isVideoEnabled()) {
            logVerbose("SaveLastScreenshot can't work, video is disabled");
            return;
        }

        // One time value for all three file names lets the send path pair them; the "timestamp"
        // parameter below reads the clock again and may differ.
        long timeStamp = System.currentTimeMillis();

        Bitmap bitmap = report.getBitmap();
        ViewNode viewNode = report.getReport();

        // Scale and compress the image
        ByteArrayOutputStream streamBytes = new ByteArrayOutputStream();
        streamBytes.reset();
        OptionsReader options = sessionInfo.getOptions();
        int quality = options.getJpegQuality();
        float scale = options.getScale();
        // The int cast truncates, e.g. 1081 px at scale 0.5 gives 540.
        int width = (int) (bitmap.getWidth() * scale);
        int height = (int) (bitmap.getHeight() * scale);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // Bitmap.compress takes a quality from 0 to 100.
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, streamBytes);

        byte[] bytes = streamBytes.toByteArray();
        boolean encryptionFailed = false;
        Encryptor encryptor = sessionInfo.getEncryptor();
        if (encryptor != null) {
            try {
                bytes = encryptor.encrypt(bytes);
            } catch (GeneralSecurityException | OutOfMemoryError e) {
                Log.w(Constants.LOG_TAG, "Screenshot is not sent to server due to an encryption error", e);
                // After an encryption failure no image file is written, though the params and view
                // node files still are.
                encryptionFailed = true;
            }
        }

        // Save local screenshot
        if (!encryptionFailed) {
            String fileName = "lanviza-last-screenshot";
            // For example files/lanviza-last-screenshot.s1.42 for session s1 at time 42.
            String screenshotPath = sessionInfo.getFilesDirPath() + "/" + fileName + "." + sessionInfo.getCurrentSession().getSessionId() + "." + timeStamp;
            FileHelper.tryWriteBytes(new File(screenshotPath), bytes);
        }

        // Save local params
        Map<String, String> params = new HashMap<>(8);
        params.put("sessionToken", sessionInfo.getCurrentSession().getSessionId());
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));

        // "NONE" stands in the parameters when the app package is unknown.
        String appPackage = "NONE";
        if (sessionInfo.getAppPackage() != null) {
            appPackage = sessionInfo.getAppPackage();
        }

        params.put(Sanitizer.APP_PACKAGE_KEY, appPackage);
        params.put("type", String.valueOf(ScreenshotTask.TYPE_SCREENSHOT));
        // Read back by sendLastScreenshot to create the client for the upload.
        params.put("collector", sessionInfo.getCurrentSession().getClient().getName());

        String paramsName = "lanviza-screenshot-params";
        String paramsPath = sessionInfo.getFilesDirPath() + "/" + paramsName + "." + sessionInfo.getCurrentSession().getSessionId() + "." + timeStamp;
        FileHelper.tryWriteMap(new File(paramsPath), params);

        // Save current view node
        if (viewNode != null) {
            // Any failure here is swallowed; the image and params files were already written.
            try {
                String viewnodeName = "lanviza-last-viewnode";
                String viewnodePath = sessionInfo.getFilesDirPath() + "/" + viewnodeName + "." + sessionInfo.getCurrentSession().getSessionId() + "." + timeStamp;
                File viewnodeFile = new File(viewnodePath);

                HashMap<String, Object> eventValues = new HashMap<>(2);
                eventValues.put("seq", sequenceNumber);
                eventValues.put("viewNode", viewNode);
                Event event = new Event(23, eventValues);

                JSONArray events = new JSONArray();
                events.put(event.toJson());

                JSONObject json = new JSONObject();
                json.put("events", events);

                // Save viewnode to disk
                FileHelper.tryWriteText(viewnodeFile, json.toString());
            } catch (Throwable e) {
                // ignored
            }
        }
    }
}
