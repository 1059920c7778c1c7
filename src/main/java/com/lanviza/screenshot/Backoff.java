/*
 * Adapts a delay to measured durations. For a measurement above 150 ms, adjust doubles the delay
 * up to 32000 ms; below 150 ms it halves the delay down to the starting minimum; at exactly 150 ms
 * it leaves it alone. With a minimum of 500, adjust(400) gives 1000 and a following adjust(100)
 * gives 500 again.
 */
package com.lanviza.screenshot;

public class Backoff {
    public static final long BASELINE_MS = 150;
    public static final long MAX_DELAY_MS = 32000;
    private final long minDelay;
    private long currentDelay;

    public Backoff(long minDelay) {
        this.minDelay = minDelay;
        this.currentDelay = minDelay;
    }

    public void adjust(long ms) {
        int phase;
        if (ms < BASELINE_MS) {
            phase = -1;
        } else if (ms == BASELINE_MS) {
            phase = 0;
        } else {
            phase = 1;
        }
        if (phase > 0) {
            currentDelay = Math.min(MAX_DELAY_MS, 2 * currentDelay);
        } else if (phase < 0) {
            currentDelay = Math.max(minDelay, currentDelay / 2);
        }
    }

    public long getCurrentDelay() {
        return currentDelay;
    }
}
