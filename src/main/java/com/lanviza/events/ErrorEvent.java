package com.lanviza.events;

import java.util.HashMap;

/** An SDK error: meta event 16 with values.type = the error code (29: key exchange failed). */
public class ErrorEvent extends Event {

    public ErrorEvent(int code) {
        super(16, new HashMap<String, Object>(1));
        // values is the map just passed to super. "type" here is the error code, not the event
        // type.
        values.put("type", code);
    }
}
