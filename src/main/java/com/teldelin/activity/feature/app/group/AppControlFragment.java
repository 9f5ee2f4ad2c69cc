/*
 * Hosts two child panels, an app list in the left panel and a group list in the right, and routes
 * refresh requests and the group add and edit dialogs between them. onCreate reuses panels that
 * the child fragment manager restored under their tags, or creates new ones. onStart adds any
 * panel whose container is still empty, so each panel is attached once even across restarts. The
 * refresh methods call into the static panel references; two of them check for null first and two
 * do not. On stop, when either upload setting resource equals "1", it reloads the labelled apps
 * into the shared registry and uploads them, keeping a flag in the "monitor" preferences that
 * records whether an upload is still pending.
 */
package com.teldelin.activity.feature.app.group;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teldelin.activity.feature.app.AppInfoRegistry;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.command.UpdateAppControlCommand;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;

public class AppControlFragment extends Fragment {
    private static final String logTag = AppControlFragment.class.getSimpleName();

    /**
     * Static, so every instance of this class shares the panel fragments. onCreate sets both
     * each time an instance is created, reusing restored panels when present.
     */
    private static AppControlListFragment appsListFragment;

    private static AppGroupListFragment groupsListFragment;

    public AppControlFragment() {
    }

    /**
     * Shows the group-create dialog under a fixed tag, first removing any fragment already holding
     * that tag in the same transaction so only one copy exists. The transaction goes on the back
     * stack, so Back pops it, and setCancelable(false) below keeps Back from dismissing the dialog
     * itself.
     */
    public void showAddGroupDialog(AppControlGroupBO aGroupBO, int position) {
        Bundle arguments = new Bundle();

        arguments.putSerializable("groupPackage", aGroupBO);
        arguments.putInt("step", position);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        FragmentTransaction ftx = fragmentManager.beginTransaction();
        ftx.addToBackStack(null);

        Fragment groupAddDialog = fragmentManager.findFragmentByTag("FRAG_TAG_GROUP_ADD_DIALOG");
        if (groupAddDialog != null){
            ftx.remove(groupAddDialog);
        }
        AppGroupCreateFragment acFragment = new AppGroupCreateFragment();
        //the back button doesn't dismiss this dialog
        acFragment.setCancelable(false);

        // With a null group the dialog gets no arguments at all, so the position is not passed
        // either.
        if (aGroupBO != null) {
            acFragment.setArguments(arguments);
        }

        acFragment.show(ftx, "FRAG_TAG_GROUP_ADD_DIALOG");
    }

    /**
     * Same flow as showAddGroupDialog, but for the edit dialog under its own tag, and the dialog
     * stays cancelable. Arguments are again attached only for a non-null group.
     */
    public void showEditGroupDialog(AppControlGroupBO aGroupBO, int position) {
            Bundle arguments = new Bundle();

            arguments.putSerializable("groupPackage", aGroupBO);
            arguments.putInt("step", position);

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ftx = fragmentManager.beginTransaction();
            Fragment fragmentHoldingDialog = fragmentManager.findFragmentByTag("FRAG_TAG_GROUP_EDIT_DIALOG");
            if (fragmentHoldingDialog != null){
                ftx.remove(fragmentHoldingDialog);
            }
            ftx.addToBackStack(null);

            AppGroupEditDialog aFragment = new AppGroupEditDialog();


            if (aGroupBO != null) {
                aFragment.setArguments(arguments);
            }

            aFragment.show(ftx, "FRAG_TAG_GROUP_EDIT_DIALOG");
    }

    /**
     * Calls both panels without null checks, so both static references must already be set, as
     * onCreate does.
     */
    public void refreshPanels(){

        appsListFragment.refreshList();

        groupsListFragment.refreshGroups();
    }

    public void refreshGroupsPanel(){
        if (groupsListFragment != null){
            groupsListFragment.refreshGroups();
        }
    }

    /**
     * Also uses both panels without null checks. After reloading them it tells AppControlHelper
     * that app control changed for this activity.
     */
    public void refreshAllPanels(){
        groupsListFragment.refreshGroups();

        appsListFragment.uncheckRestrictedAndReload();

        AppControlHelper.markAppControlChanged(getActivity());

    }

    public void refreshAppsPanel(){
        if (appsListFragment != null){
            appsListFragment.uncheckRestrictedAndReload();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // These tags are the ones onStart uses when it adds the panels, so after recreation the
        // restored children are reused rather than duplicated. instanceof is false for null, and
        // in that case a new panel is made.
        Fragment restoredApps = getChildFragmentManager().findFragmentByTag("APPS_LIST_FRAG");
        Fragment restoredGroups = getChildFragmentManager().findFragmentByTag("GROUPS_FRAG");
        appsListFragment = restoredApps instanceof AppControlListFragment
                ? (AppControlListFragment) restoredApps : new AppControlListFragment();
        groupsListFragment = restoredGroups instanceof AppGroupListFragment
                ? (AppGroupListFragment) restoredGroups : new AppGroupListFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items already placed in the menu, so the toolbar shows only the
        // items inflated from this menu resource.
        menu.clear();

        inflater.inflate(R.menu.app_control_toolbar_menu, menu);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.appcontrol_3, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Reached only if the static fields are null at this point; onCreate normally sets both.
        if (appsListFragment == null){
             appsListFragment = new AppControlListFragment();
        }
        if (groupsListFragment == null){
            groupsListFragment = new AppGroupListFragment();
        }

        // The lookup is by container id, so a panel is added only when its container holds no
        // fragment, and repeated onStart calls do not stack a second one.
        Fragment leftPanelFragment = fm.findFragmentById(R.id.leftPanel);
        Fragment rightPanelFragment = fm.findFragmentById(R.id.rightPanel);

        if (leftPanelFragment ==  null){
            ft.add(R.id.leftPanel, appsListFragment, "APPS_LIST_FRAG");
        }
        if (rightPanelFragment == null){
            ft.add(R.id.rightPanel, groupsListFragment, "GROUPS_FRAG");
        }

        // commitAllowingStateLoss lets the commit run even after state was saved, with the risk
        // that these additions are not part of any restored state.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onStop() {
        super.onStop();

                //if the application is configured to upload changes to server
        if (getActivity().getResources().getString(R.string.uploadDeviceAttributesToServer).equalsIgnoreCase("1") ||
                getActivity().getResources().getString(R.string.uploadSettingChangesToServer).equalsIgnoreCase("1")){
            // The same "monitor" preferences hold the phone id and the pending-upload flag.
            SharedPreferences monitor_prefs =
                    getActivity().getSharedPreferences("monitor",
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = monitor_prefs.edit();

            // An empty string when no phone id was ever stored; it is passed to the upload as is.
            String phoneId = monitor_prefs.getString("phoneId", "");

         //if app control settings were changed
            if (monitor_prefs.getBoolean("appControlSettingChanged", true)) {
                // The flag defaults to true, so a device that never stored it attempts an upload.
                // The registry is refilled from AppControlHelper before the upload runs.
                AppInfoRegistry registry = AppInfoRegistry.getInstance();

                registry.setApps(AppControlHelper.loadAppsWithLabels(this.getActivity()));

                Logger.log(logTag, "onStop(): sending app control update to server: ");
                try {
                    UpdateAppControlCommand command = new UpdateAppControlCommand();

                    command.uploadAppControl(getActivity(), 0L, phoneId);

                    // The flag is cleared only when uploadAppControl returns without throwing.
                    editor.putBoolean("appControlSettingChanged", false);
                    editor.commit();

                    Logger.log(logTag, "Sent app control setting to server.");
                } catch (Exception exception) {
                    Logger.log(logTag, "Error while sending app control setting to server: " + exception.getMessage());

                    // Any exception sets the flag back to true, so the next onStop tries the
                    // upload again.
                    editor.putBoolean("appControlSettingChanged", true);
                    editor.commit();
                }

            } else {
                Logger.log(logTag, "onStop(): no change on setting was detected.");
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



    }
}
