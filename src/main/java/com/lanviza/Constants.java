package com.lanviza;

public final class Constants {
	public static final String TAG = "LanviZa";
	public static final String LOG_TAG = "LanviZa";
	public static final String LogConfig = "LanviZa";

	private Constants() {
	}
}
