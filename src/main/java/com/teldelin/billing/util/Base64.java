package com.teldelin.billing.util;

/** Base64 of the standard alphabet, padded and on one line, as the billing and URL-category code send it. */
public class Base64 {

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /** Throws IllegalArgumentException on text that is not Base64. */
    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }
}
