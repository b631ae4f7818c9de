package com.garrotor.advert;

import android.util.Log;

/**
 * Writes the SDK's debug and warning messages to the Android log under one tag.
 */
public class Logger {

	/**
	 * Every SDK message carries this tag, so one log filter shows them all.
	 */
	private static final String TAG = "garrotor.advert";

	public static void logDebug(String message) {
		Log.d(TAG, message);
	}

	public static void logDebug(String message, Throwable t) {
		Log.d(TAG, message, t);
	}

	public static void logWarning(String message) {
		Log.w(TAG, message);
	}

	public static void logWarning(String message, Throwable t) {
		Log.w(TAG, message, t);
	}
}
