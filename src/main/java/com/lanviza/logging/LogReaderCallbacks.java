package com.lanviza.logging;

/**
 * Receives log entries from a reader thread, then one end notice.
 */
public interface LogReaderCallbacks {

    /*
     * Callback for each logcat line
     */
    void onEntry(long timestamp, String level, String tag, String text);


    /*
     * Called when we stop reading from logcat
     */
    void onEnd();

}
