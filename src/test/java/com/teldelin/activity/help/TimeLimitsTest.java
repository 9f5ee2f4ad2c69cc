package com.teldelin.activity.help;

import static com.teldelin.TestSupport.fireLockAlarm;
import static com.teldelin.TestSupport.lockAlarm;
import static com.teldelin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.teldelin.TestBackend;
import com.teldelin.activity.LockActivity;
import com.teldelin.activity.TabletUIControllerActivity;
import com.teldelin.activity.TimePickerDialogFragment;
import com.teldelin.activity.feature.HelpFeatureActivity;
import com.teldelin.service.MonitorService;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stubs.backend.BackendServer;

/** The time limits screen, dashboard item 0 of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class TimeLimitsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences monitor = app.getSharedPreferences("monitor", 0);
    private TabletUIControllerActivity home;

    private ActivityController<TabletUIControllerActivity> openTimeLimits() {
        ActivityController<TabletUIControllerActivity> controller = Robolectric.buildActivity(TabletUIControllerActivity.class).setup();
        home = controller.get();
        home.onItemSelected2(0);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Taps the time field, sets the picker that opens and closes it with its done button. */
    private void pick(int field, int hour, int minute) {
        home.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialogFragment picker = (TimePickerDialogFragment) home.getSupportFragmentManager().findFragmentByTag("timePicker");
        TimePicker timePicker = picker.getView().findViewById(R.id.timePicker);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        picker.getView().findViewById(R.id.done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray stored() throws Exception {
        return new JSONObject(app.getSharedPreferences("setting", 0).getString("timerest", "")).getJSONArray("list");
    }

    @Test
    public void lockTimeIsAddedShownUploadedAndDeleted() throws Exception {
        BackendServer backend = TestBackend.start();
        try {
            String phoneId = TestBackend.registerPhone(backend, "");
            Robolectric.buildService(MonitorService.class).create();
            ActivityController<TabletUIControllerActivity> controller = openTimeLimits();

            // An overnight lock: the end before the start is kept as it is.
            pick(R.id.fromTime, 22, 0);
            pick(R.id.toTime, 6, 30);
            home.findViewById(R.id.weekDay).performClick();
            home.findViewById(R.id.saturday).performClick();
            home.findViewById(R.id.addTimeRest).performClick();

            JSONObject slot = stored().getJSONObject(0);
            assertEquals(22, slot.getInt("startHour"));
            assertEquals(6, slot.getInt("endHour"));
            assertEquals(30, slot.getInt("endMin"));
            assertEquals("10:00 PM - 06:30 AM", ((TextView) home.findViewById(200)).getText().toString());
            assertEquals("Weekdays, Saturday", ((TextView) home.findViewById(300)).getText().toString());
            assertTrue(monitor.getBoolean("timeLimitsSettingChanged", false));
            assertEquals("", ((TextView) home.findViewById(R.id.fromTime)).getText().toString());

            controller.pause().stop();
            waitFor(() -> backend.upload(phoneId, "timelimits") != null);
            assertEquals(2, backend.upload(phoneId, "timelimits").getJSONArray("list").getJSONObject(0).getJSONArray("lockingDays").length());
            assertFalse(monitor.getBoolean("timeLimitsSettingChanged", true));

            controller.restart().resume();
            home.findViewById(400).performClick();
            assertEquals(0, stored().length());
            assertNull(home.findViewById(400));
            assertTrue(monitor.getBoolean("timeLimitsSettingChanged", false));

            // An every-day slot from an hour ago (minute 1, which decimal hours hold inexactly) to
            // an hour ahead locks the device now, until its end; deleted, it no longer locks.
            Calendar start = Calendar.getInstance();
            start.add(Calendar.HOUR_OF_DAY, -1);
            start.set(Calendar.MINUTE, 1);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            pick(R.id.fromTime, start.get(Calendar.HOUR_OF_DAY), 1);
            pick(R.id.toTime, (start.get(Calendar.HOUR_OF_DAY) + 2) % 24, 1);
            home.findViewById(R.id.everyDay).performClick();
            home.findViewById(R.id.addTimeRest).performClick();
            controller.pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
            fireLockAlarm("START_LOCK_ALARAM", start.getTimeInMillis());
            Intent lockScreen = shadowOf(app).getNextStartedActivity();
            assertEquals(LockActivity.class.getName(), lockScreen.getComponent().getClassName());
            assertEquals(start.getTimeInMillis() + 2 * 3600000, lockScreen.getLongExtra("com.teldelin.childapp.lockEndTime", 0));

            controller.restart().resume();
            home.findViewById(400).performClick();
            controller.pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(lockAlarm("START_LOCK_ALARAM"));
            assertNull(lockAlarm("END_LOCK_ALARAM"));
            assertFalse(MonitorState.getInstance().getLockState(app));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void missingDaysOrTimesAreRefusedAndEveryDayIsOnePattern() throws Exception {
        ActivityController<TabletUIControllerActivity> controller = openTimeLimits();
        home.findViewById(R.id.addTimeRest).performClick();
        assertEquals(app.getString(R.string.pleaseSetDays), ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.everyDay).performClick();
        assertTrue(((ToggleButton) home.findViewById(R.id.sunday)).isChecked());
        pick(R.id.fromTime, 8, 0);
        home.findViewById(R.id.addTimeRest).performClick();
        assertEquals(app.getString(R.string.pleaseSetEndTime), ShadowToast.getTextOfLatestToast());
        assertEquals("", app.getSharedPreferences("setting", 0).getString("timerest", ""));

        pick(R.id.toTime, 9, 0);
        home.findViewById(R.id.addTimeRest).performClick();
        JSONArray days = stored().getJSONObject(0).getJSONArray("lockingDays");
        assertEquals(1, days.length());
        assertEquals(1, days.getJSONObject(0).getInt("pattern"));

        home.findViewById(R.id.help).performClick();
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(HelpFeatureActivity.class.getName(), help.getComponent().getClassName());
        String page = help.getStringExtra("featureName");
        app.getAssets().open("help/" + page).close();

        // No server: the upload fails and the time limits stay marked changed for the next try.
        controller.pause().stop();
        assertFalse(monitor.getBoolean("timeLimitsSettingChanged", true));
        waitFor(() -> monitor.getBoolean("timeLimitsSettingChanged", false));
    }
}
