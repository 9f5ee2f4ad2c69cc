package com.teldelin.activity.feature.app.group;

import static com.teldelin.activity.feature.app.AppControlTestSupport.idleFor;
import static com.teldelin.activity.feature.app.AppControlTestSupport.installApp;
import static com.teldelin.activity.feature.app.AppControlTestSupport.mainContent;
import static com.teldelin.activity.feature.app.AppControlTestSupport.openAppControl;
import static com.teldelin.activity.feature.app.AppControlTestSupport.storedApp;
import static com.teldelin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.teldelin.TestBackend;
import com.teldelin.activity.TabletUIControllerActivity;
import com.teldelin.activity.feature.TimeRestrictionBO;
import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.command.UpdateAppControlCommand;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.BroadCastReceiverBackendService;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.backend.BackendServer;

/** The update prompt that moves the app list's restrictions into app groups. */
@RunWith(RobolectricTestRunner.class)
public class AppControlUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void updateTurnsTheRestrictedAppsIntoGroups() throws Exception {
        final BackendServer server = TestBackend.start();
        try {
            final String phoneId = TestBackend.registerPhone(server, "tablet-1");
            installApp("com.example.game", "Game");
            installApp("com.example.chat", "Chat");
            installApp("com.example.maps", "Maps");

            // the app list's settings: a timed app with a weekday schedule, a limited app, a free one
            MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(app);
            db.open();
            for (AppControlSetting setting : db.getAllApps()) {
                setting.setTimeLimited(setting.getPackageName().equals("com.example.game"));
                setting.setWeekdayLimit(setting.getPackageName().equals("com.example.chat") ? 60 : -1);
                db.upsertApp(setting);
            }
            TimeRestrictionBO schedule = new TimeRestrictionBO();
            schedule.setGroupName("AppController");
            schedule.setSubGroupName("Blocked_AppController");
            schedule.setStartTime(20 * 3600000L);
            schedule.setEndTime(22 * 3600000L);
            schedule.setPattern(2);
            schedule.setStatus(0);
            schedule.setSequence(1);
            schedule.setSequenceNo(1);
            db.insertTimeRestriction(schedule);
            db.close();
            new UpdateAppControlCommand().uploadAppControl(app, 0L, phoneId);
            waitFor(() -> server.upload(phoneId, "appcontrol") != null);

            final TabletUIControllerActivity host = openAppControl().get();
            assertTrue(mainContent(host) instanceof AppControlUpdateFragment);
            final Button convert = (Button) host.findViewById(R.id.button_appControlDataConvert);
            assertEquals(host.getString(R.string.update), convert.getText().toString());
            convert.performClick();
            waitFor(() -> convert.getText().toString().equals(host.getString(R.string.proceed)));
            JSONObject request = server.received("/rest/parent/appcontrol").get(0);
            assertEquals("180", request.getString("code"));
            assertEquals(phoneId, request.getString("phoneId"));
            assertTrue(((TextView) host.findViewById(R.id.appcontrol_update_message)).getText().toString()
                    .contains("2 app groups have been created"));

            convert.performClick();
            idleFor(100);
            assertTrue(mainContent(host) instanceof AppControlFragment);
            assertTrue(AppControlHelper.isAppsConverted(app));
            List<AppControlGroupBO> groups = MonitorState.getAppControlGroups(app);
            assertEquals(2, groups.size());
            AppControlGroupBO timed = groups.get(0).getTimeSlots().isEmpty() ? groups.get(1) : groups.get(0);
            AppControlGroupBO limited = timed == groups.get(0) ? groups.get(1) : groups.get(0);
            assertEquals("2", timed.getTimeSlots().get(0).getMultiplePattern());
            assertEquals(60, limited.getWeekDayUsageLimit());
            assertEquals(timed.getId(), storedApp("com.example.game").getGroupId());
            assertEquals(limited.getId(), storedApp("com.example.chat").getGroupId());
            assertEquals("", storedApp("com.example.maps").getGroupId());

            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(BroadCastReceiverBackendService.class.getName(), service.getComponent().getClassName());
            assertEquals("REQUEST_TYPE_UPDATE_APP_CONTROL", service.getStringExtra("request"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedConversionKeepsThePromptAndCancelKeepsTheList() throws Exception {
        BackendServer server = TestBackend.start();
        try {
            app.getSharedPreferences("monitor", 0).edit().putString("phoneId", "no-such-phone").commit();
            installApp("com.example.game", "Game");
            MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(app);
            db.open();
            for (AppControlSetting setting : db.getAllApps()) {
                setting.setWeekendLimit(30);
                db.upsertApp(setting);
            }
            db.close();

            final TabletUIControllerActivity host = openAppControl().get();
            final TextView revert = (TextView) host.findViewById(R.id.appcontrol_revert_message);
            host.findViewById(R.id.button_appControlDataConvert).performClick();
            waitFor(() -> revert.getText().toString().equals("An error occurred, please try again"));
            assertEquals(host.getString(R.string.update), ((Button) host.findViewById(R.id.button_appControlDataConvert)).getText().toString());
            assertTrue(!AppControlHelper.isAppsConverted(app));

            host.findViewById(R.id.button_appControlDataCancel).performClick();
            idleFor(1000);
            assertTrue(mainContent(host) instanceof com.teldelin.activity.feature.app.AppControlFragment);
        } finally {
            server.stop();
        }
    }
}
