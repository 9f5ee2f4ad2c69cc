/*
 * Static helpers around the app-control settings: they set the appControlSettingChanged flag in
 * the "monitor" preferences, write the AppInfoRegistry list filtered by AppPredicate to the
 * database, check whether blocked apps have any stored schedule, and show a reminder dialog. The
 * rule helpers work on whatever list was last put in the registry.
 */
package com.teldelin.activity.feature.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.teldelin.activity.feature.TimeRestrictionBO;
import com.teldelin.activity.feature.app.filter.AppPredicate;
import com.teldelin.activity.feature.app.filter.ListFilter;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.tabletsecurity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppControlUtil {

    /**
     * This method marks the state as it has been changed.
     *
     */
    public static void markSettingChanged(Context context) {
        SharedPreferences sharedPreference = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreference.edit();
        edit.putBoolean("appControlSettingChanged", true);
        // apply writes to disk in the background, while readers of the same preferences see true
        // at once.
        edit.apply();
    }

    /**
     * Saves the filtered app rules into the database and marks the setting as changed.
     */
    public static void saveAppRules(Context context) {
        List<AppControlSetting> apps = AppInfoRegistry.getInstance().getApps();

        List<AppControlSetting> blockList = ListFilter.filter(apps, new AppPredicate());

        MonitorDatabaseAdapter dba1 = new MonitorDatabaseAdapter(context.getApplicationContext());
        dba1.open();
        // updateApps takes an ArrayList, so this cast relies on ListFilter.filter returning one;
        // only the apps that pass AppPredicate are written.
        dba1.updateApps((ArrayList<AppControlSetting>) blockList);
        dba1.close();

        markSettingChanged(context);

    }

    /**
     * Saves the filtered app rules into the database and marks the setting as changed.
     */
    public static void refreshAppRules(Context context) {
        // Does the same work as saveAppRules; AppControlFragment.onPause calls this one.
        List<AppControlSetting> apps = AppInfoRegistry.getInstance().getApps();

        List<AppControlSetting> blockList = ListFilter.filter(apps, new AppPredicate());

        MonitorDatabaseAdapter dba2 = new MonitorDatabaseAdapter(context.getApplicationContext());
        dba2.open();
        dba2.updateApps((ArrayList<AppControlSetting>) blockList);
        dba2.close();

        markSettingChanged(context);

    }

    /**
     * Returns true when the filtered app list is not empty but no blocked app
     * control schedule is stored in the database.
     */
    public static boolean hasNoBlockedSchedules(Context context) {
        List<AppControlSetting> apps = AppInfoRegistry.getInstance().getApps();

        List<AppControlSetting> blockList = ListFilter.filter(apps, new AppPredicate());

        // True here means no app passed the filter, and then the method returns false without
        // opening the database. Example: 3 filtered apps and an empty schedule map give true; 0
        // filtered apps give false.
        boolean hasBlockedSchedule = blockList.size() <= 0;
        if (!hasBlockedSchedule) {
            MonitorDatabaseAdapter monitorDBA = new MonitorDatabaseAdapter(context.getApplicationContext());
            monitorDBA.open();
            // Schedules are looked up under group AppController and subgroup
            // Blocked_AppController; an empty key set means none is stored.
            HashMap<Integer, List<TimeRestrictionBO>> schedList = monitorDBA.getSubgroupRestrictionsBySeq("AppController", "Blocked_AppController");
            monitorDBA.close();
            if (schedList.keySet().size() == 0) {
                //no blocked sched, return true
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a reminder that cannot be cancelled by back or outside taps; its only button, OK, just
     * closes it, and the context must be one that can host a dialog, such as an Activity.
     */
    public static void showNoSchedulesDialog(Context context) {
        String title = context.getResources().getString(R.string.noAppTimeSchedules);
        String message = context.getResources().getString(R.string.dontForgetToAddScheduleForAppsBlocked);

        final AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });
        alertDialog.show();

    }
}
