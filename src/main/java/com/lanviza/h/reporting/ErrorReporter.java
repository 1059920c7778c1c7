package com.lanviza.h.reporting;

import android.content.Context;

import com.lanviza.events.EventSink;
import com.lanviza.core.json.EventData;
import com.lanviza.session2.SessionInfo;
import com.lanviza.session2.SessionListener;
import com.lanviza.utils.StackTraceUtils;

/**
 * Forwards errors reported by the developer to the event sink,
 * at most {@link #MAX_ERRORS} per session.
 */
public class ErrorReporter extends SessionListener {
    private static final String SOURCE = "developer";
    private static final String LOGS_TYPE = "logs";

    /**
     * The limit is shared by thrown errors and recorded messages.
     */
    final static int MAX_ERRORS = 5;

    private final SessionInfo session;
    /**
     * Goes back to 0 on onSessionStarting, which gives a fresh budget of MAX_ERRORS.
     */
    private int errorCount = 0;

    public ErrorReporter(SessionInfo session) {
        this.session = session;
    }

    private void reportThrowable(final Throwable throwable) {
        if (errorCount >= MAX_ERRORS) {
            // do nothing
            return;
        }

        EventSink eventSink = session.getEventSink();
        // The count grows only when an event is actually sent. Reports dropped for a missing sink
        // do not use up the budget.
        if (eventSink != null) {
            EventData payload = new EventData();
            payload.put("throwable", StackTraceUtils.getStackTraceString(throwable));
            payload.put("source", SOURCE);
            eventSink.addEvent(24, "data", payload);
            errorCount++;
        }
    }

    private void reportMessage(final String message) {
        if (errorCount >= MAX_ERRORS) {
            // do nothing
            return;
        }

        EventSink eventSink = session.getEventSink();
        if (eventSink != null) {
            EventData payload = new EventData();
            // The message is sent under the same "throwable" key as a stack trace.
            payload.put("throwable", message);
            payload.put("source", SOURCE);
            eventSink.addEvent(24, "data", payload);
            errorCount++;
        }
    }

    @Override
    public void onSessionStarting(Context context) {
        errorCount = 0;
    }

    @Override
    public void onError(final Throwable throwable) {
        reportThrowable(throwable);
    }

    @Override
    public void onMessage(final String message) {
        reportMessage(message);
    }
}
