package com.teldelin.activity.feature.app;

import static com.teldelin.activity.feature.app.AppControlTestSupport.idleFor;
import static com.teldelin.activity.feature.app.AppControlTestSupport.installApp;
import static com.teldelin.activity.feature.app.AppControlTestSupport.mainContent;
import static com.teldelin.activity.feature.app.AppControlTestSupport.openAppControl;
import static com.teldelin.activity.feature.app.AppControlTestSupport.storedApp;
import static com.teldelin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teldelin.TestBackend;
import com.teldelin.activity.TabletUIControllerActivity;
import com.teldelin.activity.feature.HelpFeatureActivity;
import com.teldelin.tabletsecurity.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.BackendServer;

/** The app list of the older app control, reached by cancelling the update prompt. */
@RunWith(RobolectricTestRunner.class)
public class AppControlListTest {

    /** Dashboard item 1, Cancel on the update prompt: the app list with the installed apps. */
    static TabletUIControllerActivity openAppList() throws Exception {
        return openAppList(openAppControl());
    }

    static TabletUIControllerActivity openAppList(ActivityController<TabletUIControllerActivity> controller) throws Exception {
        final TabletUIControllerActivity host = controller.get();
        host.findViewById(R.id.button_appControlDataCancel).performClick();
        idleFor(1000);
        waitFor(() -> listView(host).getAdapter() != null && listView(host).getAdapter().getCount() >= 2);
        return host;
    }

    static ListView listView(TabletUIControllerActivity host) {
        return (ListView) host.findViewById(R.id.appList);
    }

    static View row(TabletUIControllerActivity host, String packageName) {
        ListView list = listView(host);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AppControlSetting) list.getAdapter().getItem(i)).getPackageName().equals(packageName)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError(packageName + " not listed");
    }

    @Test
    public void listsInstalledAppsAndAppliesTheUsersChoices() throws Exception {
        installApp("com.example.game", "Game");
        installApp("com.example.chat", "Chat");
        TabletUIControllerActivity host = openAppList();
        assertTrue(mainContent(host) instanceof AppControlFragment);

        View game = row(host, "com.example.game");
        assertEquals("Game", ((TextView) game.findViewById(R.id.appName)).getText().toString());
        game.findViewById(R.id.buttonAllowBlock).performClick();
        assertTrue(storedApp("com.example.game").isAlwaysBlocked());
        assertFalse(storedApp("com.example.chat").isAlwaysBlocked());

        row(host, "com.example.game").findViewById(R.id.buttonTimeNotTimed).performClick();
        assertEquals(host.getString(R.string.noAppTimeSchedules),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(storedApp("com.example.game").isTimeLimited());
        assertFalse(storedApp("com.example.game").isAlwaysBlocked());

        host.findViewById(R.id.buttonBlockAllApps).performClick();
        waitFor(() -> storedApp("com.example.chat").isAlwaysBlocked());
        assertTrue(storedApp("com.example.game").isAlwaysBlocked());
        host.findViewById(R.id.buttonAllowAllApps).performClick();
        waitFor(() -> !storedApp("com.example.chat").isAlwaysBlocked());

        host.findViewById(R.id.newAppBlock).performClick();
        host.findViewById(R.id.newAppSms).performClick();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("monitor", 0).getBoolean("blockNewApps", false));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("monitor", 0).getBoolean("newAppSms", false));

        host.findViewById(R.id.help).performClick();
        Intent help = shadowOf(host).getNextStartedActivity();
        assertEquals(HelpFeatureActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("app_control.html", help.getStringExtra("featureName"));
    }

    @Test
    public void dailyLimitsAreSavedAndShown() throws Exception {
        installApp("com.example.game", "Game");
        installApp("com.example.chat", "Chat");
        final TabletUIControllerActivity host = openAppList();

        row(host, "com.example.game").findViewById(R.id.buttonSetLimits).performClick();
        idleFor(100);
        AppDailyLimitDialog dialog = (AppDailyLimitDialog) host.getSupportFragmentManager().findFragmentByTag("DIALOG");
        View limits = dialog.getDialog().findViewById(android.R.id.content);
        assertEquals("Game", ((TextView) limits.findViewById(R.id.appName)).getText().toString());
        ListView weekday = (ListView) limits.findViewById(R.id.listViewWeekday);
        ListView weekend = (ListView) limits.findViewById(R.id.listViewWeekend);
        assertEquals(0, weekday.getCheckedItemPosition());
        weekday.performItemClick(null, 3, 3);
        weekend.performItemClick(null, 4, 4);
        limits.findViewById(R.id.buttonDone).performClick();
        idleFor(100);

        assertEquals(60, storedApp("com.example.game").getWeekdayLimit());
        assertEquals(120, storedApp("com.example.game").getWeekendLimit());
        waitFor(() -> ((TextView) row(host, "com.example.game").findViewById(R.id.weekdayLimit)).getText().toString()
                .equals(host.getString(R.string.weekdays) + ": 1 hour"));
        assertEquals(host.getString(R.string.weekends) + ": 2 hours",
                ((TextView) row(host, "com.example.game").findViewById(R.id.weekendLimit)).getText().toString());

        // opened again, the dialog checks the stored limits' rows
        row(host, "com.example.game").findViewById(R.id.buttonSetLimits).performClick();
        idleFor(100);
        dialog = (AppDailyLimitDialog) host.getSupportFragmentManager().findFragmentByTag("DIALOG");
        limits = dialog.getDialog().findViewById(android.R.id.content);
        assertEquals(3, ((ListView) limits.findViewById(R.id.listViewWeekday)).getCheckedItemPosition());
        assertEquals(4, ((ListView) limits.findViewById(R.id.listViewWeekend)).getCheckedItemPosition());
    }

    @Test
    public void limitOfAnUninstalledAppIsSaved() throws Exception {
        installApp("com.example.game", "Game");
        installApp("com.example.chat", "Chat");
        TabletUIControllerActivity host = openAppList();
        shadowOf(host.getPackageManager()).removePackage("com.example.game");

        row(host, "com.example.game").findViewById(R.id.buttonSetLimits).performClick();
        idleFor(100);
        View limits = ((AppDailyLimitDialog) host.getSupportFragmentManager().findFragmentByTag("DIALOG")).getDialog().findViewById(android.R.id.content);
        ((ListView) limits.findViewById(R.id.listViewWeekday)).performItemClick(null, 3, 3);
        limits.findViewById(R.id.buttonDone).performClick();
        idleFor(100);
        assertEquals(60, storedApp("com.example.game").getWeekdayLimit());
    }

    @Test
    public void changedSettingsAreUploadedWhenTheListStops() throws Exception {
        BackendServer server = TestBackend.start();
        try {
            final String phoneId = TestBackend.registerPhone(server, "tablet-1");
            final SharedPreferences monitor = RuntimeEnvironment.getApplication().getSharedPreferences("monitor", 0);
            installApp("com.example.game", "Game");
            installApp("com.example.chat", "Chat");
            ActivityController<TabletUIControllerActivity> controller = openAppControl();
            TabletUIControllerActivity host = openAppList(controller);
            waitFor(() -> server.received("/rest/appcontrol").size() == 1);

            row(host, "com.example.game").findViewById(R.id.buttonAllowBlock).performClick();
            controller.pause().stop();
            waitFor(() -> server.received("/rest/appcontrol").size() == 2);
            JSONArray apps = server.upload(phoneId, "appcontrol").getJSONArray("apps");
            boolean gameBlocked = false;
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                gameBlocked |= app.getString("packageName").equals("com.example.game") && app.getBoolean("alwaysBlocked");
            }
            assertTrue(gameBlocked);
            assertEquals(2, server.upload(phoneId, "appcontrol").getInt("appProtectionMode"));
            assertFalse(monitor.getBoolean("appControlSettingChanged", true));

            // nothing changed: the next stop does not upload
            controller.start().resume().pause().stop();
            Thread.sleep(500);
            assertEquals(2, server.received("/rest/appcontrol").size());
        } finally {
            server.stop();
        }
    }
}
