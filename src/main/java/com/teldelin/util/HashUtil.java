package com.teldelin.util;

/**
 * Hashing.
 */
public class HashUtil {
	
	/**
	 * Hex digits.
	 */
	protected static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	
	/**
	 * Constructs a hashing utility.
	 */
	public HashUtil() {
		
	}
	
	
	/**
	 * Gets a MD5 hash of a string as 32 hex digits; returns the input unchanged
	 * if MD5 is unavailable.
	 * <p>
	 * @param s string
	 * @return string 
	 */
	public static String md5(String s) {
		try {
			java.security.MessageDigest digest = java.security
					.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			s = toHex(digest.digest());
		} catch (java.security.NoSuchAlgorithmException e) {}
		return s;
	}
	
	
	/**
	 * Gets lower case hex string of bytes.
	 * <p>
	 * @param value value
	 * @return string
	 */
	public static String toHex(byte[] value) {
		char[] buffer = new char[value.length * 2];
		for (int i = 0; i < value.length; i++) {
			int low = value[i] & 255;
			int high = low >>> 4;
			buffer[i * 2] = HEX_DIGITS[high];
			high = low & 15;
			buffer[i * 2 + 1] = HEX_DIGITS[high];
			}
		return new String(buffer);
		}
}
