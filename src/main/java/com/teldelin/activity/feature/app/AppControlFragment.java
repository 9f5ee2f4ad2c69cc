/*
 * Shows the stored app-control settings in a list and lets the user change them in bulk. Each
 * database change runs in an AsyncTask whose onPostExecute rebuilds the list, reloads
 * AppInfoRegistry and sets the shared appControlSettingChanged flag. onCreate forces the
 * protection mode to 2, onCreateView binds the widgets that onViewCreated then wires, and onStart
 * loads the apps and attaches the schedule side bar. populateList derives the allowed flag from
 * approvalMode, and the bulk tasks read that flag to decide which fields to change, so they act on
 * the mode of the last list build. onStop uploads the settings when the flag says they changed.
 */
package com.teldelin.activity.feature.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teldelin.activity.feature.HelpFeatureActivity;
import com.teldelin.command.UpdateAppControlCommand;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;

import java.util.List;

public class AppControlFragment extends Fragment {

    /**
     * Settings loaded by LoadAppsTask; the bulk tasks change these objects in place before writing
     * each back, and populateList hands this same list to the adapter.
     */
    private List<AppControlSetting> apps;

    /**
     * Static, so it is shared by every instance; in populateList 1 selects allowed-list mode and 2
     * block mode, and onCreate sets it to 2.
     */
    public static int approvalMode;
    /**
     * List position and pixel offset of the first visible row, captured by saveScrollPosition and
     * reapplied at the end of populateList.
     */
    private int firstVisiblePosition, scrollOffset;

    /**
     * True in allowed-list mode; set only by populateList, and read by ReapplyModeTask,
     * BlockAllAppsTask and AllowAllAppsTask to pick which flags they change.
     */
    private boolean allowed = false;

    private Button helpButton, allowAllButton, blockAllButton, removeLimitsButton;
    private CheckBox newAppSmsCheckBox, newAppBlockCheckBox;
    private ListView appListView;

    private Fragment sideBarFragment;

    /**
     * Holds whichever progress dialog was shown last; each bulk task replaces it in onPreExecute,
     * and dismissProgressDialog clears it.
     */
    protected ProgressDialog progressDialog;

    /**
     * The field is nulled only after a dismiss, so a dialog that is no longer showing stays
     * referenced until the next task replaces it.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * This method updates the list of applications based on the adapter that is set.
     */
    private void populateList() {
        /*** Approved apps list ****/
        TextView approvedBlockedLabel = (TextView) getActivity().findViewById(R.id.approvedBlocked);
        // Looked up through the activity's view tree, which includes this fragment's view once it
        // is attached.
        appListView = (ListView) getActivity().findViewById(R.id.appList);
        appListView.setClickable(true);

        // Mode 1 gives allowed = true and the label "Allowed"; mode 2 gives allowed = false and
        // "Always"; any other value leaves both the flag and the label as they were.
        if (approvalMode == 1) {
            allowed = true;
            approvedBlockedLabel.setText("Allowed");
        } else if (approvalMode == 2) {
            allowed = false;
            approvedBlockedLabel.setText("Always");
        }

        // A new adapter is built on every call, so a change to apps is shown by calling this
        // method again rather than by notifying an existing adapter.
        AppControlAdapter adapter = new AppControlAdapter(getActivity(), apps, allowed, this);
        appListView.setAdapter(adapter);

        appListView.setSelector(android.R.color.transparent);
        appListView.setDivider(getActivity().getResources().getDrawable(R.drawable.separator_line));
        appListView.setDividerHeight(1);

        appListView.refreshDrawableState();
        // Restores the position saved by saveScrollPosition; before any save both values are 0, so
        // the list starts at the top.
        appListView.setSelectionFromTop(firstVisiblePosition, scrollOffset);
    }

    private void saveScrollPosition() {
        // appListView is only assigned in populateList; before that there is nothing to save.
        if (appListView == null) {
            return;
        }
        // For example, with row 5 at the top scrolled 30 pixels up, this saves 5 and -30, and
        // setSelectionFromTop(5, -30) later brings the same view back.
        firstVisiblePosition = appListView.getFirstVisiblePosition();
        View v = appListView.getChildAt(0);
        // An empty list has no child, so the offset falls back to 0.
        scrollOffset = (v == null) ? 0 : v.getTop();
    }

    /**
     * Takes a View so it can serve as a click handler; it shows a progress dialog and then runs
     * ReapplyModeTask.
     */
    public void clearList(View v) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Processing...");
        progressDialog.show();

        /**** Change the mode in the database ****/
        new ReapplyModeTask().execute();
    }

    /**
     * Saves the scroll position first so that populateList, which runs once the reload finishes,
     * can put the list back where it was.
     */
    public void reloadList() {
        saveScrollPosition();
        new LoadAppsTask().execute();
    }

    /**
     * Resets the flags of the current mode on every app: in allowed mode each app is disabled and
     * its timed block cleared, in block mode each app's always-blocked and time-limited flags are
     * cleared.
     */
    private class ReapplyModeTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            MonitorDatabaseAdapter dbAdapter = new MonitorDatabaseAdapter(getActivity().getApplicationContext());
            dbAdapter.open();

            /**Update app table from this -> "allowed" ***/
            for (AppControlSetting app : apps) {
                if (allowed) {
                    app.setEnabled(false);
                    app.setTimedBlocked(false);
                } else {
                    app.setAlwaysBlocked(false);
                    app.setTimeLimited(false);
                }
                // The loop writes as it goes, so if it stops part way the apps before that point
                // are already stored.
                dbAdapter.upsertApp(app);
            }

            dbAdapter.close();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Processing...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            // populateList uses the in-memory apps, already changed in doInBackground, so the list
            // shows the new flags before the database is read again.
            populateList();

            /**** Get and update the cached list of apps ****/
            MonitorDatabaseAdapter dbAdapter = new MonitorDatabaseAdapter(getActivity().getApplicationContext());
            dbAdapter.open();
            // This local list shadows the field: the registry gets a fresh copy from the database
            // while the adapter keeps the field's objects.
            List<AppControlSetting> apps = dbAdapter.getAllApps();
            dbAdapter.close();
            AppInfoRegistry.getInstance().setApps(apps);

            // Sets the flag that onStop checks before uploading.
            AppControlUtil.markSettingChanged(getActivity());
        }
    }

    /**
     * Adds the schedule side bar only when the layout has a timeScheduleSideBar container with no
     * fragment in it yet; if an AppControlScheduleFragment is already there, its schedules are
     * refreshed instead. Layouts without the container get no side bar.
     */
    public void attachSideBar() {
        LinearLayout sideBar = (LinearLayout) getActivity().findViewById(R.id.timeScheduleSideBar);
        if (sideBar != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.timeScheduleSideBar);
            if (fragment == null) {
                sideBarFragment = new AppControlScheduleFragment();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.timeScheduleSideBar, sideBarFragment, "SIDEBAR");
                ft.commit();
            } else {
                if (fragment instanceof AppControlScheduleFragment) {
                    ((AppControlScheduleFragment) fragment).refreshSchedules();
                }
            }
        }
    }

    public void help(View V) {
        Bundle extras = new Bundle();
        // Passes item 5 of the featurehelpItem array to HelpFeatureActivity as the feature name.
        extras.putString("featureName", getResources().getStringArray(R.array.featurehelpItem)[5]);
        Intent newIntent = new Intent().setClass(getActivity(), HelpFeatureActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.putExtras(extras);
        startActivity(newIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Block mode is set on every creation, so unless something else changes approvalMode,
        // populateList runs with allowed = false.
        approvalMode = 2;

        /** set the default mode to block ****/
        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("monitor", 0);
        // A missing value reads as 0, so a first run also stores mode 2, updates MonitorState and
        // marks the settings as changed; when 2 is already stored nothing is written.
        if (sp.getInt("appProtectionMode", 0) != 2) {
            SharedPreferences.Editor e = sp.edit();
            e.putInt("appProtectionMode", approvalMode);
            e.commit();
            MonitorState.getInstance().setAppProtectionMode(2);

            AppControlUtil.markSettingChanged(getActivity());
        }

        // The upload starts when any one of the three string resources equals "1", ignoring case.
        if (getResources().getString(R.string.uploadDeviceAttributesToServer).equalsIgnoreCase("1")
                || getResources().getString(R.string.uploadSettingChangesToServer).equalsIgnoreCase("1")
                || getResources().getString(R.string.uploadApplicationsToServer).equalsIgnoreCase("1")) {
            MonitorHelper.startAttributeUpload(getActivity().getApplicationContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the widgets are bound here; their listeners are set in onViewCreated, which runs
        // after this method returns the view.
        View view = inflater.inflate(R.layout.appcontrol_new, container, false);

        newAppSmsCheckBox = (CheckBox) view.findViewById(R.id.newAppSms);
        newAppBlockCheckBox = (CheckBox) view.findViewById(R.id.newAppBlock);
        helpButton = (Button) view.findViewById(R.id.help);
        blockAllButton = (Button) view.findViewById(R.id.buttonBlockAllApps);
        allowAllButton = (Button) view.findViewById(R.id.buttonAllowAllApps);
        removeLimitsButton = (Button) view.findViewById(R.id.buttonRemoveLimits);

        return view;
    }

    @Override
    public void onDetach() {
        // Drops the reference to the child fragment so this fragment does not hold it after
        // leaving its activity.
        if (sideBarFragment != null) {
            sideBarFragment = null;
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        saveScrollPosition();
        // When some apps pass the filter but no blocked schedule is stored, the filtered rules
        // from AppInfoRegistry are written to the database and the change flag is set before the
        // fragment pauses.
        if (AppControlUtil.hasNoBlockedSchedules(getActivity())) {
            AppControlUtil.refreshAppRules(getActivity());
            AppControlUtil.markSettingChanged(getActivity());
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning to the fragment reloads the apps from the database and
        // rebuilds the list.
        new LoadAppsTask().execute();

        LinearLayout sideBar = (LinearLayout) getActivity().findViewById(R.id.timeScheduleSideBar);
        if (sideBar != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            // A fragment already in the container, such as one restored by the child fragment
            // manager, is reused instead of adding a second one.
            Fragment fragment = fragmentManager.findFragmentById(R.id.timeScheduleSideBar);
            if (fragment == null) {
                sideBarFragment = new AppControlScheduleFragment();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.timeScheduleSideBar, sideBarFragment, "SIDEBAR");
                ft.commit();
            } else {
                sideBarFragment = fragment;
            }
        }
    }

    /**
     * Reads every app from the database off the main thread, stores the list in the apps field and
     * in AppInfoRegistry, then builds the list view on the main thread.
     */
    private class LoadAppsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            MonitorDatabaseAdapter dbAdapter = new MonitorDatabaseAdapter(getActivity().getApplicationContext());
            dbAdapter.open();
            // The only place the apps field is assigned; the bulk tasks iterate whatever list this
            // last stored.
            apps = dbAdapter.getAllApps();
            AppInfoRegistry.getInstance().setApps(apps);
            dbAdapter.close();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            populateList();
        }
    }


    @Override
    public void onStop() {

        /*
         * Uploads the app control settings to the server if they were changed.
         */
        if (getResources().getString(R.string.uploadDeviceAttributesToServer).equalsIgnoreCase("1")
                || getResources().getString(R.string.uploadApplicationsToServer).equalsIgnoreCase("1")) {
            SharedPreferences sharedPreference = getActivity().getSharedPreferences("monitor", 0);
            SharedPreferences.Editor edit = sharedPreference.edit();

            // An unset phone id is passed on as an empty string.
            String phoneId = sharedPreference.getString("phoneId", "");
            // A missing flag counts as changed, so a stop with no stored flag uploads.
            boolean settingChanged = sharedPreference.getBoolean("appControlSettingChanged", true);

            if (settingChanged) {
                Logger.log("AppSelectorAndTimePickerFragment", "onDestroy(): sending app control update to server: ");
                try {
                    (new UpdateAppControlCommand()).uploadAppControl(getActivity(), 0L, phoneId);
                    edit.putBoolean("appControlSettingChanged", false);
                    edit.commit();
                    Logger.log("AppSelectorAndTimePickerFragment", "Sent app control setting to server.");
                } catch (Exception e) {
                    Logger.log("AppSelectorAndTimePickerFragment", "Error while sending app control setting to server: " + e.getMessage());
                }
            } else {
                Logger.log("AppSelectorAndTimePickerFragment", "onDestroy(): no change on setting was detected.");
            }
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("monitor", 0);

        // The stored state is applied before the listener is attached, so this setChecked does not
        // write the preference back or mark a change.
        newAppSmsCheckBox.setChecked(sp.getBoolean("newAppSms", false));
        newAppSmsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    putPreference("monitor", "newAppSms", true);
                } else {
                    putPreference("monitor", "newAppSms", false);
                }
                AppControlUtil.markSettingChanged(getActivity());
            }
        });

        // Same order as above: restore the stored value first, then attach the listener.
        newAppBlockCheckBox.setChecked(sp.getBoolean("blockNewApps", false));
        newAppBlockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setBlockNewApps(isChecked);
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                help(v);
            }
        });

        blockAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created per click, since an AsyncTask instance can be executed
                // only once.
                new BlockAllAppsTask().execute();
            }
        });

        allowAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AllowAllAppsTask().execute();
            }
        });

        removeLimitsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RemoveLimitsTask().execute();
            }
        });
    }

    private void setBlockNewApps(boolean block) {
        // Saved as a boolean under blockNewApps in the "monitor" preferences, then flagged for
        // upload.
        putPreference("monitor", "blockNewApps", block);
        AppControlUtil.markSettingChanged(getActivity());
    }

    /**
     * commit writes before returning, so the value is stored before the caller goes on to mark the
     * setting changed.
     */
    private void putPreference(String prefName, String key, boolean value) {
        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences(prefName, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * In allowed mode each app is disabled and its timed block cleared; in block mode each app is
     * set always blocked and its time limit cleared. Every app is saved, then onPostExecute
     * rebuilds the list, reloads the registry and flags the change.
     */
    private class BlockAllAppsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            MonitorDatabaseAdapter dbAdapter = new MonitorDatabaseAdapter(getActivity().getApplicationContext());
            dbAdapter.open();

            for (AppControlSetting app : apps) {
                if (allowed) {
                    app.setEnabled(false);
                    app.setTimedBlocked(false);
                } else {
                    app.setAlwaysBlocked(true);
                    app.setTimeLimited(false);
                }
                dbAdapter.upsertApp(app);
            }

            dbAdapter.close();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Processing...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            populateList();

            /**** Get and update the cached list of apps ****/
            MonitorDatabaseAdapter dbAdapter = new MonitorDatabaseAdapter(getActivity().getApplicationContext());
            dbAdapter.open();
            List<AppControlSetting> apps = dbAdapter.getAllApps();
            dbAdapter.close();
            AppInfoRegistry.getInstance().setApps(apps);

            AppControlUtil.markSettingChanged(getActivity());
        }
    }

    /**
     * Mirrors BlockAllAppsTask: allowed mode enables every app and clears its timed block, block
     * mode clears every app's always-blocked and time-limited flags.
     */
    private class AllowAllAppsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            MonitorDatabaseAdapter dbAdapter = new MonitorDatabaseAdapter(getActivity().getApplicationContext());
            dbAdapter.open();

            for (AppControlSetting app : apps) {
                if (allowed) {
                    app.setEnabled(true);
                    app.setTimedBlocked(false);
                } else {
                    app.setAlwaysBlocked(false);
                    app.setTimeLimited(false);
                }
                dbAdapter.upsertApp(app);
            }

            dbAdapter.close();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Processing...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            populateList();

            /**** Get and update the cached list of apps ****/
            MonitorDatabaseAdapter dbAdapter = new MonitorDatabaseAdapter(getActivity().getApplicationContext());
            dbAdapter.open();
            List<AppControlSetting> apps = dbAdapter.getAllApps();
            dbAdapter.close();
            AppInfoRegistry.getInstance().setApps(apps);

            AppControlUtil.markSettingChanged(getActivity());
        }
    }

    /**
     * Sets both daily limits to 0 for every app in either mode; the enabled and blocked flags are
     * left as they are.
     */
    private class RemoveLimitsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            MonitorDatabaseAdapter dbAdapter = new MonitorDatabaseAdapter(getActivity().getApplicationContext());
            dbAdapter.open();

            for (AppControlSetting app : apps) {
                app.setWeekdayLimit(0);
                app.setWeekendLimit(0);
                dbAdapter.upsertApp(app);
            }

            dbAdapter.close();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Processing...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            populateList();

            /**** Get and update the cached list of apps ****/
            MonitorDatabaseAdapter dbAdapter = new MonitorDatabaseAdapter(getActivity().getApplicationContext());
            dbAdapter.open();
            List<AppControlSetting> apps = dbAdapter.getAllApps();
            dbAdapter.close();
            AppInfoRegistry.getInstance().setApps(apps);

            AppControlUtil.markSettingChanged(getActivity());
        }
    }
}
