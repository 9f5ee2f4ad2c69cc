/*
 * Returns the platform ANDROID_ID, and a tablet id kept in the "monitor" preferences that is
 * seeded from ANDROID_ID on first use.
 */
package com.teldelin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

public class DeviceIdUtils {
    public static String getAndroidId (Context context){
       return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    public static String getTabletId (Context context){
        SharedPreferences loggingPreferences = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
        String tabletId = loggingPreferences.getString("tabletID", "NONE");

        // "NONE" is the default for an absent key, so the first call copies ANDROID_ID into
        // preferences; apply writes asynchronously, and later calls read the stored value.
        if (tabletId.equalsIgnoreCase("NONE")) {
            tabletId = getAndroidId(context);
            SharedPreferences.Editor editor = loggingPreferences.edit();
            editor.putString("tabletID", tabletId);
            editor.apply();
        }

        return tabletId;
    }
}
