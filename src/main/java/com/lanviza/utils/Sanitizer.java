/*
 * String constants shared across the SDK, grouped as request and response keys, keys of the map
 * that carries data to the feedback screen, log texts, and class names plus a shell command line.
 * Several differently named constants hold the same text, so code that writes a key under one name
 * and reads it under another still agrees on the wire.
 */
package com.lanviza.utils;

public final class Sanitizer {
	// Request parameters (see SessionManager.buildRequestParams and BackgroundUploader)
	public static final String APP_TOKEN_KEY = "appToken";
	/**
	 * SDK_VERSION_KEY and PARAM_SDK_VERSION hold the same text, as do API_VERSION_KEY and
	 * PARAM_PROTOCOL_VERSION, so either name yields the same parameter key.
	 */
	public static final String SDK_VERSION_KEY = "sdkVersion";
	public static final String API_VERSION_KEY = "protocolVersion";
	public static final String PARAM_SDK_VERSION = "sdkVersion";
	public static final String PARAM_PROTOCOL_VERSION = "protocolVersion";
	public static final String PARAM_START_TIME = "startTime";
	public static final String PARAM_DEVICE_DATA = "deviceData";
	public static final String PARAM_WIFI = "wifi";
	public static final String PARAM_IDENTITY = "identity";
	public static final String DEVICE_ID = "deviceId";
	public static final String LAST_SESSION_CRASHED = "lastSessionCrashed";
	public static final String SECONDS_SINCE_CRASH = "secondsSinceCrash";
	public static final String CUSTOM_OPTION = "customOption";
	public static final String INSTALLER_PACKAGE = "installerPackage";
	public static final String ENCRYPTED = "encrypted";
	public static final String FRAMEWORKS = "frameworks";
	/**
	 * RESPONSE_ENDPOINT equals ENDPOINT and RESPONSE_ENDPOINT_EXPIRES equals ENDPOINT_EXPIRES, so
	 * a value stored under one constant is found under its twin.
	 */
	public static final String RESPONSE_ENDPOINT = "endpoint";
	public static final String RESPONSE_ENDPOINT_EXPIRES = "endpointExpires";
	public static final String ENDPOINT = "endpoint";
	public static final String ENDPOINT_EXPIRES = "endpointExpires";
	/**
	 * APP_PACKAGE_HEADER, APP_PACKAGE_KEY and KEY_APP_PACKAGE below all hold "appPackage".
	 */
	public static final String APP_PACKAGE_HEADER = "appPackage";
	public static final String APP_PACKAGE_KEY = "appPackage";

	// Feedback hand-off bundle
	public static final String EXTRA_BUNDLE_ID = "bundleId";
	/**
	 * Keys of the map that is registered in ObjectRegistry and whose id travels in the intent
	 * under EXTRA_BUNDLE_ID; FeedbackLayoutTest puts a Bitmap under KEY_SCREENSHOT and a Boolean
	 * under KEY_HIDE_BRANDING.
	 */
	public static final String KEY_SCREENSHOT = "screenshot";
	public static final String KEY_FEEDBACK_OPTIONS = "feedbackOptions";
	public static final String KEY_VERIFIER = "verifier";
	public static final String KEY_API_CLIENT = "apiClient";
	public static final String KEY_FILES_DIR = "filesDir";
	public static final String KEY_ELAPSED_SECONDS = "elapsedSeconds";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_HIDE_BRANDING = "hideBranding";
	public static final String KEY_SESSION_TOKEN = "sessionToken";
	public static final String KEY_CORRELATION_ID = "correlationId";
	public static final String KEY_EXTRAS = "extras";
	public static final String KEY_APP_PACKAGE = "appPackage";
	public static final String KEY_SESSION_URL = "sessionUrl";
	public static final String KEY_METADATA = "metadata";
	public static final String KEY_APP_LABEL = "appLabel";
	public static final String KEY_VERSION_CODE = "versionCode";
	public static final String KEY_VERSION_NAME = "versionName";
	public static final String KEY_TESTER_ID = "testerId";
	public static final String KEY_SCREEN_NAME = "screenName";
	public static final String KEY_PLATFORM = "platform";

	// Log texts
	public static final String MSG_SHOWING_DIALOG = "Showing feedback dialog";
	public static final String MSG_OPENING_FEEDBACK = "Opening feedback form";
	public static final String BLACK_SCREENSHOT_MESSAGE = "Screenshot is black, not sending it";
	public static final String SCREENSHOT_SEND_ERROR = "Could not send screenshot";

	// Class names and commands
	public static final String RENDER_QUEUE_TYPE = "java.util.concurrent.ConcurrentLinkedQueue";
	/**
	 * Fully qualified class names kept as plain strings rather than as type references.
	 */
	public static final String FLUTTER_PLUGIN_CLASS = "com.lanviza.flutter.LanvizaFlutterPlugin";
	public static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";
	public static final String LOGCAT_COMMAND = "logcat -v time";

	/**
	 * Private so the class is never instantiated; it only offers static members.
	 */
	private Sanitizer() {
	}

	public static String sanitize(String value) {
		return value;
	}
}
