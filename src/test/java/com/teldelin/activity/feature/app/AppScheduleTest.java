package com.teldelin.activity.feature.app;

import static com.teldelin.activity.feature.app.AppControlTestSupport.idleFor;
import static com.teldelin.activity.feature.app.AppControlTestSupport.installApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.teldelin.activity.TabletUIControllerActivity;
import com.teldelin.activity.TimePickerDialogFragment;
import com.teldelin.activity.feature.TimeRestrictionBO;
import com.teldelin.activity.feature.TimeRestrictionSettingActivity;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.tabletsecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Blocking schedules of the app list: the side bar with its dialog, and the schedule activity. */
@RunWith(RobolectricTestRunner.class)
public class AppScheduleTest {

    private static void tap(View field) {
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idleFor(100);
    }

    /** Taps a time field of the schedule dialog and sets the picker it opens. */
    private static void pickTime(FragmentActivity host, View field, int hour, int minute) {
        tap(field);
        TimePickerDialogFragment picker = (TimePickerDialogFragment) host.getSupportFragmentManager().findFragmentByTag("timePicker");
        TimePicker timePicker = (TimePicker) picker.getDialog().findViewById(R.id.timePicker);
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        picker.getDialog().findViewById(R.id.done).performClick();
        idleFor(100);
    }

    private static List<TimeRestrictionBO> blockedSchedules() {
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(RuntimeEnvironment.getApplication());
        db.open();
        List<TimeRestrictionBO> rows = db.getSubgroupRestrictions("AppController", "Blocked_AppController");
        db.close();
        return rows;
    }

    private static List<TimeRestrictionBO> broadcasts(String oper) {
        List<TimeRestrictionBO> sent = new ArrayList<TimeRestrictionBO>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.monitor.feature.TIME_REST_CONTROLLER".equals(i.getAction()) && oper.equals(i.getStringExtra("oper"))) {
                sent.add((TimeRestrictionBO) i.getSerializableExtra("timeRestrictionBO"));
            }
        }
        return sent;
    }

    @Test
    public void sideBarAddsAScheduleAndDeletesAllItsDays() throws Exception {
        installApp("com.example.game", "Game");
        installApp("com.example.chat", "Chat");
        TabletUIControllerActivity host = AppControlListTest.openAppList();
        View sideBar = host.findViewById(R.id.timeScheduleSideBar);

        sideBar.findViewById(R.id.layoutTimeSchedules).performClick();
        idleFor(100);
        TimeRestrictionDialog dialog = (TimeRestrictionDialog) host.getSupportFragmentManager().findFragmentByTag("FRAG_TAG_APP_SCHEDULES");
        View form = dialog.getDialog().findViewById(android.R.id.content);
        pickTime(host, form.findViewById(R.id.fromTime), 21, 0);
        pickTime(host, form.findViewById(R.id.toTime), 7, 30);
        form.findViewById(R.id.weekDay).performClick();
        form.findViewById(R.id.saturday).performClick();
        form.findViewById(R.id.addTimesApps).performClick();

        List<TimeRestrictionBO> rows = blockedSchedules();
        assertEquals(2, rows.size());
        assertEquals(Integer.valueOf(2), rows.get(0).getPattern());
        assertEquals(Integer.valueOf(10), rows.get(1).getPattern());
        assertEquals(Long.valueOf(21 * 3600000L), rows.get(1).getStartTime());
        assertEquals(Long.valueOf(7 * 3600000L + 30 * 60000L), rows.get(1).getEndTime());
        assertEquals(rows.get(0).getSequence(), rows.get(1).getSequence());

        // Done: the host hears of the change and the side bar shows the schedule
        form.findViewById(R.id.buttonDone).performClick();
        idleFor(100);
        TableLayout table = (TableLayout) sideBar.findViewById(R.id.tableLayoutSchedules);
        assertEquals(1, table.getChildCount());
        assertEquals(host.getString(R.string.weekdays) + ", " + host.getString(R.string.saturday),
                ((TextView) table.findViewById(300)).getText().toString());

        table.findViewById(400).performClick();
        assertEquals(0, blockedSchedules().size());
        assertEquals(0, table.getChildCount());
        List<TimeRestrictionBO> deleted = broadcasts("delete");
        assertEquals(2, deleted.size());
        assertEquals(Integer.valueOf(10), deleted.get(1).getPattern());
    }

    @Test
    public void scheduleActivityAddsABroadcastSchedule() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeRestrictionSettingActivity.class)
                .putExtra("groupName", "AppController").putExtra("subGroupName", "Blocked_AppController");
        ActivityController<TimeRestrictionSettingActivity> controller = Robolectric.buildActivity(TimeRestrictionSettingActivity.class, intent).setup();
        Activity screen = controller.get();

        for (int[] time : new int[][] {{R.id.fromTime, 8, 0}, {R.id.toTime, 9, 15}}) {
            tap(screen.findViewById(time[0]));
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(time[1], time[2]);
            picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        }
        screen.findViewById(R.id.everyDay).performClick();
        screen.findViewById(R.id.addTimeRest).performClick();

        List<TimeRestrictionBO> rows = blockedSchedules();
        assertEquals(1, rows.size());
        assertEquals(Integer.valueOf(1), rows.get(0).getPattern());
        assertEquals(Long.valueOf(9 * 3600000L + 15 * 60000L), rows.get(0).getEndTime());
        assertEquals(1, broadcasts("add").size());
        assertEquals(Long.valueOf(8 * 3600000L), broadcasts("add").get(0).getStartTime());
        assertEquals(1, ((TableLayout) screen.findViewById(R.id.tableLayout2)).getChildCount());

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
