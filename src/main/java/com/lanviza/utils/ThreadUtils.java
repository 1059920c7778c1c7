/*
 * Sleep and join that swallow interruption, plus a check for whether the caller runs on the main
 * looper's thread.
 */
package com.lanviza.utils;

import android.os.Looper;

public class ThreadUtils {
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {}
    }

    public static void join(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {}
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
