/*
 * Runs a logcat command as a child process on its own thread and reads its output line by line.
 * Each line that matches the expected format and carries this process's pid becomes a callback to
 * the listener. The year is fixed at construction because logcat lines carry only month and day.
 * The child process is destroyed when the loop ends, whether by a stop, the end of output or an
 * exception.
 */
package com.lanviza.logging;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.utils.Sanitizer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogcatReader extends LogReaderBase {

    /**
     * Thread name (default)
     */
    protected static final String LOGCAT_THREAD_NAME = "lanviza-logcat-reader";

    private InputStreamReader inputReader;
    private Pattern linePattern = null;
    private final String pidString;
    private final int year;

    public LogcatReader(LogReaderCallbacks listener) {
        super(listener);
        setName(LOGCAT_THREAD_NAME);
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        pidString = String.valueOf(pid);
    }


    @Override
    public void run() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(Sanitizer.LOGCAT_COMMAND);
            inputReader = new InputStreamReader(process.getInputStream());
            BufferedReader in = new BufferedReader(inputReader);

            LogEntry logEntry;
            String line;

            // stopRequested is checked only between lines, so a stop takes effect once the pending
            // readLine returns. While paused, lines are still read but thrown away rather than
            // buffered.
            while (!stopRequested && (line = in.readLine()) != null) {
                if (!paused) {
                    logEntry = parseLine(line, pidString);
                    if (logEntry == null)
                        continue;
                    listener.onEntry(logEntry.timestamp, logEntry.level, logEntry.tag, logEntry.text);
                }
                // Reached only for a delivered entry or while paused, since an unmatched line
                // continues before this point; the 1 ms sleep caps the loop at about a thousand
                // lines per second.
                Thread.sleep(1L);
                hasRead = true;
            }

            // onEnd fires only when hasRead stayed false, that is, when no entry was delivered and
            // no line was read while paused.
            if (!hasRead) {
                listener.onEnd();
            }

            process.destroy();
        } catch (Throwable e) {
            if (process != null)
                process.destroy();

            Log.e(Constants.LOG_TAG, "Throwable", e);
        }

        if (inputReader != null) {
            inputReader = null;
        }
    }

    @Override
    public void requestStop() {
        super.requestStop();
        if (inputReader != null) {
            inputReader = null;
        }
    }


    private long parseTimestamp(String timestamp) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            Date date = formatter.parse(timestamp);
            return date.getTime();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Build an entry object for the given log as a string
     *
     * @param line a line from logcat
     * @param pid  pid
     * @return LogEntry object on success, null on failure
     */
    LogEntry parseLine(String line, String pid) {
        LogEntry result = new LogEntry();
        if (linePattern == null) {
            // Compiled once, on first use. Group 1 is the month-day time, 2 a one-letter level, 3
            // the tag, 4 the pid inside parentheses and 5 the message; a line like "<time> D/Net(
            // 1234): up" gives level D, tag Net, pid 1234 and text up.
            String pattern = "^([0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}) (\\w)/([\\s\\w\\.\\-_\\(\\)\\[\\]\\{\\}\\#\\$\\%\\^\\&\\*\\@\\<\\>\\\\\\/\\:]+)\\s*\\(\\s*(\\d+)\\s*\\):\\s?(.*)$";
            linePattern = Pattern.compile(pattern);

        }
        Matcher lineMatcher = linePattern.matcher(line);
        if (!lineMatcher.matches()) {
            return null;
        }
        result.pid = lineMatcher.group(4);
        if (!result.pid.equals(pid)) {
            return null;
        }
        // The year captured at construction is prefixed because group 1 has no year; a fraction
        // such as .589 parses as 589 ms, and a parse failure gives 0.
        result.timestamp = parseTimestamp(year + "-" + lineMatcher.group(1));
        result.level = lineMatcher.group(2).trim();
        result.tag = lineMatcher.group(3).trim();
        result.text = lineMatcher.group(5);
        return result;
    }
}
