/*
 * Bridges app and activity lifecycle callbacks to the SessionManager it holds. Going to the
 * background queues an event, flushes the queue, pauses the session and arms a one-shot
 * BackgroundTimerTask after backgroundTimeout milliseconds. Coming back cancels the manager's
 * timers, resumes the session and queues another event. Activity pause and resume are forwarded to
 * the session listeners, and the same callbacks take down the feedback and auto-update dialogs and
 * later rebuild them.
 */
package com.lanviza.session;

import android.app.Activity;
import android.content.Context;

import com.lanviza.session2.SessionListener;

import java.util.Timer;

class BackgroundListener
        extends SessionListener {

    /**
     * Shared with BackgroundTimerTask, which reaches the manager's queue, session context and
     * timer through this field when the timeout fires.
     */
    final SessionManager sessionManager;

    BackgroundListener(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void onAppBackgrounded() {
        // mark the move to the background
        sessionManager.eventQueue.addEvent(4);

        // flush pending events before pausing
        sessionManager.eventQueue.flush();

        // pause the session here
        sessionManager.pauseSession();

        SessionManager.logVerbose("backgroundTimer started " + sessionManager.backgroundTimeout + " (ms)");

        // stop the session once the background timeout expires
        sessionManager.sessionTimer = new Timer("lanviza-background-timer");
        // A new Timer and task are stored on the manager each time the app goes to the background,
        // so cancelTimers in onAppForegrounded can reach them.
        sessionManager.sessionTimerTask = new BackgroundTimerTask(this);
        sessionManager.sessionTimer.schedule(sessionManager.sessionTimerTask, sessionManager.backgroundTimeout);
    }

    @Override
    public void onAppForegrounded(Context context) {
        // Timers are cancelled before the session resumes. The foreground event is queued only
        // when an event queue exists.
        sessionManager.cancelTimers();
        sessionManager.resumeSession();
        if (sessionManager.eventQueue != null) {
            sessionManager.eventQueue.addEvent(5);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        sessionManager.sessionListeners.notifyActivityPaused(activity);

        if (sessionManager.feedbackManager != null) {
            sessionManager.feedbackManager.cancelDialog();
        }

        // isDialogShowing is true while the controller still holds a dialog reference.
        // dismissDialog hides the dialog but keeps that reference, which lets onActivityResumed
        // find it again.
        if (sessionManager.autoUpdateManager.isDialogShowing()) {
            sessionManager.autoUpdateManager.dismissDialog();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        sessionManager.sessionListeners.notifyActivityResumed(activity);

        if (sessionManager.feedbackManager != null) {
            sessionManager.feedbackManager.onDismiss();
        }

        if (sessionManager.autoUpdateManager.isDialogShowing()) {
            SessionManager.logVerbose("Recreating NewVersionDialog onActivityResumed");
            // checkAndShow reuses its stored show callback, which returns without showing anything
            // when the app reports being in the background.
            sessionManager.autoUpdateManager.checkAndShow(activity, sessionManager.lifecycleCallbacks.isInBackground());
        }
    }

    @Override
    public boolean canStartSession() {
        return sessionManager.canStartSession();
    }

    @Override
    public void onActivityNameChanged(String screenName) {
        sessionManager.setCurrentScreen(screenName);
    }
}
