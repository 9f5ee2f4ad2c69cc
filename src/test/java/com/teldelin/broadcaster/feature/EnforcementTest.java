package com.teldelin.broadcaster.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.teldelin.TestBackend;
import com.teldelin.activity.feature.TimeRestrictionBO;
import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.bo.AppControlGroupListBO;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.MonitorState;
import com.teldelin.util.MonitorHelper;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Calendar;

/** The monitor's app checks, its schedule alarms and the blocking rules. */
@RunWith(RobolectricTestRunner.class)
public class EnforcementTest extends EnforcementTestSupport {

    @Test
    public void monitorRegistersItsReceiversArmsItsAlarmsAndChecksTheAppInFront() {
        save(blocked(GAME));
        inFront(GAME);
        startMonitor();

        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(TIME_REST)));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(APP_CHECK)));
        long midnight = MonitorHelper.startOfToday().getTimeInMillis() + DAY;
        ScheduledAlarm usageLog = alarm("APP_USAGE_LOG_CONTROLLER_APP_USAGE_LOG_CONTROLLER1_1_1");
        assertEquals(midnight, usageLog.triggerAtTime);
        Calendar eight = MonitorHelper.startOfToday();
        eight.set(Calendar.HOUR_OF_DAY, 20);
        if (eight.getTimeInMillis() < System.currentTimeMillis()) {
            eight.add(Calendar.DATE, 1);
        }
        assertEquals(eight.getTimeInMillis(), alarm("DAILY_REPORT_CONTROLLER_DAILY_REPORT_CONTROLLER1_1_1").triggerAtTime);
        // The first check at the start found the blocked app in front.
        assertEquals(GAME, blockedApp());

        // While the screen is off the checks stop.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        check();
        assertNull(blockedApp());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        check();
        assertEquals(GAME, blockedApp());

        // The midnight alarm counts the app in front (here for 5 minutes) and arms the next one.
        MonitorState.getInstance().setLastPackageTime(System.currentTimeMillis() - 5 * MINUTE);
        shadowOf(alarms()).fireAlarm(usageLog);
        idle();
        assertEquals(midnight, alarm("APP_USAGE_LOG_CONTROLLER_APP_USAGE_LOG_CONTROLLER1_1_1").triggerAtTime);
        assertTrue(MonitorState.getInstance().getTimeUsed(app, GAME) >= 5 * MINUTE);
    }

    @Test
    public void scheduleAlarmsSwitchTheBlockingOnInsideTheSlotOnly() {
        AppControlSetting game = app(GAME);
        game.setTimeLimited(true);
        save(game);
        long now = System.currentTimeMillis() - MonitorHelper.startOfToday().getTimeInMillis();
        schedule(1, now - MINUTE, now + 30 * MINUTE);
        startMonitor();
        blockedApp();

        // The stored slot became an alarm at its start; when it goes off the app in front is blocked.
        ScheduledAlarm start = alarm("AppController_Blocked_AppController_1_1");
        assertEquals(System.currentTimeMillis() - MINUTE, start.triggerAtTime, 5000);
        inFront(GAME);
        shadowOf(alarms()).fireAlarm(start);
        idle();
        assertEquals(GAME, blockedApp());

        // Without that slot (deleted) the other one, added later and not running now, lets the app through.
        send("delete", schedule(1, now - MINUTE, now + 30 * MINUTE));
        deleteSchedules();
        TimeRestrictionBO later = schedule(2, now + 60 * MINUTE, now + 90 * MINUTE);
        send("add", later);
        assertNull(alarm("AppController_Blocked_AppController_1_1"));
        shadowOf(alarms()).fireAlarm(alarm("AppController_Blocked_AppController_2_1"));
        idle();
        assertNull(blockedApp());
    }

    @Test
    public void blockListBlocksAlwaysBlockedAppsButNeverMustApps() {
        save(blocked(GAME), blocked("com.android.dialer"), app("com.example.reader"));
        startMonitor();
        inFront("com.example.reader");
        check();
        assertNull(blockedApp());

        inFront(GAME);
        check();
        assertEquals(GAME, blockedApp());
        assertTrue(app.getSharedPreferences("appBlock", 0).getLong(GAME, 0) > 0);

        inFront("com.android.dialer");
        check();
        assertNull(blockedApp());
    }

    @Test
    public void allowListLetsThroughOnlyTheAllowedApps() {
        app.getSharedPreferences("monitor", 0).edit().putInt("appProtectionMode", 1).commit();
        AppControlSetting reader = app("com.example.reader");
        reader.setEnabled(true);
        save(reader, app(GAME));
        startMonitor();
        inFront("com.example.reader");
        check();
        assertNull(blockedApp());

        inFront(GAME);
        check();
        assertEquals(GAME, blockedApp());
    }

    @Test
    public void dailyLimitsBlockAnAppOrAGroupWhoseTimeIsUsedUp() {
        AppControlSetting game = app(GAME);
        game.setWeekdayLimit(30);
        game.setWeekendLimit(30);
        AppControlSetting chat = app("com.example.chat");
        chat.setNotes("g1");
        AppControlSetting video = app("com.example.video");
        video.setNotes("g1");
        save(game, chat, video);
        AppControlGroupBO group = new AppControlGroupBO();
        group.setId("g1");
        group.setName("Fun");
        group.setWeekDayUsageLimit(10);
        group.setWeekEndUsageLimit(10);
        AppControlGroupListBO groups = new AppControlGroupListBO();
        groups.setAppControlGroupBOList(Arrays.asList(group));
        app.getSharedPreferences("monitor", 0).edit().putString("appControlGroupListBOString", new Gson().toJson(groups)).commit();
        startMonitor();

        // 20 of the game's 30 minutes used: it runs; 31 used: blocked.
        MonitorState.getInstance().addAppUsageTime(app, GAME, 20 * MINUTE);
        inFront(GAME);
        check();
        assertNull(blockedApp());
        MonitorState.getInstance().addAppUsageTime(app, GAME, 11 * MINUTE);
        check();
        assertEquals(GAME, blockedApp());

        // The chat app's 11 minutes use up the group's 10, so the video app of that group is blocked too.
        MonitorState.getInstance().addAppUsageTime(app, "com.example.chat", 11 * MINUTE);
        assertEquals(11 * MINUTE, MonitorState.getInstance().getGroupTimeUsed(app, "g1"));
        inFront("com.example.video");
        check();
        assertEquals("com.example.video", blockedApp());
    }

    @Test
    public void otherBrowsersAreBlockedOnlyWithASubscriptionOrALiveTrial() throws Exception {
        app.getSharedPreferences("monitor", 0).edit().putInt("appProtectionMode", 0)
                .putBoolean("webFilterSearchAllowed", true).putBoolean("webFilterUseMMGBrowser", true).commit();
        server.setTrialStart(phoneId, System.currentTimeMillis() - 30 * DAY);
        startMonitor();
        blockedApp();
        TestBackend.checkBilling();
        inFront("com.opera.browser");
        check();
        assertNull(blockedApp());

        server.setPaid(phoneId, true);
        TestBackend.checkBilling();
        check();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (started != null && !started.getBooleanExtra("BROWSER_BLOCK", false));
        assertNotNull(started);
        assertEquals("com.opera.browser", started.getStringExtra("PACKAGE"));
    }

    private static AppControlSetting blocked(String packageName) {
        AppControlSetting setting = app(packageName);
        setting.setAlwaysBlocked(true);
        return setting;
    }

    /** A blocking slot of the block list, every day, times in ms of the day, stored as the schedule screen stores it. */
    private TimeRestrictionBO schedule(int sequence, long start, long end) {
        TimeRestrictionBO bo = new TimeRestrictionBO();
        bo.setGroupName("AppController");
        bo.setSubGroupName("Blocked_AppController");
        bo.setSubGroup(1);
        bo.setSequence(sequence);
        bo.setSequenceNo(1);
        bo.setPattern(1);
        bo.setStatus(0);
        bo.setMin(0);
        bo.setStartTime((start + DAY) % DAY);
        bo.setEndTime((end + DAY) % DAY);
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(app).open();
        db.insertTimeRestriction(bo);
        db.close();
        return bo;
    }

    private void deleteSchedules() {
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(app).open();
        db.deleteSubgroup("Blocked_AppController");
        db.close();
    }

    /** The schedule screens' broadcast. */
    private void send(String oper, TimeRestrictionBO bo) {
        Intent intent = new Intent(TIME_REST);
        intent.putExtra("oper", oper);
        intent.putExtra("timeRestrictionBO", bo);
        app.sendBroadcast(intent);
        idle();
    }
}
