/*
 * Saves crash reports as JSON files in one directory and finds them again. saveTrace names each
 * file with buildTraceFilePath and writes an object holding the session token and the data.
 * findSavedTraces lists files with the same "lanviza-stacktrace" prefix. A null directory makes
 * saving a no-op and finding return null.
 */
package com.lanviza.utils;

import android.util.Log;

import com.lanviza.Constants;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class StackTraceStore {
	private String directory;

	public StackTraceStore(String absoluteDirectory) {
		directory = absoluteDirectory;
	}

	public static String buildTraceFilePath(String absoluteDirectory, String sessionToken) {
		// Produces "<dir>/lanviza-stacktrace.<token or anonymous>.<millis>". The prefix has to
		// match the PrefixFilter in findSavedTraces. The millisecond suffix separates saves for
		// one session made at different times.
		String filename = absoluteDirectory + "/" + "lanviza-stacktrace" + ".";
		if (sessionToken == null) {
			filename += "anonymous";
		} else {
			filename += sessionToken;
		}
		filename += "." + System.currentTimeMillis();

		return Sanitizer.sanitize(filename);
	}
	
	public File[] findSavedTraces() {

		Log.v(Constants.LOG_TAG, "Absolute path: " + directory);

		// Null is also what "no files" returns below, so callers never receive an empty array.
		if (directory == null) {
			return null;
		}

		try {

			File dirObj = new File(directory + "/");
			// listFiles returns null when the directory does not exist or cannot be read; that
			// case also ends in null.
			File[] exceptionFiles = dirObj.listFiles(new PrefixFilter("lanviza-stacktrace"));

			if (exceptionFiles != null && exceptionFiles.length > 0) {
				Log.d(Constants.LOG_TAG, "Found " + exceptionFiles.length + " traces");

				return exceptionFiles;
			}
			Log.d(Constants.LOG_TAG, "No previous stack traces found");

		} catch (Exception e) {
			Log.d(Constants.LOG_TAG, "Can't send old exceptions", e);
		}

		return null;
	}

	public void saveTrace(String sessionToken, JSONObject json) {

		if (directory == null) {
			return;
		}

		String filename = buildTraceFilePath(directory, sessionToken);
		File file = new File(filename);

		try {
			JSONObject errorJson = new JSONObject();
			// On Android a null token removes the key, so anonymous reports carry no sessionToken
			// field.
			errorJson.put("sessionToken", sessionToken);
			errorJson.put("data", json);

			// getBytes uses the platform default charset; the boolean result of the write is not
			// checked.
			FileHelper.tryWriteBytes(file, errorJson.toString().getBytes());

			Log.i(Constants.LOG_TAG, "Saved stack trace to " + Sanitizer.sanitize(file.getAbsolutePath()));

		} catch (JSONException e) {
			Log.d(Constants.LOG_TAG, "JSONException: saving crash to disk is failed");
		}
	}
}
