/*
 * Takes every app out of one group on a worker thread while a progress dialog shows, then
 * refreshes the screens that list the group's apps. The group id is passed as the first execute
 * argument. doInBackground loads all apps, resets the members of that group to the neutral state
 * (no group, not allowed, not blocked, no limits) and saves only those. onPostExecute runs on the
 * UI thread after it, dismisses the dialog, and refreshes the add-apps dialog and the main content
 * fragment.
 */
package com.teldelin.activity.feature.app.group.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.group.AppControlFragment;
import com.teldelin.activity.feature.app.group.AppControlHelper;
import com.teldelin.activity.feature.app.group.AppGroupAddAppsDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class RemoveAppsFromGroupTask extends AsyncTask<String, Void, Boolean> {
    private FragmentActivity activity;
    private ProgressDialog progressDialog;

    public RemoveAppsFromGroupTask(FragmentActivity activity) {
        this.activity = activity;
    }

    protected void onPostExecute(Boolean result) {
        // progressDialog is set in onPreExecute, which AsyncTask runs before doInBackground and so
        // before this method.
        progressDialog.dismiss();
        Fragment f = null;
        Fragment dialog = null;
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            dialog = fm.findFragmentByTag("FRAG_TAG_ADD_APPS_TO_GROUP");
            f = AppControlHelper.findMainContentFragment(fm);
        }

        if (dialog != null) {
            // refresh the apps list
            AppGroupAddAppsDialogFragment addAppsDialog = (AppGroupAddAppsDialogFragment) dialog;
            addAppsDialog.refresh();
        }

        // The main content fragment is refreshed according to its type: an add-apps dialog reloads
        // its list, and an AppControlFragment reloads all its panels.
        if (f instanceof AppGroupAddAppsDialogFragment) {
            AppGroupAddAppsDialogFragment fragment = (AppGroupAddAppsDialogFragment) f;
            fragment.refresh();
        }

        if (f instanceof AppControlFragment){
            AppControlFragment previousFragment = (AppControlFragment)f;
            previousFragment.refreshAllPanels();
        }

    }

    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Processing...");
        progressDialog.show();
    }

    protected Boolean doInBackground(String... args) {

        // Without a group id the task changes nothing and returns false.
        if (args == null || args.length == 0) {
            return false;
        }

        String groupId = args[0];

        List<AppControlSetting> apps = AppControlHelper.loadAppsWithLabels(activity);
        if (apps == null) {
            return false;
        }

        boolean modified = false;
        List<AppControlSetting> removedApps = new ArrayList<>();

        for (AppControlSetting app : apps) {
            // Example: with apps in groups "7", "7" and "3" and args[0] "7", the first two are
            // reset and saved and the task returns true. An app with a null group id never
            // matches.
            if (app.getGroupId() != null && app.getGroupId().equals(groupId)) {
                app.setGroupId("");
                app.setBlocked(false);
                app.setAllowed(false);
                app.setUsageLimited(false);
                app.setTimeSlotsEnabled(false);
                app.setWeekEndLimit(-1);
                app.setWeekDayLimit(-1);
                removedApps.add(app);
                modified = true;
            }
        }

        // save only the apps that were taken out of the group
        for (AppControlSetting app : removedApps) {
            AppControlHelper.saveAppGroup(activity, app);
        }

        return modified;
    }
}
