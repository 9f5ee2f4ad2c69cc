/*
 * Sets every app in the given list to blocked and outside any group on a worker thread, behind a
 * progress dialog, then refreshes the apps and groups panels of the main content fragment. The
 * apps are all changed in memory first and then saved one by one through
 * AppControlHelper.saveAppGroup. AsyncTask calls onPreExecute, doInBackground and onPostExecute in
 * that order, the first and last on the UI thread.
 */
package com.teldelin.activity.feature.app.group.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.group.AppControlFragment;
import com.teldelin.activity.feature.app.group.AppControlHelper;
import com.teldelin.tabletsecurity.R;

import java.util.List;

public class AllowAppsTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private List<AppControlSetting> apps;
    private ProgressDialog progressDialog;

    public AllowAppsTask(Context context, List<AppControlSetting> apps) {
        this.context = context;
        // The caller's list is kept by reference, so its AppControlSetting objects are changed in
        // place from the worker thread.
        this.apps = apps;
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.processing));
        progressDialog.show();
    }

    protected void onPostExecute(Boolean result) {
        dismissProgress();
        Fragment f = null;
        // Refreshing needs a FragmentActivity for its fragment manager. With any other Context,
        // the dialog is dismissed and nothing is refreshed.
        if (context instanceof FragmentActivity) {
            f = AppControlHelper.findMainContentFragment(((FragmentActivity) context).getSupportFragmentManager());
        }
        if (f instanceof AppControlFragment) {
            AppControlFragment panel = (AppControlFragment) f;
            panel.refreshAppsPanel();
            panel.refreshGroupsPanel();
        }
    }

    protected Boolean doInBackground(Void... args) {
        boolean ok = false;

        if (apps == null) {
            return false;
        }

        // Each app leaves its group (empty id), becomes blocked, and loses its allowed,
        // usage-limit and time-slot flags. Setting -1 clears both per-day limits.
        for (AppControlSetting o : apps) {
            o.setGroupId("");

            o.setBlocked(true);
            o.setAllowed(false);
            o.setUsageLimited(false);
            o.setTimeSlotsEnabled(false);
            o.setWeekEndLimit(-1);
            o.setWeekDayLimit(-1);

            // ok is true when the list has at least one app. An empty list returns false, saves
            // nothing, and still refreshes afterwards.
            ok = true;
        }
        for (AppControlSetting o : apps) {
            AppControlHelper.saveAppGroup(context, o);
        }

        return ok;
    }
}
