/*
 * Runs a four-page dialog that creates or edits an app control group: a name, weekday and weekend
 * usage limits in minutes, blocking time slots, and the apps assigned to the group. Arguments
 * decide the mode: with no arguments a new group is made and the pages are walked in order by
 * currentStep; with a "step" argument greater than zero, only that one page is shown for editing.
 * The in-memory appControlGroup is changed by the inputs and written to the stored group list by
 * saveGroup, which then notifies the hosting activity. The lifecycle order matters: onViewCreated
 * binds the views and the group, and onStart sizes the window and fills the adapters.
 */
package com.teldelin.activity.feature.app.group;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.TimeRestrictionDialog;
import com.teldelin.activity.feature.app.group.task.RemoveAppsFromGroupTask;
import com.teldelin.activity.feature.app.control.ui.AppNameAdapter;
import com.teldelin.activity.feature.app.control.ui.StringListAdapter;
import com.teldelin.activity.feature.app.control.ui.TimeSlotAdapter;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.bo.AppControlGroupListBO;
import com.teldelin.bo.TimeSlotBO;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must implement AppGroupAddedListener; onAttach enforces this, and saveGroup
 * and deleteGroup call it after each write to the stored list.
 */
public class AppGroupCreateFragment extends AppControlDialogFragment  implements View.OnClickListener {
    /**
     * Working copy of the group being created or edited; inputs change it in memory, and saveGroup
     * copies its name, limits and time slots into the stored list.
     */
    private AppControlGroupBO       appControlGroup; // hold group
    /**
     * Apps whose group id equals this group's id, rebuilt from the full app list each time the
     * apps page is shown; hasApps reads it.
     */
    private List<AppControlSetting> groupApps; // apps in group
    private AppGroupAddedListener   listener;
    /**
     * Tag string of the inflated root view; onStart compares it with layout folder names to pick
     * the dialog size.
     */
    private String                  layoutName;

    private TextView                titleText;
    private TextView                instructionText;
    private TextView                extraInfoText;
    private TextView                tapHereAddAppsText;

    // Screen controls
    private EditText                groupNameInput;
    private Spinner                 weekDayHoursSpinner;
    private Spinner                 weekDayMinsSpinner;
    private Spinner                 weekEndHoursSpinner;
    private Spinner                 weekEndMinsSpinner;
    private StringListAdapter       weekDayHoursAdapter;
    private StringListAdapter       weekDayMinsAdapter;
    private StringListAdapter       weekEndHoursAdapter;
    private StringListAdapter       weekEndMinsAdapter;
    /**
     * Set from the group's stored limit when the limits page is shown; -1 until then, the same
     * value a new group uses for "no limit".
     */
    private int                     weekDayUsageSelection = -1; // in minutes
    private int                     weekEndUsageSelection = -1; // in minutes
    private Button                  cancelButton;
    private Button                  actionButton;
    private Button                  skipButton;
    private LinearLayout            nameArea;
    private LinearLayout            limitArea;
    private LinearLayout            appsActiveArea;
    private LinearLayout            appsActiveListArea;
    private ListView                appsActiveList;
    private TextView                appsActiveListEmptyText;
    private TextView                appQtyText;
    private LinearLayout            timeScheduleArea;
    private LinearLayout            timeSelectArea;
    private ListView                timeSlotList;
    private TextView                timesEmptyText;

    private AppNameAdapter          appListAdapter;
    private TimeSlotAdapter         timeSlotAdapter;
    private List<AppControlSetting> allApps;

    /**
     * Wizard position used only when initialStep is not positive: 0 name, 1 limits, 2 schedules, 3
     * apps. Next, Skip and the Skip button of the warning dialogs each add one to it.
     */
    private int                     currentStep  = 0;
    /**
     * -1 means create mode. A positive value is the page number to edit directly (1 name, 2 apps,
     * 3 limits, 4 schedules), and Next then saves and closes instead of advancing.
     */
    private int                     initialStep  = -1;

    /**
     * Called from onStart and refreshPage, so it runs again on every restart; new spinner adapters
     * are built each time before the current page is redrawn.
     */
    private void initAdapters() {
        if (appControlGroup.getName() != null) {
            groupNameInput.setText(appControlGroup.getName());
        }
        // Weekday and weekend spinners each get their own adapter over the same option lists, so
        // hour and minute choices are kept apart for the two limits.
        weekDayHoursAdapter = new StringListAdapter(getActivity(), AppControlHelper.getHourLimitOptions(getActivity()));
        weekDayHoursSpinner.setAdapter(weekDayHoursAdapter);

        weekDayMinsAdapter = new StringListAdapter(getActivity(), AppControlHelper.getMinuteLimitOptions(getActivity()));
        weekDayMinsSpinner.setAdapter(weekDayMinsAdapter);

        weekEndHoursAdapter = new StringListAdapter(getActivity(), AppControlHelper.getHourLimitOptions(getActivity()));
        weekEndHoursSpinner.setAdapter(weekEndHoursAdapter);

        weekEndMinsAdapter = new StringListAdapter(getActivity(), AppControlHelper.getMinuteLimitOptions(getActivity()));
        weekEndMinsSpinner.setAdapter(weekEndMinsAdapter);

        showCurrentPage();
    }

    /**
     * Opens the add-apps dialog for this group, passing the group object under "groupPackage".
     */
    private void showAddAppsDialog() {
        // Copies the typed name into the group first, so the serialized group handed to the dialog
        // carries a name even if the user never pressed Done.
        saveNameFromInput();
        Bundle args = new Bundle();
        args.putSerializable("groupPackage", appControlGroup);

        FragmentManager pm = getActivity().getSupportFragmentManager();
        FragmentTransaction fm = pm.beginTransaction();

        // Any earlier add-apps dialog with the same tag is removed in the same transaction, so
        // repeated taps leave just one on screen.
        Fragment prev = pm.findFragmentByTag("FRAG_TAG_ADD_APPS_TO_GROUP");
        if (prev != null) {
            fm.remove(prev);
        }

        // Adding the transaction to the back stack lets Back undo it and bring this dialog back
        // into view.
        fm.addToBackStack(null);
        AppGroupAddAppsDialogFragment appsFragment = new AppGroupAddAppsDialogFragment();
        appsFragment.setArguments(args);
        appsFragment.show(fm, "FRAG_TAG_ADD_APPS_TO_GROUP");
    }

    /**
     * Shown when Next is pressed on the apps page with no apps: OK leaves the user on the page,
     * "save anyway" stores the empty group and closes.
     */
    private void showNoAppsWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.groupHasNoAppsTitle);
        builder.setMessage(R.string.addAppsToGroup);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing - user should pick an option to dismiss this alert
            }
        });
        builder.setNegativeButton(getString(R.string.saveAnyway), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                saveAndDismiss();
            }
        });
        builder.show();
    }

    /**
     * Shown when Next is pressed on the name page with an empty name; Cancel here deletes the
     * group from storage and closes, because a new group has nothing to keep.
     */
    private void showNoNameWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.noGroupNameEntered);
        builder.setMessage(R.string.enterGroupNameOrCancel);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing - user should pick an option to dismiss this alert
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // group has no name so there is nothing to save, user has chosen to quit
                deleteGroup();
            }
        });
        builder.show();
    }

    /**
     * Warning for the schedules page; its Skip button advances the wizard exactly as the Skip
     * button on the page does.
     */
    private void showBlockScheduleWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.blockScheduleNotSetTitle);
        builder.setMessage(R.string.selectBlockSchedules);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing, this is just a message to the user
            }
        });
        builder.setNegativeButton(getString(R.string.skip), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                currentStep++;
                showCurrentPage();
            }
        });
        builder.show();
    }

    /**
     * Warning for the limits page; Skip advances one step without setting a limit, leaving both
     * limits at their current values.
     */
    private void showDailyLimitWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selectDailyLimitsTitle);
        builder.setMessage(R.string.selectDailyLimits);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing, this is just a warning to the user
            }
        });
        builder.setNegativeButton(getString(R.string.skip), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                currentStep++;
                showCurrentPage();
            }
        });
        builder.show();
    }

    /**
     * Opens the time-restriction dialog for this group, passing the group id and name along with
     * fixed keys that mark it as an app-group block schedule.
     */
    private void showGroupSchedules() {
        Bundle args = new Bundle();
        args.putString("schdule", "no");
        args.putString("timeRestrictionName", "AppController");
        args.putString("groupName", "GROUP_BLOCK_CONTROLLER");

        String appGroupId = appControlGroup.getId();
        args.putString("appGroupId", appGroupId);

        String appGroupName = appControlGroup.getName();
        args.putString("appGroupName", appGroupName);

        // save group before selecting schedules.
        saveGroup();

        FragmentManager pm = getActivity().getSupportFragmentManager();
        FragmentTransaction fm = pm.beginTransaction();

        // Any earlier schedule dialog with this tag is removed before a new one is shown, as in
        // showAddAppsDialog.
        Fragment prev = pm.findFragmentByTag("FRAG_TAG_GROUP_SCHEDULES");
        if (prev != null) {
            fm.remove(prev);
        }

        fm.addToBackStack(null);

        TimeRestrictionDialog appsFragment = new TimeRestrictionDialog();
        appsFragment.setArguments(args);
        appsFragment.show(fm, "FRAG_TAG_GROUP_SCHEDULES");
    }

    /**
     * Rebuilds groupApps by keeping, from every labeled app, those whose group id equals this
     * group's id; a null app list returns early and leaves the previous list and adapter in place.
     */
    private void loadAppsForGroup() {
        allApps = AppControlHelper.loadAppsWithLabels(getActivity()); // all apps, needs to test against all and create new list
        if (allApps == null) {
            return;
        }
        // Sorting the full list first keeps the filtered group list in label order, since the
        // filter keeps the relative order of the apps.
        AppControlHelper.sortAppsByLabel(allApps);

        groupApps = new ArrayList<AppControlSetting>();
        for (AppControlSetting setting : allApps) {
            // Apps with no group id are skipped, so ungrouped apps never match even when this
            // group's id is null.
            if (setting.getGroupId() != null && setting.getGroupId().equals(appControlGroup.getId())) {
                groupApps.add(setting);
            }
        }

        appListAdapter = null;
        appListAdapter = new AppNameAdapter(getActivity(), groupApps);
        appsActiveList.setAdapter(appListAdapter);
        // The count label shows the size of the filtered list, for example "3" when three apps
        // carry this group's id.
        appQtyText.setText(String.valueOf(groupApps.size()));
    }

    /**
     * Refreshes the schedule list from the stored copy of the group rather than the in-memory one,
     * so slots added in the schedule dialog appear here.
     */
    private void loadTimeSlots() {
        timeSlotList.setVisibility(View.VISIBLE);
        List<TimeSlotBO> timeSlots = null;
        // A null group or id, or no stored group with that id, leaves timeSlots null; the
        // in-memory slots and the current adapter are then left unchanged.
        if (appControlGroup != null && appControlGroup.getId() != null) {
            AppControlGroupBO item = MonitorState.findAppControlGroup(getActivity(), appControlGroup.getId());
            if (item != null) {
                timeSlots = item.getTimeSlots();
            }
        }
        if (timeSlots != null) {
            // The stored slots replace the in-memory list, so a later saveGroup writes back what
            // was just loaded and hasTimeSlots sees them.
            appControlGroup.setTimeSlots(timeSlots);
            if (timeSlotList != null) {
                timeSlotAdapter = new TimeSlotAdapter(getActivity(), appControlGroup, timeSlots);
                timeSlotList.setAdapter(timeSlotAdapter);
                timeSlotList.refreshDrawableState();
            }
        }
    }

    /**
     * Handles the main button. In edit mode (initialStep > 0) it saves and closes at once, first
     * taking the typed name if the name page is being edited. In create mode each step checks its
     * own input: name, then limits, then time slots, then apps, and on failure shows a warning
     * whose Skip or save-anyway choice can still move on.
     */
    private void handleNextOrSave() {
        if (initialStep > 0) {
            if (initialStep == 1) {
                saveNameIfEntered();
            }
            saveAndDismiss();

        } else {
            switch (getCurrentStep()) {
            case 0:
                // A name already held by the group passes; otherwise the text box is tried. For
                // example typing "Games" without pressing Done fails the first test, then
                // saveNameIfEntered stores "Games" and the wizard advances.
                String groupName = appControlGroup.getName();
                if (groupName != null && groupName.length() > 0) {
                    // Saving here is what makes a created group exist in storage; from now on
                    // Cancel in create mode calls deleteGroup to remove it.
                    saveGroup(); // save group now so if user exits the data will be here
                    currentStep++;
                    showCurrentPage();

                } else {
                    if (saveNameIfEntered()) {
                        saveGroup(); // save group now so if user exits the data will be here
                        currentStep++;
                        showCurrentPage();
                    } else {
                        showNoNameWarning(); // ask user to enter name of group
                    }
                }
                break;

            case 1:
                // test for limits had been selected.
                if (hasUsageLimit()) {
                    currentStep++;
                    showCurrentPage();
                } else {
                    showDailyLimitWarning();
                }
                break;

            case 2:
                if (hasTimeSlots()) {
                    currentStep++;
                    showCurrentPage();
                } else {
                    showBlockScheduleWarning();
                }
                break;

            // Last wizard step: saving here closes the dialog, so currentStep never goes past 3
            // through this path.
            case 3:
                if (hasApps()) {
                    saveAndDismiss();
                } else {
                    showNoAppsWarning();
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Asks MonitorState for the slots stored under this group's id and passes each one to
     * updateTimeSlotForAppGroup2 with false; an empty or null list does nothing.
     */
    private void deleteTimeSlots() {
        // removes the time slots stored for this group
        List<TimeSlotBO> slots = MonitorState.getInstance().getAppTimeSlots(appControlGroup.getId(), getActivity().getApplicationContext());
        if (slots != null && slots.size() > 0) {
            for (TimeSlotBO element : slots) {
                MonitorState.updateTimeSlotForAppGroup2(getActivity().getApplicationContext(), appControlGroup.getId(), element, false);
            }
        }
    }

    /**
     * Saves before closing, so the listener is notified while the fragment still has its activity.
     */
    private void saveAndDismiss() {
        saveGroup();
        dismiss();
    }

    /**
     * Copies the text box into the group even when it is empty, unlike saveNameIfEntered, which
     * keeps the old name for empty text.
     */
    private void saveNameFromInput() {
        String newName = groupNameInput.getText().toString();
        if (appControlGroup != null) {
            appControlGroup.setName(newName);
        }
    }

    /**
     * updates and saves the group data
     */
    private void saveGroup() {
        // Loads the whole stored group list, updates or adds this group, and saves the list back
        // as a unit.
        AppControlGroupListBO listOfGroups = AppControlHelper.loadAppControlGroupList(getActivity());
        boolean found = false;
        List<AppControlGroupBO> groups = null;
        if (listOfGroups != null) {
            groups = listOfGroups.getAppControlGroupBOList();
            if (groups != null) {
                // The loop does not stop at the first match: every stored entry with this id gets
                // the name, both limits and the time slots. The assigned apps are not copied here;
                // they are kept on the apps themselves.
                for (AppControlGroupBO tgroup : groups) {
                    if (tgroup.getId().equals(appControlGroup.getId())) {
                        tgroup.setWeekEndUsageLimit(appControlGroup.getWeekEndUsageLimit());
                        tgroup.setWeekDayUsageLimit(appControlGroup.getWeekDayUsageLimit());
                        tgroup.setName(appControlGroup.getName());
                        tgroup.setTimeSlots(appControlGroup.getTimeSlots());
                        found = true;
                    }
                }
            }
        } else {
            // With no stored list a new one is made, and groups stays null so the next check
            // creates an empty list for it.
            listOfGroups = new AppControlGroupListBO();
        }
        if (groups == null) {
            groups = new ArrayList<AppControlGroupBO>();
        }
        // When no entry matched, the working group object itself is appended, for example on the
        // first save of a new group.
        if (!found) {
            groups.add(appControlGroup);
        }
        listOfGroups.setAppControlGroupBOList(groups);

        // The change flag is set and the list saved before the listener runs, so the host sees the
        // new data when it refreshes.
        AppControlHelper.markAppControlChanged(getActivity());
        AppControlHelper.saveGroupList(getActivity(), listOfGroups);
        listener.onAppGroupAdded();
    }

    /**
     * Builds the title from the mode and the current name, for example "Create app group (Games)";
     * with a null name only the mode text appears.
     */
    private void updateTitle() {
        StringBuilder b = new StringBuilder();

        // Only -1 gives the create title; a "step" argument of 0 also gives the edit title even
        // though showCurrentPage then walks the create wizard.
        if (initialStep < 0) {
            b.append(getResources().getString(R.string.createAppGroup));
        } else {
            b.append(getResources().getString(R.string.editAppGroup));
        }
        String name = appControlGroup.getName();
        if (name != null) {
            b.append(" (");
            b.append(name);
            b.append(")");
        }
        titleText.setText(b.toString());
    }

    /**
     * Apps page: shows only the app area, reloads the group's apps and labels the main button as
     * save in both modes.
     */
    private void showPage2() {
        updateTitle();
        nameArea.setVisibility(View.GONE);
        limitArea.setVisibility(View.GONE);
        timeScheduleArea.setVisibility(View.GONE);
        appsActiveArea.setVisibility(View.VISIBLE);

        if (initialStep > 0) {
            skipButton.setVisibility(View.GONE);
            actionButton.setText(getString(R.string.saveGroup));

        } else {
            skipButton.setVisibility(View.GONE);
            actionButton.setText(getString(R.string.saveGroup));
        }
        loadAppsForGroup();
        // The "tap here to add apps" hint is shown when the group already has apps and hidden when
        // it has none.
        if (groupApps.size() > 0) {
            tapHereAddAppsText.setVisibility(View.VISIBLE);
        } else {
            tapHereAddAppsText.setVisibility(View.GONE);
        }
        instructionText.setText(R.string.add_group_page2_inst);
        extraInfoText.setText(R.string.add_group_page2_extra_info);
    }

    /**
     * Name page: shows only the name area; the main button reads Next in create mode and Save in
     * edit mode, and no Skip is offered because a name is required.
     */
    private void showPage1() {
        updateTitle();
        nameArea.setVisibility(View.VISIBLE);
        limitArea.setVisibility(View.GONE);
        timeScheduleArea.setVisibility(View.GONE);
        appsActiveArea.setVisibility(View.GONE);

        skipButton.setVisibility(View.GONE);
        if (initialStep > 0) {
            actionButton.setText(getString(R.string.saveGroup));
        } else {
            actionButton.setText(getString(R.string.next_NEXT));
        }
        instructionText.setText(R.string.add_group_page1_inst);
        extraInfoText.setText(R.string.add_group_page1_extra_info);
    }

    /**
     * Schedules page: shows only the time area and reloads slots from storage before deciding on
     * Skip.
     */
    private void showPage4() {
        updateTitle();
        nameArea.setVisibility(View.GONE);
        limitArea.setVisibility(View.GONE);
        appsActiveArea.setVisibility(View.GONE);
        timeScheduleArea.setVisibility(View.VISIBLE);
        loadTimeSlots();

        if (initialStep > 0) {
            skipButton.setVisibility(View.GONE);
            actionButton.setText(getString(R.string.saveGroup));

        } else {
            // Skip appears in create mode only while the group has no slots, since Next already
            // succeeds once any slot exists.
            if (hasTimeSlots()) {
                skipButton.setVisibility(View.GONE);
            } else {
                skipButton.setVisibility(View.VISIBLE);
            }
            actionButton.setText(getString(R.string.next_NEXT));
        }
        instructionText.setText(R.string.add_group_page4_inst);
        extraInfoText.setText(R.string.add_group_page4_extra_info);
    }

    /**
     * Limits page: puts the group's stored limits, in minutes, into the hour and minute spinners,
     * then shows only the limit area.
     */
    private void showPage3() {
        updateTitle();
        // The long limit goes through a string and back to int, for example 90 becomes "90" and
        // then 90, which setLimitSpinners splits across the two spinners; a new group passes -1.
        String dayTimeLimit = Long.toString(appControlGroup.getWeekDayUsageLimit()); // is in minutes
        weekDayUsageSelection = Integer.parseInt(dayTimeLimit);
        AppControlHelper.setLimitSpinners(getActivity(), weekDayHoursSpinner, weekDayMinsSpinner, weekDayUsageSelection);

        String endDayTimeLimit = Long.toString(appControlGroup.getWeekEndUsageLimit()); // is in minutes
        weekEndUsageSelection = Integer.parseInt(endDayTimeLimit);
        AppControlHelper.setLimitSpinners(getActivity(), weekEndHoursSpinner, weekEndMinsSpinner, weekEndUsageSelection);

        nameArea.setVisibility(View.GONE);
        limitArea.setVisibility(View.VISIBLE);
        timeScheduleArea.setVisibility(View.GONE);
        appsActiveArea.setVisibility(View.GONE);

        if (initialStep > 0) {
            skipButton.setVisibility(View.GONE);
            actionButton.setText(getString(R.string.saveGroup));

        } else {
            skipButton.setVisibility(View.VISIBLE);
            actionButton.setText(getString(R.string.next_NEXT));
        }
        instructionText.setText(R.string.add_group_page3_inst);
        extraInfoText.setText(R.string.add_group_page3_extra_info);
    }

    // which page is to be shown based on counter
    private void showCurrentPage() {
        if (initialStep > 0) {
            switch (initialStep) {
            case 1: // page1
                showPage1();
                break;

            case 2: // page2
                showPage2();
                break;

            case 3: // page3
                showPage3();
                break;

            case 4: // page4
                showPage4();
                break;
            }

        } else {
            switch (getCurrentStep()) {
            case 0: // page1
                showPage1();
                break;

            case 1: // page3
                showPage3();
                break;

            case 2: // page4
                showPage4();
                break;

            case 3: // page2
                showPage2();
                break;
            }
        }
    }

    /**
     * Implemented by the host activity; called after every save or delete so it can reload the
     * group list.
     */
    public interface AppGroupAddedListener {
        void onAppGroupAdded();
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is checked when the fragment is attached, so a wrong host fails with a
            // clear message rather than later in saveGroup.
            listener = (AppGroupAddedListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AppGroupAddedListener");
        }
    }

    /**
     * Each of the four controls is checked separately; one click matches at most one of them
     * because they are distinct views.
     */
    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            // In create mode Cancel deletes whatever was saved for the new group; in edit mode it
            // only closes, keeping the stored data as it was.
            if (initialStep < 0) {
                deleteGroup();

            } else {
                dismiss();
            }
        }
        if (v == actionButton) {
            handleNextOrSave();
        }
        // Skip advances without any check; the page it leads to decides again whether Skip is
        // offered.
        if (v == skipButton) {
            currentStep++;
            showCurrentPage();
        }
        if (v == appsActiveListArea) {
            showAddAppsDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses a dialog with no title bar and the app's dialog background style; the title is
        // drawn by titleText instead.
        setStyle(STYLE_NO_TITLE, R.style.MyDialogBackground);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.appcontrol_3_group_create, container, false);
        // The root view's tag names the layout folder that was chosen for this screen, and onStart
        // uses it to size the window.
        layoutName = (String) v.getTag();

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs after onViewCreated, so all view fields and the group are set before the window is
     * sized and initAdapters runs.
     */
    @Override
    public void onStart() {
        super.onStart();

        // When the fragment is not shown as a dialog there is no window to size, and the method
        // also returns before the adapters are set up.
        if (getDialog() == null) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Each layout folder gets its own share of the screen; for example a 1080 by 1920 pixel
        // portrait display with tag "layout" gets a 972 by 1152 window. A tag matching none of the
        // names keeps the default size.
        if (layoutName.equalsIgnoreCase("layout")) {
            int width = (int) (metrics.widthPixels * 0.9f);
            int height = (int) (metrics.heightPixels * 0.6f);
            getDialog().getWindow().setLayout(width, height);

        } else if (layoutName.equalsIgnoreCase("layout-land")) {

            int width = (int) (metrics.widthPixels * 0.7f);
            int height = (int) (metrics.heightPixels * 0.85f);
            getDialog().getWindow().setLayout(width, height);

        } else if (layoutName.equalsIgnoreCase("layout-sw600dp-land")) {
            int width = (int) (metrics.widthPixels * 0.6f);
            int height = (int) (metrics.heightPixels * 0.85f);
            getDialog().getWindow().setLayout(width, height);

        } else if (layoutName.equalsIgnoreCase("layout-sw800dp-land")) {
            int width = (int) (metrics.widthPixels * 0.5f);
            int height = (int) (metrics.heightPixels * 0.7f);
            getDialog().getWindow().setLayout(width, height);

        } else if (layoutName.equalsIgnoreCase("layout-sw720dp-land")) {

            int width = (int) (metrics.widthPixels * 0.5f);
            int height = (int) (metrics.heightPixels * 0.7f);
            getDialog().getWindow().setLayout(width, height);
        }

        // The group and initialStep come from onViewCreated, so a restart keeps the group being
        // created (and its id) instead of making a new one.
        initAdapters();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The keyboard is hidden whenever the dialog stops, so it does not stay open over the
        // activity.
        hideKeyboard();
    }

    /**
     * Binds every view and listener and picks the group; this must finish before onStart, because
     * initAdapters uses these fields.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleText = (TextView) view.findViewById(R.id.groupEditTitle);

        Bundle args = getArguments();
        if (args != null) {
            // In edit mode the group comes from the arguments and the step from "step"; a missing
            // "step" reads as 0.
            appControlGroup = (AppControlGroupBO) args.getSerializable("groupPackage");
            initialStep = args.getInt("step");
            updateTitle();
        } else {
            // Create mode makes a fresh unsaved group; it is first stored when the name step
            // passes in handleNextOrSave.
            appControlGroup = createNewGroup();
            initialStep = -1;
            updateTitle();
        }

        nameArea = (LinearLayout) view.findViewById(R.id.nameArea);
        groupNameInput = (EditText) view.findViewById(R.id.groupName);

        // Done on the keyboard hides the cursor and keyboard and stores the name at once;
        // returning true marks the action handled, while other actions return false.
        groupNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ret = true;
                    v.setCursorVisible(false);
                    if (v.hasFocus()) {
                        v.clearFocus();
                    }
                    hideKeyboard();
                    saveNameFromInput();
                }
                return ret;
            }
        });

        // Touch only brings the cursor back; returning false lets the normal touch handling, such
        // as focus and the keyboard, go on.
        groupNameInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view instanceof EditText) {
                    ((EditText) view).setCursorVisible(true);
                }
                return false;
            }
        });

        limitArea = (LinearLayout) view.findViewById(R.id.limitSpinnerArea);
        weekDayHoursSpinner = (Spinner) view.findViewById(R.id.weekDaySpinnerHrs);
        // The listener reads weekDayMinsSpinner when it fires, by which time the field has been
        // assigned further down in this method.
        weekDayHoursSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Hours and minutes are kept consistent: zero hours forces zero minutes, and a
                // non-zero hour with zero minutes moves minutes to the second option.
                if (position == 0) {
                    weekDayMinsSpinner.setSelection(0); // zero hours so no mins

                } else {
                    if (weekDayMinsSpinner.getSelectedItemPosition() == 0) {
                        weekDayMinsSpinner.setSelection(1);
                    }
                }

                // After the pair is adjusted, the total minutes from both spinners become the
                // group's weekday limit at once, without waiting for Next.
                int mins = AppControlHelper.getLimitMins(weekDayHoursSpinner, weekDayMinsSpinner);
                if (appControlGroup != null) {
                    appControlGroup.setWeekDayUsageLimit(mins);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        weekDayMinsSpinner = (Spinner) view.findViewById(R.id.weekDaySpinnerMins);
        weekDayMinsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Mirror of the hours rule: zero minutes forces zero hours, and non-zero minutes
                // with zero hours moves hours to the second option.
                if (position == 0) {
                    weekDayHoursSpinner.setSelection(0);

                } else {
                    if (weekDayHoursSpinner.getSelectedItemPosition() == 0) {
                        weekDayHoursSpinner.setSelection(1);
                    }
                }
                int mins = AppControlHelper.getLimitMins(weekDayHoursSpinner, weekDayMinsSpinner);
                if (appControlGroup != null) {
                    appControlGroup.setWeekDayUsageLimit(mins);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Weekend spinners follow the same pairing rules as the weekday pair but write the weekend
        // limit.
        weekEndHoursSpinner = (Spinner) view.findViewById(R.id.weekEndSpinnerHrs);
        weekEndHoursSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {
                    weekEndMinsSpinner.setSelection(0); // zero hours so no mins

                } else {
                    if (weekEndMinsSpinner.getSelectedItemPosition() == 0) {
                        weekEndMinsSpinner.setSelection(1);
                    }
                }

                // Weekend total in minutes is written straight into the group, so hasUsageLimit
                // sees it on the next Next.
                int mins = AppControlHelper.getLimitMins(weekEndHoursSpinner, weekEndMinsSpinner);
                if (appControlGroup != null) {
                    appControlGroup.setWeekEndUsageLimit(mins);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        weekEndMinsSpinner = (Spinner) view.findViewById(R.id.weekEndSpinnerMins);
        weekEndMinsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {
                    weekEndHoursSpinner.setSelection(0);

                } else {
                    if (weekEndHoursSpinner.getSelectedItemPosition() == 0) {
                        weekEndHoursSpinner.setSelection(1);
                    }
                }

                // Minutes changes recompute the same weekend total, so the stored limit always
                // matches both spinners.
                int mins = AppControlHelper.getLimitMins(weekEndHoursSpinner, weekEndMinsSpinner);
                if (appControlGroup != null) {
                    appControlGroup.setWeekEndUsageLimit(mins);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        cancelButton = (Button) view.findViewById(R.id.buttonCancelGroupAdd);
        cancelButton.setOnClickListener(this);

        actionButton = (Button) view.findViewById(R.id.buttonGroupCreateAction);
        actionButton.setOnClickListener(this);

        skipButton = (Button) view.findViewById(R.id.buttonSkip);
        skipButton.setOnClickListener(this);

        appsActiveArea = (LinearLayout) view.findViewById(R.id.appsActiveArea);
        appQtyText = (TextView) view.findViewById(R.id.app_qty);

        // The area around the app list is clickable as well as the rows, and both open the
        // add-apps dialog.
        appsActiveListArea = (LinearLayout) view.findViewById(R.id.appsActiveListArea);
        appsActiveListArea.setOnClickListener(this);
        appsActiveList = (ListView) view.findViewById(R.id.appsActiveList);
        appsActiveListEmptyText = (TextView) view.findViewById(R.id.appsActiveListEmptyText);
        // The empty-text view stands in for the list when the adapter has no rows.
        appsActiveList.setEmptyView(appsActiveListEmptyText);

        appsActiveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showAddAppsDialog();
            }
        });

        timeScheduleArea = (LinearLayout) view.findViewById(R.id.timeScheduleArea);
        timeSelectArea = (LinearLayout) view.findViewById(R.id.timeSelectArea);
        // The time area, the empty-schedules text and each slot row all open the same schedule
        // dialog.
        timeSelectArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupSchedules();
            }
        });

        timesEmptyText = (TextView) view.findViewById(R.id.timesEmptyText);
        timesEmptyText.setText(R.string.no_time_schedules_exist_tap_here);
        timesEmptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupSchedules();
            }
        });
        timeSlotList = (ListView) view.findViewById(R.id.appControlTimeSlot);
        timeSlotList.setEmptyView(timesEmptyText);

        timeSlotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showGroupSchedules();
            }
        });

        instructionText = (TextView) view.findViewById(R.id.tvInstruction);
        extraInfoText = (TextView) view.findViewById(R.id.tvExtraInfo);
        tapHereAddAppsText = (TextView) view.findViewById(R.id.tapHereAddApps);
    }

    /**
     * True only when the in-memory group has at least one slot; loadTimeSlots refreshes that list
     * from storage.
     */
    private boolean hasTimeSlots() {
        return (appControlGroup.getTimeSlots() != null && appControlGroup.getTimeSlots().size() > 0);
    }

    // hides the soft keyboard
    private void hideKeyboard() {
        // Uses the name box's window token, which belongs to the same window as the rest of this
        // dialog.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(groupNameInput.getWindowToken(), 0);
    }

    /**
     * A new group's id is the current time in milliseconds as text, for example 123456 becomes
     * "123456". Limits start at -1, which hasUsageLimit counts as unset, and the slot list starts
     * empty rather than null.
     */
    private AppControlGroupBO createNewGroup() {
        AppControlGroupBO acgBo = new AppControlGroupBO();
        acgBo.setId(String.valueOf(System.currentTimeMillis()));
        acgBo.setName(null);
        acgBo.setWeekEndUsageLimit(-1);
        acgBo.setWeekDayUsageLimit(-1);
        acgBo.setTimeSlots(new ArrayList<TimeSlotBO>());
        return acgBo;
    }

    /**
     * check if user selected a limit
     * 
     * @return true if user selected limit
     */
    private boolean hasUsageLimit() {
        // Either limit being positive is enough; 0 and -1 both count as no limit, so a group with
        // only a weekday limit passes.
        return (appControlGroup.getWeekEndUsageLimit() > 0 || appControlGroup.getWeekDayUsageLimit() > 0);
    }

    /**
     * Removes the group's stored time slots, its entry in the group list and its apps'
     * assignments, then notifies the host and closes. With no stored list, only the slots step and
     * the close run.
     */
    private void deleteGroup() {
        deleteTimeSlots();
        // remove current group
        AppControlGroupListBO listOfGroups = AppControlHelper.loadAppControlGroupList(getActivity());
        if (listOfGroups != null) {
            List<AppControlGroupBO> groups = listOfGroups.getAppControlGroupBOList();
            if (groups != null) {
                int idx = -1;
                for (int i = 0; i < groups.size(); i++) {
                    // Entries with a null id are skipped; the loop keeps the last matching index,
                    // so one entry is removed.
                    if (groups.get(i).getId() != null && groups.get(i).getId().equals(appControlGroup.getId())) {
                        idx = i;
                    }
                }
                if (idx >= 0) {
                    groups.remove(idx);
                }
            }

            // The apps are released from the group in a background task while the trimmed list is
            // saved on this thread.
            new RemoveAppsFromGroupTask(getActivity()).execute(appControlGroup.getId());
            AppControlHelper.saveGroupList(getActivity(), listOfGroups);
            AppControlHelper.markAppControlChanged(getActivity());
            listener.onAppGroupAdded();
        }
        // Runs whether or not a stored list existed, so Cancel and the warning's Cancel always
        // close the dialog.
        dismiss();
    }

    /**
     * user might have entered a name but hasn't pressed enter to save the name. Save it now if they have a name
     */
    private boolean saveNameIfEntered() {
        // Returns true only for non-empty text, which is then stored as the name; empty text
        // leaves the group's name as it was.
        boolean nameSet = false;
        if (groupNameInput != null) {
            String name = groupNameInput.getText().toString();
            if (name.length() > 0) {
                nameSet = true;
                appControlGroup.setName(name);
            }
        }
        return nameSet;
    }

    /**
     * @return the current step of the wizard
     */
    private int getCurrentStep() {
        return currentStep;
    }

    // user must have selected 1 app before save
    private boolean hasApps() {
        // A null list, from never opening the apps page, counts the same as an empty one.
        if (groupApps != null && groupApps.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * here so callback can refresh
     */
    public void refreshPage() {
        // Rebuilds adapters and redraws the current page; on the schedules page this reloads slots
        // from storage and on the apps page it rebuilds the app list.
        initAdapters();
    }
}
