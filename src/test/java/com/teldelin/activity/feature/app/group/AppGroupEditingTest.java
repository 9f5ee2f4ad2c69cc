package com.teldelin.activity.feature.app.group;

import static com.teldelin.activity.feature.app.AppControlTestSupport.idleFor;
import static com.teldelin.activity.feature.app.AppControlTestSupport.mainContent;
import static com.teldelin.activity.feature.app.AppControlTestSupport.storedApp;
import static com.teldelin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.teldelin.activity.TabletUIControllerActivity;
import com.teldelin.activity.TimePickerDialogFragment;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Creating, editing and cancelling app groups, and adding and removing their apps. */
@RunWith(RobolectricTestRunner.class)
public class AppGroupEditingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static View dialogView(TabletUIControllerActivity host, String tag) {
        idleFor(100);
        return ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(android.R.id.content);
    }

    private static void pickTime(TabletUIControllerActivity host, View field, int hour) {
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idleFor(100);
        TimePickerDialogFragment picker = (TimePickerDialogFragment) host.getSupportFragmentManager().findFragmentByTag("timePicker");
        TimePicker timePicker = (TimePicker) picker.getDialog().findViewById(R.id.timePicker);
        timePicker.setHour(hour);
        timePicker.setMinute(0);
        picker.getDialog().findViewById(R.id.done).performClick();
        idleFor(100);
    }

    private static View child(RecyclerView list, String label, int textId) {
        idleFor(100);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (label.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(label + " not listed");
    }

    private AppControlGroupBO storedGroup(String name) {
        for (AppControlGroupBO group : MonitorState.getAppControlGroups(app)) {
            if (name.equals(group.getName())) {
                return group;
            }
        }
        return null;
    }

    @Test
    public void wizardCreatesAGroupWithLimitsScheduleAndApps() throws Exception {
        TabletUIControllerActivity host = AppGroupsScreenTest.openGroups().get();
        host.findViewById(R.id.fab_app_group_add).performClick();
        View wizard = dialogView(host, "FRAG_TAG_GROUP_ADD_DIALOG");
        ((EditText) wizard.findViewById(R.id.groupName)).setText("Homework");
        wizard.findViewById(R.id.buttonGroupCreateAction).performClick();
        assertTrue(storedGroup("Homework") != null);

        ((Spinner) wizard.findViewById(R.id.weekDaySpinnerHrs)).setSelection(2);
        idleFor(100);
        wizard.findViewById(R.id.buttonGroupCreateAction).performClick();

        wizard.findViewById(R.id.timeSelectArea).performClick();
        View schedules = dialogView(host, "FRAG_TAG_GROUP_SCHEDULES");
        pickTime(host, schedules.findViewById(R.id.fromTime), 16);
        pickTime(host, schedules.findViewById(R.id.toTime), 18);
        schedules.findViewById(R.id.everyDay).performClick();
        schedules.findViewById(R.id.addTimesApps).performClick();
        schedules.findViewById(R.id.buttonDone).performClick();
        idleFor(100);
        assertEquals(1, ((ListView) wizard.findViewById(R.id.appControlTimeSlot)).getAdapter().getCount());
        wizard.findViewById(R.id.buttonGroupCreateAction).performClick();

        wizard.findViewById(R.id.appsActiveListArea).performClick();
        View addApps = dialogView(host, "FRAG_TAG_ADD_APPS_TO_GROUP");
        child((RecyclerView) addApps.findViewById(R.id.appListForGroup), "Game", R.id.appName)
                .findViewById(R.id.switchAppEnabled).performClick();
        addApps.findViewById(R.id.buttonSave).performClick();
        idleFor(100);
        assertEquals("1", ((TextView) wizard.findViewById(R.id.app_qty)).getText().toString());
        wizard.findViewById(R.id.buttonGroupCreateAction).performClick();
        idleFor(100);

        AppControlGroupBO homework = storedGroup("Homework");
        assertEquals(60, homework.getWeekDayUsageLimit());
        assertEquals(1, homework.getTimeSlots().size());
        assertEquals("1", homework.getTimeSlots().get(0).getMultiplePattern());
        assertEquals(Long.valueOf(16 * 3600000L), homework.getTimeSlots().get(0).getStartTime());
        assertEquals(homework.getId(), storedApp("com.example.game").getGroupId());
        assertTrue(storedApp("com.example.game").isTimeLimited());
        assertEquals(2, ((ListView) host.findViewById(R.id.groupList)).getAdapter().getCount());
    }

    @Test
    public void cancelledNewGroupIsRemovedEvenAfterARestart() throws Exception {
        ActivityController<TabletUIControllerActivity> controller = AppGroupsScreenTest.openGroups();
        TabletUIControllerActivity host = controller.get();
        host.findViewById(R.id.fab_app_group_add).performClick();
        View wizard = dialogView(host, "FRAG_TAG_GROUP_ADD_DIALOG");
        ((EditText) wizard.findViewById(R.id.groupName)).setText("Temp");
        wizard.findViewById(R.id.buttonGroupCreateAction).performClick();
        assertEquals(2, MonitorState.getAppControlGroups(app).size());

        controller.pause().stop().restart().start().resume();
        idleFor(100);
        wizard.findViewById(R.id.buttonCancelGroupAdd).performClick();
        idleFor(100);
        List<AppControlGroupBO> groups = MonitorState.getAppControlGroups(app);
        assertEquals(1, groups.size());
        assertEquals("Games", groups.get(0).getName());
    }

    @Test
    public void namePageSavesTheTypedName() throws Exception {
        TabletUIControllerActivity host = AppGroupsScreenTest.openGroups().get();
        // the card menu's first item: the wizard's name page alone
        ((AppControlFragment) mainContent(host)).showAddGroupDialog(storedGroup("Games"), 1);
        View page = dialogView(host, "FRAG_TAG_GROUP_ADD_DIALOG");
        ((EditText) page.findViewById(R.id.groupName)).setText("Play");
        page.findViewById(R.id.buttonGroupCreateAction).performClick();
        idleFor(100);
        assertTrue(storedGroup("Play") != null);
    }

    @Test
    public void groupCardsEditTheGroupAndItsApps() throws Exception {
        final TabletUIControllerActivity host = AppGroupsScreenTest.openGroups().get();
        final ListView cards = (ListView) host.findViewById(R.id.groupList);
        idleFor(100);

        // limits area: the wizard's limits page alone
        cards.getChildAt(0).findViewById(R.id.dailyLimitsArea).performClick();
        View page = dialogView(host, "FRAG_TAG_GROUP_ADD_DIALOG");
        assertEquals(View.GONE, page.findViewById(R.id.nameArea).getVisibility());
        ((Spinner) page.findViewById(R.id.weekDaySpinnerHrs)).setSelection(3);
        idleFor(100);
        page.findViewById(R.id.buttonGroupCreateAction).performClick();
        idleFor(100);
        assertEquals(120, storedGroup("Games").getWeekDayUsageLimit());

        // the card: the group editor
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        View editor = dialogView(host, "FRAG_TAG_GROUP_EDIT_DIALOG");
        ((EditText) editor.findViewById(R.id.groupName)).setText("Play");
        editor.findViewById(R.id.buttonGroupSave).performClick();
        idleFor(100);
        assertEquals(120, storedGroup("Play").getWeekDayUsageLimit());

        // the apps area: select all, remove all
        cards.getChildAt(0).findViewById(R.id.groupAppQtyArea).performClick();
        View addApps = dialogView(host, "FRAG_TAG_ADD_APPS_TO_GROUP");
        addApps.findViewById(R.id.buttonSelectAll).performClick();
        waitFor(() -> "1001".equals(storedApp("com.example.game").getGroupId()) && "1001".equals(storedApp("com.example.chat").getGroupId()));
        addApps.findViewById(R.id.buttonRemoveAll).performClick();
        waitFor(() -> "".equals(storedApp("com.example.game").getGroupId()) && "".equals(storedApp("com.example.chat").getGroupId()));
    }
}
