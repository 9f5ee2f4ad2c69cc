package com.teldelin.usage;

import android.content.Context;

import com.teldelin.service.MonitorState;

/** Brings the usage count of the app in front up to now. */
public class AppUsageTracker {

    /**
     * Adds the time since the app in front was last counted to its usage of the day, and counts
     * on from now.
     */
    public void updateUsage(Context context) {
        MonitorState state = MonitorState.getInstance();
        String packageName = state.getLastPackageName();
        long lastTime = state.getLastPackageTime();
        long now = System.currentTimeMillis();
        if (packageName != null && packageName.length() > 0 && lastTime > 0 && now > lastTime) {
            state.addAppUsageTime(context, packageName, now - lastTime);
            state.setLastPackageTime(now);
        }
    }
}
