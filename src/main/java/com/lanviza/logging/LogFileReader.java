package com.lanviza.logging;

import android.util.Log;

import com.lanviza.Constants;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads binary entries from the device log file and keeps only those whose pid matches this
 * process.
 */
public class LogFileReader extends LogReaderBase {

    /**
     * Thread name (default)
     */
    protected static final String THREAD_NAME = "lanviza-logfile-reader";

    public static final String LOGCAT_PATH = "/dev/log/main";

    /**
     * Logcat entry header size
     */
    private static final int HEADER_LENGTH = 20;

    /**
     * For holding one logcat entry
     */
    private static final int BUFFER_SIZE = 4 * 1024;

    /**
     * Indexed by the entry's priority byte. Priorities 0 to 2 all map to "V", 3 maps to "D" and 7
     * maps to "A".
     */
    private static final String[] LEVELS = {"V", "V", "V", "D", "I", "W", "E", "A"};

    private FileInputStream logStream;

    private int readCount = 0;

    private final AtomicBoolean finishedNotified = new AtomicBoolean(false);

    /**
     * Fires once, 2000 ms after reading starts. If nothing has been read by then, it stops the
     * loop and closes the stream so a blocked read returns. It then sends onEnd unless onEnd was
     * already sent.
     */
    private TimerTask watchdog = new TimerTask() {
        @Override
        public void run() {
            if (readCount == 0) {
                Log.d(Constants.LOG_TAG, "Logfile watchdog woke up, and no logs were read");
                requestStop();
                try {
                    logStream.close();
                } catch (Throwable ignored) {}

                if (finishedNotified.compareAndSet(false, true)) {
                    listener.onEnd();
                }
            }
        }
    };


    public LogFileReader(LogReaderCallbacks listener) {
        super(listener);
        setName(THREAD_NAME);
    }

    /**
     * find end of token and return its index
     *
     * @param buffer buffer
     * @param start  start
     * @param end    end index
     * @return index of end of token, -1 if none
     */
    private int findNullByte(byte[] buffer, int start, int end) {
        // Returns the index of the first zero byte in [start, end), or -1 if there is none. For
        // example, with a zero at index 5, start 0 and end 10 give 5.
        while (start < end && buffer[start] != 0)
            start++;

        if (start >= end)
            start = -1;

        return start;
    }

    @Override
    public void run() {
        Timer watchdogTimer = null;
        try {
            byte[] entry = new byte[BUFFER_SIZE];
            LogEntry logEntry;
            logStream = new FileInputStream(LOGCAT_PATH);

            watchdogTimer = new Timer("lanviza-log-watchdog");
            // Counts every read, including entries from other pids, so any log activity keeps the
            // watchdog from stopping the reader.
            watchdogTimer.schedule(watchdog, 2000);

            while (!stopRequested) {
                if (paused) {
                    // While paused, the loop polls once a second and reads nothing.
                    Thread.sleep(1000L);
                    continue;
                }

                // Each read is parsed as one whole entry that starts at offset 0.
                int size = logStream.read(entry);

                if (size < 0) {
                    Log.e(Constants.LOG_TAG, "Can't read from Android log file ");
                    break;
                }

                readCount++;

                logEntry = parseEntry(entry, size, pid);
                if (logEntry != null) {
                    listener.onEntry(logEntry.timestamp, logEntry.level, logEntry.tag, logEntry.text);
                }
            }

            // a regular stop releases the resources without notifying the listener; EOF goes on
            // to notify it below
            if (stopRequested)
                return;
        } catch (Throwable e) {
            // reading failed, the listener is notified below
        } finally {
            // Also runs on the regular-stop return, so the stream and timer are released on every
            // path.
            if (logStream != null) {
                try {
                    logStream.close();
                } catch (IOException e) {
                    Log.e(Constants.LOG_TAG, "IOException", e);
                }
            }

            if (watchdogTimer != null) {
                watchdog.cancel();
                watchdogTimer.cancel();
            }
        }

        // Reached only after EOF or an exception. The flag keeps onEnd from being sent again after
        // the watchdog has sent it.
        if (finishedNotified.compareAndSet(false, true)) {
            listener.onEnd();
        }
    }

    /**
     * Build an entry object for the given log as a string
     *
     * @param buffer buffer
     * @param limit  buffer limit
     * @param pid    pid
     * @return LogEntry object on success, null on failure
     */
    LogEntry parseEntry(byte[] buffer, int limit, int pid) {
        LogEntry result = new LogEntry();

        // Multi-byte header fields are little-endian. Bytes 4 to 7 hold the writer's pid.
        int entryPid = ((buffer[4] & 0xFF)) | ((buffer[5] & 0xFF) << 8) |
                ((buffer[6] & 0xFF) << 16) | ((buffer[7] & 0xFF) << 24);
        if (entryPid != pid)
            return null;

        result.pid = String.valueOf(entryPid);


        /*
         * seconds are at offset 12
         * nanoseconds are at offset 16
         * header size is 20 bytes
         */

        int sec = (buffer[12] & 0xFF) | ((buffer[13] & 0xFF) << 8) |
                ((buffer[14] & 0xFF) << 16) | ((buffer[15] & 0xFF) << 24);

        int nano = (buffer[16] & 0xFF) | ((buffer[17] & 0xFF) << 8) |
                ((buffer[18] & 0xFF) << 16) | ((buffer[19] & 0xFF) << 24);


        // Converts to milliseconds. For example, sec = 1 and nano = 500000000 give 1000 + 500 =
        // 1500.
        long timestamp = (sec * 1000L) + (nano / 1000000L);


        /*
         *  payload after the header:
         *
         *  priority byte
         *  tag, 0
         *  message, 0
         */

        // bytes 0 + 1 hold the payload length -- 16 bits
        int adjustedSize = buffer[0] & 0xFF | (buffer[1] & 0xFF) << 8;

        // priority byte right after the header
        byte priority = buffer[HEADER_LENGTH];

        // the payload ends this far from the start of the entry
        adjustedSize += HEADER_LENGTH;

        // The tag starts right after the priority byte and ends at the first zero. The message
        // ends at the next zero inside the declared payload.
        int tagEnd = findNullByte(buffer, HEADER_LENGTH + 1, adjustedSize);
        int messageTerminator = findNullByte(buffer, tagEnd + 1, adjustedSize);
        int messageEnd;

        // Without a terminating zero, the text runs to the byte before the last one read.
        if (messageTerminator == -1)
            messageEnd = limit - 1;
        else
            messageEnd = messageTerminator;

        // drop a trailing newline
        if (messageEnd > 0 && buffer[messageEnd - 1] == '\n')
            messageEnd--;

        // unknown priorities are reported as debug
        String level = "D";
        if (priority < LEVELS.length)
            level = LEVELS[priority];

        result.tag = new String(buffer, HEADER_LENGTH + 1, tagEnd - HEADER_LENGTH - 1);
        result.text = new String(buffer, tagEnd + 1, messageEnd - tagEnd - 1);
        result.level = level;
        result.timestamp = timestamp;

        return result;
    }
}
