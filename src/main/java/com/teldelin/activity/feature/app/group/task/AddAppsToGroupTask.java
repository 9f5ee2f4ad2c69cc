/*
 * Puts every app that is not blocked into one group on a worker thread while a progress dialog is
 * shown, then refreshes the screens that list group members. AsyncTask runs onPreExecute on the UI
 * thread to show the dialog, doInBackground on a worker to load, change and save the apps, and
 * onPostExecute back on the UI thread to dismiss the dialog and refresh. Each added app loses its
 * own allowed, blocked and usage-limit flags and its per-day limits, and follows the group's
 * schedule through the time-slot flag.
 */
package com.teldelin.activity.feature.app.group.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.group.AppControlHelper;
import com.teldelin.activity.feature.app.group.AppGroupAddAppsDialogFragment;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.tabletsecurity.R;

import java.util.List;

public class AddAppsToGroupTask extends AsyncTask<Void, Void, Boolean> {
    private AppControlGroupBO group;
    private FragmentActivity activity;
    private ProgressDialog progressDialog;

    public AddAppsToGroupTask(FragmentActivity activity, AppControlGroupBO group) {
        this.activity = activity;
        this.group = group;
    }

    /**
     * Dismisses only a dialog that is still showing and then drops the reference, so a second call
     * does nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * True when the group has at least one time slot; a null slot list counts as none.
     */
    private boolean hasTimeSlots() {
        return group.getTimeSlots() != null && group.getTimeSlots().size() > 0;
    }

    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.processing));
        progressDialog.show();
    }

    protected void onPostExecute(Boolean result) {
        dismissProgress();
        Fragment f = null;
        Fragment dialog = null;
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            // The add-apps dialog is found by its tag and refreshed. The main content fragment is
            // refreshed too when it is that same dialog type.
            dialog = fm.findFragmentByTag("FRAG_TAG_ADD_APPS_TO_GROUP");
            f = AppControlHelper.findMainContentFragment(fm);
        }

        if (dialog != null) {
            // refresh the apps list
            AppGroupAddAppsDialogFragment addAppsDialog = (AppGroupAddAppsDialogFragment) dialog;
            addAppsDialog.refresh();
        }

        if (f instanceof AppGroupAddAppsDialogFragment) {
            AppGroupAddAppsDialogFragment fragment = (AppGroupAddAppsDialogFragment) f;
            fragment.refresh();
        }
    }

    protected Boolean doInBackground(Void... args) {

        // A null group, like a null app list, returns false. onPostExecute still dismisses the
        // dialog and refreshes.
        if (group == null) {
            return false;
        }

        List<AppControlSetting> apps = AppControlHelper.loadAppsWithLabels(activity);
        if (apps == null) {
            return false;
        }

        boolean modified = false;
        boolean hasTimes = hasTimeSlots();

        for (AppControlSetting app : apps) {
            // blocked apps are not added to the group
            if (app.isBlocked()) {
                continue;
            }
            app.setGroupId(group.getId());
            // With slots, the app's time-slot flag turns on so the group's schedule applies.
            // Without slots, all control flags end false. Both paths set the app's own limits to
            // -1.
            if (hasTimes) {
                app.setBlocked(false);
                app.setAllowed(false);
                app.setUsageLimited(false);
                app.setTimeSlotsEnabled(true);
            } else {
                app.setBlocked(false);
                app.setAllowed(false);
                app.setUsageLimited(false);
                app.setTimeSlotsEnabled(false);
            }
            app.setWeekEndLimit(-1);
            app.setWeekDayLimit(-1);
            // modified becomes true as soon as one app is changed. With no apps, or with every app
            // blocked, the task returns false.
            modified = true;
        }

        // save only the apps that are now in the group
        for (AppControlSetting app : apps) {

            // The check also matches apps that were already in this group, including blocked ones
            // skipped above, so those are saved again unchanged.
            if (app.getGroupId() != null && app.getGroupId().equals(group.getId())) {
                AppControlHelper.saveAppGroup(activity, app);
            }
        }

        return modified;
    }
}
