package com.teldelin.broadcaster.feature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Monitor of the Android browser, registered by TimeRestControllerBR for
 * com.teldelin.childapp.feature.BROWSER_MONITOR_CONTROLLER. Registration and the block screen reset
 * its last check and traffic figures; nothing in the app sends its action.
 */
public class AndroidBrowserMonitorBR extends BroadcastReceiver {

    public static long lastCheckTime = 0L;
    public static long lastEventTime = 0L;
    public static long lastUidRxBytes = 0L;
    public static long lastTotalRxBytes = 0L;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
