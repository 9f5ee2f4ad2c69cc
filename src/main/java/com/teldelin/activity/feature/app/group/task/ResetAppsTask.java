/*
 * Returns every app in the given list to the neutral state on a worker thread, behind a progress
 * dialog. The neutral state is no group, neither allowed nor blocked, no usage limit or time
 * slots, and -1 for both per-day limits. All apps are changed in memory first, and then each is
 * saved through AppControlHelper.saveAppGroup. Afterwards, on the UI thread, the apps and groups
 * panels are refreshed when the main content fragment is an AppControlFragment.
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

public class ResetAppsTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private List<AppControlSetting> apps;
    private ProgressDialog progressDialog;

    public ResetAppsTask(Context context, List<AppControlSetting> apps) {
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

        for (AppControlSetting o : apps) {
            o.setGroupId("");

            o.setBlocked(false);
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
