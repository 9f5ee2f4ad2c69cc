/*
 * Dialog for choosing which apps belong to one app control group, passed in the arguments under
 * "groupPackage". onStart sizes the dialog window from a qualifier tag on the root layout, then
 * shows the group name and rebuilds a sorted app list in an AppSelectAdapter bound to the group.
 * Select all and remove all start background tasks for the group, and selection callbacks set a
 * changed flag. When the dialog stops, a set flag notifies the host activity, which onAttach
 * requires to implement AppGroupAppsChangedListener. Save stores nothing itself; it only navigates
 * back.
 */
package com.teldelin.activity.feature.app.group;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.control.ui.AppSelectAdapter;
import com.teldelin.activity.feature.app.group.task.AddAppsToGroupTask;
import com.teldelin.activity.feature.app.group.task.RemoveAppsFromGroupTask;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.tabletsecurity.R;

import java.util.List;

/**
 * Dialog Fragment displays add apps dialog.
 */
public class AppGroupAddAppsDialogFragment extends AppControlDialogFragment implements View.OnClickListener, AppSelectAdapter.SelectionCallback {

    // For activity callback to notify that app groups have changed.
    public interface AppGroupAppsChangedListener {
        /**
         * Called from onStop, and only after this dialog has recorded a change.
         */
        public void onAppGroupChanged();
    }

    /**
     * Read from the arguments in onCreate and stays null when none are given; the header then
     * stays blank, and remove all needs it to be set.
     */
    private AppControlGroupBO group;

    private TextView groupNameView;
    private RecyclerView appList;
    private List<AppControlSetting> apps;
    private AppGroupAppsChangedListener listener;
    private Button selectAllButton;
    private Button removeAllButton;
    private Button saveButton;
    /**
     * Set by select all, remove all or an adapter selection callback and never reset, so once it
     * is set every later onStop notifies the listener.
     */
    private boolean changed = false;

    // Layout qualifier
    private String layoutQualifier;

    private void selectAllApps() {
        // Set before the check, so even the all-blocked case counts as a change.
        changed = true; // Mark changed

        // If every app is always blocked, adding is skipped and a message shown; for example, 3
        // apps all always blocked gives the message, while one that is not starts the task.
        if (allAppsSelected()) {
            showAllBlockedMessage();
        } else {
            new AddAppsToGroupTask(getActivity(), group).execute();
        }
    }

    /**
     * True only when every loaded app is always blocked, and true for an empty list; it reads the
     * list from the latest refreshAppList, so that must have run first.
     */
    private boolean allAppsSelected() {
        // For each app, if any one is not alwaysBlocked, return false.
        boolean allSelected = true;
        for (AppControlSetting app : apps) {
            if (!app.isAlwaysBlocked()) {
                allSelected = false;
            }
        }
        return allSelected;
    }

    private void removeAllApps() {
        changed = true;
        // The task takes the group's id, so group must be non-null here.
        new RemoveAppsFromGroupTask(getActivity()).execute(group.getId());
    }

    /**
     * Displays current group name in header
     */
    private void refreshHeader() {
        // Name
        if (group != null && group.getName() != null) {
            groupNameView.setText(group.getName());
        }

        // The header refresh also rebuilds the list, so both refresh() and onStart reload apps.
        this.refreshAppList();
    }

    private void refreshAppList() {
        // appList. visible when refreshed (not just onSelect)
        if (appList == null)
            return;

        if (appList.getVisibility() == View.GONE) {
            appList.setVisibility(View.VISIBLE);
        }

        // Apps with labels
        apps = AppControlHelper.loadAppsWithLabels(getActivity());
        // Sort apps by label
        AppControlHelper.sortAppsByLabel(apps);

        if (apps != null) {
            // The adapter gets this fragment as its SelectionCallback, which routes selections to
            // onSelectionChanged, and gets the group whose membership it shows.
            AppSelectAdapter appListAdapter = new AppSelectAdapter(getActivity(), this, apps, false, getActivity(), this.group);
            appList.setAdapter(appListAdapter);
            appList.refreshDrawableState();
        }
    }

    /**
     * Displays message if all apps blocked that no group yet.
     */
    private void showAllBlockedMessage() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());
        alertDialogBuilder.setMessage(R.string.all_apps_are_blocked_no_group);
        alertDialogBuilder.setPositiveButton(this.getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.show();
    }

    @Override
    public void onSelectionChanged() {
        changed = true;
    }

    public void refresh() {
        this.refreshHeader();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here, with a message naming the
            // activity.
            listener = (AppGroupAppsChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AppGroupAppsChangedListener");
        }
    }

    @Override
    public void onClick(View v) {
        if (v == removeAllButton) {
            this.removeAllApps();
        }
        if (v == selectAllButton) {
            this.selectAllApps();
        }
        if (v == this.saveButton) {
            // Save writes nothing; back navigation closes the dialog, and onStop then reports any
            // change.
            this.getActivity().onBackPressed(); // Back to list!
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get group object from arguments
        Bundle b = this.getArguments();
        if (b != null) {
            group = (AppControlGroupBO) b.getSerializable("groupPackage");
        }
        // Theme
        this.setStyle(STYLE_NO_TITLE, R.style.MyDialogBackground);
    }

    /**
     * The root view's tag carries a layout-qualifier string that onStart uses to choose the dialog
     * size.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.appcontrol_3_group_add_apps_frag, container, false);
        // Get qualifier for dialog sizing
        this.layoutQualifier = (String) rootView.getTag();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Size dialog
        if (getDialog() == null)
            return;
        // Size is a share of the screen's pixels; for example, "layout-land" on a 1920x1080 screen
        // gives 0.8×1920 = 1536 by 1080.
        DisplayMetrics metrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float dialogHeightPercentage;
        float dialogWidthPercentage;

        // A non-null tag that matches none of these leaves the window size unchanged, while a null
        // tag makes it full screen.
        if (this.layoutQualifier != null) {
            if (this.layoutQualifier.equalsIgnoreCase("layout")) {
                // Phone
                dialogWidthPercentage = 1f;
                dialogHeightPercentage = 0.95f;
                getDialog().getWindow().setLayout((int) (dialogWidthPercentage * metrics.widthPixels), (int) (dialogHeightPercentage * metrics.heightPixels));
            } else if (this.layoutQualifier.equalsIgnoreCase("layout-land")) {
                dialogWidthPercentage = 0.8f;
                dialogHeightPercentage = 1f;
                getDialog().getWindow().setLayout((int) (dialogWidthPercentage * metrics.widthPixels), (int) (dialogHeightPercentage * metrics.heightPixels));
            } else if (layoutQualifier.equalsIgnoreCase("layout-sw600dp-land")) {
                dialogWidthPercentage = 0.7f;
                dialogHeightPercentage = 0.9f;
                getDialog().getWindow().setLayout((int) (dialogWidthPercentage * metrics.widthPixels), (int) (dialogHeightPercentage * metrics.heightPixels));
            } else if (layoutQualifier.equalsIgnoreCase("layout-sw800dp-land")) {
                dialogWidthPercentage = 0.7f;
                dialogHeightPercentage = 0.7f;
                getDialog().getWindow().setLayout((int) (dialogWidthPercentage * metrics.widthPixels), (int) (dialogHeightPercentage * metrics.heightPixels));
            } else if (layoutQualifier.equalsIgnoreCase("layout-sw720dp-land")) {
                dialogWidthPercentage = 0.7f;
                dialogHeightPercentage = 0.7f;
                getDialog().getWindow().setLayout((int) (dialogWidthPercentage * metrics.widthPixels), (int) (dialogHeightPercentage * metrics.heightPixels));
            }
        } else {
            // Default - Full
            dialogWidthPercentage = 1.0f;
            dialogHeightPercentage = 1.0f;
            getDialog().getWindow().setLayout((int) (dialogWidthPercentage * metrics.widthPixels), (int) (dialogHeightPercentage * metrics.heightPixels));
        }

        // Reached only when a dialog exists; embedded without one, the early return above also
        // skips this refresh.
        this.refreshHeader();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The host is told only once, on stop, rather than after each change.
        if (changed) {
            listener.onAppGroupChanged();
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // TextView for Group Name Header
        groupNameView = (TextView) view.findViewById(R.id.groupName);

        // List
        appList = (RecyclerView) view.findViewById(R.id.appListForGroup);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        appList.setLayoutManager(layoutManager);
        appList.setHasFixedSize(false);

        TextView appsEmptyText = (TextView) view.findViewById(R.id.appsEmptyText);

        // Buttons
        this.selectAllButton = (Button) view.findViewById(R.id.buttonSelectAll);
        this.selectAllButton.setOnClickListener(this);
        this.removeAllButton = (Button) view.findViewById(R.id.buttonRemoveAll);
        this.removeAllButton.setOnClickListener(this);
        this.saveButton = (Button) view.findViewById(R.id.buttonSave);
        this.saveButton.setOnClickListener(this);
    }
}
