/*
 * Base for the log reader threads: it records this process's pid and uid, kills logcat processes
 * tied to that uid before any reading starts, and holds the flags that subclasses' run loops poll
 * to pause or stop. Parsed lines are carried in LogEntry and handed to the listener.
 */
package com.lanviza.logging;

import android.os.Process;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.utils.ProcessUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

public abstract class LogReaderBase extends Thread {

    /**
     * Thread name (default)
     */
    protected static final String DEFAULT_THREAD_NAME = "lanviza-log";

    protected LogReaderCallbacks listener;

    // Denotes that we've started reading from the logcat file
    protected boolean hasRead = false;

    // Ids of the current process
    @SuppressWarnings("unused")
    protected int uid, pid;

    // true/false if the thread should pause or stop running
    protected volatile boolean paused = false;
    /**
     * Both flags are volatile, so a change made from another thread is seen by the reading thread
     * at its next loop check; neither one interrupts a read that is already blocked.
     */
    protected volatile boolean stopRequested = false;

    public LogReaderBase(LogReaderCallbacks listener) {
        this.listener = listener;
        setName(DEFAULT_THREAD_NAME);
        pid = Process.myPid();
        uid = Process.myUid();
        // Runs in the constructor, so the kill happens on the creating thread before start is
        // called.
        killProcessesOfUid(uid);

    }

    private void killProcessesOfUid(int uid) {
        List<String> pids = ProcessUtils.listPids();
        for (String pidText : pids) {
            try {
                int pid = Integer.valueOf(pidText);
                // Only processes that ProcessUtils.isLogcatProcess reports for this uid are sent
                // kill -9; a failed exec is logged and the loop moves on to the next pid.
                if (ProcessUtils.isLogcatProcess(pid, uid)) {
                    Runtime.getRuntime().exec("kill -9 " + pidText);
                }
            } catch (IOException e) {
                Log.e(Constants.LOG_TAG, "E", e);

            }
        }
    }

    private void killPidList(int uid) {
        String logcatPidsForUid = ProcessUtils.getLogcatPidsForUid(uid);
        if (logcatPidsForUid == null)
            return;
        String[] pids = logcatPidsForUid.split(",");
        for (int i = 0; i < pids.length; i++) {
            try {
                Runtime.getRuntime().exec("kill -9 " + pids[i]);
            } catch (IOException e) {
                Log.e(Constants.LOG_TAG, "E", e);
            }

        }

    }

    public void requestStop() {
        stopRequested = true;
    }

    public void pause() {
        paused = true;
    }

    public void resumeReading() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }


    static class LogEntry {
        long timestamp;
        String level, tag, text, pid;

        @Override
        public String toString() {
            // S in SimpleDateFormat counts milliseconds, so six of them zero-pad the value: 45 ms
            // prints as 000045.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            String formatted = formatter.format(timestamp);

            return "LogObject:" +
                    "\n\ttimestemp = " + timestamp + " (" + formatted + ")" +
                    "\n" +
                    "\tlevel = " + level + "\n" +
                    "\ttag = " + tag + "\n" +
                    "\tpid = " + pid + "\n" +
                    "\ttext = " + text;
        }
    }
}
