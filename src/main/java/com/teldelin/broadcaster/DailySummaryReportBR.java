package com.teldelin.broadcaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teldelin.usage.AppUsageTracker;

/**
 * The daily report's alarm at 20:00 (TimeRestControllerBR, DAILY_REPORT_CONTROLLER): the day's app
 * usage is counted up to now, and the alarm of the next day is armed. The report itself is made
 * by the server (the phone settings carry dailyReport).
 */
public class DailySummaryReportBR extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new AppUsageTracker().updateUsage(context);

        Intent next = new Intent("com.monitor.feature.TIME_REST_CONTROLLER");
        next.putExtra("oper", "com.monitor.feature.DAILY_REPORT_CONTROLLER.ID");
        context.sendBroadcast(next);
    }
}
