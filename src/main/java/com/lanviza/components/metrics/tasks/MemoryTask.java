/*
 * Reads heap figures from Runtime and, when an ActivityManager was given, device memory from it.
 * ChangeTask adds a type 32 event whenever the map changes.
 */
package com.lanviza.components.metrics.tasks;

import android.app.ActivityManager;

import com.lanviza.events.EventSink;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports device memory and this app's Java heap use, in MB.
 */
public class MemoryTask extends ChangeTask {
    public static final int TYPE = 32;
    private static final long MB = 1024 * 1024;

    private final ActivityManager activityManager;
    /**
     * One MemoryInfo is reused, and getMemoryInfo overwrites its fields on each read.
     */
    private final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

    public MemoryTask(EventSink eventSink, ActivityManager activityManager) {
        super(eventSink, TYPE);
        this.activityManager = activityManager;
    }

    @Override
    Map<String, Object> read() {
        Runtime runtime = Runtime.getRuntime();
        Map<String, Object> values = new HashMap<String, Object>(5);
        // Used heap is the allocated heap minus its free part: 48 MB total with 16 MB free gives
        // 32. The division truncates to whole MB.
        values.put("appUsed", (runtime.totalMemory() - runtime.freeMemory()) / MB);
        values.put("appMax", runtime.maxMemory() / MB);

        // Without an ActivityManager the map holds only the two heap keys.
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            values.put("available", memoryInfo.availMem / MB);
            values.put("total", memoryInfo.totalMem / MB);
            values.put("low", memoryInfo.lowMemory);
        }
        return values;
    }
}
