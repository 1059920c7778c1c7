/*
 * Measures wall-clock time since creation or the last reset. elapsed converts with truncation, so
 * 1999 ms reads as 1 second.
 */
package com.lanviza.utils;

import java.util.concurrent.TimeUnit;

public class Stopwatch {

    long startMillis;

    public static Stopwatch start() {
        return new Stopwatch();
    }

    private Stopwatch() {
        reset();
    }

    public Stopwatch reset() {
        startMillis = System.currentTimeMillis();

        return this;
    }

    public long elapsedMillis() {
        return System.currentTimeMillis() - startMillis;
    }

    public long elapsed(TimeUnit desiredUnit) {
        return desiredUnit.convert(elapsedMillis(), TimeUnit.MILLISECONDS);
    }
}
