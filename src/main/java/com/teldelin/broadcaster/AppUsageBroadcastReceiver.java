package com.teldelin.broadcaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teldelin.usage.AppUsageTracker;

/**
 * The usage log's alarm at midnight (TimeRestControllerBR, APP_USAGE_LOG_CONTROLLER): counts the
 * app in front up to the end of the day, and arms the alarm of the next midnight.
 */
public class AppUsageBroadcastReceiver extends BroadcastReceiver {

    /** The start of the usage log's time slot, in milliseconds from midnight. */
    public static long pendingLongValue = 0L;

    @Override
    public void onReceive(Context context, Intent intent) {
        new AppUsageTracker().updateUsage(context);

        Intent next = new Intent("com.monitor.feature.TIME_REST_CONTROLLER");
        next.putExtra("oper", "com.teldelin.childapp.log.APP_USAGE_LOG");
        context.sendBroadcast(next);
    }
}
