/*
 * Coordinates recording sessions for an Android app. begin, or a lifecycle callback, calls
 * startNewSession, which resets per-session helpers, applies cached options and sends a start
 * request built by buildRequestParams; the HttpCallback then hands the reply to
 * handleServerResponse. On an ok reply the SessionController is started, the EventSink is attached
 * and enabled, and installHooks schedules the log reader, metric tasks, view capture, heartbeat,
 * screenshots and length cap on the session's Timer. On a fail reply the code shows an
 * auto-update, switches to a new endpoint and retries, or keeps the returned options. The
 * canStartSession flag allows one start request in flight, lifecycle and manual pause flags pause
 * and resume the hooks, stopSession swaps in a fresh SessionController that also serves as the
 * lock, and sessionContext exposes this live state to collaborators.
 */
package com.lanviza.session;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.lanviza.Constants;
import com.lanviza.DistributionStatusListener;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.SessionStateListener;
import com.lanviza.Settings;
import com.lanviza.LanviZa;
import com.lanviza.buildinfo.BuildInfoSender;
import com.lanviza.crash.LastScreenshotSender;
import com.lanviza.crash.CrashHandler;
import com.lanviza.h.reporting.ErrorReporter;
import com.lanviza.crash.CrashReportSender;
import com.lanviza.crash.LastSessionCrashTracker;
import com.lanviza.crash.SessionCallbacks;
import com.lanviza.h.distribution.DistributionChecker;
import com.lanviza.logging.LogFileReader;
import com.lanviza.logging.LogNoiseFilter;
import com.lanviza.logging.LogReaderBase;
import com.lanviza.logging.LogReaderCallbacks;
import com.lanviza.logging.LogcatReader;
import com.lanviza.monitors.SdkDetector;
import com.lanviza.monitors.ListenerTimerTask;
import com.lanviza.h.upload.FileUploader;
import com.lanviza.components.metrics.tasks.AppUsageTask;
import com.lanviza.components.metrics.tasks.DeviceStateTask;
import com.lanviza.components.metrics.tasks.LocationTask;
import com.lanviza.components.metrics.tasks.MemoryTask;
import com.lanviza.components.metrics.tasks.NetworkTask;
import com.lanviza.components.metrics.tasks.PhoneStateTask;
import com.lanviza.components.metrics.tasks.SensorTask;
import com.lanviza.components.metrics.tasks.ViewInfoTask;
import com.lanviza.components.metrics.tasks.WifiTask;
import com.lanviza.screenshot.CaptureResult;
import com.lanviza.screenshot.CaptureResultCallback;
import com.lanviza.screenshot.HiddenViews;
import com.lanviza.screenshot.ScreenshotTask;
import com.lanviza.monitors.BatteryMonitor;
import com.lanviza.h.feedback.FeedbackSender;
import com.lanviza.userdata.UserData;
import com.lanviza.options.OptionsParser;
import com.lanviza.options.OptionsReader;
import com.lanviza.session2.ActivityTracker;
import com.lanviza.core.LifecycleListener;
import com.lanviza.session2.SessionInfo;
import com.lanviza.events.AutoUpdateEvent;
import com.lanviza.events.EncryptedLogEvent;
import com.lanviza.events.ErrorEvent;
import com.lanviza.events.Event;
import com.lanviza.events.LogEvent;
import com.lanviza.events.SessionLengthEvent;
import com.lanviza.library.http.HttpParams;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.modules.audio.AudioRecorder;
import com.lanviza.modules.audio.AudioSample;
import com.lanviza.network.api.ApiClient;
import com.lanviza.network.api.ClientFactory;
import com.lanviza.utils.NetworkUtils;
import com.lanviza.events.EventSink;
import com.lanviza.session.feedback.ResumeHandler;
import com.lanviza.update.AutoUpdateController;
import com.lanviza.utils.AesCipher;
import com.lanviza.utils.PackageInfoUtils;
import com.lanviza.utils.StackTraceStore;
import com.lanviza.utils.DeviceInfo;
import com.lanviza.utils.Encryptor;
import com.lanviza.utils.EventRecordingCallback;
import com.lanviza.utils.Sanitizer;
import com.lanviza.utils.NullEncryptor;
import com.lanviza.utils.RsaCipher;
import com.lanviza.utils.SecureRandomGenerator;
import com.lanviza.utils.WindowHelper;
import com.lanviza.utils.ProcessUtils;
import com.lanviza.utils.ListenerDispatcher;
import com.lanviza.utils.StackTraceUtils;
import com.lanviza.utils.TestLogger;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager implements SessionCallbacks {
	/**
	 * Log lines carrying this tag are not recorded as events; their message is read as a view id
	 * and added to the hidden-view registry.
	 */
	private static final String SECURE_VIEW_ID_TAG = "lanviza-secure-viewid";
	public static final String DISCARD_TEST_MARKER = "TS_DISCARD_TEST";
	/**
	 * Used as serverUrl until beginWithOptions resolves a stored endpoint or setServerUrl replaces
	 * it; it already has the https scheme, trailing slash and services/ path that
	 * normalizeServerUrl would add.
	 */
	private static final String DEFAULT_SERVER_URL = "https://api.lanviza.com/services/";
	/**
	 * Parses the endpoint expiry saved by saveEndpoint; the fixed English locale keeps parsing
	 * independent of the device locale.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);


	/**
	 * Receives auto-update outcomes, forwards them to the session listeners and, when no session
	 * is live afterwards, asks the server for a session that skips the update.
	 */
	AutoUpdateController autoUpdateManager = new AutoUpdateController(new AutoUpdateController.AutoUpdateHost() {

		// Two independent switches: a declined or launched update reports the prompt as dismissed,
		// and the four setup or download statuses report a download failure. Statuses listed in
		// neither switch still fall through to the restart check below.
		@Override
		public void onStatus(int status) {

			switch (status) {

				case AutoUpdateController.STATUS_DECLINED:
				case AutoUpdateController.STATUS_LAUNCHED:
					for (SessionStateListener listener : sessionStateListeners) {
						listener.onAutoUpdateDismissed();
					}
					break;
			}

			switch (status) {

				case AutoUpdateController.STATUS_PARSE_FAILED:
				case AutoUpdateController.STATUS_ACTIVITY_NOT_DECLARED:
				case AutoUpdateController.STATUS_NO_ACTIVITY:
				case AutoUpdateController.STATUS_DOWNLOAD_URL_MISSING:
					for (SessionStateListener listener : sessionStateListeners) {
						listener.onAutoUpdateDownloadFailed();
					}
			}

			// restartSession itself refuses to run while another start request is in flight.
			if (!sessionContext.isSessionActive()) {
				restartSession(status);
			}
		}

		@Override
		public void onDownloadStarted() {
			for (SessionStateListener listener : sessionStateListeners) {
				listener.onAutoUpdateDownloadStarted();
			}
		}

		@Override
		public void onDownloadCompleted() {
			for (SessionStateListener listener : sessionStateListeners) {
				listener.onAutoUpdateDownloadCompleted();
			}
		}
	});

	/**
	 * Collects the device metadata that sessionContext.getMetadata returns for start requests and
	 * crash reports.
	 */
	private DeviceInfo deviceInfo = new DeviceInfo();


	String serverUrl = DEFAULT_SERVER_URL;
	
	// factory instance
	private ClientFactory httpFactory = new ClientFactory();

	// http client instance
	ApiClient httpClient = httpFactory.create(serverUrl);

	/**
	 * Single event queue shared by the tasks, readers and listeners here; it is reused across
	 * sessions and attached to each new SessionController in handleServerResponse.
	 */
	EventSink eventQueue = new EventSink();

	private Settings settings = new Settings();

	TimerTask sessionTimerTask;

	Timer sessionTimer;

	/**
	 * Public listeners told about session and auto-update changes; addSessionListener keeps out
	 * duplicates.
	 */
	private List<SessionStateListener> sessionStateListeners = new ArrayList<SessionStateListener>();

	/**
	 * Null until the first server reply creates it; until then cached options and the tester id
	 * come straight from the app's private preferences file.
	 */
	SessionStore sessionStore;

	/**
	 * Holds a screenshot callback set before a ScreenshotTask exists; installHooks hands it to the
	 * new task once and clears it.
	 */
	private Runnable pendingCompletionListener;

	// session variables
	private long sessionStartTime = 0l;
	/**
	 * The current session; replaced by a new instance in stopSession and used as the monitor for
	 * stopSession, the log reader switch and screenshot setup.
	 */
	private SessionController currentSession = new SessionController();
	/**
	 * Null until applyOptions first runs, which is why the lifecycle callbacks copy it and check
	 * for null before use.
	 */
	private OptionsReader sessionConfig;
	private CrashReportSender crashReportSender;
	LogReaderBase logReader;
	private String currentScreenName = null;
	/**
	 * Set by pauseSession and cleared by resumeSession; while set, resumeAfterPause and
	 * onActivityCreated start nothing.
	 */
	private boolean paused = false;
	/**
	 * Set by pauseManually and cleared only by resumeManually; while set, resumeAfterPause does
	 * nothing and onActivityStarted starts no session, so lifecycle resumes cannot undo a manual
	 * pause.
	 */
	private boolean manuallyPaused = false;
	private SystemServices systemServices;
	private SensorTask sensorMonitor;
	private AudioRecorder audioRecorder;
	private LocationTask locationTracker;
	private ListenerTimerTask metricsCollector;
	/**
	 * Starts as a no-op control so pauseHooks and resumeHooks can be called before ViewCaptureTask
	 * has hooked any view.
	 */
	private EventRecordingCallback.RecordingControl viewTracker = EventRecordingCallback.noOpControl;
	private ScreenshotTask screenshotTask;
	private final LastSessionCrashTracker crashTracker;
	/**
	 * Identity and attributes of the user; also registered as a session listener in the
	 * constructor.
	 */
	final UserData userData;
	private Context appContext;
	private String appToken;
	private String sessionUrl;
	LastScreenshotSender lastScreenshotSender = null;

	/**
	 * Guard against overlapping start requests: cleared when startNewSession or restartSession
	 * sends one, set again by the HttpCallback's onFinish, by a fail reply, and by the lifecycle
	 * callbacks just before they start a session.
	 */
	boolean canStartSession = true;

	/**
	 * Prefers the SessionStore from the last ok or fail reply; before one exists it reads the
	 * saved options string, giving null when none was saved, which applyOptions treats as no
	 * options.
	 */
	private String loadCachedOptions(Context context) {
		if (sessionStore != null)
			return sessionStore.getOptions();

		return context.getApplicationContext()
				.getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE).getString("options", null);
	}

	/**
	 * Same fallback as loadCachedOptions; 0 means no tester id is stored, and getTesterId then
	 * sends null.
	 */
	private int loadStoredTesterId(Context context) {
		if (sessionStore != null)
			return sessionStore.getTesterId();

		return context.getApplicationContext()
				.getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE).getInt("testerId", 0);
	}


	/**
	 * Re-sends a start request after an auto-update outcome. Unlike startNewSession it does not
	 * reset the start time, helpers or options, so the request carries the original
	 * sessionStartTime, plus an option telling the server to skip the update. The AutoUpdateEvent
	 * is queued after the request is sent.
	 */
	private void restartSession(final int autoUpdateStatus) {

		if (!canStartSession) {
			logVerbose("Can't call more than 1 startSession in parallel");
			return;
		}

		// Released by the HttpCallback's onFinish once this request completes.
		canStartSession = false;

		logVerbose("Restarting Session With No Upgrade");

		// build request
		final HttpParams request = new HttpParams(this.buildRequestParams());

		request.put(Sanitizer.PARAM_START_TIME, String.valueOf(sessionStartTime));

		request.put(Sanitizer.PARAM_DEVICE_DATA, sessionContext.getMetadata().toString());

		request.put(Sanitizer.DEVICE_ID, PackageInfoUtils.getSignatureHash(appContext));

		request.put("wifi", NetworkUtils.isWifiEnabled() ? "on" : "off");

		request.put("identity", userData.buildIdentifyRequest());

		// The literal uses single quotes, which org.json accepts; if parsing failed, the empty
		// catch would send the request without options.
		try {
			request.put("options", new JSONObject("{'ignore-auto-update':true}").toString());
		} catch (JSONException e) {
		}

		httpClient.startSession(request, httpCallback);

		final EventSink eventQueue = this.eventQueue;

		if (eventQueue != null)
			eventQueue.add(new AutoUpdateEvent(autoUpdateStatus));

	}


	/**
	 * Turns lines from the active log reader into events, keeping per-listener state so lines from
	 * the same millisecond get distinct times. It is also the callback a LogcatReader receives
	 * when the file reader ends.
	 */
	class LogEventListener implements LogReaderCallbacks {

		long lastTimestamp = 0l;
		int duplicateCount = 0;
		LogNoiseFilter eventFilter = new LogNoiseFilter();

		LogEventListener() {
		}


		/**
		 * Order matters: secure-view tag lines are consumed first, then the built-in noise filter
		 * and the optional user filter run, then lines older than the session start are dropped.
		 * Every exception, such as a non-numeric view id or an encoding error, is swallowed so one
		 * bad line never stops the reader.
		 */
		@Override
		public void onEntry(long timestamp, String level, String tag, String message) {

			try {
				if (SECURE_VIEW_ID_TAG.equals(tag)) {
					secureViewRegistry.addHiddenId(Integer.valueOf(message));
					return;
				}

				if (!eventFilter.accept(level, tag, message))
					return;

				if (logEventFilter != null)
					if (!logEventFilter.accept(level, tag, message))
						return;

				final long sessionStart = sessionContext.getStartTime();

				if (timestamp < sessionStart) // can't have a timestamp before session start
					return;

				// Seconds since the session start, nudged by computeTimestamp when two lines share
				// a millisecond.
				double relativeTime = computeTimestamp(timestamp, sessionStart);

				// With a public key set, only the message text is encrypted, as UTF-8 bytes; level
				// and tag stay readable.
				if (encryptor != null)
					eventQueue.add(new EncryptedLogEvent(relativeTime, level, tag,
							encryptor.encrypt(message.getBytes("UTF-8"))));
				else
					eventQueue.add(new LogEvent(relativeTime, level, tag,
							message));

			} catch (Throwable e) {
			}
		}

		/**
		 * Converts to microseconds and bumps duplicates by one microsecond each. For example, with
		 * the session start at 10000 ms, three lines at 10002 ms give 2000, 2001 and 2002
		 * microseconds, that is 0.002, 0.002001 and 0.002002 seconds. lastTimestamp keeps the
		 * unbumped value so later duplicates still match, and a new millisecond resets the count.
		 */
		double computeTimestamp(long timestamp, long sessionStart) {
			// get time in microsecond from session start
			long timestampInMicro = (timestamp - sessionStart) * 1000;
			if (lastTimestamp == timestampInMicro) {
				duplicateCount = duplicateCount + 1;
				timestampInMicro += duplicateCount;
			} else {
				duplicateCount = 0;
				lastTimestamp = timestampInMicro;
			}

			double microsToSeconds = 1000000.0;
			return timestampInMicro / microsToSeconds;
		}

		/**
		 * Called when a reader stops producing lines. When the file reader ends, a LogcatReader
		 * takes over with this same callback; when logcat itself ends, event code 3 is queued and
		 * flushed at once.
		 */
		@Override
		public void onEnd() {

			// Locks on the current SessionController instance. stopSession replaces currentSession, so a
			// later caller may lock a different object than this one.
			synchronized (currentSession) {
				if (logReader instanceof LogFileReader) { // this is the FileReader
					if (currentSession == null) {
						logVerbose("Don't start LogcatReader, there is no session!");
						return;
					}

					logVerbose("LogFileReader fail, start LogcatReader");
					logReader.requestStop();
					logReader = new LogcatReader(this);
					logReader.start();
					logVerbose("Started a new log reader " + logReader);
				} else {
					// LogcatReader started, but failed for some reason
					eventQueue.addEvent(3);
					eventQueue.flush();
				}
			}
		}
	}

	/**
	 * Nulls sessionTimer after cancelling it; the task reference is left in place, as
	 * TimerTask.cancel may be called repeatedly.
	 */
	final void cancelTimers() {
		if (sessionTimerTask != null)
			sessionTimerTask.cancel();

		if (sessionTimer != null) {
			sessionTimer.cancel();
			sessionTimer = null;
		}
	}

	/**
	 * Runs each second from installHooks and installs the recording callback on every current root
	 * view, so windows opened later are picked up. viewTracker ends up holding the control for the
	 * last view in the array, which pauseHooks and resumeHooks act on; if the metrics collector is
	 * paused, each new control is paused straight away to match.
	 */
	private class ViewCaptureTask extends TimerTask {

		@Override
		public void run() {
			View[] views = WindowHelper.getRootViews();

			if (views == null)
				return;

			for (View v : views) {
				viewTracker = EventRecordingCallback.install(v, eventQueue, sessionConfig, secureViewRegistry);

				if (metricsCollector.isPaused()) {
					viewTracker.pause();
				}
			}
		}
	}

	/**
	 * Scheduled every minute; queues an event of type 0 and flushes, so queued events are sent
	 * even when nothing else triggers a flush.
	 */
	private class HeartbeatTask extends TimerTask {
		@Override
		public void run() {

			if (eventQueue != null) {
				eventQueue.add(new Event(0));
				eventQueue.flush();
			}
		}
	}

	/**
	 * Scheduled five seconds after hooks are installed; reinstalls the crash handler with a trace
	 * path keyed to the session id, whereas startNewSession installed it with a null id before the
	 * reply.
	 */
	private class CrashReportTask extends TimerTask {
		@Override
		public void run() {
			CrashHandler.install(SessionManager.this, StackTraceStore.buildTraceFilePath(sessionContext.getFilesDirPath(), currentSession.getSessionId()));
		}
	}

	/**
	 * Scheduled once, after the session length cap. With a cap of 90500 ms it logs 90.0 seconds
	 * and passes 90 to listeners. It takes one last metrics sample, removes every metrics listener
	 * so later ticks record nothing, then stops the session.
	 */
	private class SessionLengthTask extends TimerTask {
		@Override
		public void run() {
			logVerbose("Session is longer than limit of " + Math.floor(sessionConfig.getSessionLengthCap() / 1000.0) + " seconds");

			for (SessionStateListener listener : sessionStateListeners)
				listener.onSessionLengthReached(sessionConfig.getSessionLengthCap() / 1000L);

			eventQueue.add(new SessionLengthEvent());

			metricsCollector.run();
			metricsCollector.clearListeners();

			stopSession();
		}
	}

	/**
	 * Ends the session and detaches everything tied to it. The session URL is read before
	 * currentSession is replaced, because getSessionUrl reads it from that object;
	 * resumeAfterPause later passes it to startNewSession as the previous URL. Closing the queue,
	 * stopping the screenshot task and log reader, and cancelling timers all happen under the
	 * lock.
	 */
	final void stopSession() {

		synchronized (currentSession) {

			sessionListeners.notifySessionStopped();

			// change this session url
			sessionUrl = getSessionUrl();

			logVerbose("Stop session: " + sessionUrl);

			// replace session
			currentSession.stop();
			// The replacement SessionController is built from the ended one. After this, currentSession is a
			// different object, which other locks and the encryption check rely on.
			currentSession = new SessionController(currentSession);

			// flush everything in queue
			if (eventQueue != null)
				eventQueue.close();

			if (screenshotTask != null) {
				screenshotTask.stop();
				screenshotTask = null;
			}

			if (logReader != null) {
				logReader.requestStop();
				logReader = null;
			}

			cancelTimers();

			for (SessionStateListener listener : sessionStateListeners) {
				listener.onSessionStopped();
			}
		}
	}

	/**
	 * Rebuilds the shake feedback handler, first stopping any previous one so two never listen at
	 * once. Needs systemServices, which startNewSession, checkDistribution or initialize creates.
	 * Options default to a plain builder result when none were set; the verifier may stay null.
	 */
	private void initFeedbackForm() {

		if (feedbackManager != null) {
			releaseFeedbackForm();
			feedbackManager = null;
		}

		feedbackManager = new ResumeHandler(lifecycleCallbacks, sessionContext, appContext, systemServices.sensorManager);

		if (feedbackOptions == null)
			feedbackOptions = new FeedbackOptions.Builder().build();

		feedbackManager.setFeedbackOptions(feedbackOptions);
		feedbackManager.setFeedbackVerifier(feedbackVerifier);

		updateFeedbackVisibility();
	}

	private void releaseFeedbackForm() {
		if (feedbackManager != null)
			feedbackManager.stopListening();
	}

	/**
	 * Starts shake listening when allowed, and the local enableFeedbackForm setting wins over the
	 * server option. For example, a setting of shake|x splits into shake and x and so enables
	 * listening, while a setting without shake keeps it off even if the server enables it. Nothing
	 * here stops listening; releaseFeedbackForm does that.
	 */
	private void updateFeedbackVisibility() {
		if (feedbackManager == null || sessionConfig == null)
			return;

		final String enableFeedbackForm = settings.getString("enableFeedbackForm", null);

		if (enableFeedbackForm == null) {
			if (sessionConfig.isShakeForFeedback())
				feedbackManager.startListening();
		} else {
			// parse enableFeedbackForm options separated by "|"
			List<String> feedbackOptionsList = Arrays.asList(enableFeedbackForm.trim().split("\\|"));
			if (feedbackOptionsList.contains("shake"))
				feedbackManager.startListening();
		}
	}


	/**
	 * Lifecycle pause: hooks keep running when the options ask for background recording, but the
	 * feedback handler and screenshots are paused either way.
	 */
	final void pauseSession() {
		paused = true;


		if (sessionConfig != null && !sessionConfig.isRecordOnBackground()) {
			pauseHooks();
		}

		releaseFeedbackForm();

		pauseScreenshots();
	}

	final void resumeSession() {
		paused = false;
		resumeAfterPause();
	}

	/**
	 * Manual pause: unlike pauseSession, it pauses hooks regardless of the background recording
	 * option.
	 */
	private void suspendSession() {
		releaseFeedbackForm();
		pauseHooks();
		pauseScreenshots();
	}

	/**
	 * Common resume path, which needs both pause flags clear. If the session has stopped or passed
	 * its length cap, it starts a new one with the URL saved by stopSession, provided a token and
	 * context were given and no auto-update dialog or activity is showing.
	 */
	private void resumeAfterPause() {
		if (manuallyPaused)
			return;

		if (paused)
			return;

		final Activity activity = lifecycleCallbacks.getCurrentActivity();

		if (!sessionContext.isSessionActive()) {
			if (appToken != null && appContext != null && !autoUpdateManager.isDialogShowing() && !isAutoUpdateActivity(activity)) {
				// start a new session
				startNewSession(appContext, sessionUrl);
			}
		}

		updateFeedbackVisibility();
		resumeHooks();
		resumeScreenshots();
	}

	/**
	 * logReader is null when logcat recording is off or the session stopped; metricsCollector is
	 * expected to exist, which startNewSession ensures.
	 */
	private void pauseHooks() {
		if (logReader != null)
			logReader.pause();
		metricsCollector.pause();
		viewTracker.pause();
	}

	private void resumeHooks() {
		if (logReader != null)
			logReader.resumeReading();
		metricsCollector.resume();
		viewTracker.resume();
	}

	private void pauseScreenshots() {
		if (screenshotTask != null)
			screenshotTask.setPaused(true);
	}

	private void resumeScreenshots() {
		if (screenshotTask != null)
			screenshotTask.setPaused(false);
	}

	/**
	 * Parses the start reply. A fail status with code 107 is treated as a bad app token and
	 * returns here; onFinish still resets canStartSession. On fail, listeners hear
	 * onSessionFailed, then code 101 shows the auto-update, code 122 stores a new endpoint and
	 * retries, and other codes keep the returned options without a session. Any parse error, such
	 * as a missing status key, is logged and dropped.
	 */
	private void handleServerResponse(String response) {
		logVerbose("Received server response");

		try {
			JSONObject jsonObj = new JSONObject(response);
			String responseStatus = jsonObj.getString("status");

			// Checking if this is invalid token. This error is for app token only.
			if (responseStatus != null && (responseStatus.equals("fail") && jsonObj.optInt("code", 0) == 107)) {
				Log.e(Constants.LOG_TAG,
						"Failed to initialize LanviZa, this is probably the wrong SDK App Token. Please use the token from https://app.lanviza.com/settings/#app-token and referer to the documentation for more information");
				return;
			}

			if (responseStatus != null && responseStatus.equals("ok")) {

				// getString throws if either key is missing, which skips the rest of the ok path.
				final String sessionToken = jsonObj.getString("sessionToken");
				final String endpointAddress = jsonObj.getString("endpointAddress");

				// session token and server address has been acquired
				currentSession.start(sessionToken, httpFactory, endpointAddress);

				// Built from the reply, so loadCachedOptions and the tester id read from it from
				// now on.
				sessionStore = new SessionStore(appContext, jsonObj, serverUrl);

				applyOptions(sessionStore.getOptions());

				// if the builds did not match, mark it in events
				int previousBuildId = sessionStore.getStoredBuildId();
				// -1 means no build id was stored before; only a change queues event code 15 and
				// saves the new id, so when nothing was stored this branch saves nothing.
				if (previousBuildId != -1 && previousBuildId != sessionStore.getBuildId()) {
					eventQueue.addEvent(15, "previousBuildId", previousBuildId);
					sessionStore.saveBuildId(sessionStore.getBuildId());
				}

				// Optional; the stored credentials supply the tester id that later start requests
				// send.
				if (jsonObj.has("credentials")) {
					final JSONObject jsonCredentials = jsonObj.getJSONObject("credentials");

					int testerId = jsonCredentials.getInt("testerId");
					String secret = jsonCredentials.getString("secret");

					sessionStore.saveCredentials(testerId, secret);
				}

				// attach the session to the event queue
				eventQueue.start(currentSession);

				// write session details
				eventQueue.setApiClient(currentSession.getClient());

				// accept events for this session and start the upload thread
				eventQueue.setEnabled(true);
				// The queue is attached to the session, given its client and enabled before the
				// upload thread starts and the flush runs, so events held since startNewSession go
				// out with this session.
				eventQueue.startThread();

				eventQueue.flush();

				final String serviceName = ProcessUtils.getServiceClassName(appContext);

				// Reports the end of the session recorded last time under this service class name,
				// then records the current session under the same name.
				String previousSessionToken = sessionStore.popPreviousSessionToken(serviceName);

				if (previousSessionToken != null)
					sessionStore.reportSessionEnd(previousSessionToken);

				sessionStore.savePreviousSessionToken(currentSession.getSessionId(), serviceName);

				if (jsonObj.has("sessionUrl"))
					currentSession.setSessionUrl(jsonObj.getString("sessionUrl"));

				// Overrides backgroundTimeout with the server's value when present.
				if (jsonObj.has("backgroundTimeUntilStopSession"))
					backgroundTimeout = jsonObj.getInt("backgroundTimeUntilStopSession");

				sessionListeners.notifyEvent(appContext, jsonObj);

				// install hooks and timers
				installHooks();

				// Listeners hear of the start only after the hooks are in place, together with the
				// news that no update is pending.
				for (SessionStateListener listener : sessionStateListeners) {
					listener.onSessionStarted(getSessionUrl());
					listener.onNoAutoUpdateAvailable();
				}

				// Best-effort reflection call whose failures are ignored.
				reportToNewRelic();

			} else if (responseStatus != null && responseStatus.equals("fail")) {
				// A fail reply ends this attempt, so another start may be sent.
				canStartSession = true;

				int failCode = jsonObj.getInt("code");

				for (SessionStateListener listener : sessionStateListeners) {
					listener.onSessionFailed();
				}

				// Code 101 is the update case handled below, so only other codes report that no
				// update is available.
				if (failCode != 101) {
					for (SessionStateListener listener : sessionStateListeners) {
						listener.onNoAutoUpdateAvailable();
					}
				}


				switch (failCode) {

					case 101:
						// The controller gets the current activity and background state to decide
						// on showing the prompt; listeners then receive the upgrade URL.
						autoUpdateManager.parseUpdateInfo(jsonObj);
						autoUpdateManager.checkAndShow(lifecycleCallbacks.getCurrentActivity(), lifecycleCallbacks.isInBackground());

						for (SessionStateListener listener : sessionStateListeners) {
							listener.onAutoUpdateAvailable((autoUpdateManager.getUpgradeUrl()));
						}

						break;

					// Stores the endpoint and optional expiry from the reply, points serverUrl and
					// httpClient at the resolved URL, then sends a new start request;
					// canStartSession was already reset above, so that request is not refused.
					case 122:

						String endpoint = jsonObj.getString(Sanitizer.RESPONSE_ENDPOINT);
						String endpointExpires = jsonObj.optString(Sanitizer.RESPONSE_ENDPOINT_EXPIRES, null);

						this.saveEndpoint(this.appContext, endpoint, endpointExpires);

						this.setServerUrl(this.resolveServerUrl(this.appContext, this.serverUrl));
						this.onContextChanged(this.appContext);

						break;

					default:
						// No session starts, but the options sent with the failure are stored and
						// applied, and the feedback handler is rebuilt so it follows them.
						sessionStore = new SessionStore(appContext, jsonObj, serverUrl);

						applyOptions(sessionStore.getOptions());

						initFeedbackForm();

						logVerbose("Start session fail (code: " + failCode + ")");

						break;
				}

			} else {
				logVerbose("Can't start session");
			}
		} catch (Throwable t) {
			logError("Throwable", t);
		}
	}

	/**
	 * Looks up an optional monitoring agent class by reflection and, if present, sets an attribute
	 * holding the session URL; any failure, including the class being absent, is ignored.
	 */
	private void reportToNewRelic() {
		try {
			Class<?> newRelicClass = Class.forName("com.newrelic.agent.android.NewRelic");
			Method method = newRelicClass.getMethod("setAttribute", String.class, String.class);
			method.invoke(null, "LanviZa URL", getSessionUrl());
		} catch (Throwable e) {
			// ignore
		}
	}


	/**
	 * Options arrive as one comma-separated string, so a,b yields two entries and null yields
	 * none. The parsed reader replaces sessionConfig and is also handed to the queue.
	 */
	private void applyOptions(String optionString) {
		String[] options = {};
		if (optionString != null)
			options = optionString.split(",");

		sessionConfig = new OptionsParser(appContext, settings).parse(options);

		eventQueue.setOptions(sessionConfig);
	}

	/**
	 * Installs the session's recording hooks on the session Timer. metricsCollector is a
	 * TimerTask, and java.util.Timer rejects a task that was already scheduled, so this relies on
	 * startNewSession creating a fresh one for each session. Which tasks join it depends on
	 * options and permissions; device state and network tasks are added whenever hooks are
	 * installed.
	 */
	private void installHooks() {
		logVerbose("Installing hooks");

		// The timer belongs to the session and is null until SessionController.start has run, so hooks are
		// never installed without a started session.
		final Timer timer = currentSession.getTimer();

		if (timer == null) {
			logVerbose("Can't install hooks, there is no valid session");
			return;
		}

		// Native crashes are written to a trace file named from the session id.
		CrashHandler.reinstallNativeHandler(StackTraceStore.buildTraceFilePath(sessionContext.getFilesDirPath(), currentSession.getSessionId()), currentSession.getSessionId());

		// The file reader is used when the log device file exists, otherwise the logcat reader;
		// both report to logReaderCallbacks.
		if (sessionConfig.isLogcatEnabled()) {
			// log monitor
			if (isLogcatAvailable())
				logReader = new LogFileReader(logReaderCallbacks);
			else
				logReader = new LogcatReader(logReaderCallbacks);
			logReader.start();
		}

		// task to fetch view info
		if (sessionConfig.isViewTreeRecorded()) {
			metricsCollector.addListener(new ViewInfoTask(eventQueue));
		}

		// add sensor monitor to tasks
		if (sessionConfig.isVideoEnabled()) {
			// Kept in a field so screenshot uploads can feed orientation into it.
			sensorMonitor = new SensorTask(eventQueue);
			metricsCollector.addListener(sensorMonitor);
		}


		// add memory
		if (sessionConfig.isMemoryEnabled()) {
			metricsCollector.addListener(new MemoryTask(eventQueue, systemServices.activityManager));
		}

		// add phone state monitor to tasks
		if (sessionConfig.isPhoneSignalEnabled()) {
			// ask and register for telephony info
			if (hasPermission(appContext, "android.permission.READ_PHONE_STATE")) {
				// Without the permission, event code 10 is queued instead of adding a task; the
				// wifi branch below does the same with code 9.
				metricsCollector.addListener(new PhoneStateTask(eventQueue, systemServices.telephonyManager));
			} else {
				eventQueue.addEvent(10);
			}
		}

		// Rebuilt here, after the server's options were applied, so shake listening follows them.
		initFeedbackForm();

		// add wifi info
		if (sessionConfig.isWifiEnabled()) {
			if (hasPermission(appContext, "android.permission.ACCESS_WIFI_STATE")) {
				metricsCollector.addListener(new WifiTask(eventQueue, NetworkUtils.getWifiManager()));
			} else {
				eventQueue.addEvent(9);
			}
		}

		// add user App usage info
		if (sessionConfig.isCpuEnabled()) {
			metricsCollector.addListener(new AppUsageTask(eventQueue, sessionContext));
		}

		metricsCollector.addListener(new DeviceStateTask(eventQueue));
		metricsCollector.addListener(new NetworkTask(eventQueue, systemServices.connectivityManager));

		// Periods: metrics and view capture every second, heartbeat every minute, screenshots
		// every 250 ms; the crash task and the length cap run once.
		timer.schedule(metricsCollector, 0L, DateUtils.SECOND_IN_MILLIS); // once a second

		// view capture every 1 second
		timer.schedule(new ViewCaptureTask(), 0, DateUtils.SECOND_IN_MILLIS);

		// send heart beat every 1 minute
		timer.schedule(new HeartbeatTask(), 0, DateUtils.MINUTE_IN_MILLIS);

		// The crash task is skipped only when the enableCrashReporter setting is false; it
		// defaults to true.
		if (settings.getBoolean("enableCrashReporter", true)) {
			// send pending crashes after 5 seconds
			timer.schedule(new CrashReportTask(), 5 * DateUtils.SECOND_IN_MILLIS);
		}

		// Runs under the session lock, and any earlier screenshot task is stopped before its
		// replacement is created.
		if (sessionConfig != null && sessionConfig.isVideoEnabled()) {
			synchronized (currentSession) {
				if (screenshotTask != null)
					screenshotTask.stop();

				screenshotTask = new ScreenshotTask(eventQueue, sessionConfig, sessionContext, lifecycleCallbacks, new ScreenshotTask.UploadListener() {

					// Screenshot upload failures and successes toggle the session's data network
					// state.
					@Override
					public void onReset() {
						SessionManager.this.onDataNetworkLost();
					}

					// A capture that ScreenshotTask reports as too slow cancels the task for the
					// rest of the session and queues event code 11.
					@Override
					public void onDuration(long elapsed) {
						Log.d(Constants.LOG_TAG, "Screenshot took " + elapsed + " Millis, ScreenshotTask is aborted!");
						screenshotTask.cancel();
						eventQueue.addEvent(11);
					}

					// Also records the device orientation reported with the upload, when the
					// sensor task exists.
					@Override
					public void onUploaded(int deviceOrientation) {
						if (sensorMonitor != null) {
							sensorMonitor.record(SensorTask.KIND_ORIENTATION, deviceOrientation);
						}
						SessionManager.this.onDataNetworkRestored();
					}
				});

				// Screenshots use the same encryptor as log events; null means unencrypted.
				screenshotTask.setEncryptor(encryptor);

				if (pendingCompletionListener != null) {
					screenshotTask.setCompletionListener(pendingCompletionListener);
					pendingCompletionListener = null;
				}

				// Starts immediately and repeats every 250 ms, four times a second.
				timer.schedule(screenshotTask, 0, 250);
			}
		}

		// set a timer that will stop the session when it reaches its length limit
		if (sessionConfig.getSessionLengthCap() != -1)
			timer.schedule(new SessionLengthTask(), sessionConfig.getSessionLengthCap());
	}

	/**
	 * A null context counts as not granted.
	 */
	private boolean hasPermission(Context context, String permission) {
		if (context == null) {
			logVerbose("Can't check if " + permission + " exist, context is null");
			return false;
		}
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	// this will be called in case the device went offline or online
	private void onDataNetworkRestored() {
		// Only a change from disabled to enabled queues an event, so repeated calls add nothing;
		// the flush sends what was held while offline.
		if (sessionContext.isSessionActive()) {
			if (!currentSession.isEnabled()) {
				currentSession.setEnabled(true);

				Map<String, String> data = new HashMap<String, String>(2);

				data.put("data", "true");

				eventQueue.add(new Event(15, data));

				Log.d(Constants.LOG_TAG, "Data network is available again");

				eventQueue.flush();
			}
		}
	}

	/**
	 * Mirrors onDataNetworkRestored but without a flush, as the connection was just reported lost.
	 */
	private void onDataNetworkLost() {
		if (sessionContext.isSessionActive()) {
			if (currentSession.isEnabled()) {
				currentSession.setEnabled(false);

				Map<String, String> data = new HashMap<String, String>(2);

				data.put("data", "false");

				eventQueue.add(new Event(15, data));

				Log.d(Constants.LOG_TAG, "Data network is unavailable");
			}
		}
	}


	// this will build request params assoc_array
	private Map<String, String> buildRequestParams() {

		// Common fields for start, restart, feedback and crash requests. Needs appContext and
		// systemServices, because the app label and target SDK are read through the package
		// manager.
		Map<String, String> params = new HashMap<String, String>();

		// start session params
		params.put(Sanitizer.APP_TOKEN_KEY, appToken);
		params.put(Sanitizer.SDK_VERSION_KEY, "BUILD_VERSION_TO_REPLACE" + "-" + "SDK_VERSION_TO_REPLACE");
		params.put(Sanitizer.API_VERSION_KEY, String.valueOf(2));

		params.put("platform", sessionContext.getPlatform());
		params.put("bundleVersion", sessionContext.getVersionCode());
		params.put("bundleShortVersion", sessionContext.getVersionName());
		params.put("bundleDisplayName", sessionContext.getAppLabel());
		params.put("bundleIdentifier", sessionContext.getAppPackage());
		// Null when no tester id is stored; HashMap accepts the null value.
		params.put("testerId", sessionContext.getTesterId());
		// 1 when ProcessUtils.isServiceRunning reports true, else 0.
		params.put("isService", ProcessUtils.isServiceRunning(appContext) ? "1" : "0");

		String packageName = PackageInfoUtils.getPackageName(appContext);
		params.put("targetSdkVersion", String.valueOf(PackageInfoUtils.getTargetSdkVersion(systemServices.packageManager, packageName)));

		// Detected SDKs go out as one comma-joined string.
		params.put(Sanitizer.FRAMEWORKS, TextUtils.join(",", this.installedFrameworks.getDetectedSdks()));

		return params;
	}

	static void logVerbose(String message) {
		Log.v(Constants.LOG_TAG, message);
	}

	private static void logError(String message, Throwable e) {
		Log.e(Constants.LOG_TAG, message, e);
	}

	/**
	 * When this log device file exists, installHooks chooses the file reader; otherwise logcat is
	 * read.
	 */
	private static boolean isLogcatAvailable() {
		return new File("/dev/log/main").exists();
	}

	private String normalizeServerUrl(String url) {
		if (url.startsWith("http://")) {
			url = "https://" + url.substring("http://".length());
		} else if (!url.contains("https")) {
			url = "https://" + url;
		}

		if (!url.endsWith("/")) {
			url += "/";
		}

		if (!url.contains("services")) {
			url += "services/";
		}

		return url;
	}

	/**
	 * Reads the field once so the check and the call use the same handler.
	 */
	private void flushFeedbackEvents() {
		final ResumeHandler handler = this.feedbackManager;
		if (handler != null)
			handler.flush();
	}

	/**
	 * Hidden views go into the registry that the view recorder and screenshots read through
	 * sessionContext.getHiddenViews.
	 */
	public void markViewSecure(View view) {
		secureViewRegistry.hide(view);
	}

	/**
	 * Same registry as markViewSecure, keyed by id; log lines tagged with SECURE_VIEW_ID_TAG feed
	 * it the same way.
	 */
	public void markViewSecureId(Integer viewId) {
		secureViewRegistry.addHiddenId(viewId);
	}

	/**
	 * System services looked up from one context; rebuilt by startNewSession and
	 * checkDistribution, and built by initialize only when missing.
	 */
	private class SystemServices {
		private final PackageManager packageManager;
		private final ActivityManager activityManager;
		private final TelephonyManager telephonyManager;
		private final SensorManager sensorManager;
		private final LocationManager locationManager;
		private final WifiManager wifiManager;
		private final ConnectivityManager connectivityManager;

		public SystemServices(Context context) {
			packageManager = context.getPackageManager();
			activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
	}

	/**
	 * Runs after every field initializer, including sessionContext and sessionListeners declared
	 * further down, so both exist here. The listeners registered below get start, stop, crash,
	 * message, file and offline notifications through sessionListeners.
	 */
	public SessionManager() {
		// Events queued before the first start, such as a key exchange, are kept for its session.
		eventQueue.setEnabled(true);
		installedFrameworks = new SdkDetector();
		secureViewRegistry = new HiddenViews();
		lastScreenshotSender = new LastScreenshotSender(sessionContext);

		sessionListeners.addListener(lastScreenshotSender);

		userData = new UserData(sessionContext);
		crashTracker = new LastSessionCrashTracker();

		sessionListeners.addListener(userData);
		sessionListeners.addListener(crashTracker);
		sessionListeners.addListener(new BatteryMonitor(sessionContext));
		sessionListeners.addListener(new ErrorReporter(sessionContext));
		sessionListeners.addListener(new FileUploader(sessionContext));
		sessionListeners.addListener(new BuildInfoSender(sessionContext));
	}

	private HiddenViews secureViewRegistry;
	private final SdkDetector installedFrameworks;

	/**
	 * Works only while a session is active. Times are epoch milliseconds: responseTime is end
	 * minus start, and the event time is whole seconds from the session start by integer division,
	 * so a call starting 4500 ms in is stamped 4. errorCode is fixed at -1 and the reason goes in
	 * errorMessage.
	 */
	public void addNetworkEvent(URI url, String method, int result, long start, long end, long sent, long received, String reason) {

		if (!sessionContext.isSessionActive()) {
			Log.d(Constants.LOG_TAG, "networkEvent can't be added, try to call LanviZa.begin() before");
			return;
		}

		Map<String, String> values = new HashMap<String, String>(2);
		values.put("errorCode", "-1");
		values.put("errorMessage", reason);
		values.put("host", url.getHost());
		values.put("method", method);
		values.put("received", String.valueOf(received));
		values.put("responseCode", String.valueOf(result));
		values.put("responseTime", String.valueOf(end - start));
		values.put("sent", String.valueOf(sent));
		values.put("url", url.toString());

		Event networkEvent = new Event(24, values);
		networkEvent.setTimestamp((start - sessionStartTime) / 1000);

		eventQueue.add(networkEvent);
	}

	/**
	 * Current shake feedback handler; replaced by initFeedbackForm and null until it first runs.
	 */
	ResumeHandler feedbackManager;

	private FeedbackVerifier feedbackVerifier;

	private FeedbackOptions feedbackOptions;

	private LanviZa.LogEventFilter logEventFilter = null;

	/**
	 * Records method trace events; startNewSession attaches it to the event queue.
	 */
	private final MethodRecorder methodRecorder = new MethodRecorder();

	/**
	 * Created once by beginWithOptions; it also supplies the current activity and background state
	 * used for auto-update and screenshots.
	 */
	ActivityTracker lifecycleCallbacks;

	/**
	 * One listener shared across readers, so the duplicate-millisecond counter carries over when
	 * onEnd swaps in a LogcatReader.
	 */
	final LogReaderCallbacks logReaderCallbacks = new LogEventListener();

	/**
	 * Opens the feedback form directly, as a shake would; does nothing before initFeedbackForm has
	 * run.
	 */
	public void showFeedbackForm() {
		ResumeHandler handler = this.feedbackManager;
		if (handler != null)
			handler.onShakeDirect();
	}

	public void addTraceEvent(String methodName) {
		methodRecorder.record(methodName);
	}

	public boolean didLastSessionCrash(Context context) {
		return crashTracker.didLastSessionCrash(context);
	}

	/**
	 * This and the recording, tag, metric, sampling and capture calls below only forward to
	 * Settings.
	 */
	public void startRecording() {
		settings.startRecording();
	}

	public void stopRecording() {
		settings.stopRecording();
	}

	public void setUserTag(String tag) {
		settings.setUserTag(tag);
	}

	public void removeUserTag(String tag) {
		settings.removeUserTag(tag);
	}

	public void addMetric(String name, String value, float threshold) {
		settings.addMetric(name, value, threshold);
	}

	public void resumeCapture() {
		settings.resumeCapture();
	}

	public void clearUserTag(String tag) {
		settings.clearUserTag(tag);
	}

	public void clearTags() {
		settings.clearTags();
	}

	public void setSampleRate(float rate) {
		settings.setSampleRate(rate);
	}

	public void startCapture() {
		settings.startCapture();
	}

	/**
	 * Checks distribution status without starting a session. As a side effect it stores the
	 * application context and system services, and it uses a client built for the resolved
	 * endpoint rather than httpClient.
	 */
	public void checkDistribution(Context context, String token, final DistributionStatusListener listener) {
		if (context == null) {
			Log.e(Constants.LOG_TAG, "Context cannot be null");
			return;
		}

		this.appContext = context.getApplicationContext();
		systemServices = new SystemServices(this.appContext);

		String endpoint = this.resolveServerUrl(context, this.serverUrl);
		ApiClient client = this.httpFactory.create(endpoint);

		new DistributionChecker(sessionContext, client).checkStatus(token, listener);
	}

	/**
	 * Fans start, stop, crash, message, file, offline and data notifications out to the listeners
	 * registered in the constructor.
	 */
	ListenerDispatcher sessionListeners = new ListenerDispatcher();
	/**
	 * Lifecycle hooks that start sessions lazily as activities appear; each one refuses while an
	 * auto-update dialog or its activity is showing.
	 */
	LifecycleListener lifecycleListener = new LifecycleListener() {

		// Returns false when paused or an update is on screen, true otherwise. With no live
		// session, canStartSession is forced true first so startNewSession proceeds even if a
		// request is still marked in flight.
		@Override
		public boolean onActivityCreated(Activity activity) {
			if (paused)
				return false;

			if (autoUpdateManager.isDialogShowing())
				return false;

			if (isAutoUpdateActivity(activity))
				return false;

			if (sessionContext.isSessionActive()) {
				return true;
			}

			canStartSession = true;
			startNewSession(activity, null);

			return true;
		}

		// Like onActivityCreated, but it checks the manual pause flag instead and returns false in
		// every case.
		@Override
		public boolean onActivityStarted(Activity startedActivity) {

			if (manuallyPaused)
				return false;

			if (autoUpdateManager.isDialogShowing())
				return false;

			if (isAutoUpdateActivity(startedActivity))
				return false;

			if (sessionContext.isSessionActive()) {
				return false;
			}

			canStartSession = true;
			startNewSession(startedActivity, null);

			return false;
		}

		// Reverses a lifecycle pause's hook pausing when the options do not record in the
		// background; paused itself stays set until resumeSession clears it.
		@Override
		public void onActivityResumed(Activity activity) {

			final OptionsReader config = sessionConfig;
			if (config != null && paused && !config.isRecordOnBackground()) {
				resumeHooks();
				resumeScreenshots();
				updateFeedbackVisibility();
			}
		}

		// Tracks the activity with TestLogger only when recording in the background.
		@Override
		public void onAppForeground(Activity appActivity) {
			final Activity activity = lifecycleCallbacks.getCurrentActivity();

			if (paused || autoUpdateManager.isDialogShowing() || isAutoUpdateActivity(activity))
				return;

			final OptionsReader config = sessionConfig;
			if (config != null && config.isRecordOnBackground())
				TestLogger.trackActivity(appActivity);
		}
	};

	public void setLogEventFilter(LanviZa.LogEventFilter filter) {
		this.logEventFilter = filter;
	}

	/**
	 * Consecutive equal names queue one event with code 18; a null name never matches the stored
	 * one, so it is queued on each call.
	 */
	public void setCurrentScreen(String screenName) {
		final String currentScreenName = this.currentScreenName;
		if (currentScreenName != null && currentScreenName.equals(screenName)) {
			return;
		}

		this.currentScreenName = screenName;

		final Map<String, String> map = new HashMap<String, String>(2);
		map.put("name", screenName);

		eventQueue.add(new Event(18, map));
	}

	/**
	 * Changes only the factory: httpClient keeps the old factory's client until beginWithOptions
	 * or setServerUrl rebuilds it, while the next session start and sessionContext use the new
	 * one.
	 */
	public void setHttpFactoryOverride(ClientFactory httpFactory) {
		this.httpFactory = httpFactory;
	}

	public void setHttpFactory(ClientFactory factory) {
		this.httpFactory = factory;
		this.httpClient = factory.create(serverUrl);
	}

	public void begin(Context context, String token) {
		beginWithOptions(context, token, null);
	}


	/**
	 * Refused only while a session is active and no start is in flight, and without the INTERNET
	 * permission it returns before anything is set. It then applies options, resolves the
	 * endpoint, rebuilds the client, keeps the token, registers the lifecycle tracker once per
	 * manager (the registration needs API 14) and starts a session.
	 */
	public void beginWithOptions(Context context, String token, Map<String, String> options) {

		if (sessionContext.isSessionActive() && canStartSession) {
			logVerbose("Can't call begin, try calling LanviZa.stop() before");
			return;
		}

		if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
			Log.e(Constants.LOG_TAG, "INTERNET permission is not granted, cannot use SDK");
			return;
		}

		settings.setOptions(options);

		// A stored endpoint that has not expired replaces serverUrl; otherwise serverUrl is kept.
		serverUrl = this.resolveServerUrl(context, serverUrl);
		httpClient = httpFactory.create(serverUrl);

		appToken = token;

		if (lifecycleCallbacks == null) {
			lifecycleCallbacks = new ActivityTracker(context, new BackgroundListener(this), lifecycleListener);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Application app = (Application) context.getApplicationContext();
				app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
			}
		}

		startNewSession(context, null);
	}

	/**
	 * Sends feedback text at once, outside the event queue; the timestamp is float seconds from
	 * the session start, so 2500 ms gives 2.5.
	 */
	public void sendFeedback(String text) {

		final long now = System.currentTimeMillis();
		final float timestamp = (now - sessionStartTime) / 1000f;

		final HttpParams request = new HttpParams(buildRequestParams());

		request.put("sessionToken", currentSession.getSessionId());
		request.put("text", text);
		request.put("timestamp", String.valueOf(timestamp));
		httpClient.sendFeedback(request, new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				Log.v(Constants.LOG_TAG, "Nice! Feedback sent " + result);
			}

			@Override
			public void onFailure(Throwable error, String result) {
				Log.e(Constants.LOG_TAG, "Failed to send user feedback: " + result, error);
			}
		});
	}

	/**
	 * Used only when the options enable GPS and startNewSession has created the tracker; each
	 * update is sent at once.
	 */
	public void onLocationChanged(Location location) {
		if (sessionConfig != null && locationTracker != null && sessionConfig.isGpsEnabled()) {
			locationTracker.setLocation(location);
			locationTracker.send();
		}
	}

	/**
	 * Samples are dropped until startNewSession creates the recorder.
	 */
	public void onAudioSample(AudioSample sample) {
		if (audioRecorder != null) {
			audioRecorder.add(sample);
		}
	}

	/**
	 * Custom event with code 25; unlike setCurrentScreen it queues repeated names and does not
	 * check for an active session.
	 */
	public void addEvent(String name) {
		final HashMap<String, String> map = new HashMap<String, String>(1);
		map.put("name", name);

		eventQueue.add(new Event(25, map));
	}

	public void setUserIdentity(String newIdentity) {
		userData.setCorrelationId(newIdentity);
	}


	public boolean addAttribute(String key, String value) {
		return userData.setAttribute(key, value);
	}

	public void addAttributes(String key, Map<String, Object> attributes) {
		userData.identify(key, attributes);
	}


	public String getSessionUrl() {
		return this.sessionContext.getSessionUrl();
	}


	/**
	 * The end event, code 19, is queued only for a live session; stopSession runs either way.
	 */
	public void stop() {
		if (sessionContext.isSessionActive())
			eventQueue.addEvent(19);

		stopSession();
	}

	/**
	 * Exceptions and messages recorded by the app go to the session listeners, not to the crash
	 * handler.
	 */
	public void recordException(Throwable throwable) {
		sessionListeners.notifyCrash(throwable);
	}

	public void recordMessage(String message) {
		sessionListeners.notifyMessage(message);
	}


	/**
	 * Sends a fresh start request with no previous URL; used after the endpoint changes.
	 */
	void onContextChanged(Context context) {
		startNewSession(context, null);
	}

	// start new session
	void startNewSession(Context context, String previousSessionUrl) {

		// Resets per-session state and sends the start request, refusing while another start is in
		// flight. Events queued from here on wait until the reply attaches a session, or until a
		// connection failure switches the queue to offline mode.
		if (!canStartSession) {
			logVerbose("Can't call more than 1 startSession in parallel");
			return;
		}

		logVerbose("Using LanviZa server endpoint: " + serverUrl);

		// Cleared before any work; the onFinish of httpCallback sets it back.
		canStartSession = false;

		logVerbose("Starting new session, " + this + ", previous session url = " + previousSessionUrl + ". " + "SDK_VERSION_TO_REPLACE");

		// The start time is taken before the request is sent. Log and network event timestamps are
		// measured relative to it, and isSessionActive uses it together with the maximum session length.
		sessionStartTime = System.currentTimeMillis();
		// What is queued from here until the answer is kept for the session that the answer starts.
		eventQueue.setEnabled(true);
		methodRecorder.attach(eventQueue);

		appContext = context.getApplicationContext();
		// Listeners hear of the start before the request is sent.
		sessionListeners.notifyStart(appContext);

		// A previous URL, passed after a stop, is recorded with event code 18.
		if (previousSessionUrl != null)
			eventQueue.addEvent(18, "previousSessionUrl", previousSessionUrl);

		// The context's class name serves as the first screen name; for an application context
		// this is the application class.
		setCurrentScreen(context.getClass().getName());

		// Before a session id exists, the crash handler writes to a trace path without an id;
		// CrashReportTask later reinstalls it with one.
		if (settings.getBoolean("enableCrashReporter", true)) {
			// submit pending crashes
			CrashHandler.install(SessionManager.this, StackTraceStore.buildTraceFilePath(sessionContext.getFilesDirPath(), null));
		} else {
			CrashHandler.uninstall();
		}

		// A new sender per start, bound to the current httpClient, uploads crashes stored on disk,
		// and stored feedback is then sent the same way.
		crashReportSender = new CrashReportSender(httpClient, sessionContext.getFilesDirPath());

		crashReportSender.sendStoredCrashes();

		FeedbackSender.sendFeedback(sessionContext.getFilesDirPath(), httpClient);

		// init
		audioRecorder = new AudioRecorder(sessionContext);
		// Rebuilt at each start so the metrics TimerTask and the location task are new objects.
		systemServices = new SystemServices(appContext);
		NetworkUtils.init(systemServices.connectivityManager, systemServices.wifiManager);
		// A fresh TimerTask is needed because the session Timer cannot schedule the same task
		// twice.
		metricsCollector = new ListenerTimerTask();
		locationTracker = new LocationTask(eventQueue, systemServices.locationManager);


		eventQueue.setStoragePath(sessionContext.getFilesDirPath());

		// Options cached from the previous reply apply now, so feedback and hooks follow the last
		// configuration until the server answers.
		String options = loadCachedOptions(appContext);
		if (options != null) {
			Log.d(Constants.LOG_TAG, "Cached options was found '" + options + "'");
		}

		applyOptions(options);

		initFeedbackForm();

		final HttpParams request = new HttpParams(buildRequestParams());

		request.put(Sanitizer.PARAM_START_TIME, String.valueOf(sessionStartTime));

		request.put(Sanitizer.PARAM_DEVICE_DATA, sessionContext.getMetadata().toString());

		request.put(Sanitizer.DEVICE_ID, PackageInfoUtils.getSignatureHash(appContext));
		request.put(Sanitizer.PARAM_WIFI, NetworkUtils.isWifiEnabled() ? "on" : "off");
		request.put(Sanitizer.PARAM_IDENTITY, userData.buildIdentifyRequest());

		// Crash history goes in the request: a flag and, when a time is stored, the seconds since
		// it.
		boolean lastSessionCrashed = crashTracker.didLastSessionCrash(appContext);
		request.put(Sanitizer.LAST_SESSION_CRASHED, lastSessionCrashed ? "true" : "false");

		// Sent as whole seconds since the last recorded crash; it is omitted when no crash has been
		// recorded (the stored time is 0 or less).
		long lastCrashTime = crashTracker.lastSessionCrashedTime(appContext);
		if (lastCrashTime > 0l) {
			// Converts the stored crash time to seconds elapsed. For example, a crash 90500
			// ms ago gives 90.
			lastCrashTime = (System.currentTimeMillis() - lastCrashTime) / 1000l;
			request.put(Sanitizer.SECONDS_SINCE_CRASH, String.valueOf(lastCrashTime));
		}

		// The custom option, installer package and ignore-auto-update setting are sent only when
		// present.
		final String customOption = settings.get(Sanitizer.CUSTOM_OPTION);
		if (customOption != null)
			request.put(Sanitizer.CUSTOM_OPTION, customOption);

		final String installerPackage = PackageInfoUtils.getInstallerPackage(appContext);
		if (installerPackage != null)
			request.put(Sanitizer.INSTALLER_PACKAGE, installerPackage);

		final String ignoreAutoUpdate = settings.get("ignore-auto-update");
		if(ignoreAutoUpdate != null)
			request.put("ignore-auto-update", ignoreAutoUpdate);

		// Signals that encryption was set up using setPublicKey
		if(encryptor!=null){
			request.put(Sanitizer.ENCRYPTED, "1");
		}

		// Runs before the request, so for a SessionController not yet seen the key-exchange event
		// is queued while the queue accepts events.
		if (encryptionInitTask != null)
			encryptionInitTask.run();

		// The reply arrives in httpCallback.
		httpClient.startSession(request, httpCallback);
	}

	/**
	 * The flag is set before pausing so no lifecycle resume restarts anything meanwhile.
	 */
	public void pauseManually() {
		this.manuallyPaused = true;
		suspendSession();
	}

	/**
	 * Clears the flag; resumeAfterPause still waits while a lifecycle pause is active.
	 */
	public void resumeManually() {
		this.manuallyPaused = false;
		resumeAfterPause();
	}


	/**
	 * Shared callback for start requests from both startNewSession and restartSession.
	 */
	private HttpCallback httpCallback = new HttpCallback() {

		@Override
		public void onSuccess(String response) {
			handleServerResponse(response);
		}

		// On a connection failure the queue records event code 1 and switches to offline mode, and
		// listeners are told; no session is started.
		@Override
		public void onFailure(Throwable t, String message) {
			// we were unable to connect to server, lets go to offline mode
			logVerbose("Could not connect to server endpoint " + serverUrl + ", setting event queue to offline mode");

			eventQueue.addEvent(1);
			eventQueue.enableOfflineMode();
			sessionListeners.notifyOffline();
		}

		// Runs after either outcome, allowing the next start request.
		@Override
		public void onFinish() {
			canStartSession = true;
		}
	};

	/**
	 * Runs the screenshot task once on the caller's thread; nothing happens before installHooks
	 * creates it.
	 */
	public void takeScreenshot() {
		if (screenshotTask != null)
			screenshotTask.run();
	}

	public void onScreenshot(final Bitmap bitmap) {
		if (screenshotTask != null)
			screenshotTask.onFrame(bitmap);
	}

	/**
	 * Applied now if the task exists, otherwise held for the next task installHooks creates; a
	 * later call replaces a held callback.
	 */
	public void setScreenshotCallback(Runnable runnable) {
		if (screenshotTask != null) {
			screenshotTask.setCompletionListener(runnable);
		} else {
			pendingCompletionListener = runnable;
		}
	}

	/**
	 * Sends a crash report with the common request fields plus device data, user id, attributes,
	 * time in whole seconds, message and stack trace. In a live session the queue is shut down
	 * first and, with video on, one screenshot is captured before sending; otherwise it sends at
	 * once with a null result. crashReportSender must exist, which startNewSession or initialize
	 * ensures.
	 */
	@Override
	public void didCrash(final String message, final String stackTrace) {

		CaptureResultCallback crashCallback = new CaptureResultCallback() {
			@Override
			public void onCaptured(CaptureResult result) {
				Map<String, String> params = buildRequestParams();

				params.put("deviceData", sessionContext.getMetadata().toString());
				params.put("userId", sessionContext.getCorrelationId());
				params.put("sessionAttributes", sessionContext.getUserAttributes().toString());
				params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000l));
				params.put("message", message);
				params.put("stackTrace", stackTrace);

				crashReportSender.sendCrash(currentSession.getSessionId(), params);

				sessionListeners.notifyData(appContext, result);
			}
		};

		if (sessionContext.isSessionActive()) {
			eventQueue.shutdown();
			if (sessionConfig != null && sessionConfig.isVideoEnabled())
				ScreenshotTask.captureOnce(sessionContext, lifecycleCallbacks, crashCallback);
			else
				crashCallback.onCaptured(null);
		} else {
			crashCallback.onCaptured(null);
		}
	}

	/**
	 * Entry for uncaught throwables; the thread argument is not used.
	 */
	@Override
	public void didCrash(final Thread t, final Throwable e) {
		didCrash(e.getMessage(), StackTraceUtils.getStackTraceString(e));
	}

	/**
	 * Removes the registration beginWithOptions made on the application object.
	 */
	void unregisterLifecycleCallbacks() {
		final Context appContext = this.appContext;
		if (appContext != null) {
			((Application) appContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		}
	}

	boolean canStartSession() {
		return canStartSession;
	}

	/**
	 * Prepares crash capture without starting a session. Null arguments throw
	 * NullPointerException, and a token that differs from one already given throws
	 * InvalidParameterException, while the same token again is accepted. Helpers are created only
	 * while no session id exists and only if missing; the crash handler is installed on every
	 * call.
	 */
	public void initialize(Context context, String token) {
		if (context == null) {
			throw new NullPointerException("Context cannot be null.");
		} else if (token == null) {
			throw new NullPointerException("App token cannot be null.");
		} else if (this.appToken != null && !token.equals(this.appToken)) {
			throw new InvalidParameterException("Given app token conflicts with previously provided one.");
		}

		this.appContext = context.getApplicationContext();
		this.appToken = token;

		// only when there is no session token yet
		if (this.currentSession.getSessionId() == null) {

			if (systemServices == null) {
				this.systemServices = new SystemServices(appContext);
			}

			if (crashReportSender == null) {
				crashReportSender = new CrashReportSender(httpClient, sessionContext.getFilesDirPath());
			}
		}

		CrashHandler.install(SessionManager.this, StackTraceStore.buildTraceFilePath(sessionContext.getFilesDirPath(), null));
	}

	public void setFeedbackOptions(FeedbackOptions feedbackOptions) {
		this.feedbackOptions = feedbackOptions;

		if (feedbackManager != null)
			feedbackManager.setFeedbackOptions(feedbackOptions);
	}

	public void setFeedbackVerifier(FeedbackVerifier feedbackVerifier) {
		this.feedbackVerifier = feedbackVerifier;

		if (feedbackManager != null)
			feedbackManager.setFeedbackVerifier(feedbackVerifier);
	}


	/**
	 * Matches by simple class name only, so a class of that name in any package counts; null gives
	 * false.
	 */
	private boolean isAutoUpdateActivity(Activity appActivity) {
		if (appActivity != null && appActivity.getClass().getSimpleName().contentEquals("AutoUpdateActivity")) {
			return true;
		}

		return false;
	}

	/**
	 * Normalizes the URL and rebuilds httpClient so the next start request uses it; a running
	 * session keeps the client it was started with.
	 */
	public void setServerUrl(String url) {
		this.serverUrl = this.normalizeServerUrl(url);
		this.httpClient = this.httpFactory.create(serverUrl);
	}


	/**
	 * Logs at level V with time in seconds since the session start, such as 1.234 for 1234 ms;
	 * unlike reader lines, there is no duplicate bump. Encryption follows the same rule as log
	 * lines, and errors are swallowed.
	 */
	public void logCustomEvent(String tag, String message) {
		final EventSink eventQueue = this.eventQueue;
		if (eventQueue == null)
			return;

		try {
			// seconds from the session start, as log lines have
			double currentTs = (System.currentTimeMillis() - sessionStartTime) / 1000.0;

			if (encryptor != null)
				eventQueue.add(new EncryptedLogEvent(currentTs, "V", tag, encryptor.encrypt(message.getBytes("UTF-8"))));
			else
				eventQueue.add(new LogEvent(currentTs, "V", tag, message));

		} catch (Throwable t) {
		}
	}

	public void attachFile(File requestedAttachment) {
		sessionListeners.notifyFile(requestedAttachment);
	}

	/**
	 * Returns the stored endpoint, or defaultUrl when none is stored. An expiry parses to the
	 * start of that day in local time, so the stored endpoint is dropped from that midnight on; an
	 * unparsable expiry also gives defaultUrl.
	 */
	String resolveServerUrl(Context context, String defaultUrl) {
		final String storageKey = "lanviza.endpoint";
		SharedPreferences prefs = context.getApplicationContext()
				.getSharedPreferences(storageKey, Context.MODE_PRIVATE);

		String endpoint = prefs.getString(Sanitizer.ENDPOINT, defaultUrl);

		String endpointExpires = prefs.getString(Sanitizer.ENDPOINT_EXPIRES, null);

		if (endpointExpires == null)
			return endpoint;

		try {
			boolean expired = new Date().after(DATE_FORMAT.parse(endpointExpires));
			if (expired)
				return defaultUrl;
			else
				return endpoint;
		} catch (Exception e) {
			return defaultUrl;
		}
	}

	/**
	 * Stores the endpoint and its expiry. A null expiry removes the key, since SharedPreferences
	 * treats putString with null as remove, so that endpoint never expires. apply writes
	 * asynchronously.
	 */
	void saveEndpoint(Context context, String url, String expiresAt) {
		final String storageKey = "lanviza.endpoint";
		SharedPreferences prefs = context.getApplicationContext()
				.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
		prefs.edit()
				.putString(Sanitizer.ENDPOINT, url)
				.putString(Sanitizer.ENDPOINT_EXPIRES, expiresAt)
				.apply();
	}

	public void addSessionListener(SessionStateListener sessionStateListener) {
		if (!sessionStateListeners.contains(sessionStateListener))
			sessionStateListeners.add(sessionStateListener);
	}

	/**
	 * Set by setPublicKey and rerun by each startNewSession to queue the key exchange.
	 */
	private Runnable encryptionInitTask = null;

	/**
	 * Sets up log and screenshot encryption with a fresh 32-byte AES key and 16-byte IV, sent to
	 * the server once per SessionController after RSA encryption with the given public key. Any
	 * encryptor already set, including the null fallback, blocks a second call. An unparsable key
	 * queues error event code 29 and falls back to the NullEncryptor.
	 */
	public void setPublicKey(String publicKey) {

		if (encryptor != null) {
			logCustomEvent(Constants.LOG_TAG, "Cannot setPublicKey twice. Request ignored.");
			Log.e(Constants.LOG_TAG, "Cannot setPublicKey twice. Request ignored.");
			return;
		}

		SecureRandomGenerator random = new SecureRandomGenerator();

		final byte[] aesKey = random.randomBytes(32);
		final byte[] aesIv = random.randomBytes(16);

		// test parse public key
		try {
			final RsaCipher rsaCipher = new RsaCipher(publicKey);

			encryptionInitTask = new Runnable() {

				// 0 until the first run; afterwards it holds the hashCode of the session last sent
				// a key.
				private int lastHash = 0;

				@Override
				public void run() {
					try {
						// Sends the key-exchange event once per SessionController instance: on the first run
						// (before any session has started) and again whenever startNewSession has
						// replaced currentSession, detected by a changed hashCode. Repeated runs
						// for the same instance add nothing.
						if (sessionStartTime == 0l || lastHash != currentSession.hashCode()) { // when session is live, make sure it not the same session instance as before
							// For example, a key set before begin is queued on the first run
							// because sessionStartTime is still 0; the run inside the following
							// startNewSession sees the same hash and adds nothing.
							lastHash = currentSession.hashCode();

							final HashMap<String, Object> map = new HashMap<String, Object>(4);
							map.put("type", 28);
							map.put("version", 1);
							// Key and IV are turned into Base64 text without line breaks, then
							// into UTF-8 bytes, and only then RSA-encrypted.
							map.put("aesKey", rsaCipher.encrypt(Base64.encodeToString(aesKey, Base64.NO_WRAP).getBytes("UTF-8")));
							map.put("aesIv", rsaCipher.encrypt(Base64.encodeToString(aesIv, Base64.NO_WRAP).getBytes("UTF-8")));

							eventQueue.add(new Event(16, map));
						}
					} catch (Exception e) {
						logCustomEvent(Constants.LOG_TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
						Log.e(Constants.LOG_TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");

						// send encryption error
						eventQueue.add(new ErrorEvent(29));
						// If the exchange fails, logs go out unencrypted through a NullEncryptor.
						// setPublicKey then keeps this fallback rather than the AES encryptor,
						// whose key the server never got.
						encryptor = new NullEncryptor();
					}
				}
			};

			// Run once now so the exchange is queued before any session starts; a failure inside
			// sets the NullEncryptor, which the check below then keeps.
			encryptionInitTask.run();

			if (encryptor == null)
				encryptor = new AesCipher(aesKey, aesIv, false);
		} catch (Exception e) {
			logCustomEvent(Constants.LOG_TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
			Log.e(Constants.LOG_TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
			eventQueue.add(new ErrorEvent(29));

			// stub
			encryptor = new NullEncryptor();
		}
	}

	/**
	 * Null means no encryption; read by the log listener, logCustomEvent, screenshots and the
	 * start request.
	 */
	private Encryptor encryptor = null;

	/**
	 * Replaced by the server's backgroundTimeUntilStopSession value on an ok reply.
	 */
	public int backgroundTimeout = 180000000;

	/**
	 * Live view of this manager's state for collaborators; each getter reads the current field, so
	 * results change as sessions start and stop.
	 */
	final SessionInfo sessionContext = new SessionInfo() {

		@Override
		public boolean isCrashHandlerEnabled() {
			return CrashHandler.isEnabled();
		}

		@Override
		public SessionStore getSessionStore() {
			return sessionStore;
		}

		@Override
		public SessionController getCurrentSession() {
			return currentSession;
		}

		// Needs appContext to be set; null when the files directory is unavailable.
		@Override
		public String getFilesDirPath() {
			File dir = appContext.getFilesDir();
			return dir == null ? null : dir.getAbsolutePath();
		}

		@Override
		public JSONObject getMetadata() {
			return deviceInfo.collectDeviceInfo(appContext);
		}

		// Active means the current SessionController has started and the length cap, unless it is
		// -1, has not passed. With a cap of 600000 ms, a session started at time t is inactive
		// from t plus 600000 on, even before SessionLengthTask stops it. sessionConfig is read
		// only after the started check, and startNewSession applies options before any reply can
		// start a session.
		@Override
		public boolean isSessionActive() {
			if (!getCurrentSession().isStarted())
				return false;
			if (sessionConfig.getSessionLengthCap() != -1 && System.currentTimeMillis() > sessionStartTime + sessionConfig.getSessionLengthCap())
				return false;
			return true;
		}

		@Override
		public long getStartTime() {
			return sessionStartTime;
		}

		@Override
		public String getSessionUrl() {
			return getCurrentSession().getSessionUrl();
		}

		@Override
		public String getCorrelationId() {
			return userData.getCorrelationId();
		}

		@Override
		public String getCurrentScreenName() {
			return currentScreenName;
		}

		@Override
		public String getServerUrl() {
			return serverUrl;
		}

		@Override
		public String getAppToken() {
			return appToken;
		}


		@Override
		public String getPlatform() {
			return "0";
		}

		@Override
		public String getVersionCode() {
			return String.valueOf(PackageInfoUtils.getVersionCode(appContext));
		}

		@Override
		public String getVersionName() {
			return PackageInfoUtils.getVersionName(appContext);
		}

		@Override
		public String getAppLabel() {
			final String packageName = PackageInfoUtils.getPackageName(appContext);
			return PackageInfoUtils.getAppLabel(systemServices.packageManager, packageName);
		}

		@Override
		public String getAppPackage() {
			return PackageInfoUtils.getPackageName(appContext);
		}

		// Returns null rather than 0 when no tester id is stored.
		@Override
		public String getTesterId() {
			int testerId = loadStoredTesterId(appContext);
			return testerId > 0 ? String.valueOf(testerId) : null;
		}

		@Override
		public OptionsReader getOptions() {
			return sessionConfig;
		}

		@Override
		public ClientFactory getClientFactory() {
			return httpFactory;
		}

		@Override
		public EventSink getEventSink() {
			return eventQueue;
		}

		@Override
		public ApiClient getApiClient() {
			return httpClient;
		}

		@Override
		public HiddenViews getHiddenViews() {
			return secureViewRegistry;
		}

		@Override
		public JSONObject getUserAttributes() {
			return userData.getAttributesJson();
		}

		@Override
		public Encryptor getEncryptor() {
			return encryptor;
		}
	};
}
