package com.lanviza.events;

/**
 * An encrypted log line: type 4 with "time", "level", "tag" and "message", the encrypted message
 * bytes, which toJson sends as Base64 (NO_WRAP).
 */
public class EncryptedLogEvent extends Event {

    public EncryptedLogEvent(double time, String level, String tag, byte[] encryptedMessage) {
        // The bytes go in as the "message" value. Event.toJson turns them into Base64 text.
        super(4, LogEvent.values(time, level, tag, encryptedMessage));
    }
}
