package com.teldelin.service;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teldelin.activity.feature.TimeRestrictionBO;
import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.AppInfoRegistry;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.bo.AppControlGroupListBO;
import com.teldelin.bo.PendingCommandToServerBO;
import com.teldelin.bo.PendingCommandsToServerList;
import com.teldelin.bo.TimeSlotBO;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.util.Logger;
import com.teldelin.util.ServerConnector;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The monitor's state: the flags and settings that the screens, receivers and services share, kept in the
 * "monitor" preferences where they outlive the process, and the checks built on them.
 */
public class MonitorState {

    private static MonitorState instance;

    public static synchronized MonitorState getInstance() {
        if (instance == null) {
            instance = new MonitorState();
        }
        return instance;
    }

    // Start-up and registration

    private static boolean newRegistration;
    private boolean active;
    private PendingCommandsToServerList pendingCommands;

    /** True while MonitorService runs in this process. */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public static boolean isDeviceOwnerApp(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    /** Set when an account was just registered or logged in on this device. */
    public static void setWebFilterActive(boolean value) {
        newRegistration = value;
    }

    public static boolean isWebFilterActive() {
        return newRegistration;
    }

    public static boolean isNewRegistration() {
        return newRegistration;
    }

    /** The commands that could not be sent, kept (as JSON) in the monitor preferences. */
    public synchronized PendingCommandsToServerList getPendingCommands(Context context) {
        if (pendingCommands == null) {
            pendingCommands = new PendingCommandsToServerList();
            String json = context.getSharedPreferences("monitor", 0).getString(PendingCommandsToServerList.PENDING_COMMANDS_LIST_PREF_KEY, "");
            if (json.length() > 0) {
                pendingCommands.setCommands(new Gson().<List<PendingCommandToServerBO>>fromJson(json,
                        new TypeToken<List<PendingCommandToServerBO>>() { }.getType()));
            }
        }
        return pendingCommands;
    }

    private synchronized void savePendingCommands(Context context) {
        context.getSharedPreferences("monitor", 0).edit()
                .putString(PendingCommandsToServerList.PENDING_COMMANDS_LIST_PREF_KEY, new Gson().toJson(getPendingCommands(context).getCommands()))
                .commit();
    }

    public void addPendingCommand2(PendingCommandToServerBO command, Context context) {
        getPendingCommands(context).addCommand(command);
        savePendingCommands(context);
    }

    /** Posts each pending command again to its URL; those the server accepts leave the list. */
    public void resendPendingCommands(Context context) {
        PendingCommandsToServerList list = getPendingCommands(context);
        List<PendingCommandToServerBO> commands = list.getCommands() == null ? new ArrayList<PendingCommandToServerBO>()
                : new ArrayList<PendingCommandToServerBO>(list.getCommands());
        for (PendingCommandToServerBO command : commands) {
            try {
                JSONObject response = ServerConnector.doPostUrl(command.getServerUrl(), new JSONObject(command.getCommand()));
                if ("0".equals(response.optString("responseCode"))) {
                    list.removeCommand(command);
                }
            } catch (Exception e) {
                Logger.log("pendCommand", "Resending command " + command.getCommandCode() + " failed: " + e.getMessage());
            }
        }
        savePendingCommands(context);
    }

    // Home screen

    // Time limits and the lock

    private static boolean emergencyCallPressed;
    private static boolean mmgBrowserEnabled;
    private static long reservedLong;
    private boolean alertSent;
    private boolean reservedFlag;
    private boolean urlLogEnabled;

    /** Whether the phone is locked, kept in the monitor preferences. */
    public void setLockState(Context context, boolean locked) {
        context.getSharedPreferences("monitor", 0).edit().putBoolean("phoneLocked", locked).commit();
    }

    public boolean getLockState(Context context) {
        return context.getSharedPreferences("monitor", 0).getBoolean("phoneLocked", false);
    }

    /** Set while the unlock screen is open from the lock screen. */
    public void setAlertSentFlag(boolean sent) {
        alertSent = sent;
    }

    public boolean isAlertSent() {
        return alertSent;
    }

    public void setReservedFlag(boolean flag) {
        reservedFlag = flag;
    }

    /** The time the panic or unlock button of the lock screen was last pressed. */
    public static void reserveLong(long value) {
        reservedLong = value;
    }

    /** Set when the emergency call button of the lock screen or its overlay is pressed. */
    public static void setDeviceOwnerFlag(boolean pressed) {
        emergencyCallPressed = pressed;
    }

    public static boolean isDeviceOwnerFlag() {
        return emergencyCallPressed;
    }

    public static void setMmgBrowserEnabled(boolean enabled) {
        mmgBrowserEnabled = enabled;
    }

    /** The speed lock message of the lock screen; nothing in this build turns it on. */
    public boolean isUrlLogEnabled() {
        return urlLogEnabled;
    }

    public boolean isAutoTimeEnabled(Context context) {
        return android.provider.Settings.Global.getInt(context.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 0) == 1;
    }

    /** As device owner, suspends the apps that app control always blocks (called when the phone locks). */
    public static void suspendBlockedApps(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return;
        }
        com.teldelin.database.MonitorDatabaseAdapter db = new com.teldelin.database.MonitorDatabaseAdapter(context).open();
        List<String> blocked = new ArrayList<String>();
        for (com.teldelin.activity.feature.app.AppControlSetting app : db.getAllApps()) {
            if (app.isAlwaysBlocked()) {
                blocked.add(app.getPackageName());
            }
        }
        db.noOp();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.setPackagesSuspended(new android.content.ComponentName(context, "com.teldelin.broadcaster.DeviceAdminSample"),
                blocked.toArray(new String[0]), true);
    }

    /** Tells the parent that a permission the protection needs was taken away, and records when. */
    public static void sendRevokedPermissionAlert2(Context context, String permissionLabel, String message) {
        com.teldelin.bo.PhoneAlertsBO alert = new com.teldelin.bo.PhoneAlertsBO();
        alert.setAlertType(17);
        alert.setTime(System.currentTimeMillis());
        alert.setTimeAccurate(getInstance().isAutoTimeEnabled(context));
        JSONObject content = new JSONObject();
        try {
            content.put("topic", permissionLabel);
            content.put("details", message);
        } catch (Exception e) {
        }
        alert.setContent(content);
        new com.teldelin.command.PhoneAlertSender(context).uploadAlertInBackground(alert);
        context.getSharedPreferences("monitor", 0).edit().putLong("PERMISSION_REVOKED_ALERT_SENT_LAST", System.currentTimeMillis()).apply();
    }

    // App control and app groups

    private int appProtectionMode;

    /** The app control mode (1 allow, 2 block) the screens set; they store it in monitor/appProtectionMode too. */
    public void setAppProtectionMode(int mode) {
        this.appProtectionMode = mode;
    }

    private static AppControlGroupListBO loadGroupList(Context context) {
        String json = context.getSharedPreferences("monitor", Context.MODE_PRIVATE).getString("appControlGroupListBOString", "");
        return new Gson().fromJson(json, AppControlGroupListBO.class);
    }

    /** The stored app groups (monitor/appControlGroupListBOString); an empty list when there are none. */
    public static List<AppControlGroupBO> getAppControlGroups(Context context) {
        AppControlGroupListBO groupList = loadGroupList(context);
        if (groupList == null || groupList.getAppControlGroupBOList() == null) {
            return new ArrayList<AppControlGroupBO>();
        }
        return groupList.getAppControlGroupBOList();
    }

    public static AppControlGroupBO findAppControlGroup(Context context, String groupId) {
        for (AppControlGroupBO group : getAppControlGroups(context)) {
            if (group.getId() != null && group.getId().equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    /** The blocking time slots of a group; an empty list when the group has none or is not stored. */
    public List<TimeSlotBO> getAppTimeSlots(String groupId, Context context) {
        AppControlGroupBO group = findAppControlGroup(context, groupId);
        if (group == null || group.getTimeSlots() == null) {
            return new ArrayList<TimeSlotBO>();
        }
        return group.getTimeSlots();
    }

    /** A group's time slots as schedule entries, one per day pattern of each slot, for the blocking code. */
    public List<TimeRestrictionBO> getGroupSchedules(String groupId, Context context) {
        List<TimeRestrictionBO> schedules = new ArrayList<TimeRestrictionBO>();
        for (TimeSlotBO slot : getAppTimeSlots(groupId, context)) {
            if (slot.getMultiplePattern() == null) {
                continue;
            }
            for (String pattern : slot.getMultiplePattern().split(",")) {
                TimeRestrictionBO schedule = new TimeRestrictionBO();
                schedule.setGroupName("GROUP_BLOCK_CONTROLLER");
                schedule.setSubGroupName(groupId);
                schedule.setStartTime(slot.getStartTime());
                schedule.setEndTime(slot.getEndTime());
                schedule.setPattern(Integer.parseInt(pattern.trim()));
                schedules.add(schedule);
            }
        }
        return schedules;
    }

    /**
     * Adds a time slot to the stored group, or (add false) removes the group's slots with the same start
     * and end time; the screens pass only the first day pattern of the slot they delete.
     */
    public static void updateTimeSlotForAppGroup2(Context context, String groupId, TimeSlotBO timeSlot, boolean add) {
        AppControlGroupListBO groupList = loadGroupList(context);
        if (groupList == null || groupList.getAppControlGroupBOList() == null) {
            return;
        }
        for (AppControlGroupBO group : groupList.getAppControlGroupBOList()) {
            if (group.getId() != null && group.getId().equals(groupId)) {
                List<TimeSlotBO> slots = group.getTimeSlots() == null ? new ArrayList<TimeSlotBO>() : group.getTimeSlots();
                if (add) {
                    slots.add(timeSlot);
                } else {
                    for (Iterator<TimeSlotBO> i = slots.iterator(); i.hasNext(); ) {
                        TimeSlotBO slot = i.next();
                        if (timeSlot.getStartTime().equals(slot.getStartTime()) && timeSlot.getEndTime().equals(slot.getEndTime())) {
                            i.remove();
                        }
                    }
                }
                group.setTimeSlots(slots);
            }
        }
        context.getSharedPreferences("monitor", Context.MODE_PRIVATE).edit()
                .putString("appControlGroupListBOString", new Gson().toJson(groupList)).commit();
    }

    /** Takes every app out of a group (its restrictions and limits cleared), in memory and in the database. */
    public static void clearGroupFromApps(Context context, String groupId) {
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(context);
        db.open();
        for (AppControlSetting app : AppInfoRegistry.getInstance().getApps()) {
            if (groupId != null && groupId.equals(app.getGroupId())) {
                app.setGroupId("");
                app.setAllowed(false);
                app.setBlocked(false);
                app.setTimeSlotsEnabled(false);
                app.setUsageLimited(false);
                app.setWeekDayLimit(-1);
                app.setWeekEndLimit(-1);
                db.upsertApp(app);
            }
        }
        db.close();
    }

    // Enforcement: usage, limits, schedules and modes

    // Web filter

    // Safe browser

    // Settings

    // Commands, uploads and pending commands

    // Billing

    // Other screens
}
