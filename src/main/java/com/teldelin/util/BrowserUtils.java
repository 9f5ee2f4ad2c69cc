/*
 * Switches SafeBrowserActivity's component state in the package manager at runtime; DONT_KILL_APP
 * keeps the app's process running through each change, and every call writes a debug log line.
 */
package com.teldelin.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.teldelin.safebrowser.SafeBrowserActivity;

import logging.debug.DebugLog;

public class BrowserUtils {
    public static void disableBrowser(Context context){

        PackageManager p = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, SafeBrowserActivity.class);
        // Sets the component back to whatever enabled state its manifest declares, so the result
        // depends on the manifest entry for SafeBrowserActivity.
        p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        DebugLog.log("BrowserUtils: app component DISABLED");

    }

    public static void enableBrowser(Context context){
        PackageManager p = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, SafeBrowserActivity.class);
        // Forces the component on regardless of its manifest declaration.
        p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        DebugLog.log("BrowserUtils: app component enabled");
    }
}
