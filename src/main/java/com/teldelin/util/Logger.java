package com.teldelin.util;

import android.util.Log;

/**
 * Application logging.
 */
public class Logger {

	/**
	 * Constructs a logger.
	 */
	public Logger() {}
	
	
	/**
	 * Logs string at debug level.
	 * <p>
	 * @param tag tag
	 * @param msg message
	 */
	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
	
	
	/**
	 * Ignores string.
	 * <p>
	 * @param tag tag
	 * @param msg message
	 */
	public static void logIgnored(String tag, String msg) {
		// ignore
	}
	
}
