/*
 * Buffers events in memory and moves them to the server through ApiClient from one background
 * UploadThread. It writes them to files under storagePath instead when a send fails, no session
 * has started, offline mode is on, or only Wi-Fi is allowed and none is connected. add() queues
 * events while the current session is enabled; each loop pass sends the oldest queued file or one
 * memory batch and then sleeps retryDelayMs, which doubles on each failure and resets on success.
 * The shared sending flag, cleared by the callbacks, keeps one request in flight, and lock guards
 * the memory queue and the file list. start() must run before startThread(), because the thread is
 * created in start().
 */
package com.lanviza.events;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.network.api.ApiClient;
import com.lanviza.utils.NetworkUtils;
import com.lanviza.options.OptionsReader;
import com.lanviza.session.SessionController;
import com.lanviza.utils.FileHelper;
import com.lanviza.utils.PrefixFilter;
import com.lanviza.utils.Sanitizer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSink {

    private static final String EVENTS_KEY = "events";
    private static final String COLLECTOR_KEY = "collector";

    /**
     * add() silently drops new events once 4096 are queued; events already queued are kept.
     */
    private static final int MAX_MEMORY_EVENTS = 4096;
    private static final int UNUSED_LIMIT = 10000;
    /**
     * Events per request or file; a smaller remainder leaves memory only after a flush is
     * requested.
     */
    private static final int BATCH_SIZE = 64;

    /**
     * Also the normal pause between loop passes; failures move it 1000, 2000, 4000, 8000, then cap
     * at 15000 ms.
     */
    private static final int INITIAL_RETRY_MS = 1000;
    private static final int MAX_RETRY_MS = 15 * 1000;

    /**
     * Holds list of persisted files waiting to be sent
     */
    private List<String> persistedFiles = new Vector<>();

    /**
     * Holds list of pending events to send over-the-wire
     */
    protected Vector<Event> events = new Vector<>();

    /**
     * Thread sync
     */
    private final Object lock = new Object();

    /**
     * Default session controller
     */
    private SessionController session;
    private OptionsReader options;
    private UploadThread uploadThread;
    private String storagePath;
    /**
     * Incremented before each write, so the first file of an instance ends in 000001.
     */
    private int fileSeq = 0;
    private ApiClient apiClient;
    /**
     * Set just before a request and cleared in a callback's onFinish or on an exception; while it
     * is true the loop neither sends nor writes to disk.
     */
    private boolean sending = false;
    /**
     * Keyed by session object, so enabling applies to the current session only; before start() the
     * key is null, which HashMap accepts.
     */
    private Map<SessionController, Boolean> sessionEnabled = new HashMap<>();

    private int retryDelayMs = INITIAL_RETRY_MS;
    /**
     * Only used to log once when memory batches follow a file send.
     */
    private boolean sendingPersisted = false;
    /**
     * When true the loop writes batches to disk instead of sending them; start() clears it.
     */
    private boolean offlineMode = false;
    private int unusedCounter = 0;

    /**
     * start() creates uploadThread before calling this, so a set session always has a thread to
     * update.
     */
    private void renameFilesForSession() {
        if (session != null) {
            this.uploadThread.updateTokens(session.getSessionId());
        }
    }

    /**
     * One array element per event, in queue order.
     */
    private static JSONArray toJsonArray(List<Event> events) {
        JSONArray root = new JSONArray();
        for (Event e : events) {
            root.put(e.toJson());
        }
        return root;
    }


    /**
     * Removes from the head, so events keep arrival order; returns fewer than size when the queue
     * is short and an empty list when it is empty. Callers hold lock.
     */
    private List<Event> drainQueue(int size) {
        Vector<Event> chunk = new Vector<>(size);
        while (size > 0 && events.size() > 0) {
            chunk.add(events.remove(0));
            size--;
        }

        return chunk;
    }

    /**
     * A failed write is logged and the payload is dropped; nothing is added to persistedFiles.
     */
    private void saveToDisk(final String sessionToken, final String payload) {
        String logFile;
        if (storagePath == null) {
            Log.v(Constants.LOG_TAG, "Cannot save events to disk, path is not defined");
            return;
        }

        ++fileSeq;

        // File name is storagePath + "/lanviza-events." + token + "." + six-digit sequence, e.g.
        // token abc and fileSeq 7 give ".../lanviza-events.abc.000007". parseToken and
        // updateTokens both depend on this layout.
        logFile = storagePath + "/lanviza-events." + sessionToken + "." + String.format("%06d", fileSeq);
        Log.v(Constants.LOG_TAG, "Writing " + payload.length() + " bytes to disk at " + Sanitizer.sanitize(logFile));

        try {
            FileHelper.writeBytes(logFile, payload.getBytes("UTF-8"));
            Log.v(Constants.LOG_TAG, "Saved to disk " + payload.getBytes().length + " bytes");

            // Locked because sendNext and updateTokens walk this list from other threads.
            synchronized (this.lock) {
                // append new file to the end of the list
                this.persistedFiles.add(logFile);
            }
        } catch (Exception ex) {
            Log.e(Constants.LOG_TAG, "Could not save persistent data for token " + Sanitizer.sanitize(sessionToken), ex);
        }
    }

    /**
     * Returns without change when no path is set or the directory cannot be listed.
     */
    private void scanPersistedFiles() {
        if (storagePath == null) {
            return;
        }

        File dir = new File(storagePath);
        // Files left from earlier runs are queued, oldest first, when the thread starts; run()
        // then renames anonymous ones for the session.
        File[] eventFiles = dir.listFiles(new PrefixFilter("lanviza-events"));
        if (eventFiles == null) {
            return;
        }

        synchronized (this.lock) {
            for (File eventFile : sortFiles(eventFiles)) {
                this.persistedFiles.add(eventFile.getAbsolutePath());
            }
        }
    }

    /**
     * Sorts in place with fileOrder; if sorting throws, the names and timestamps are logged and
     * the array comes back in listing order.
     */
    private File[] sortFiles(File[] files) {
        // Sort old files based on file timestamp
        try {
            Arrays.sort(files, this.fileOrder);
        } catch (Exception e) {
            Log.e(Constants.LOG_TAG, "Exception while sorting these files:");
            for (File file : files) {
                Log.e(Constants.LOG_TAG, "     " + file.getAbsolutePath() + " @ " + file.lastModified());
            }
        }
        return files;
    }

    /**
     * Returns null when the prefix is missing or no dot follows the token.
     */
    private static String parseToken(String logFile) {

        int pos = logFile.lastIndexOf("/lanviza-events.");

        if (pos >= 0) {
            int tokenStart = pos + "/lanviza-events.".length();
            // The token runs up to the next '.', so a token containing a dot is cut short. For
            // ".../lanviza-events.abc.000007" this returns "abc".
            int end = logFile.indexOf('.', tokenStart);
            if (end > 0) {
                return logFile.substring(tokenStart, end);
            }
        }

        Log.e(Constants.LOG_TAG, "Could not parse token from " + logFile);

        return null;
    }

    /**
     * Returns the collector that sendBatch or saveBatchToDisk stored, or null when the payload is
     * not a JSON object or has no such string; sendPersistedFile picks the sendEvents overload
     * from this.
     */
    private static String parseCollector(String payload) {
        String collector = null;
        try {
            JSONObject rootObject = new JSONObject(payload);
            collector = rootObject.getString(COLLECTOR_KEY);
        } catch (JSONException ex) {
            // no collector in payload
        }

        return collector;
    }

    /**
     * Keeps the payload so a failed batch can be written to disk under the current session id, or
     * the anonymous id, and retried later as a file.
     */
    private class BatchCallback extends HttpCallback {

        private String payload;

        public BatchCallback(String payload) {
            this.payload = payload;
        }

        @Override
        public void onSuccess(String data) {
            super.onSuccess(data);
            retryDelayMs = INITIAL_RETRY_MS;
        }

        @Override
        public void onFinish() {
            super.onFinish();
            sending = false;
        }

        @Override
        public void onFailure(Throwable t, String data) {
            super.onFailure(t, data);
            Log.v(Constants.LOG_TAG, "Failed to send some events over the wire, saving to disk");

            String token;
            if (session != null) {
                token = session.getSessionId();
            } else {
                token = SessionController.anonymousId;
            }
            saveToDisk(token, payload);
            // Exponential backoff: each failure doubles the loop pause up to 15 s.
            retryDelayMs = Math.min(retryDelayMs * 2, MAX_RETRY_MS);
        }

    }

    /**
     * The file is deleted only on success; on failure its path goes back to the head of the queue
     * so it is retried before newer files.
     */
    private class PersistentCallback extends HttpCallback {
        private String path;

        private PersistentCallback(String path) {
            this.path = path;
        }

        @Override
        public void onSuccess(String data) {
            super.onSuccess(data);
            Log.v(Constants.LOG_TAG, "Successfully sent " + path + " over the wire");
            new File(path).delete();
            retryDelayMs = INITIAL_RETRY_MS;
        }

        @Override
        public void onFinish() {
            super.onFinish();
            sending = false;
        }

        @Override
        public void onFailure(Throwable t, String data) {
            Log.v(Constants.LOG_TAG, "Failed to send " + path + " over the wire, adding back to queue");
            super.onFailure(t, data);
            synchronized (lock) {
                persistedFiles.add(0, path);
            }
            retryDelayMs = Math.min(retryDelayMs * 2, MAX_RETRY_MS);
        }
    }

    /**
     * Keeps the session present at construction so run() can remove that session's flag on exit
     * even after start() sets another one.
     */
    private class UploadThread extends Thread {

        private boolean stopRequested = false;
        private boolean flushRequested = false;
        private SessionController session;

        public UploadThread() {
            super("lanviza-event-manager");
            this.session = EventSink.this.session;
        }

        /**
         * The path was already removed from the queue, so if reading fails it is not queued again;
         * sending is cleared so the next pass can go on.
         */
        private void sendPersistedFile(String path) {
            try {
                String payload = FileHelper.readPathText(path);
                String token = parseToken(path);
                String collector = parseCollector(payload);

                // Set before the call so that a callback finishing during sendEvents clears it
                // afterwards instead of being overwritten.
                sending = true;

                if (collector == null) {
                    apiClient.sendEvents("BUILD_VERSION_TO_REPLACE", token, payload,
                            new PersistentCallback(path));
                } else {
                    apiClient.sendEvents("BUILD_VERSION_TO_REPLACE", token, collector, payload,
                            new PersistentCallback(path));
                }

            } catch (Exception e) {
                sending = false;
                Log.e(Constants.LOG_TAG, "Exception while reading persistent file " + path, e);
            }
        }

        /**
         * Without a session the batch goes to disk under the anonymous id, to be renamed by
         * start() and sent as a file.
         */
        private void sendBatch(List<Event> events) {
            try {
                if (events.size() == 0) {
                    return;
                }

                JSONArray json = EventSink.toJsonArray(events);
                JSONObject rootObj = new JSONObject();
                rootObj.put(EVENTS_KEY, json);

                if (apiClient != null && apiClient.collector != null) {
                    rootObj.put(COLLECTOR_KEY, apiClient.collector);
                }

                final String payload = rootObj.toString();

                if (EventSink.this.session == null) {
                    Log.v(Constants.LOG_TAG, "Session has not been started, saving this batch to disk under token " + SessionController.anonymousId);
                    saveToDisk(SessionController.anonymousId, payload);
                    return;
                }


                // Set before the request so a callback's onFinish, even one run inside sendEvents,
                // is the last write.
                sending = true;

                apiClient.sendEvents("BUILD_VERSION_TO_REPLACE",
                        EventSink.this.session.getSessionId(),
                        payload,
                        new BatchCallback(payload));

            } catch (Exception e) {
                Log.e(Constants.LOG_TAG, "Failed to send events over the wire", e);
                sending = false;
            }
        }

        /**
         * Uses the same drain rule as sendNext: one batch of up to 64, taken only when a flush is
         * pending or a full batch is queued.
         */
        private void saveBatchToDisk() {
            List<Event> events = null;
            try {

                synchronized (lock) {
                    if (flushRequested || EventSink.this.events.size() >= BATCH_SIZE) {
                        events = EventSink.this.drainQueue(BATCH_SIZE);
                        if (EventSink.this.events.isEmpty()) {
                            flushRequested = false;
                        }
                    }
                }
                if (events == null) {
                    return;
                }

                JSONArray json = EventSink.toJsonArray(events);
                JSONObject rootObj = new JSONObject();
                rootObj.put(EVENTS_KEY, json);

                if (apiClient != null && apiClient.collector != null) {
                    rootObj.put(COLLECTOR_KEY, apiClient.collector);
                }

                String payload = rootObj.toString();

                String token;
                if (EventSink.this.session != null) {
                    token = EventSink.this.session.getSessionId();
                } else {
                    token = SessionController.anonymousId;
                }

                saveToDisk(token, payload);
            } catch (Exception ex) {
                Log.e(Constants.LOG_TAG, "Failed to save events to disk", ex);
            }
        }

        /**
         * Save any event in the memory queue to persistent memory and
         * only proceed when everything is saved so the app can close safely
         */
        private void drainToDisk() {
            // Each pass writes up to 64 events because flush was requested first, e.g. 150 queued
            // events take three passes: 64, 64 and 22.
            while (!events.isEmpty()) {
                saveBatchToDisk();
            }
        }

        /**
         * Queued files take priority over memory, and each call starts at most one request.
         */
        private void sendNext() {
            List<Event> chunk = null;

            if (apiClient != null) {
                String path = null;
                synchronized (lock) {

                    if (persistedFiles.size() > 0) {
                        Log.d(Constants.LOG_TAG, "There are " + persistedFiles.size() + " files on disk, waiting to be sent");

                        path = persistedFiles.get(0); // Pick first file in the queue

                        // An anonymous file at the head stops the whole call, so neither later
                        // files nor the memory queue are sent until start() renames it with a
                        // session token. Only the file name counts, not the directories above it.
                        if (new File(path).getName().contains("anonymous")) {
                            Log.d(Constants.LOG_TAG, "Can't send anonymous file to the server, waiting to be renamed");
                            return;
                        }

                        // Removed before sending; PersistentCallback puts it back at the head if
                        // the send fails.
                        persistedFiles.remove(0);
                    }
                }

                if (path != null) {
                    sendingPersisted = true;
                    sendPersistedFile(path);
                    // one request at a time: the memory queue waits for a later pass
                    return;
                }
            }

            // send events from the memory queue
            synchronized (lock) {
                // With 70 events and no flush, 64 are sent and 6 wait; with a flush pending the 6
                // go on the next pass, which clears the flag.
                if (flushRequested || EventSink.this.events.size() >= BATCH_SIZE) {
                    chunk = EventSink.this.drainQueue(BATCH_SIZE);
                    if (EventSink.this.events.isEmpty()) {
                        flushRequested = false;
                    }
                }
            }

            if (chunk != null) {
                if (sendingPersisted) {
                    // flip the switch
                    sendingPersisted = false;
                    Log.d(Constants.LOG_TAG, "All persistent events from disk have been sent to server");
                }

                sendBatch(chunk);
            }
        }

        private void pause(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {

            }
        }

        /**
         * The flag is set outside the lock; the lock only guards the size read for the log.
         */
        public void flush() {
            this.flushRequested = true;
            synchronized (lock) {
                Log.d(Constants.LOG_TAG, "Forcing a flush of all " + EventSink.this.events.size() + " events that are in memory");
            }
        }

        @Override
        public void run() {
            Log.d(Constants.LOG_TAG, "Starting event uploader background thread");
            scanPersistedFiles();
            // start() ran before the scan, so the files just queued get this session's token here
            renameFilesForSession();

            while (true) {

                if (!sending) {

                    OptionsReader currentOptions = options;
                    // Sends only when not offline and either no options are set, Wi-Fi-only is
                    // off, or Wi-Fi is connected; otherwise the batch is written to disk so memory
                    // still drains.
                    if (!offlineMode && (currentOptions == null || !currentOptions.isDataOnlyWifi() || NetworkUtils.isWifiConnected())) {
                        sendNext();
                    } else {
                        saveBatchToDisk();
                    }
                }

                // sleep for the remainder
                pause(retryDelayMs);

                // Stops only after a stop request, a finished flush and an empty queue; files
                // still listed stay on disk for the next scan.
                if (this.stopRequested && !flushRequested && events.isEmpty()) {
                    break;
                }
            }

            // unregister, clear the reference.
            sessionEnabled.remove(this.session);
            this.session = null;
        }

        public void requestStop() {
            this.stopRequested = true;
        }

        /**
         * Renames each anonymous file on disk and replaces its path at the same index, so queue
         * order is kept.
         */
        public void updateTokens(String sessionToken) {

            Log.v(Constants.LOG_TAG, "Update saved file names with new token (" + Sanitizer.sanitize(sessionToken) + ")");

            String path;
            synchronized (lock) {
                for (int i = 0; i < persistedFiles.size(); i++) {
                    path = Sanitizer.sanitize(persistedFiles.get(i));
                    if (new File(path).getName().contains("anonymous")) {
                        File file = new File(path);
                        // Only the last dot-separated part, the sequence number, is kept, e.g.
                        // ".../lanviza-events.anonymous.000003" becomes
                        // ".../lanviza-events.<sessionToken>.000003".
                        String[] tokens = path.split("\\.");
                        String logFile = Sanitizer.sanitize(file.getParent() + "/lanviza-events."
                                + sessionToken + "." + tokens[tokens.length - 1]);
                        Log.v(Constants.LOG_TAG, "Found matching event file, renaming to " + Sanitizer.sanitize(logFile));
                        file.renameTo(new File(logFile));
                        persistedFiles.remove(i);
                        persistedFiles.add(i, logFile);
                    }
                }
            }
        }
    }

    public EventSink() {
    }

    public void flush() {
        if (uploadThread != null) uploadThread.flush();
    }

    public void startThread() {
        if (uploadThread != null) uploadThread.start();
    }

    /**
     * Returns at once; the thread writes or sends what is left and then exits by itself.
     */
    public void close() {
        // enable logging, otherwise nothing will be saved to disk
        // the event queue is disabled when the session is initialized
        setEnabled(true);

        flush();

        // don't start new background thread
        // just set flag, and let existing one end.
        if (uploadThread != null) uploadThread.requestStop();
    }

    /**
     * Runs on the caller's thread and returns only once the memory queue is empty.
     */
    public void shutdown() {
        // enable logging, otherwise nothing will be saved to disk
        // the event queue is disabled when the session is initialized
        setEnabled(true);

        // flush and busy-wait until the memory queue is saved to disk
        if (uploadThread != null) {
            uploadThread.flush();
            uploadThread.drainToDisk();
        }
    }

    /**
     * The flush makes the loop write every queued event to disk in batches instead of waiting for
     * a full batch.
     */
    public void enableOfflineMode() {
        Log.v(Constants.LOG_TAG, "Enabling offline-mode for this session");
        offlineMode = true;
        flush();
    }

    /**
     * Creates a fresh thread that startThread() must then start, and disables this session's
     * queue, so add() drops events until setEnabled(true), which close() and shutdown() call.
     */
    public void start(SessionController session) {
        this.session = session;
        // offline mode is per session: a session that got an answer sends again
        this.offlineMode = false;
        this.uploadThread = new UploadThread();

        setEnabled(false);

        // give anonymous event files this session's token
        this.renameFilesForSession();
    }

    /**
     * Oldest first by modification time; equal times keep listing order because Arrays.sort on
     * objects is stable.
     */
    private Comparator<File> fileOrder = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
            return Long.compare(file1.lastModified(), file2.lastModified());
        }
    };

    public void setOptions(OptionsReader options) {
        this.options = options;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void setEnabled(boolean enabled) {
        sessionEnabled.put(this.session, enabled);
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    /**
     * A session never passed to setEnabled counts as disabled.
     */
    public boolean isEnabled() {
        Boolean enabled = sessionEnabled.get(this.session);
        if (enabled != null) {
            return enabled;
        }

        return false;
    }

    public void add(Event e) {

        if (!isEnabled()) {
            // disabled
            return;
        }

        synchronized (lock) {
            if (events.size() < MAX_MEMORY_EVENTS) {
                events.add(e);
            }
        }
    }

    /**
     * A read-only view over the live vector, so it changes as events are added and drained.
     */
    public List<Event> getEvents() {
        return Collections.unmodifiableList(this.events);
    }

    @Override
    public String toString() {
        // The size is read once outside the lock and again inside, so the two counts can differ.
        String repr = "EventQueue " + super.toString() +
                " (size of pending events=" + this.events.size() + ")\n";
        synchronized (lock) {
            for (Event e : events) {
                repr = repr + e.toString() + "\n";
            }
            repr = repr + " (size = " + events.size() + ")";
            return repr;
        }
    }
    /**
     * Builds a one-entry map holding only the type and queues it through add(), so it is dropped
     * while disabled.
     */
    public void addEvent(int type) {
        Map<Object, Object> eventValue = new HashMap<>(1);
        eventValue.put("type", type);
        this.add(new Event(16, eventValue));
    }

    /**
     * If key is "type", value replaces the type put just before.
     */
    public void addEvent(int type, String key, Object value) {
        Map<Object, Object> eventValue = new HashMap<Object, Object>(2);
        eventValue.put("type", type);
        eventValue.put(key, value);

        this.add(new Event(16, eventValue));
    }
}
