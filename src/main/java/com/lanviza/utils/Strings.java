/*
 * String constants for screen capture: a field name, class names as text, and log and error
 * messages.
 */
package com.lanviza.utils;

public final class Strings {
	/**
	 * Matches the private mSurfaceHolder field of the test BufferedSurfaceView, whose class name
	 * BUFFERED_SURFACE_CLASS holds.
	 */
	public static final String SURFACE_HOLDER_FIELD = "mSurfaceHolder";
	public static final String REGION_LABEL = "com.google.android.gms.ads";
	public static final String GL_PLACEHOLDER_CLASS = "com.lanviza.GLPlaceholderView";
	public static final String BUFFERED_SURFACE_CLASS = "com.lanviza.BufferedSurfaceView";
	public static final String OUT_OF_MEMORY_MESSAGE = "Out of memory while taking a screenshot";
	public static final String CAPTURE_FAILED_MESSAGE = "Could not capture the screen";
	public static final String WRAPPING_HOLDER_MESSAGE = "Wrapping surface holder";
	/**
	 * Ends in a space so that text appended to it stays separated.
	 */
	public static final String WRAPPED_HOLDER_MESSAGE = "Wrapped surface holder ";

	private Strings() {
	}
}
