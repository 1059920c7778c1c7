package com.lanviza.components.metrics.tasks;

import android.os.Process;
import android.os.SystemClock;

import com.lanviza.events.EventSink;
import com.lanviza.session2.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports this app's CPU use over the last tick, in percent of one core, and its thread count.
 * Nothing is read while the session is inactive, e.g. past its length cap.
 */
public class AppUsageTask extends ChangeTask {
    public static final int TYPE = 35;

    private final SessionInfo sessionInfo;
    /**
     * -1 means no baseline has been taken yet. The first active read stores one and reports
     * nothing.
     */
    private long lastCpuTime = -1;
    private long lastWallTime;

    public AppUsageTask(EventSink eventSink, SessionInfo sessionInfo) {
        super(eventSink, TYPE);
        this.sessionInfo = sessionInfo;
    }

    @Override
    Map<String, Object> read() {
        // An inactive session returns before the baseline moves, so the first tick after it
        // becomes active again averages over the whole gap.
        if (!sessionInfo.isSessionActive())
            return null;

        long cpuTime = Process.getElapsedCpuTime();
        long wallTime = SystemClock.elapsedRealtime();
        long previousCpu = lastCpuTime;
        // The delta has to be taken before lastWallTime is overwritten below.
        long wallDelta = wallTime - lastWallTime;
        lastCpuTime = cpuTime;
        lastWallTime = wallTime;

        // The first tick only sets the baseline.
        if (previousCpu < 0 || wallDelta <= 0)
            return null;

        Map<String, Object> values = new HashMap<String, Object>(2);
        // Both clocks are in ms. For example, 250 ms of CPU over 1000 ms gives 25. Several busy
        // threads can push the value past 100.
        values.put("cpu", (int) ((cpuTime - previousCpu) * 100 / wallDelta));
        values.put("threads", Thread.activeCount());
        return values;
    }
}
