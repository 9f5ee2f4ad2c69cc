/*
 * Shows the device's apps in a vertical RecyclerView with controls to allow or block every app,
 * switch to a restricted view, and two switches stored as booleans in the "monitor" preferences
 * file. onViewCreated finds and wires every view. onStart then either shows the restricted buttons
 * or reloads the list, and reads both switch states back from preferences. Allow all, block all
 * and remove restrictions each ask for confirmation and then start a background task over the
 * currently loaded list. A switch click writes its new state at once and then marks app control as
 * changed through AppControlHelper.
 */
package com.teldelin.activity.feature.app.group;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.control.ui.AppGroupListAdapter;
import com.teldelin.activity.feature.app.group.task.AllowAppsTask;
import com.teldelin.activity.feature.app.group.task.ResetAppsTask;
import com.teldelin.tabletsecurity.R;

import java.util.List;

/**
 * Displays the list of apps.
 *
 * Controls for displaying restricted and allow all / block all.
 */
public class AppControlListFragment extends Fragment implements View.OnClickListener {

    /**
     * Name of the private SharedPreferences file used by every load and save of the two switch
     * settings here.
     */
    private static final String PREFERENCES_FILENAME = "monitor";

    private LinearLayout titlesArea;
    private RecyclerView appList;
    /**
     * Null until the first reload and replaced by each reload; the adapter and the allow and block
     * tasks all get this list, so the tasks act on whatever was loaded last.
     */
    private List<AppControlSetting> apps;

    private CheckBox showRestrictedCheckBox;
    private SwitchCompat blockNewAppsSwitch;
    private SwitchCompat appInstallAlertSwitch;

    private Button allowAllButton;
    private Button blockAllButton;
    private Button removeRestrictionsButton;

    /**
     * Builds a fresh list with labels, drops the main app, sorts by label, and then hands off to
     * updateListState to reset the buttons and the adapter.
     */
    private void reloadApps() {
        // Reload apps (also getting labels)
        apps = AppControlHelper.loadAppsWithLabels(getActivity());
        // Removed before any adapter sees the list, so the main app never gets a row in this
        // fragment.
        AppControlHelper.removeMainApp(apps);
        // re-sort
        AppControlHelper.sortAppsByLabel(apps);

        // updateListState also restores the normal button set, so any reload leaves the restricted
        // button layout.
        updateListState();
    }

    /**
     * Allow all apps button. Remove restrictions.
     */
    private void allowAllApps() {
        // Allow Apps using Reset task
        new ResetAppsTask(getActivity(), apps).execute();
    }

    /**
     * Block-all path, reached only from the positive button of confirmBlockAll; the task gets the
     * list as it stood at the last reload.
     */
    private void blockAllApps() {
        new AllowAppsTask(getActivity(), apps).execute();
    }

    /**
     * Reads "newAppSms", defaulting to false when it was never saved; setChecked does not fire the
     * OnClickListener, so loading never writes back or marks a change.
     */
    private void loadNewAppSmsPreference() {
        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        boolean newAppSmsChecked = prefs.getBoolean("newAppSms", false);
        appInstallAlertSwitch.setChecked(newAppSmsChecked);
    }

    /**
     * setChecked(false) does not fire onClick, so it is the reloadApps call below that brings back
     * the full list and the normal buttons; it needs onViewCreated to have run, because
     * blockNewAppsSwitch is used without a check.
     */
    public void uncheckRestrictedAndReload() {
        if (showRestrictedCheckBox != null) {
            // uncheck!
            showRestrictedCheckBox.setChecked(false);
        }
        // reload apps! Will update as needed.
        this.reloadApps();
        this.loadBlockNewAppsPreference();
    }

    /**
     * Same pattern as loadNewAppSmsPreference, but for the "blockNewApps" key.
     */
    private void loadBlockNewAppsPreference() {
        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        boolean blockNewAppsChecked = prefs.getBoolean("blockNewApps", false);
        blockNewAppsSwitch.setChecked(blockNewAppsChecked);
    }

    /**
     * Show correct buttons
     * Show full list
     */
    private void updateListState() {
        // Normal view again
        if (allowAllButton != null) {
            // Each view is null-checked, so calling this before the views are bound only skips
            // those updates.
            allowAllButton.setVisibility(View.VISIBLE);
        }
        if (blockAllButton != null) {
            blockAllButton.setVisibility(View.VISIBLE);
        }
        if (removeRestrictionsButton != null) {
            removeRestrictionsButton.setVisibility(View.GONE);
        }

        // Make sure list is visible
        if (appList != null && appList.getVisibility() == View.GONE) {
            appList.setVisibility(View.VISIBLE);
        }

        // Reload list
        if (appList != null) {
            // The adapter is cleared first, so a null or empty list leaves no rows instead of
            // stale ones; for example, a reload that yields 0 apps leaves the adapter null.
            appList.setAdapter(null);
            if (apps != null && apps.size() > 0) {
                // Refresh full list
                AppGroupListAdapter appListAdapter = new AppGroupListAdapter(getActivity(), this, apps, getActivity());
                appList.setAdapter(appListAdapter);
            }
            appList.refreshDrawableState();
        }
    }

    /**
     * Confirm for allow all
     */
    private void confirmAllowAll() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());
        alertDialogBuilder.setMessage(R.string.appsInGroup_Remove_Allow);
        // set positive button: Proceed
        alertDialogBuilder.setPositiveButton(getActivity().getString(R.string.proceed), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                allowAllApps();
            }
        });
        // set negative button: Cancel
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // show alert
        alertDialogBuilder.show();
    }

    /**
     * Same confirmation pattern as confirmAllowAll, with the block-all message, leading to
     * blockAllApps.
     */
    private void confirmBlockAll() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());
        alertDialogBuilder.setMessage(R.string.appsInGroup_Remove_Block);
        alertDialogBuilder.setPositiveButton(getActivity().getString(R.string.proceed), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                blockAllApps();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Remove restrictions - via allow all.
     */
    private void confirmRemoveRestrictions() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());
        alertDialogBuilder.setMessage(R.string.appsRemoveRestrictions);
        // set positive button: Proceed
        alertDialogBuilder.setPositiveButton(getActivity().getString(R.string.proceed), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Proceeds through the same allowAllApps path as the Allow All button; only the
                // message differs.
                allowAllApps();
            }
        });
        // set negative button: Cancel
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // show alert
        alertDialogBuilder.show();
    }

    /**
     * Changes only the buttons; the list and its adapter stay as they were. The buttons are not
     * null-checked here, so onViewCreated must have run first.
     */
    private void showRestrictedView() {
        // Buttons
        allowAllButton.setVisibility(View.GONE);
        blockAllButton.setVisibility(View.GONE);
        removeRestrictionsButton.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the RecyclerView again through the activity and notifies its current adapter; an
     * adapter must be set, which needs the last updateListState to have had a non-empty list,
     * since getAdapter is otherwise null.
     */
    public void refreshList() {

        appList = (RecyclerView) getActivity().findViewById(R.id.appListManaged);
        AppGroupListAdapter adapter = (AppGroupListAdapter) appList.getAdapter();
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onClick(View v) {
        // This fragment is the one click listener for the checkbox and both switches, so views are
        // told apart by identity; isChecked already returns the state after the click.
        if (v == showRestrictedCheckBox) {
            if (showRestrictedCheckBox.isChecked()) {
                showRestrictedView();
            } else {
                // Normal list
                this.updateListState();
            }
        } else if (v == blockNewAppsSwitch) {
            // The cast holds because v is the blockNewAppsSwitch instance itself.
            saveBlockNewAppsSetting((SwitchCompat) v);
        } else if (v == appInstallAlertSwitch) {
            saveNewAppSmsSetting((SwitchCompat) v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.appcontrol_3_app_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The checkbox keeps its state across stop and start. When it is checked, only the
        // restricted buttons are shown and no reload happens; otherwise the full list is reloaded.
        if (this.showRestrictedCheckBox.isChecked()) {
            this.showRestrictedView();
        } else {
            // Refresh the current app list
            this.reloadApps();
        }
        // Always reload block new apps preference
        this.loadBlockNewAppsPreference();
        // Preference for installation alert SMS
        this.loadNewAppSmsPreference();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Always hidden for now - replacing program list with single column
        titlesArea = (LinearLayout) view.findViewById(R.id.appsTitlesArea);
        titlesArea.setVisibility(View.GONE);

        // Show Restricted
        showRestrictedCheckBox = (CheckBox) view.findViewById(R.id.checkbox_showRestricted);
        showRestrictedCheckBox.setOnClickListener(this);
        // Block new apps
        blockNewAppsSwitch = (SwitchCompat) view.findViewById(R.id.switch_block_new_apps);
        blockNewAppsSwitch.setOnClickListener(this);
        // New app alert
        appInstallAlertSwitch = (SwitchCompat) view.findViewById(R.id.switch_app_install_alert);
        appInstallAlertSwitch.setOnClickListener(this);

        // Allow All button
        allowAllButton = (Button) view.findViewById(R.id.buttonAllowAll);
        allowAllButton.setVisibility(View.VISIBLE);
        allowAllButton.setText(R.string.allowAll);
        allowAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAllowAll();
            }
        });
        // Block All button
        blockAllButton = (Button) view.findViewById(R.id.buttonBlockAll);
        blockAllButton.setVisibility(View.VISIBLE);
        blockAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmBlockAll();
            }
        });
        // Remove restrictions
        removeRestrictionsButton = (Button) view.findViewById(R.id.buttonRemoveRestrictions);
        // Shown while it is wired, then hidden below; only showRestrictedView makes it visible
        // again.
        removeRestrictionsButton.setVisibility(View.VISIBLE);
        removeRestrictionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemoveRestrictions();
            }
        });
        // Remove restrictions button only displays when checked!
        removeRestrictionsButton.setVisibility(View.GONE);

        // Get RecyclerView
        appList = (RecyclerView) view.findViewById(R.id.appListManaged);
        // Vertical list; setHasFixedSize(false) lets adapter changes resize the RecyclerView.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        appList.setLayoutManager(layoutManager);
        appList.setHasFixedSize(false);
    }


    /**
     * Saves a boolean setting in the given preferences file.
     */
    private void saveBooleanPreference(String storeLocationName, String settingName, boolean value) {
        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences(storeLocationName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(settingName, value);
        // commit() writes synchronously before returning, so a load right after this sees the new
        // value.
        editor.commit();
    }


    /**
     * Save new app SMS alert setting (switch!)
     */
    private void saveNewAppSmsSetting(SwitchCompat newAppSmsSwitch) {
        // Stores the switch's state after the click, then flags the change so the rest of app
        // control picks it up.
        if (newAppSmsSwitch.isChecked()) {
            this.saveBooleanPreference(PREFERENCES_FILENAME, "newAppSms", true);
        } else {
            this.saveBooleanPreference(PREFERENCES_FILENAME, "newAppSms", false);
        }

        // Mark Changed
        AppControlHelper.markAppControlChanged(getActivity());
    }

    /**
     * Save block new apps setting (switch!)
     */
    private void saveBlockNewAppsSetting(SwitchCompat blockNewAppsSwitch) {
        if (blockNewAppsSwitch.isChecked()) {
            this.saveBooleanPreference(PREFERENCES_FILENAME, "blockNewApps", true);
        } else {
            this.saveBooleanPreference(PREFERENCES_FILENAME, "blockNewApps", false);
        }

        // Mark Changed
        AppControlHelper.markAppControlChanged(getActivity());
    }

}
