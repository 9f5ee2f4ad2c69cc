package com.teldelin.broadcaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teldelin.upload.BrowserLogUploadTask;

/**
 * The daily report's alarm at 20:00 (TimeRestControllerBR, DAILY_REPORT_CONTROLLER): when the
 * parent wants the daily report, the day's usage and browsing log go to the server, and the
 * alarm of the next day is armed.
 */
public class DailySummaryReportBR extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context.getSharedPreferences("setting", 0).getBoolean("setting.daily_report", false)) {
            new Thread(new BrowserLogUploadTask(context.getApplicationContext())).start();
        }

        Intent next = new Intent("com.monitor.feature.TIME_REST_CONTROLLER");
        next.putExtra("oper", "com.monitor.feature.DAILY_REPORT_CONTROLLER.ID");
        context.sendBroadcast(next);
    }
}
