/*
 * Builds the value map shared by plain and encrypted log events. The message is an Object, so a
 * String or an encrypted byte array fills the same key.
 */
package com.lanviza.events;

import java.util.HashMap;

/** A log line: type 2 with "time", "level", "tag" and "message". */
public class LogEvent extends Event {

    public LogEvent(double time, String level, String tag, String message) {
        super(2, values(time, level, tag, message));
    }

    static HashMap<String, Object> values(double time, String level, String tag, Object message) {
        HashMap<String, Object> values = new HashMap<String, Object>(4);
        values.put("time", time);
        values.put("level", level);
        values.put("tag", tag);
        values.put("message", message);
        return values;
    }
}
