/*
 * Turns accelerometer events into shake callbacks. Each event is marked active when its
 * acceleration magnitude exceeds the threshold, then appended to a sliding window of recent
 * samples. When the window spans at least 250 ms with about three quarters of its samples active,
 * the window is cleared and the listener is called. Window nodes are reused through a free list,
 * so steady sensor input needs no new nodes once enough have been allocated.
 */
package com.lanviza.session.feedback;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;
import java.util.List;

public class ShakeDetector implements SensorEventListener {

    public static final int THRESHOLD_LOW = 11;
    public static final int THRESHOLD_MEDIUM = 13;
    public static final int THRESHOLD_HIGH = 15;
    private static final int DEFAULT_THRESHOLD = THRESHOLD_MEDIUM;

    private final SampleWindow window = new SampleWindow();

    private int threshold = DEFAULT_THRESHOLD;
    private ShakeListener listener;

    private boolean isShake(SensorEvent sensorEvent) {
        // Compares squared magnitude against the squared threshold. A device lying still reads
        // about 9.8 m/s² from gravity alone, squared about 96, below even THRESHOLD_LOW's 121; the
        // default 13 needs above 169.
        float force = sensorEvent.values[0] * sensorEvent.values[0];
        force += sensorEvent.values[1] * sensorEvent.values[1];
        force += sensorEvent.values[2] * sensorEvent.values[2];

        // square it to avoid a sqrt
        return force > threshold * threshold;
    }

    public interface ShakeListener {
        void onShake();
    }

    static class SampleNode {
        long timestamp;
        boolean active;
        SampleNode next;
    }

    static class NodePool {
        /**
         * Top of a singly linked free list; obtain pops from it, or allocates a node when it is
         * empty.
         */
        private SampleNode head;

        SampleNode obtain() {
            SampleNode node = head;
            if (node == null) {
                node = new SampleNode();
            } else {
                head = node.next;
            }
            return node;
        }

        void recycle(SampleNode node) {
            node.next = head;
            head = node;
        }
    }

    static class SampleWindow {
        private static final long WINDOW_NANOS = 500_000_000L;
        private static final long MIN_SPAN_NANOS = 250_000_000L;
        private static final int MIN_SAMPLES = 4;

        private final NodePool pool = new NodePool();
        private SampleNode head;
        private SampleNode tail;
        private int count;
        private int activeCount;

        void add(long timestamp, boolean active) {
            // Trims using the new sample's time, so the window covers about the last half second
            // before the new node is added.
            trimBefore(timestamp - WINDOW_NANOS);

            SampleNode node = pool.obtain();
            node.timestamp = timestamp;
            node.active = active;
            node.next = null;

            if (tail != null) {
                tail.next = node;
            }
            tail = node;
            if (head == null) {
                head = node;
            }

            count++;
            if (active) {
                activeCount++;
            }
        }

        void clear() {
            SampleNode node = head;
            while (node != null) {
                SampleNode next = node.next;
                pool.recycle(node);
                node = next;
            }
            head = null;
            tail = null;
            count = 0;
            activeCount = 0;
        }

        void trimBefore(long minTimestamp) {
            // Drops samples older than the cutoff but stops once only three remain, so after the
            // add at least four samples stay even if they are older. The subtraction form compares
            // nanosecond timestamps without relying on their sign.
            while (count >= MIN_SAMPLES && head != null && minTimestamp - head.timestamp > 0) {
                SampleNode node = head;
                if (node.active) {
                    activeCount--;
                }
                count--;
                head = node.next;
                if (head == null) {
                    tail = null;
                }
                pool.recycle(node);
            }
        }

        /**
         * Returns a new list, oldest first, holding the live nodes, which may later be recycled
         * and reused.
         */
        List<SampleNode> samples() {
            List<SampleNode> list = new ArrayList<>();
            for (SampleNode node = head; node != null; node = node.next) {
                list.add(node);
            }
            return list;
        }

        boolean shouldTrigger() {
            if (tail == null || head == null) {
                return false;
            }

            // One sample, or a burst shorter than 250 ms, never triggers.
            if (tail.timestamp - head.timestamp < MIN_SPAN_NANOS) {
                return false;
            }

            // Integer arithmetic for roughly 75 percent: 10 samples need 5 + 2 = 7 active, 4
            // samples need 2 + 1 = 3.
            int minActive = count / 2 + count / 4;
            return activeCount >= minActive;
        }
    }

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        boolean active = isShake(sensorEvent);
        window.add(sensorEvent.timestamp, active);

        if (!window.shouldTrigger()) {
            return;
        }

        // Cleared before notifying, so the same samples cannot trigger a second shake; a new one
        // must build up a full window again.
        window.clear();

        if (listener != null) {
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
