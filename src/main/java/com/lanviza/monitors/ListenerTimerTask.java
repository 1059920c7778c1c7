/*
 * A timer task that, on each run, calls onTick on every registered listener in insertion order
 * unless paused. The list is guarded by its own lock, so listeners can be added or removed from
 * other threads.
 */
package com.lanviza.monitors;

import com.lanviza.monitors.TickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.TimerTask;

public class ListenerTimerTask extends TimerTask {
    private boolean paused = false;
    private final List<TickListener> listeners = new ArrayList<TickListener>();

    public void addListener(TickListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(TickListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void run() {
        if (paused)
            return;

        // A listener's onTick must not add or remove listeners, since the same thread already
        // holds the lock and would change the list under the iterator.
        synchronized (listeners) {
            ListIterator<TickListener> iter = listeners.listIterator();
            while (iter.hasNext()) {
                iter.next().onTick();
            }
        }
    }
}
