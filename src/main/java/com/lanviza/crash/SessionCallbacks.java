/*
 * Receives crash notices as text, or as thread and throwable.
 */
package com.lanviza.crash;

public interface SessionCallbacks {

    void didCrash(String reason, String stacktrace);

    void didCrash(Thread thread, Throwable throwable);
}
