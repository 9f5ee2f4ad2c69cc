package com.teldelin.activity.feature.app.group;

import static com.teldelin.activity.feature.app.AppControlTestSupport.idleFor;
import static com.teldelin.activity.feature.app.AppControlTestSupport.installApp;
import static com.teldelin.activity.feature.app.AppControlTestSupport.mainContent;
import static com.teldelin.activity.feature.app.AppControlTestSupport.openAppControl;
import static com.teldelin.activity.feature.app.AppControlTestSupport.storedApp;
import static com.teldelin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teldelin.activity.TabletUIControllerActivity;
import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.bo.AppControlGroupListBO;
import com.teldelin.bo.TimeSlotBO;
import com.teldelin.tabletsecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

/** The groups screen of the newer app control: the app list with each app's state and group. */
@RunWith(RobolectricTestRunner.class)
public class AppGroupsScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Converted apps and one stored group, "Games", then dashboard item 1. */
    static ActivityController<TabletUIControllerActivity> openGroups() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("monitor", 0).edit().putBoolean("APPS_CONVERTED_TO_SUPPORT_GROUP_KEY", true).commit();
        AppControlGroupBO games = new AppControlGroupBO();
        games.setId("1001");
        games.setName("Games");
        games.setWeekDayUsageLimit(60);
        games.setWeekEndUsageLimit(-1);
        games.setTimeSlots(new ArrayList<TimeSlotBO>());
        AppControlGroupListBO groups = new AppControlGroupListBO();
        groups.setAppControlGroupBOList(new ArrayList<AppControlGroupBO>(Collections.singletonList(games)));
        AppControlHelper.saveGroupList(app, groups);
        installApp("com.example.game", "Game");
        installApp("com.example.chat", "Chat");
        ActivityController<TabletUIControllerActivity> controller = openAppControl();
        assertTrue(mainContent(controller.get()) instanceof AppControlFragment);
        return controller;
    }

    /** The row of an app in the app list, laid out. */
    static View appRow(TabletUIControllerActivity host, String label) throws Exception {
        RecyclerView list = (RecyclerView) host.findViewById(R.id.appListManaged);
        idleFor(100);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.appName)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    private static void confirm() {
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void appsGetAStateAndAGroup() throws Exception {
        final TabletUIControllerActivity host = openGroups().get();

        // the status button: none -> blocked -> none
        appRow(host, "Chat").findViewById(R.id.imageButtonAllowBlockTimed).performClick();
        assertTrue(storedApp("com.example.chat").isAlwaysBlocked());
        appRow(host, "Chat").findViewById(R.id.imageButtonAllowBlockTimed).performClick();
        assertFalse(storedApp("com.example.chat").isAlwaysBlocked());

        // the group button: pick "Games"
        appRow(host, "Game").findViewById(R.id.buttonSetLimits).performClick();
        idleFor(100);
        AppGroupSelectDialog select = (AppGroupSelectDialog) host.getSupportFragmentManager().findFragmentByTag("DIALOG");
        View picker = select.getDialog().findViewById(android.R.id.content);
        assertEquals("Game", ((TextView) picker.findViewById(R.id.appName)).getText().toString());
        ((ListView) picker.findViewById(R.id.listViewGroup)).performItemClick(null, 0, 0);
        picker.findViewById(R.id.buttonDone).performClick();
        idleFor(100);
        AppControlSetting game = storedApp("com.example.game");
        assertEquals("1001", game.getGroupId());
        assertTrue(game.isTimeLimited());
        assertEquals("Games", ((TextView) appRow(host, "Game").findViewById(R.id.textGroupName)).getText().toString());
        ListView groupCards = (ListView) host.findViewById(R.id.groupList);
        assertEquals(1, groupCards.getAdapter().getCount());

        // the new-app switches
        host.findViewById(R.id.switch_block_new_apps).performClick();
        host.findViewById(R.id.switch_app_install_alert).performClick();
        assertTrue(app.getSharedPreferences("monitor", 0).getBoolean("blockNewApps", false));
        assertTrue(app.getSharedPreferences("monitor", 0).getBoolean("newAppSms", false));

        // block all, then show restricted and remove the restrictions
        host.findViewById(R.id.buttonBlockAll).performClick();
        confirm();
        waitFor(() -> storedApp("com.example.chat").isAlwaysBlocked() && storedApp("com.example.game").isAlwaysBlocked());
        assertEquals("", storedApp("com.example.game").getGroupId());
        host.findViewById(R.id.checkbox_showRestricted).performClick();
        assertEquals(View.GONE, host.findViewById(R.id.buttonBlockAll).getVisibility());
        host.findViewById(R.id.buttonRemoveRestrictions).performClick();
        confirm();
        waitFor(() -> !storedApp("com.example.chat").isAlwaysBlocked() && !storedApp("com.example.game").isAlwaysBlocked());
    }
}
