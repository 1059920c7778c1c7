/*
 * Fires once the background timeout expires. It queues the timeout event only while the session is
 * active, then always stops the session and cancels the timer that ran it, which ends that timer's
 * thread.
 */
package com.lanviza.session;

import java.util.TimerTask;

class BackgroundTimerTask extends TimerTask {
    final BackgroundListener backgroundListener;

    BackgroundTimerTask(BackgroundListener backgroundListener) {
        this.backgroundListener = backgroundListener;
    }

    @Override
    public void run() {
        // report the background timeout only while the session is still active
        if (backgroundListener.sessionManager.sessionContext.isSessionActive()) {
            backgroundListener.sessionManager.eventQueue.addEvent(17);
        }

        backgroundListener.sessionManager.stopSession();
        if (backgroundListener.sessionManager.sessionTimer != null) {
            backgroundListener.sessionManager.sessionTimer.cancel();
        }
    }
}
