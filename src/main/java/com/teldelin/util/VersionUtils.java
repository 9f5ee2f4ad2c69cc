package com.teldelin.util;

import android.os.Build;

/** Android version checks. */
public class VersionUtils {

    /** True on Android 7.0 (API 24) and later, where a plain device admin can no longer reset the password. */
    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
