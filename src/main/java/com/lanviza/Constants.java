/*
 * Holds the tag that the SDK's classes pass to Android's Log calls.
 */
package com.lanviza;

public final class Constants {
	public static final String LOG_TAG = "LanviZa";

	private Constants() {
	}
}
