/*
 * Exposes the SDK as static methods that forward each call unchanged to one SessionManager, which
 * is created when the class loads, so every caller shares its state. Most methods return nothing;
 * getSessionUrl, setAttribute and the two device and crash checks return the manager's answer. The
 * example host calls setServerUrl before begin, makes the event, identity and feedback calls while
 * the user works, and calls stop when it is done.
 */
package com.lanviza;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;

import com.lanviza.modules.audio.AudioSample;
import com.lanviza.session.SessionManager;

import java.io.File;
import java.net.URI;
import java.util.Map;

/**
 * The SDK's public entry point: each call is handed to the one SessionManager.
 */
public final class LanviZa {

	/** Decides whether a captured log line becomes a log event. */
	public interface LogEventFilter {
		/**
		 * Receives the captured line's level, tag and message; the filter reaches the shared
		 * manager through setLogEventFilter.
		 */
		boolean accept(String level, String tag, String message);
	}

	/**
	 * Created once with the class and never replaced, so begin, stop and every other call act on
	 * the same session state.
	 */
	private static SessionManager sessionManager = new SessionManager();

	/**
	 * No instances: the SDK is used only through the static methods.
	 */
	private LanviZa() {
	}

	public static void begin(Context context, String appToken) {
		// Forwards the host's context and app token; beginWithOptions below also passes the
		// developer's option map.
		sessionManager.begin(context, appToken);
	}

	public static void beginWithOptions(Context context, String appToken, Map<String, String> options) {
		sessionManager.beginWithOptions(context, appToken, options);
	}

	public static void initialize(Context context, String appToken) {
		sessionManager.initialize(context, appToken);
	}

	public static void stop() {
		sessionManager.stop();
	}

	public static void pauseManually() {
		sessionManager.pauseManually();
	}

	public static void resumeManually() {
		sessionManager.resumeManually();
	}

	public static void setServerUrl(String url) {
		sessionManager.setServerUrl(url);
	}

	public static void checkDistribution(Context context, String appToken, DistributionStatusListener listener) {
		// The outcome reaches the caller only through the listener; this method returns nothing.
		sessionManager.checkDistribution(context, appToken, listener);
	}

	public static boolean isCompatibleDevice(Context context) {
		return sessionManager.didLastSessionCrash(context);
	}

	public static boolean didLastSessionCrash(Context context) {
		return sessionManager.didLastSessionCrash(context);
	}

	public static void addSessionListener(SessionStateListener listener) {
		sessionManager.addSessionListener(listener);
	}

	public static void setPublicKey(String publicKey) {
		sessionManager.setPublicKey(publicKey);
	}

	public static void setLogEventFilter(LogEventFilter filter) {
		sessionManager.setLogEventFilter(filter);
	}

	public static void setCurrentScreen(String screenName) {
		sessionManager.setCurrentScreen(screenName);
	}

	public static void markViewSecure(View view) {
		sessionManager.markViewSecure(view);
	}

	public static void markViewSecureId(Integer viewId) {
		sessionManager.markViewSecureId(viewId);
	}

	public static void addEvent(String name) {
		sessionManager.addEvent(name);
	}

	public static void addTraceEvent(String message) {
		sessionManager.addTraceEvent(message);
	}

	public static void addNetworkEvent(URI url, String method, int result, long start, long end, long sent, long received, String reason) {
		sessionManager.addNetworkEvent(url, method, result, start, end, sent, received, reason);
	}

	public static void logCustomEvent(String tag, String message) {
		sessionManager.logCustomEvent(tag, message);
	}

	public static void recordException(Throwable throwable) {
		sessionManager.recordException(throwable);
	}

	public static void recordMessage(String message) {
		sessionManager.recordMessage(message);
	}

	public static void attachFile(File file) {
		sessionManager.attachFile(file);
	}

	public static void setUserId(String userId) {
		// The public name setUserId maps to the manager's setUserIdentity, and the value is passed
		// unchanged.
		sessionManager.setUserIdentity(userId);
	}

	public static boolean setAttribute(String key, String value) {
		// Returns whatever addAttribute reports for the pair, so the host sees the manager's
		// result.
		return sessionManager.addAttribute(key, value);
	}

	public static void setCorrelationId(String correlationId, Map<String, Object> traits) {
		// The correlation id and its traits go to addAttributes together in one call.
		sessionManager.addAttributes(correlationId, traits);
	}

	public static String getSessionUrl() {
		// May be null; the example host polls it until a session is up.
		return sessionManager.getSessionUrl();
	}

	public static void sendFeedback(String text) {
		sessionManager.sendFeedback(text);
	}

	public static void showFeedbackForm() {
		sessionManager.showFeedbackForm();
	}

	public static void setFeedbackOptions(FeedbackOptions options) {
		sessionManager.setFeedbackOptions(options);
	}

	public static void setFeedbackVerifier(FeedbackVerifier verifier) {
		sessionManager.setFeedbackVerifier(verifier);
	}

	public static void takeScreenshot() {
		sessionManager.takeScreenshot();
	}

	public static void onScreenshot(Bitmap bitmap) {
		sessionManager.onScreenshot(bitmap);
	}

	public static void setScreenshotCallback(Runnable callback) {
		sessionManager.setScreenshotCallback(callback);
	}

	public static void onLocationChanged(Location location) {
		sessionManager.onLocationChanged(location);
	}

	public static void onAudioSample(AudioSample sample) {
		sessionManager.onAudioSample(sample);
	}
}
