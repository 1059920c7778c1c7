package com.lanviza.session;

import com.lanviza.events.EventSink;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sends each method name to the sink at most once. Names recorded before a sink is attached are
 * buffered and sent when attach() is called.
 */
public class MethodRecorder {

    // The target sink for our recordings, to be attached later
    private EventSink target;

    private final HashSet<String> pendingMethods = new HashSet<String>();
    private final HashSet<String> recordedMethods = new HashSet<String>();

    /**
     * Needs a non-null target. A name already in recordedMethods is dropped, so duplicates never
     * reach the sink.
     */
    private void recordOnce(String methodName) {
        if (recordedMethods.contains(methodName)) {
            return;
        }

        target.addEvent(27, "method", methodName);
        recordedMethods.add(methodName);
    }

    public void attach(EventSink target) {
        this.target = target;

        synchronized (pendingMethods) {
            if (pendingMethods.size() > 0) {
                for (String methodName : pendingMethods) {
                    recordOnce(methodName);
                }

                pendingMethods.clear();
            }
        }
    }

    /**
     * Until a sink is attached, names go into a set, so repeats collapse before they are sent.
     */
    void record(String methodName) {
        // Under the lock attach() drains with, so no name is buffered after the drain and
        // recordOnce never runs on two threads at once.
        synchronized (pendingMethods) {
            if (target == null) {
                pendingMethods.add(methodName);
            } else {
                recordOnce(methodName);
            }
        }
    }

    Set<String> getRecordedMethods() {
        return Collections.unmodifiableSet(recordedMethods);
    }

    Set<String> getPendingMethods() {
        return Collections.unmodifiableSet(pendingMethods);
    }
}
