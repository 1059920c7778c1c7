/*
 * Keeps the state of one recording session. start() normalises the server endpoint, builds the API
 * client through the given factory and creates a named timer, and isStarted() is true from then
 * until stop(). stop() leaves the session id and client in place, so getSessionId and getClient
 * still return them afterwards. The enabled flag is independent of start and stop and defaults to
 * true.
 */
package com.lanviza.session;

import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.network.api.ApiClient;
import com.lanviza.network.api.ClientFactory;
import com.lanviza.screenshot.EventListener;
import com.lanviza.utils.Sanitizer;

import java.util.Timer;

/**
 * Holds one session's id, client, timer and session URL. start() sets them up and stop() releases
 * the timer and session URL.
 */
public class SessionController {

    /**
     * Computed once when the class is loaded, so every instance in the process sees the same
     * value: "anonymous-" followed by that load time in milliseconds.
     */
    public static final String anonymousId = "anonymous-" + System.currentTimeMillis();
    private boolean started = false;
    private String sessionId = null;
    private ApiClient client;
    private Bitmap screenshot;
    private EventListener listener;
    private String sessionUrl;
    private boolean finished = false;
    private boolean enabled = true;
    private Timer timer;

    /**
     * The copy takes only the session URL and session id. It is not started and has no client or
     * timer.
     */
    public SessionController(SessionController other) {
        sessionUrl = other.sessionUrl;
        sessionId = other.sessionId;
    }

    public SessionController() {
        // noop constructor
    }

    public void start(String sessionId, ClientFactory clientFactory, String serverEndpoint) {
        this.sessionId = sessionId;
        if (!serverEndpoint.startsWith("http://") && !serverEndpoint.startsWith("https://")) {
            serverEndpoint = "http://" + serverEndpoint + "/services/";
        }

        Log.d(Constants.LOG_TAG, "Using " + Sanitizer.sanitize(serverEndpoint) + " as our endpoint for events");
        client = clientFactory.create(serverEndpoint);

        // A new timer is created on every start() without checking for an earlier one.
        timer = new Timer("lanviza-recorder");
        started = true;
    }

    public String getSessionId() {
        return sessionId;
    }

    public ApiClient getClient() {
        return client;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSessionUrl() {
        return sessionUrl;
    }

    public void setSessionUrl(String sessionUrl) {
        this.sessionUrl = sessionUrl;
    }

    public Timer getTimer() {
        return timer;
    }

    public SessionController setScreenshot(Bitmap screenshot) {
        this.screenshot = screenshot;
        return this;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * The null check lets stop() run more than once, or before any start(). purge() drops the
     * cancelled tasks from the timer's queue before the reference is released.
     */
    public void stop() {
        started = false;
        sessionUrl = null;
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
