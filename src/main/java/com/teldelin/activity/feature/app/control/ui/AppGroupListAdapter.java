/*
 * Shows one RecyclerView row per AppControlSetting, with the app's label and icon, a status button
 * and a group button, and lets the user change an app's control state from the row. The
 * constructor indexes the saved groups by id once. onBindViewHolder uses that index and the app's
 * blocked, allowed, time-slot and usage flags to pick the icons and the group name, then stores
 * the app as the tag of both buttons. The status button's handler reads that tag, changes the app
 * in place, refreshes the list and saves the app through AppControlHelper.saveAppGroup; for an app
 * in a group it asks first whether to take it out. The group button opens a group picker dialog
 * for the tagged app.
 */
package com.teldelin.activity.feature.app.control.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.group.AppControlFragment;
import com.teldelin.activity.feature.app.group.AppControlHelper;
import com.teldelin.activity.feature.app.group.AppControlListFragment;
import com.teldelin.activity.feature.app.group.AppGroupSelectDialog;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import timber.log.Timber;

import java.util.HashMap;
import java.util.List;

public class AppGroupListAdapter extends RecyclerView.Adapter<AppGroupListAdapter.AppRowViewHolder> {
    private Context context;
    private List<AppControlSetting> appList;
    private AppControlListFragment fragment;
    private FragmentActivity activity;
    /**
     * Maps group id to group name and is built once in the constructor from
     * AppControlHelper.loadGroupList. It stays null when that list is null or empty, so every
     * lookup during binding is guarded by a null check.
     */
    private HashMap<String, String> groupNames;
    /**
     * Weekday and weekend usage limits keyed by group id. They are created together with
     * groupNames, so the three maps are either all null or all filled.
     */
    private HashMap<String, Long> weekDayLimits;
    private HashMap<String, Long> weekEndLimits;
    /**
     * Refers to this adapter so the anonymous click and dialog listeners can call
     * notifyDataSetChanged on it.
     */
    public AppGroupListAdapter self;

    public AppGroupListAdapter(Context c, AppControlListFragment f, List<AppControlSetting> apps, FragmentActivity a) {
        this.context = c;
        this.fragment = f;
        this.appList = apps;
        this.activity = a;
        self = this;

        List<AppControlGroupBO> groups = AppControlHelper.loadGroupList(c);
        if (groups != null && groups.size() > 0) {
            this.groupNames = new HashMap<>();
            this.weekDayLimits = new HashMap<>();
            this.weekEndLimits = new HashMap<>();
            // A duplicate group id keeps the values of the last group with that id in the list,
            // since put overwrites.
            for (AppControlGroupBO groupBO : groups) {
                groupNames.put(groupBO.getId(), groupBO.getName());
                weekDayLimits.put(groupBO.getId(), groupBO.getWeekDayUsageLimit());
                weekEndLimits.put(groupBO.getId(), groupBO.getWeekEndUsageLimit());
            }
        }
    }

    @Override
    public int getItemCount() {
        // The adapter keeps the caller's list by reference, so this count reflects changes made to
        // that list once a notify call rebinds the rows.
        return this.appList.size();
    }

    /**
     * Opens AppGroupSelectDialog for the app stored as the clicked button's tag, passing that app
     * as a Serializable under the key "appPackage".
     */
    private void showGroupSelectDialog(View v) {

        ImageButton b1 = (ImageButton)v;
        AppControlSetting app = (AppControlSetting) b1.getTag();
        if (app != null) {
            Timber.d("showGroupSelectDialog for app %s: package: %s ", app.getAppName(), app.getPackageName());
        }

        Bundle args = new Bundle();
        args.putSerializable("appPackage", app);

        FragmentManager fm = this.activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Any earlier dialog under the tag "DIALOG" is removed in the same transaction, so at most
        // one group picker is attached at a time.
        Fragment prev = fm.findFragmentByTag("DIALOG");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        // Putting the transaction on the back stack lets the back button pop the dialog; show()
        // commits the transaction with the tag.
        fragmentTransaction.addToBackStack(null);

        AppGroupSelectDialog dialogFragment = new AppGroupSelectDialog();
        dialogFragment.setArguments(args);
        dialogFragment.show(fragmentTransaction, "DIALOG");
    }

    @Override
    public AppRowViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The row is inflated without attaching it to the parent, because RecyclerView attaches
        // rows itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.appcontrol_3_app_list_row, viewGroup, false);
        AppRowViewHolder appRowViewHolder = new AppRowViewHolder(v);
        return appRowViewHolder;
    }

    @Override
    public void onBindViewHolder(AppRowViewHolder appRowViewHolder, int i) {

        i = appRowViewHolder.getAdapterPosition();
        AppControlSetting app = this.appList.get(i);
        String appNameNotFound = context.getString(R.string.appNameNotFound);

        if (app != null) {
            // These three package names get a fixed label and a bundled drawable instead of a
            // PackageManager lookup.
            if (app.getPackageName().equals("com.teldelin.recentApps")) {
                Timber.d("Found Injected App %s", app.getPackageName());
                appRowViewHolder.appName.setText("Recent Apps");
                appRowViewHolder.appIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.android));
            }
            else if (app.getPackageName().equals("TeldeLin.MessagingApp")) {
                Timber.d("Found Injected App %s", app.getPackageName());
                appRowViewHolder.appName.setText("Acme Messaging App");
                appRowViewHolder.appIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.android));
            }
            else if (app.getPackageName().equals("TeldeLin.Browser")) {
                Timber.d("Found Injected App %s", app.getPackageName());
                appRowViewHolder.appName.setText("Acme Browser");
                appRowViewHolder.appIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.safebrowser_logo));
            } else {
                // Ordinary packages take their icon from PackageManager. If the package is no
                // longer installed, the row shows the not-found name and no icon.
                PackageManager packMan = context.getPackageManager();
                try
                {
                    ApplicationInfo ai = packMan.getApplicationInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
                    appRowViewHolder.appName.setText(app.getAppName());
                    appRowViewHolder.appIcon.setImageDrawable(ai.loadIcon(packMan));
                }
                catch (PackageManager.NameNotFoundException nnfe)
                {
                    nnfe.printStackTrace();
                    appRowViewHolder.appName.setText(R.string.appNameNotFound);
                    appRowViewHolder.appIcon.setImageDrawable(null);
                }
            }

            // An app counts as grouped only when its group id is non-null, not "-1" and not empty.
            // For example, null, "" and "-1" all give false, while "5" gives true.
            boolean hasGroup = (((app.getGroupId() != null) && (app.getGroupId() != null)) && ((!app.getGroupId().equals("-1")) && app.getGroupId().length() > 0));
            // A plain block (blocked with no time slots) wins over every other state, grouped or
            // not. It shows the blocked icon and hides both the limits button and the group name.
            // INVISIBLE keeps their space in the row.
            if (app.isBlocked() && !app.isTimeSlotsEnabled()) {
                appRowViewHolder.allowBlockButton.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.blocked_small));
                appRowViewHolder.setLimitsButton.setVisibility(View.INVISIBLE);
                appRowViewHolder.groupName.setVisibility(View.INVISIBLE);
            } else {
                // Allowed is tested before time slots and usage limits, so an app that is both
                // allowed and limited shows the green tick.
                if (app.isAllowed()) {
                    appRowViewHolder.allowBlockButton.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.tick_green_small));
                } else if (app.isTimeSlotsEnabled() || app.isUsageLimited()) {
                    appRowViewHolder.allowBlockButton.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.device_access_small));
                } else {
                    appRowViewHolder.allowBlockButton.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.tick_green_small));
                }
                appRowViewHolder.setLimitsButton.setVisibility(View.VISIBLE);
                appRowViewHolder.setLimitsButton.setEnabled(true);
                this.activity.getResources().getStringArray(R.array
                        .appDailyLimit3);
                // With no group, or when no groups were loaded at construction, the limits button
                // shows the no-group icon and the status icon chosen above stays.
                if (!(hasGroup && this.groupNames != null && this.weekDayLimits != null && this.weekEndLimits != null)) {
                    appRowViewHolder.groupName.setVisibility(View.INVISIBLE);
                    appRowViewHolder.setLimitsButton.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.group_none));
                } else {
                    // A group id missing from the names loaded at construction hides the name and
                    // calls logGroupNotFound, which clears that group from apps through
                    // MonitorState.
                    if (this.groupNames.containsKey((app.getGroupId()))) {
                        appRowViewHolder.groupName.setVisibility(View.VISIBLE);
                        appRowViewHolder.groupName.setText(this.groupNames.get(app.getGroupId()));
                    } else {
                        appRowViewHolder.groupName.setVisibility(View.INVISIBLE);
                        logGroupNotFound(app.getGroupId());
                    }
                    // Every grouped app that is not plainly blocked shows the grey tick, replacing
                    // the icon chosen from its own flags.
                    appRowViewHolder.allowBlockButton.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.tick_grey_small));
                    appRowViewHolder.setLimitsButton.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.group_enabled));
                }
            }
            // Tags and listeners are set on every bind because holders are recycled. The click
            // handlers read the tag at click time, so they act on the app now shown in the row.
            appRowViewHolder.setLimitsButton.setTag(app);
            appRowViewHolder.setLimitsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showGroupSelectDialog(v);
                }
            });

            appRowViewHolder.allowBlockButton.setTag(app);
            appRowViewHolder.allowBlockButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cycleAppAllowedOrBlocked(v);
                }
            });
            appRowViewHolder.rowLayout.setTag(app);
        }
    }

    /**
     * This is called from onBindViewHolder, so it runs again each time a row with an unknown group
     * id is bound.
     */
    private void logGroupNotFound(String rawGroupId) {
        MonitorState.clearGroupFromApps(this.context, rawGroupId);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * For an app outside any group, a press steps allowed to blocked, blocked to neither, and
     * neither to blocked. After the first press the app therefore alternates between blocked and
     * neither. Each step also clears usage limits and time slots and sets both per-day limits to
     * -1.
     */
    private void cycleAppAllowedOrBlocked(View v) {
        // toggle the values of the allowed + blocked flags
        ImageButton b1 = (ImageButton)v;
        AppControlSetting app = (AppControlSetting) b1.getTag();
        if (app == null) {
            return;
        }
        Timber.d("cycleAppAllowedOrBlocked for app %s: package: %s", app.getAppName(), app.getPackageName());

        boolean hasGroup = (((app.getGroupId() != null) && (!app.getGroupId().equals("-1")) && (!app.getGroupId().equals(""))));
        if (hasGroup) {
            // ask whether to remove the app from its group
            showRemoveFromGroupDialog(this.activity, app);
        } else {
            if (app.isAllowed()) {
                app.setBlocked(true);
                app.setAllowed(false);
                app.setUsageLimited(false);
                app.setTimeSlotsEnabled(false);

                app.setWeekDayLimit(-1);
                app.setWeekEndLimit(-1);
            } else if (app.isBlocked()) {
                app.setAllowed(false);
                app.setBlocked(false);
                app.setUsageLimited(false);
                app.setTimeSlotsEnabled(false);

                app.setWeekDayLimit(-1);
                app.setWeekEndLimit(-1);
            }
            else if ((!app.isAllowed()) && (!app.isBlocked())) {
                app.setBlocked(true);
                app.setAllowed(false);
                app.setUsageLimited(false);
                app.setTimeSlotsEnabled(false);

                app.setWeekDayLimit(-1);
                app.setWeekEndLimit(-1);
            }
        }

        // The tagged app is the same object held in appList, so refreshing all rows shows the
        // change, which is then saved. For a grouped app only the dialog has been opened here, so
        // the app is saved unchanged; the removal is saved by the dialog's Remove button.
        self.notifyDataSetChanged();
        AppControlHelper.saveAppGroup(context, app);

    }

    /**
     * On Remove, the app leaves its group (empty id) and returns to the neutral state: not
     * allowed, not blocked, no limits. It is then saved, and both this list and the parent
     * fragment's panels are refreshed. Cancel only closes the dialog.
     */
    private void showRemoveFromGroupDialog(final FragmentActivity a, final AppControlSetting app) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(a);
        alt_bld.setMessage(R.string.appInGroup_Remove_Allow);

        alt_bld.setPositiveButton(a.getString(R.string.remove), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                app.setAllowed(false);
                app.setBlocked(false);
                app.setTimeSlotsEnabled(false);
                app.setUsageLimited(false);

                app.setGroupId("");
                app.setWeekDayLimit(-1);
                app.setWeekEndLimit(-1);
                AppControlHelper.saveAppGroup(a, app);

                self.notifyDataSetChanged();
                refreshParentFragment();
            }
        });

        alt_bld.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        alt_bld.show();
    }

    private void refreshParentFragment() {
        // Precondition: the list fragment's parent, when there is one, must be an
        // AppControlFragment, or the cast throws ClassCastException. A null parent skips the
        // refresh.
        AppControlFragment f = (AppControlFragment) fragment.getParentFragment();
        if (f != null) {
            f.refreshPanels();
        }
    }

    /**
     * Holds the row's child views, looked up once by id, so each bind reuses them instead of
     * searching the layout again.
     */
    public static class AppRowViewHolder extends RecyclerView.ViewHolder {
        protected ImageView appIcon;
        protected TextView appName;
        protected ImageButton allowBlockButton;
        protected TextView groupName;
        protected ImageButton setLimitsButton;
        protected LinearLayout rowLayout;

        public AppRowViewHolder(View v) {
            super(v);
            appIcon = (ImageView) v.findViewById(R.id.appIcon);
            appName = (TextView) v.findViewById(R.id.appName);
            allowBlockButton = (ImageButton) v.findViewById(R.id.imageButtonAllowBlockTimed);
            groupName = (TextView) v.findViewById(R.id.textGroupName);

            setLimitsButton = (ImageButton) v.findViewById(R.id.buttonSetLimits);
            rowLayout = (LinearLayout) v.findViewById(R.id.app_3_row);
            LinearLayout layout = (LinearLayout) v.findViewById(R.id.appNameArea);
        }
    }
}
