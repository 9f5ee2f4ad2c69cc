package com.teldelin.util;

import android.content.Context;

/**
 * Device checks.
 */
public class DeviceChecks {
	
	/**
	 * Constructs device checks.
	 */
	public DeviceChecks() {}
	
	
	/**
	 * Initializes device checks; does nothing.
	 * <p>
	 * @param context context
	 */
	public static void init(Context context) {
	}
	
	
	/**
	 * Rooted check; always false.
	 * <p>
	 * @param context context
	 * @return boolean
	 */
	public static boolean isRooted2(Context context) {
		return false;
	}
	
	
	/**
	 * SMS support check; always false.
	 * <p>
	 * @param context context
	 * @return boolean
	 */
	public static boolean hasSmsSupport(Context context) {
		return false;
	}
	
	
	/**
	 * Phone support check; always false.
	 * <p>
	 * @param context context
	 * @return boolean
	 */
	public static boolean hasPhoneSupport(Context context) {
		return false;
	}
}
