package com.lanviza.events;

/** The session reached its maximum length: type 9, no values. */
public class SessionLengthEvent extends Event {

    public SessionLengthEvent() {
        // Event(int) supplies an empty map, so "values" is sent as {}.
        super(9);
    }
}
