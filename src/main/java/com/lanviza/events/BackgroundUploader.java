/*
 * Uploads event files left on disk by earlier sessions, one file at a time, on a dedicated handler
 * thread. The constructor collects files whose names start with lanviza-events, oldest first, and
 * scheduleUpload posts uploadTask, which takes the head of the queue and routes it by the token in
 * its name. An anonymous token first gets a server session started, and its files are then renamed
 * to the returned token. A server token gets its endpoint through resumeSession and its file sent.
 * Each callback either posts uploadTask again to continue the chain or sets failed, which ends it;
 * pendingFiles is shared with the callbacks under queueLock.
 */
package com.lanviza.events;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.network.api.ApiClient;
import com.lanviza.utils.NetworkUtils;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpParams;
import com.lanviza.session.SessionStore;
import com.lanviza.session2.SessionInfo;
import com.lanviza.utils.FileHelper;
import com.lanviza.utils.PrefixFilter;
import com.lanviza.utils.Sanitizer;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundUploader {
    private Handler handler;
    private File persistentDir;
    /**
     * Upload queue, oldest file first. uploadTask removes its head, and a file is put back at
     * index 0 when it must wait for a server round trip. Changes made by uploadTask and the
     * callbacks hold queueLock.
     */
    private Vector<File> pendingFiles = new Vector<File>();
    /**
     * Total size of the files found at load time, reduced only when anonymous files are deleted.
     */
    private long pendingBytes = 0;
    /**
     * Bytes of the files sent successfully, added as each upload succeeds.
     */
    private long uploadedBytes = 0;
    private final Object queueLock = new Object();
    /**
     * Set by any failing request or unparsable response. None of the paths that set it posts
     * uploadTask again, so setting it stops the chain.
     */
    private boolean failed = false;
    /**
     * Endpoint returned by resumeSession for each server token, so later files with the same token
     * are sent directly without another resume request.
     */
    private HashMap<String, String> endpointByToken = new HashMap<String, String>();
    private JSONObject sessionMetadata;
    private SessionInfo session;

    public BackgroundUploader(Context context, SessionInfo session) {
        this.sessionMetadata = session.getMetadata();
        this.session = session;
        this.persistentDir = context.getFilesDir();

        Log.d(Constants.LOG_TAG, "BackgroundUploader: persistentPath=" + persistentDir);

        // The queue and the handler thread are set up only when a files directory was returned;
        // otherwise handler stays null.
        if (persistentDir != null) {
            loadPendingFiles();

            HandlerThread thread = new HandlerThread("lanviza-background-uploader", 1);
            thread.start();

            // Every post of uploadTask targets this handler, so dispatches run one after another
            // on the background thread.
            handler = new Handler(thread.getLooper());

        }
    }

    private Comparator<File> fileAgeComparator = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
            // Sorts ascending by lastModified, so the oldest file comes first; two files with the
            // same time compare equal.
            return Long.compare(file1.lastModified(), file2.lastModified());
        }
    };

    /**
     * Sorts given file list by last modified time
     */
    private File[] sortFilesByTime(File[] files) {
        // If sorting throws, the files are logged and the array is returned in whatever order the
        // sort left it.
        try {
            Arrays.sort(files, fileAgeComparator);
        }
        catch (Exception e) {
            Log.e(Constants.LOG_TAG, "Exception while sorting these files:");
            for (File file: files) {
                Log.e(Constants.LOG_TAG, "     " + file.getAbsolutePath() + " @ " + file.lastModified());
            }
        }
        return files;
    }


    private void loadPendingFiles() {
        // Only names beginning with lanviza-events are picked up. listFiles returns null when the
        // directory cannot be read, and the queue is then left as it was.
        File[] files = persistentDir.listFiles(new PrefixFilter("lanviza-events"));
        if (null == files) {
            return;
        }

        files = sortFilesByTime(files);

        // build files vector
        pendingFiles = new Vector<File>();
        long totalFileSize = 0;

        for (File file: files) {
            Log.d(Constants.LOG_TAG, "Found file: " + file + ": " + file.length() + " bytes");
            totalFileSize += file.length();
            pendingFiles.add(file);
        }

        Log.v(Constants.LOG_TAG, "Total of " + totalFileSize + " bytes are waiting to be sent");

        // Both counters restart from this snapshot of the directory.
        uploadedBytes = 0;
        pendingBytes = totalFileSize;
    }

    private String extractToken(File file) {
        String filePath = file.getAbsolutePath();

        // Names have the form lanviza-events.<token>.<rest>, so ".../lanviza-events.abc.2"
        // yields "abc". Without a dot after the token, null is returned.
        int loc = filePath.lastIndexOf("/lanviza-events.");
        if (loc >= 0) {
            int startIndex = loc + "/lanviza-events.".length();

            int endIndex = filePath.indexOf('.', startIndex);
            if (endIndex > 0) {
                return filePath.substring(startIndex, endIndex);
            }
        }

        // return null if file is not a lanviza event file, this should not happen
        Log.e(Constants.LOG_TAG, "Could not parse token from " + Sanitizer.sanitize(filePath));
        return null;
    }

    /**
     * Handles the reply to startSession for an anonymous file; token is the anonymous token taken
     * from that file's name.
     */
    private class StartSessionCallback extends HttpCallback {
        private String token;

        public StartSessionCallback(String token) {
            this.token = token;
        }

        private void removeAnonymousFiles() {
            int removedBytes = 0, removedFiles = 0;
            synchronized (queueLock) {
                Iterator<File> fileIterator = pendingFiles.iterator();
                while (fileIterator.hasNext()) {
                    File file = fileIterator.next();
                    // Matches on the whole file name, so the files of every anonymous session are
                    // deleted, not only those of this token.
                    if (file.getName().contains("anonymous")) {
                        removedBytes += file.length();
                        removedFiles++;
                        file.delete();
                        fileIterator.remove();
                    }
                }
            }
            Log.d(Constants.LOG_TAG, removedFiles + " files was deleted (total size : " + removedBytes + ")");
            // Only the deleted bytes are subtracted; uploadedBytes is left unchanged.
            pendingBytes = pendingBytes - removedBytes;
        }

        /**
         * Associates anonymous token with real token, by renaming the events file and updating token value
         */
        private void associateToken(String serverToken) {
            Log.v(Constants.LOG_TAG, "Associating anonymous token " + Sanitizer.sanitize(token) +
                " with server token " + Sanitizer.sanitize(serverToken));

            // modify all files associated with the old token to use the new server token
            synchronized (queueLock) {
                // With token "anonymous-1500", the file "lanviza-events.anonymous-1500.2"
                // becomes "lanviza-events.<serverToken>.2".
                String oldFilePrefix = "lanviza-events." + token + ".";
                // Each match is replaced at the same index, so queue order and size stay the same
                // while the loop runs.
                for (int i=0;i<pendingFiles.size();i++) {
                    File file = pendingFiles.elementAt(i);
                    if (file.getName().startsWith(oldFilePrefix)) {
                        String newFileName = file.getParent() + "/" +
                                "lanviza-events" + "." +
                                serverToken + "." +
                                file.getName().substring(oldFilePrefix.length());
                        newFileName = Sanitizer.sanitize(newFileName);
                        Log.v(Constants.LOG_TAG, "Found matching event file");
                        file.renameTo(new File(newFileName));
                        pendingFiles.remove(i);
                        pendingFiles.add(i, new File(newFileName));
                    }
                }
            }
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.v(Constants.LOG_TAG, "Background uploader start session received");

            try {
                JSONObject json = new JSONObject(response);

                String status = json.getString("status");
                // On ok the files are renamed to the server token and uploadTask is posted. The
                // renamed head file then has a non-anonymous token and goes through resumeSession.
                if (status != null && status.equals("ok")){
                    String newToken = json.getString("sessionToken");
                    associateToken(newToken);
                    handler.post(uploadTask);
                    return;

                } else if (status != null && status.equals("fail")){
                    Log.i(Constants.LOG_TAG, "Background uploader will not start a session");
                    // Only a fail reply whose code is 101 deletes the anonymous files; any other
                    // fail leaves them in the queue.
                    if (json.getInt("code") == 101) {
                        removeAnonymousFiles();
                    }
                } else {
                    Log.e(Constants.LOG_TAG, "Background uploader could not connect to server to start a session");
                }
            } catch (JSONException ex) {
                Log.e(Constants.LOG_TAG, "Background uploader could not parse json" + ex);
            }

            // Every path that did not return above ends the chain here.
            failed = true;
        }

        @Override
        public void onFailure(Throwable e, String content) {
            super.onFailure(e, content);
            Log.e(Constants.LOG_TAG, "Could not start session");
            failed = true;
        }
    }

    /**
     * Handles the reply to resumeSession. The returned endpointAddress is cached for the token,
     * and the file goes back to the head so the next uploadTask sends it through the cached
     * endpoint.
     */
    private class ResumeSessionCallback extends HttpCallback {
        private File file;
        private String token;

        public ResumeSessionCallback(String token, File pendingFile) {
            this.file = pendingFile;
            this.token = token;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.e(Constants.LOG_TAG, "Resumed session with token " + Sanitizer.sanitize(token) + " => " + Sanitizer.sanitize(response));

            try {
                JSONObject json = new JSONObject(response);
                String endpoint = json.getString("endpointAddress");
                endpointByToken.put(token, endpoint);


                synchronized (queueLock) {
                    pendingFiles.add(0, file);
                }
                handler.post(uploadTask);
            } catch (Exception e) {
                Log.e(Constants.LOG_TAG, "Failed to process json response", e);
                failed = true;
            }

        }

        @Override
        public void onFailure(Throwable e, String content) {
            super.onFailure(e, content);
            Log.e(Constants.LOG_TAG, "Failed to start session ");
            failed = true;
        }

        ;
    };

    private class UploadCallback extends HttpCallback {
        private File file;

        public UploadCallback(File pendingFile) {
            this.file = pendingFile;
        }

        @Override
        public void onSuccess(String response) {
            Log.d(Constants.LOG_TAG, "Success sending events to server, continuing to next file in queue");
            super.onSuccess(response);
            // The size is added before the delete, since File.length reads zero for a file that no
            // longer exists.
            uploadedBytes += file.length();

            file.delete();
            // The next file is dispatched after 1 ms on the handler thread, not from inside this
            // callback.
            handler.postDelayed(uploadTask, 1);
        }

        @Override
        public void onFailure(Throwable e, String content) {
            super.onFailure(e, content);
            Log.e(Constants.LOG_TAG, "Could not send " + Sanitizer.sanitize(file.getAbsolutePath()) + " to server endpoint");
            // The file is neither deleted nor put back in the queue; it remains on disk.
            failed = true;
        }
    };

    private void uploadAnonymousFile(File file) {
        String token = extractToken(file);
        // Strips the 10-character anonymous- prefix, so token anonymous-1500 gives start time
        // 1500.
        String timestamp = token.substring(10);

        Log.v(Constants.LOG_TAG, "Found an anonymous disk event file to be uploaded: " + Sanitizer.sanitize(token) + ", with start time " + Sanitizer.sanitize(timestamp));

        // uploadTask has already removed this file from the queue, so the duration runs to the
        // newest other queued file with this token, or to this file if none remain.
        long duration = computeEventDuration(Long.valueOf(timestamp), file, token);

        SessionStore sessionStore = this.session.getSessionStore();
        // The identity joins tester, project and build ids and the secret with hyphens.
        String sessionToken = "" + sessionStore.getTesterId() + "-" + sessionStore.getProjectId() + "-" + sessionStore.getBuildId() + "-" + sessionStore.getSecret();

        HttpParams startSessionParams = new HttpParams();
        startSessionParams.put(Sanitizer.PARAM_IDENTITY, sessionToken);
        startSessionParams.put(Sanitizer.PARAM_START_TIME, timestamp);
        startSessionParams.put("duration", String.valueOf(duration));
        startSessionParams.put(Sanitizer.PARAM_DEVICE_DATA, sessionMetadata.toString());
        startSessionParams.put(Sanitizer.PARAM_PROTOCOL_VERSION, String.valueOf(2));
        startSessionParams.put("isOffline", "1");


        startSessionParams.put("wifi", NetworkUtils.isWifiEnabled() ? "on" : "off");
        startSessionParams.put(Sanitizer.PARAM_SDK_VERSION, "BUILD_VERSION_TO_REPLACE");


        // re-add the file to the top of the queue and start upload
        synchronized (queueLock) {
            pendingFiles.add(0, file);
        }
        // The file is queued before the request, so associateToken renames it along with the
        // others and the next uploadTask takes it first.
        new ApiClient(sessionStore.getServerEndpoint()).startSession(startSessionParams, new StartSessionCallback(token));
    }

    /**
     * Returns the time from timestamp to the last modification of the session's newest file; with
     * timestamp 1500 and lastModified 4500 the duration is 3000. lastModified reads 0 for a
     * missing file, and the result is then 0.
     */
    private long computeEventDuration(long timestamp, File file, String token) {
        File lastFileInSession = findFileByToken(token);
        if (lastFileInSession == null) {
            lastFileInSession = file; // file is the lastFileInSession
        }
        long lastModified = lastFileInSession.lastModified();
        if (lastModified > 0) {
            return lastModified - timestamp;
        }
        return 0;
    }

    /**
     * Finds a file in pending events files list that has this token
     */
    private File findFileByToken(String token) {
        // Searches from the tail, where the newest files sit, so the most recent match is
        // returned.
        for (int i = pendingFiles.size() - 1; i >= 0; i--) {
            if (extractToken(pendingFiles.get(i)).equals(token)) {
                return pendingFiles.get(i);
            }
        }
        return null;
    }

    /**
     * Sends the file directly when the token's endpoint is cached. Otherwise it asks the server
     * endpoint to resume the session, and ResumeSessionCallback puts the file back once the
     * endpoint is known.
     */
    private void resumeSession(File file) {
        String token = extractToken(file);
        if (endpointByToken.containsKey(token)) {
            String endpoint = endpointByToken.get(token);
            String data = FileHelper.readFileText(file);

            Log.v(Constants.LOG_TAG, "Sending persistent file to endpoint " + Sanitizer.sanitize(endpoint));
            new ApiClient(endpoint).sendEvents("BUILD_VERSION_TO_REPLACE", token, data, new UploadCallback(file));
        } else {
            Log.d(Constants.LOG_TAG, "Resuming session for token " + Sanitizer.sanitize(token));

            HttpParams resumeSessionParams = new HttpParams();
            resumeSessionParams.put("sessionToken", token);

            SessionStore sessionStore = this.session.getSessionStore();
            new ApiClient(sessionStore.getServerEndpoint()).resumeSession(resumeSessionParams, new ResumeSessionCallback(token, file));
        }
    }

    /**
     * Tokens starting with anonymous- have no server session yet and take the start-session path.
     * Any throwable is only logged: the file is already out of the queue and no callback continues
     * the chain.
     */
    private void uploadFile(File file) {
        try {
            String token = extractToken(file);
            if (token.startsWith("anonymous-")){
                uploadAnonymousFile(file);
            } else {
                resumeSession(file);
            }
        } catch (Throwable t) {
            Log.e(Constants.LOG_TAG, "Exception while reading " + Sanitizer.sanitize(file.getAbsolutePath()), t);
        }
    }

    /**
     * Takes the head under queueLock so it cannot interleave with callbacks adding at index 0. An
     * empty queue ends the chain without posting again.
     */
    private Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            File first = null;
            synchronized (queueLock) {
                if (pendingFiles.size() > 0)
                    first = pendingFiles.remove(0);
            }
            if (null != first) {
                Log.v(Constants.LOG_TAG, "Uploading file " + Sanitizer.sanitize(first.getAbsolutePath()));
                uploadFile(first);
            }
        }
    };

    public int getPendingFileCount() {
        return pendingFiles.size();
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public long getPendingBytes() {
        return pendingBytes;
    }

    public void scheduleUpload() {
        // Starts the chain 2000 ms after the call; handler is null when no files directory was
        // found.
        handler.postDelayed(uploadTask, 2000);
    }

    public boolean isQueueEmpty() {
        return pendingFiles.size() == 0;
    }

    public boolean hasFailed() {
        return failed;
    }
}
