/*
 * Uploads the files handed in through onFileReady during a session one by one, and records each
 * successful upload as an event. enqueueUpload drops null, missing, oversized and over-limit files
 * and gives each remaining file a unique, sanitized upload name. It then either submits an
 * UploadTask to uploadQueue or, while the current session has no id, parks it in pendingUploads
 * until onSessionDataReady flushes it. onOffline drops the parked tasks and refuses every later
 * file, and onSessionStopped clears the queue.
 */
package com.lanviza.h.upload;

import android.content.Context;
import android.util.Log;

import com.lanviza.events.Event;
import com.lanviza.network.api.ApiClient;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpParams;
import com.lanviza.session2.SessionInfo;
import com.lanviza.session2.SessionListener;
import com.lanviza.utils.Sanitizer;
import com.lanviza.utils.ThrottledExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Uploads files to the LanviZa backend, capped at 5 uploads per session and 15 MB per file.
 * Uploads are held back until the session token is known and then run one-by-one.
 */
public class FileUploader extends SessionListener {

    private final SessionInfo session;
    private final ThrottledExecutor uploadQueue;
    private final HashSet<String> uploadedNames;
    private final ArrayList<Runnable> pendingUploads = new ArrayList<>();

    /**
     * Set by goOffline and never reset in this class, so every file after going offline is
     * refused.
     */
    private boolean offline;

    public FileUploader(SessionInfo session) {
        this.session = session;
        this.offline = false;
        this.uploadQueue = new ThrottledExecutor(1);
        this.uploadedNames = new HashSet<>();
    }

    private void enqueueUpload(final File file) {
        if (file == null) {
            return;
        }

        if (offline) {
            Log.v("LanviZa", "Operating in offline mode. " + Sanitizer.sanitize(file.getName()) + " will not be uploaded");
            return;
        }

        if (!file.exists()) {
            Log.v("LanviZa", "Will not upload file " + Sanitizer.sanitize(file.getName()) + ": file does not exist.");
            return;
        }

        double megaByte = 1024.0D * 1024;
        // Size is compared in mebibytes: 15,728,640 bytes gives exactly 15.0 and passes, while
        // 16,000,000 bytes gives about 15.26 and is refused.
        if (file.length() / megaByte > 15.0) {
            Log.v("LanviZa", "Will not upload file " + Sanitizer.sanitize(file.getName()) + ": file exceeds maximum size of 15MB");
            return;
        }

        // The cap counts names already handed out, including uploads that failed or are still
        // waiting. uniqueFileName adds each name, so the sixth distinct file is refused.
        if (uploadedNames.size() == 5) {
            Log.v("LanviZa", "Will not upload file " + Sanitizer.sanitize(file.getName())
                    + ": There is a maximum of 5 files that can be uploaded per session.");
            return;
        }

        // rename if already exists
        String name = uniqueFileName(file);

        // will run on the upload queue
        UploadTask task = new UploadTask(name, file, session);

        // if session token was already received, we can safely schedule the upload task
        if (session.getCurrentSession().getSessionId() == null) {
            // A null session id means the token hasn't arrived yet; the task waits here until
            // onSessionDataReady calls flushPending.
            pendingUploads.add(task);
        } else {
            uploadQueue.submit(task);
        }
    }

    /**
     * Submits the uploads that were held back until the session data arrived.
     */
    private void flushPending() {
        for (Runnable task : pendingUploads) {
            uploadQueue.submit(task);
        }

        // The list is cleared after the loop rather than inside it, because removing during the
        // for-each would throw ConcurrentModificationException.
        pendingUploads.clear();
    }

    private void goOffline() {
        offline = true;
        // Tasks already submitted to uploadQueue are left alone; only the parked ones are dropped.
        pendingUploads.clear();
    }

    private void stopUploads() {
        uploadQueue.clear();
    }

    private String uniqueFileName(File file) {
        String name = sanitizeFileName(file.getName());
        // Example: if "log.txt" is taken, the loop tries "log-0.txt", "log-1.txt" and so on until
        // it finds a free name.
        if (uploadedNames.contains(name)) {

            String namePrefix = stripExtension(name);
            String extension = extensionOf(name);

            for (int i = 0; i < 100000; i++) {
                name = String.format(Locale.US, "%s-%d%s", namePrefix, i, extension);
                if (!uploadedNames.contains(name)) {
                    break;
                }
            }
        }
        // Recording the name here is what uses up one of the five per-session slots checked in
        // enqueueUpload.
        uploadedNames.add(name);
        return name;
    }

    private static String sanitizeFileName(String name) {
        String namePrefix = stripExtension(name);
        String extension = extensionOf(name);
        // Only the part before the extension is cleaned, so "a:b?.txt" becomes "ab.txt".
        namePrefix = namePrefix.replaceAll("[\\\\/:*?\"<>|]", "");
        return String.format(Locale.US, "%s%s", namePrefix, extension);
    }

    private static String stripExtension(String name) {
        // a name without an extension is kept whole
        String result = name;
        int dotIndex = name.lastIndexOf('.');
        // A dot counts as an extension separator only after the last slash or backslash; a leading
        // dot, as in ".log", gives an empty prefix.
        if (dotIndex > Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'))) {
            result = name.substring(0, dotIndex);

        }
        return result;
    }

    private static String extensionOf(String name) {
        String result = "";
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex > Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'))) {
            // The extension keeps its dot, so "report.pdf" gives ".pdf" and a name without a dot
            // gives an empty string.
            result = name.substring(dotIndex);

        }
        return result;
    }

    @Override
    public void onSessionDataReady(Context context, JSONObject sessionData) {
        flushPending();
    }

    @Override
    public void onOffline() {
        goOffline();
    }

    @Override
    public void onFileReady(final File file) {
        enqueueUpload(file);
    }

    @Override
    public void onSessionStopped() {
        // drop the uploads still waiting in the queue
        stopUploads();
    }

    /**
     * Uploads one file under a fixed name. The client and session id are read when run starts, so
     * a task parked before the token arrived still sends the current id.
     */
    private static class UploadTask implements Runnable {

        private final String uploadName;
        private final File uploadFile;
        private final SessionInfo session;

        private int failureCount;

        UploadTask(String name, File file, SessionInfo session) {
            this.uploadName = name;
            this.uploadFile = file;
            this.session = session;

            this.failureCount = 0;
        }

        private void recordFailure() {
            failureCount++;
        }

        @Override
        public void run() {

            try {
                final ApiClient apiClient = session.getCurrentSession().getClient();
                Log.v("LanviZa", "Uploading file " + Sanitizer.sanitize(uploadFile.getAbsolutePath()) + " with name " + uploadName);
                final HttpParams params = new HttpParams();
                params.put("file", uploadFile);
                params.put("name", uploadName);
                params.put("sessionToken", session.getCurrentSession().getSessionId());
                // run() blocks until onFinish fires. This makes the next queued upload start
                // only after this one has finished.
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                apiClient.uploadFile(params, new HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            String status = jsonResponse.getString("status");
                            // A missing key makes getString throw, which counts as a failure
                            // below; a status other than "fail" or "ok" is ignored without
                            // logging.
                            if (status != null && status.equals("fail")) {
                                String message = jsonResponse.getString("message");
                                Log.v("LanviZa", "Failed to upload file " + Sanitizer.sanitize(uploadName) + " because " + Sanitizer.sanitize(message));
                                recordFailure();
                            }
                            if (status != null && status.equals("ok")) {
                                String uploadUrl = jsonResponse.getString("url");
                                Log.v("LanviZa", "File uploaded successfully " + Sanitizer.sanitize(uploadName));

                                // Post url if successful upload
                                HashMap metrics = new HashMap<>(4);
                                metrics.put("type", 23);
                                metrics.put("name", uploadName);
                                metrics.put("url", uploadUrl);
                                metrics.put("size", String.valueOf(uploadFile.length()));
                                session.getEventSink().add(new Event(16, metrics));
                            }
                        } catch (Exception exception) {
                            Log.e("LanviZa", "Failed to upload meta event with url for file " + Sanitizer.sanitize(uploadName), exception);
                            recordFailure();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        Log.e("LanviZa", "Failed to upload file " + Sanitizer.sanitize(uploadName), error);
                        recordFailure();
                    }

                    @Override
                    public void onFinish() {
                        // release lock after async task completed
                        countDownLatch.countDown();
                    }
                });
                // Waits for onFinish. An InterruptedException lands in the catch below and counts
                // as a failure.
                countDownLatch.await();
            } catch (Exception exception) {
                Log.e("LanviZa", "Failed to upload file " + Sanitizer.sanitize(uploadName), exception);
                recordFailure();
            }
        }
    }
}
