/*
 * Keeps a copy of the option map given to beginWithOptions and reads typed values from it: raw
 * strings, strings with defaults, booleans and on/off switches, each matched without regard to
 * case. Tags, metrics and the flags are changed only by their own setters.
 */
package com.lanviza;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The developer's option map given to beginWithOptions. The recording, tag, metric and capture
 * members only keep what they are given; nothing reads them.
 */
public class Settings {
	private final Map<String, String> options = new HashMap<String, String>();
	private final List<String> userTags = new ArrayList<String>();
	private final Map<String, String> metrics = new HashMap<String, String>();
	private boolean recording;
	private boolean capturing;
	private float sampleRate;

	public void setOptions(Map<String, String> options) {
		// Replaces rather than merges: earlier options are dropped first, and a null map leaves
		// the settings empty.
		this.options.clear();
		if (options != null)
			this.options.putAll(options);
	}

	public String get(String key) {
		return options.get(key);
	}

	public String getString(String key, String def) {
		String value = options.get(key);
		return value == null ? def : value;
	}

	/** Returns "key=value", or null when the key is not set. */
	public String getString(String key) {
		String value = options.get(key);
		return value == null ? null : key + "=" + value;
	}

	/**
	 * Only "true" or "false", in any case, count; anything else, such as "yes" or an unset key,
	 * returns def, which may itself be null.
	 */
	public Boolean getBoolean(String key, Boolean def) {
		String value = options.get(key);
		if ("true".equalsIgnoreCase(value))
			return Boolean.TRUE;
		if ("false".equalsIgnoreCase(value))
			return Boolean.FALSE;
		return def;
	}

	/**
	 * Unset keys and other values such as "1" are neither on nor off, so isOn and isOff can both
	 * be false.
	 */
	public boolean isOn(String key) {
		String value = options.get(key);
		return "on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
	}

	public boolean isOff(String key) {
		String value = options.get(key);
		return "off".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
	}

	public void startRecording() {
		recording = true;
	}

	public void stopRecording() {
		recording = false;
	}

	/**
	 * A tag added twice is kept twice; removeUserTag and clearUserTag each drop only the first
	 * match.
	 */
	public void setUserTag(String tag) {
		userTags.add(tag);
	}

	public void removeUserTag(String tag) {
		userTags.remove(tag);
	}

	public void clearUserTag(String tag) {
		userTags.remove(tag);
	}

	public void clearTags() {
		userTags.clear();
	}

	/**
	 * Stored as value, slash, threshold, replacing any earlier metric of that name; for example
	 * ("120", 0.5f) gives "120/0.5".
	 */
	public void addMetric(String name, String value, float threshold) {
		metrics.put(name, value + "/" + threshold);
	}

	public void resumeCapture() {
		capturing = true;
	}

	public void startCapture() {
		capturing = true;
	}

	public void setSampleRate(float rate) {
		sampleRate = rate;
	}
}
