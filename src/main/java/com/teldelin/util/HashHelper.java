/*
 * Produces lowercase hexadecimal SHA-1 digests of strings encoded as ISO-8859-1, one byte per
 * character, so the result is 40 characters.
 */
package com.teldelin.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashHelper {

	public static String toHexString(byte[] buf) {
		StringBuffer strbuf = new StringBuffer();
		for (int i = 0; i < buf.length; ++i) {
			for (int j = 1; j >= 0; --j) {
				// The high nibble comes first (j = 1), and masking with 0xf drops the sign
				// extension; for example, byte 0xA5 gives 'a' then '5'.
				int c = (buf[i] >>> (j * 4)) & 0xf;
				if (c >= 0 && c <= 9) {
					strbuf.append((char) (c + '0'));
				} else {
					strbuf.append((char) (c + 'a' - 10));
				}
			}
		}
		return strbuf.toString();
	}

	public static String sha1Hex(String inp) throws UnsupportedEncodingException, NoSuchAlgorithmException {

		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		digest.update(inp.getBytes("iso-8859-1"), 0, inp.length());

		return toHexString(digest.digest());
	}
}
