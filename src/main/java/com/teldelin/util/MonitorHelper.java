package com.teldelin.util;

import android.content.Context;

/** Helpers over the monitor's preferences and the device that the screens, commands and receivers share. */
public class MonitorHelper {

    private Context context;

    public MonitorHelper() {
    }

    public MonitorHelper(Context context) {
        this.context = context;
    }

    // Start-up and registration

    // Home screen

    // Time limits and the lock

    // App control and app groups

    // Enforcement

    // Web filter

    // Safe browser

    // Settings

    // Commands and uploads

    // Billing

    // Other screens
}
