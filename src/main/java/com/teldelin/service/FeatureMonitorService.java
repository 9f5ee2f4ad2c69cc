package com.teldelin.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.teldelin.broadcaster.feature.AppExecuteControllerBR;
import com.teldelin.broadcaster.feature.ReceiverRegistry;
import com.teldelin.broadcaster.feature.TimeRestControllerBR;
import com.teldelin.usage.AppUsageTracker;

/**
 * Starts the features' monitoring where the monitor runs: registers the receivers that the app
 * sends to at run time and one for the screen, and has TimeRestControllerBR set its alarms (the
 * usage log, the daily report, the app control schedules) and run the first app check.
 */
public class FeatureMonitorService {

    private static final String TIME_REST_CONTROLLER = "com.monitor.feature.TIME_REST_CONTROLLER";
    private static final String APP_EXE_CONTROLLER = "com.monitor.feature.APP_EXE_CONTROLLER";

    public static void startMonitoring(Context context) {
        Context appContext = context.getApplicationContext();
        if (ReceiverRegistry.getInstance().getReceiver(TIME_REST_CONTROLLER) != null) {
            return; // already monitoring
        }
        register(appContext, TIME_REST_CONTROLLER, new TimeRestControllerBR());
        register(appContext, APP_EXE_CONTROLLER, new AppExecuteControllerBR());
        MonitorState.setLastServiceCheckTime(System.currentTimeMillis());

        // The screen going off stops the app checks and the usage count until it is on again.
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean on = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
                if (!on) {
                    new AppUsageTracker().updateUsage(context);
                    MonitorState.getInstance().setLastPackageTime(0L);
                }
                MonitorState.getInstance().setScreenOn(on);
            }
        }, screen);

        String[] opers = {"com.teldelin.childapp.log.APP_USAGE_LOG",
                "com.monitor.feature.DAILY_REPORT_CONTROLLER.ID", "register", "all", "appController"};
        for (String oper : opers) {
            Intent intent = new Intent(TIME_REST_CONTROLLER);
            intent.putExtra("oper", oper);
            appContext.sendBroadcast(intent);
        }
    }

    private static void register(Context context, String action, BroadcastReceiver receiver) {
        TimeRestControllerBR.registerForAction(context, receiver, action);
        ReceiverRegistry.getInstance().registerReceiver(action, receiver);
    }
}
