/*
 * Samples two device values on every tick. ChangeTask adds a type 36 event only when the pair
 * differs from the last one added.
 */
package com.lanviza.components.metrics.tasks;

import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;

import com.lanviza.events.EventSink;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the screen orientation (Configuration.ORIENTATION_*) and the free internal storage in MB.
 */
public class DeviceStateTask extends ChangeTask {
    public static final int TYPE = 36;
    /**
     * Bytes per megabyte. The integer division truncates, so 1.9 MB free reports 1.
     */
    private static final long MB = 1024 * 1024;

    public DeviceStateTask(EventSink eventSink) {
        super(eventSink, TYPE);
    }

    @Override
    Map<String, Object> read() {
        Map<String, Object> values = new HashMap<String, Object>(2);
        // Resources.getSystem gives the system-wide configuration, so no Context is needed.
        values.put("orientation", Resources.getSystem().getConfiguration().orientation);

        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        values.put("freeStorage", stat.getAvailableBytes() / MB);
        return values;
    }
}
