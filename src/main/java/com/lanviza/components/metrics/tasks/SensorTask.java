package com.lanviza.components.metrics.tasks;

import com.lanviza.events.EventSink;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the last value recorded for each sensor kind and reports them on the next tick. Kind 0 is
 * the device orientation seen at each screenshot.
 */
public class SensorTask extends ChangeTask {
    public static final int TYPE = 31;
    public static final int KIND_ORIENTATION = 0;

    private final Map<String, Object> values = new HashMap<String, Object>();

    public SensorTask(EventSink eventSink) {
        super(eventSink, TYPE);
    }

    /**
     * Callers may be on other threads than the timer. Locking on the map keeps a record from
     * running during the copy in read.
     */
    public void record(int kind, int value) {
        synchronized (values) {
            // Kind 0 is stored as "orientation" and other kinds under their number as text, so
            // kind 3 becomes "3". A later value for the same kind replaces the earlier one.
            values.put(kind == KIND_ORIENTATION ? "orientation" : String.valueOf(kind), value);
        }
    }

    @Override
    Map<String, Object> read() {
        synchronized (values) {
            // Returning a copy keeps ChangeTask's stored map from changing with later records, so
            // a new value still counts as a change.
            return values.isEmpty() ? null : new HashMap<String, Object>(values);
        }
    }
}
