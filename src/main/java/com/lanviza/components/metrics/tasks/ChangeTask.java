package com.lanviza.components.metrics.tasks;

import com.lanviza.events.Event;
import com.lanviza.events.EventSink;
import com.lanviza.monitors.TickListener;

import java.util.Map;

/**
 * Reads one state on each tick and adds it as an event of the task's type when it differs from
 * the last state added. A read that fails or gives null adds nothing.
 */
abstract class ChangeTask implements TickListener {
    private final EventSink eventSink;
    private final int type;
    /**
     * This is null until the first add, so the first non-null read is always added.
     */
    private Map<String, Object> last;

    ChangeTask(EventSink eventSink, int type) {
        this.eventSink = eventSink;
        this.type = type;
    }

    /**
     * Runs on the timer thread. Return null to add nothing this tick.
     */
    abstract Map<String, Object> read();

    @Override
    public void onTick() {
        Map<String, Object> values;
        try {
            values = read();
        } catch (Throwable t) {
            // An exception here would end the shared timer, so the tick is skipped instead.
            return;
        }

        // equals compares the maps by content, so read must return a fresh map each time. A map it
        // later changes in place would equal last and never be added again.
        if (values != null && !values.equals(last)) {
            last = values;
            eventSink.add(new Event(type, values));
        }
    }
}
