/*
 * Formats stack traces as strings by printing through a PrintWriter into a StringWriter.
 * getStackTraceString prints a throwable normally when it has fewer than 256 frames. At 256 frames
 * or more it prints each distinct frame once, followed by a count of repeats. firstLine and
 * stackTraceToString are small helpers.
 */
package com.lanviza.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class StackTraceUtils {
    private static final int MAX_FULL_TRACE_DEPTH = 256;

    public static String getStackTraceString(Throwable tr) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        StackTraceElement[] stackTrace = tr.getStackTrace();
        // With 255 frames the full printStackTrace runs, including the message and causes. With
        // 256 or more, only this throwable's own frames are printed, with no message line and no
        // causes.
        if (stackTrace.length < MAX_FULL_TRACE_DEPTH) {
            tr.printStackTrace(pw);
        } else {
            printDedupedStackTrace(stackTrace, pw);
        }
        return sw.toString();
    }

    public static String firstLine(String s) {
        // Only '\n' splits, so "abc\ndef" gives "abc", and a trailing '\r' before the newline is
        // kept.
        int newlineIndex = s.indexOf('\n');
        if (newlineIndex >= 0) {
            return s.substring(0, newlineIndex);
        } else {
            return s;
        }
    }

    public static String stackTraceToString(StackTraceElement[] stackTrace) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        printStackTrace(stackTrace, pw);
        return sw.toString();
    }

    private static void printStackTrace(StackTraceElement[] stackTrace, PrintWriter pw) {
        for (StackTraceElement st : stackTrace) {
            pw.println(st);
        }
    }

    private static void printDedupedStackTrace(StackTraceElement[] stackTrace, PrintWriter pw) {
        Set<String> frames = new HashSet<>(MAX_FULL_TRACE_DEPTH + 8);
        int tail = 0;
        for (StackTraceElement st : stackTrace) {
            final String stString = st.toString();
            // A frame counts as a repeat wherever it reappears: frames A, B, A, B, C print A, B, C
            // and then "... 2 more".
            if (!frames.contains(stString)) {
                pw.println(stString);
                frames.add(stString);
            } else {
                tail++;
            }
        }
        if (tail > 0) {
            pw.println(String.format(Locale.ENGLISH, "        ... %d more", tail));
        }
    }
}
