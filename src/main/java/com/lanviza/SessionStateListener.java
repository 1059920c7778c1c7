package com.lanviza;

/** Told of the session's and the auto-update's progress; registered with LanviZa.addSessionListener. */
public interface SessionStateListener {
	void onSessionStarted(String sessionUrl);

	void onSessionStopped();

	void onSessionFailed();

	/**
	 * Gets the length, in seconds, that the session reached.
	 */
	void onSessionLengthReached(long seconds);

	void onNoAutoUpdateAvailable();

	void onAutoUpdateAvailable(String upgradeUrl);

	void onAutoUpdateDismissed();

	void onAutoUpdateDownloadFailed();

	void onAutoUpdateDownloadStarted();

	void onAutoUpdateDownloadCompleted();
}
