package com.teldelin.broadcaster.feature;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.teldelin.TestBackend;
import com.teldelin.activity.feature.app.AdminApplicationContActivity;
import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.AppInfoRegistry;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.MonitorService;
import com.teldelin.service.MonitorState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.ArrayList;

import stubs.backend.BackendServer;

/** A registered tablet with its monitor, the app in front given through the usage stats. */
public abstract class EnforcementTestSupport {

    static final String GAME = "com.example.game";
    static final String APP_CHECK = "com.monitor.feature.APP_EXE_CONTROLLER";
    static final String TIME_REST = "com.monitor.feature.TIME_REST_CONTROLLER";
    static final long MINUTE = 60 * 1000L;
    static final long DAY = 24 * 60 * MINUTE;

    final Application app = RuntimeEnvironment.getApplication();
    BackendServer server;
    String phoneId;

    @Before
    public void registeredTablet() throws Exception {
        server = TestBackend.start();
        phoneId = TestBackend.registerPhone(server, "tablet-1");
        app.getSharedPreferences("monitor", 0).edit().putBoolean("appRegistered", true)
                .putLong("registrationTimeMillis", System.currentTimeMillis() - 2 * DAY)
                .putString("adminPassword", "1234").putInt("appProtectionMode", 2).commit();
        // The monitor's state lives as long as the process: start from a fresh one.
        AppInfoRegistry.getInstance().setApps(new ArrayList<AppControlSetting>());
        MonitorState.getInstance().setLastPackageName("");
        MonitorState.getInstance().setLastPackageTime(0L);
        MonitorState.getInstance().setApprovedPackageName("");
        for (String action : new String[] {TIME_REST, APP_CHECK, "AppController_Blocked_AppController_1_1",
                "AppController_Blocked_AppController_2_1", "DAILY_REPORT_CONTROLLER_DAILY_REPORT_CONTROLLER1_1_1",
                "APP_USAGE_LOG_CONTROLLER_APP_USAGE_LOG_CONTROLLER1_1_1"}) {
            ReceiverRegistry.getInstance().unregisterReceiver(action);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void startMonitor() {
        Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app the usage stats show as last used. */
    void inFront(String packageName) {
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - 1000).setLastTimeStamp(now + MINUTE).setLastTimeUsed(now).build());
    }

    /** An app check, as the app sends it for the app in front. */
    void check() {
        app.sendBroadcast(new Intent(APP_CHECK));
        idle();
    }

    static AppControlSetting app(String packageName) {
        AppControlSetting setting = new AppControlSetting();
        setting.setPackageName(packageName);
        setting.setLabel(packageName);
        return setting;
    }

    void save(AppControlSetting... apps) {
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(app).open();
        for (AppControlSetting setting : apps) {
            db.upsertApp(setting);
        }
        db.close();
    }

    /** The package of the next block screen started since the last call, or null. */
    String blockedApp() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(AdminApplicationContActivity.class.getName())) {
                return started.getStringExtra("PACKAGE");
            }
        }
        return null;
    }

    AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** The alerts of the given type that the backend stand-in received, waiting up to 5 s for one. */
    int alertsReceived(int type) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        int count = 0;
        do {
            JSONArray alerts = server.phone(phoneId).getJSONArray("alerts");
            count = 0;
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject alert = alerts.getJSONObject(i);
                if (alert.getInt("alertType") == type) {
                    count++;
                }
            }
            if (count > 0) {
                return count;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return count;
    }
}
