package com.lanviza.monitors;

/**
 * Called by ListenerTimerTask on each tick, except while paused.
 */
public interface TickListener {
    /**
     * An exception from here would end the shared timer, which is why ChangeTask catches
     * everything its read throws.
     */
    void onTick();
}
