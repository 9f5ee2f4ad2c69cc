package com.teldelin.util;

import android.os.Build;

/** Android version checks and build-wide switches. */
public class BuildUtil {

    /** Call-log permissions are their own group from Android 9 (API 28). */
    public static boolean hasSeparateCallLogPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isMarshmallowOrAbove() {
        return isLegacyDevice();
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Runtime permissions, user restrictions and the permission flow come with API 23. */
    public static boolean supportsRuntimePermissions() {
        return isLegacyDevice();
    }

    /** DevicePolicyManager.setBackupServiceEnabled comes with API 26. */
    public static boolean supportsBackupServiceToggle() {
        return isOreoOrLater();
    }

    /** Guards Settings.canDrawOverlays, so it is true from API 23 on. */
    public static boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** This build registers in one step: the register button does not say "Next". */
    public static boolean hasNextStep() {
        return false;
    }

    /** A hook called when an app was blocked; this build does nothing more there. */
    public static void notifyAppBlocked() {
    }
}
