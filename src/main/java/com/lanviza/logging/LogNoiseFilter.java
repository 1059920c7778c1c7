/*
 * Decides for each log line whether it is kept: accept returns false to drop a line and true to
 * keep it. Checks run in order, starting with exact tag matches, then message tests that apply
 * only under the System.out tag, then message patterns that apply under any tag.
 */
package com.lanviza.logging;

import com.lanviza.LanviZa;

public class LogNoiseFilter implements LanviZa.LogEventFilter {

    private static final String TAG_LIBC = "libc";
    private static final String TAG_DALVIKVM = "dalvikvm";
    private static final String TAG_MEMMALLOC = "memmalloc";
    private static final String TAG_NATIVECRYPTO = "NativeCrypto";
    private static final String TAG_LIBC_NETBSD = "libc-netbsd";
    private static final String TAG_SYSTEM_OUT = "System.out";

    private static final String[] IGNORED_SUFFIXES = new String[]{"calls detatch()"};
    private static final String[] IGNORED_SUBSTRINGS = new String[]{
            "(HTTPLog)-Static: isSBSettingEnabled",
            "(ApacheHTTPLog):isShipBuild",
            "(ApacheHTTPLog):isSBSettingEnabled",
            "(ApacheHTTPLog):getDebugLevel",
            "(ApacheHTTPLog):Smart Bonding Setting is"
    };
    private static final String[] IGNORED_MESSAGES = new String[]{
            "propertyValue:false",
    };


    /**
     * Both tag and msg must be non-null, since equals and endsWith are called on them directly.
     */
    @Override
    public boolean accept(String level, String tag, String msg) {

        boolean found = false;

        // Tags are compared exactly, so "libc" does not catch "libc-netbsd"; that tag is handled
        // by the getaddrinfo test further down.
        if (tag.equals(TAG_DALVIKVM) || tag.equals(TAG_LIBC) || tag.equals(TAG_MEMMALLOC) || tag.equals(TAG_NATIVECRYPTO) || tag.equals("TS_DISCARD_TEST")) {
            return false;
        }

        // Under System.out a line is dropped if it equals an ignored message, ends with an ignored
        // suffix or contains an ignored substring; each later list is scanned only while nothing
        // has matched.
        if (tag.equals(TAG_SYSTEM_OUT)) {
            for (String ignoredMessage : IGNORED_MESSAGES) {
                if (msg.equals(ignoredMessage)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                for (String suffix : IGNORED_SUFFIXES) {
                    if (msg.endsWith(suffix)) {
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                for (String substring : IGNORED_SUBSTRINGS) {
                    if (msg.contains(substring)) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                return false;
            }
        }

        if (msg.endsWith("get result from proxy >>")) {
            return false;
        }

        if (msg.equals("RegisterTcmMonitor from: org.apache.http.impl.conn.TcmIdleTimerMonitor")) {
            return false;
        }

        if ((tag.equals(TAG_LIBC_NETBSD) && msg.startsWith("[getaddrinfo]:"))) {
            return false;
        }

        return true;
    }
}
