/*
 * Formats log arguments into one newline-separated message, and detects once whether the Espresso
 * test framework is on the classpath.
 */
package com.lanviza.utils;

import android.annotation.SuppressLint;
import android.app.Activity;

import java.util.concurrent.atomic.AtomicBoolean;

public class TestLogger {

    private static final boolean enabled = true;

    private static AtomicBoolean testingFlag = null;

    private static synchronized boolean isRunningInTest() {
        // The class lookup runs only on the first call and its result is cached; the method is
        // synchronized so that concurrent first calls do a single lookup.
        if (testingFlag == null) {
            boolean result;
            try {
                Class.forName("android.support.test.espresso.Espresso");
                Object[] message = new Object[1];
                message[0] = "Running in tests";
                result = true;
            } catch (ClassNotFoundException e) {
                result = false;
            }
            testingFlag = new AtomicBoolean(result);
        }

        return testingFlag.get();
    }

    private static void logInternal(final String msg, Throwable e) {
    }

    public static void log(Object ...objs) {
        // Needs at least one argument and no nulls: an empty call fails on objs[-1], and a null
        // fails on toString. log("a", ex) builds "a", a newline, then ex's text and a newline, and
        // also passes ex along as the throwable.
        StringBuilder sb = new StringBuilder("");
        for (Object obj : objs) {
            sb.append(obj.toString());
            sb.append('\n');
        }
        if (objs[objs.length - 1] instanceof Throwable) {
            Throwable e = (Throwable) objs[objs.length - 1];
            logInternal(sb.toString(), e);
        } else {
            logInternal(sb.toString(), null);
        }
    }

    public @interface TestMarker {

    }


    @SuppressLint("MissingPermission")
    public static void trackActivity(final Activity activity) {
    }
}
