package com.teldelin.service;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.BaseAdapter;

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
import com.teldelin.broadcaster.feature.AppExecuteControllerBR;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;
import com.teldelin.util.ServerConnector;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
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
    private Context pendingCommandsApp;
    private String approvedPackageName = "";

    /** True while MonitorService runs in this process. */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public static boolean isMonitorActive(Context context) {
        return getInstance().isActive();
    }

    /** The settings screen the user is sent to by the setup, which the app control lets through. */
    public void setApprovedPackageName(String packageName) {
        approvedPackageName = packageName;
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
        return isNewRegistration();
    }

    public static boolean isNewRegistration() {
        return newRegistration;
    }

    // An admin removal that the app itself makes (settings, a server command, uninstalling) is
    // flagged first, so that DeviceAdminSample.onDisabled takes it for an authorized one.
    private static boolean removingAdmin;
    private static boolean settingsUploadSkipped;
    private static boolean superLockRetained;
    private static boolean settingsUnblocked;
    private static boolean recentAppsUnblocked;
    private BaseAdapter listAdapter;

    public static void setRemovingAdmin(boolean value) {
        removingAdmin = value;
    }

    public static void setAccessibilityEnabled(boolean value) {
        setRemovingAdmin(value);
    }

    public static boolean isDeactivationAuthorized() {
        return removingAdmin;
    }

    /** A removal the server asked for needs no settings upload back to it. */
    public static void setAppSuspendActive(boolean value) {
        settingsUploadSkipped = value;
    }

    public static boolean isSettingsUploadSkipped() {
        return settingsUploadSkipped;
    }

    /** The app is being uninstalled: its SuperLock setting is left as it is. */
    public static void setAdminAppHidden(boolean value) {
        superLockRetained = value;
    }

    public static boolean isSuperLockRetained() {
        return superLockRetained;
    }

    public static void setSettingsUnblocked(boolean value) {
        settingsUnblocked = value;
    }

    public static void setRecentAppsUnblocked(boolean value) {
        recentAppsUnblocked = value;
    }

    /** The settings list on screen, refreshed when device admin changes. */
    public BaseAdapter getListAdapter() {
        return listAdapter;
    }

    public boolean isDeactivationRequestTracked(Context context) {
        return context.getSharedPreferences("monitor", 0).getBoolean("DEACTIVATION_REQUEST_TRACKED", false);
    }

    public void setDeactivationRequestTracked(Context context, boolean tracked) {
        context.getSharedPreferences("monitor", 0).edit().putBoolean("DEACTIVATION_REQUEST_TRACKED", tracked).apply();
    }

    public boolean isTimeAccurate(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    /** The commands that could not be sent, kept (as JSON) in the monitor preferences and read once per application. */
    public synchronized PendingCommandsToServerList getPendingCommands(Context context) {
        if (pendingCommands == null || pendingCommandsApp != context.getApplicationContext()) {
            pendingCommandsApp = context.getApplicationContext();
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
        return isTimeAccurate(context);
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

    /** Loads every app with its settings (installed apps new to the table included) into the app registry. */
    public void populateApplicationsList2(Context context) {
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(context);
        db.open();
        AppInfoRegistry.getInstance().setApps(db.getAllApps());
        db.close();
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

    private static long lastUsageCheckTime = 0L;
    private static long lastServiceCheckTime = 0L;
    private static boolean appControlTriggered = false;
    private static String blockType = "";
    private String lastPackageName = "";
    private long lastPackageTime = 0L;
    private boolean screenOn = true;
    private boolean independentWebFilterEnabled = false;

    /** When the app in front was last looked up in the usage stats (nothing updates it). */
    public static long getLastUsageCheckTime() {
        return lastUsageCheckTime;
    }

    /** When the monitor began checking that the app control works. */
    public static long getLastServiceCheckTime() {
        return lastServiceCheckTime;
    }

    public static void setLastServiceCheckTime(long time) {
        lastServiceCheckTime = time;
    }

    /** The app control has run since the app started. */
    public static void setAppControlTriggered(boolean triggered) {
        appControlTriggered = triggered;
    }

    public static boolean isAppControlEnabled() {
        return appControlTriggered;
    }

    public static void setBlockType(String type) {
        blockType = type;
    }

    /** Other browsers are blocked while the child is to use the app's own browser. */
    public static boolean isBrowserBlockingEnabled(Context context) {
        return context.getSharedPreferences("monitor", 0).getBoolean("webFilterUseMMGBrowser", false);
    }

    /** With the permissions granted again, a later revocation is alerted at once. */
    public static void onPermissionsGranted(Context context) {
        context.getSharedPreferences("monitor", 0).edit().remove("PERMISSION_REVOKED_ALERT_SENT_LAST").apply();
    }

    /** The app let through by the admin password (or for a setup step), else "". */
    public String getApprovedPackageName(Context context) {
        if (approvedPackageName != null && approvedPackageName.length() > 0) {
            return approvedPackageName;
        }
        return context.getSharedPreferences("monitor", 0).getString("PACKAGE", "");
    }

    /** 0 app control off, 1 allow list, 2 block list. */
    public int getAppControlMode(Context context) {
        return context.getSharedPreferences("monitor", 0).getInt("appProtectionMode", 0);
    }

    public boolean isAppControlDisabled(Context context) {
        return getAppControlMode(context) == 0;
    }

    public String getLastPackageName() {
        return lastPackageName;
    }

    public void setLastPackageName(String packageName) {
        lastPackageName = packageName;
    }

    public long getLastPackageTime() {
        return lastPackageTime;
    }

    public void setLastPackageTime(long time) {
        lastPackageTime = time;
    }

    /** The launcher mode is on while the phone is locked: going home shows the lock again. */
    public Boolean isLauncherModeEnabled(Context context) {
        return getLockState(context);
    }

    /** Kept by the monitor's screen receiver; the screen is on when the monitor starts. */
    public boolean isScreenOn() {
        return screenOn;
    }

    public void setScreenOn(boolean on) {
        screenOn = on;
    }

    /** The web filter working in other browsers by itself; nothing in the app turns it on. */
    public boolean isIndependentWebFilterEnabled() {
        return independentWebFilterEnabled;
    }

    /** A settings upload (code 160) waits among the pending commands. */
    public synchronized boolean isSettingsUpdatePending() {
        if (pendingCommands != null && pendingCommands.getCommands() != null) {
            for (PendingCommandToServerBO command : pendingCommands.getCommands()) {
                if (command.getCommandCode() == 160) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isAppControlNotWorkingAlertSent(Context context) {
        return context.getSharedPreferences("monitor", 0).getBoolean("APP_CONTROL_NOT_WORKING_ALERT_SENT", false);
    }

    public void setAppControlNotWorkingAlertSent(Context context, boolean sent) {
        context.getSharedPreferences("monitor", 0).edit().putBoolean("APP_CONTROL_NOT_WORKING_ALERT_SENT", sent).apply();
    }

    /** A receiver for one schedule's alarm; each schedule has its own, so one can be unregistered alone. */
    public AppExecuteControllerBR getAppExecuteController() {
        return new AppExecuteControllerBR();
    }

    /** Today's usage, in milliseconds per app and per app group; a new day starts from nothing. */
    private static SharedPreferences getAppUsage(Context context) {
        SharedPreferences usage = context.getSharedPreferences("appUsage", 0);
        long today = MonitorHelper.startOfToday().getTimeInMillis();
        if (usage.getLong("day", 0L) != today) {
            usage.edit().clear().putLong("day", today).commit();
        }
        return usage;
    }

    public void addAppUsageTime(Context context, String packageName, long time) {
        SharedPreferences usage = getAppUsage(context);
        SharedPreferences.Editor editor = usage.edit();
        editor.putLong(packageName, usage.getLong(packageName, 0L) + time);
        String groupId = AppInfoRegistry.getInstance().getAppLabel(packageName);
        if (groupId != null && groupId.length() > 0) {
            editor.putLong("group." + groupId, usage.getLong("group." + groupId, 0L) + time);
        }
        editor.apply();
    }

    public long getTimeUsed(Context context, String packageName) {
        return getAppUsage(context).getLong(packageName, 0L);
    }

    public long getGroupTimeUsed(Context context, String groupId) {
        return getAppUsage(context).getLong("group." + groupId, 0L);
    }

    /**
     * Today's limit in minutes: 900000 plus the group's limit for an app in a group with a limit,
     * else the app's own limit (-1 or 0: none).
     */
    public int getTimeAllowed(Context context, String packageName) {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        String groupId = AppInfoRegistry.getInstance().getAppLabel(packageName);
        if (groupId != null && groupId.length() > 0) {
            AppControlGroupBO group = findAppControlGroup(context, groupId);
            if (group != null) {
                long limit = weekend ? group.getWeekEndUsageLimit() : group.getWeekDayUsageLimit();
                if (limit > 0) {
                    return 900000 + (int) limit;
                }
            }
        }
        AppControlSetting app = AppInfoRegistry.getInstance().findApp(packageName);
        if (app == null) {
            return -1;
        }
        return weekend ? app.getWeekendLimit() : app.getWeekdayLimit();
    }

    // Web filter
    // The categories blocked for the chosen age range (IDs as text) and the addresses of the allowed
    // and blocked rules, loaded on first use and reloaded by the web filter screen when it changes them.
    private static java.util.Set<String> blockedCategories;
    private static java.util.List<String> allowedOverrideUrls;
    private static java.util.List<String> blockedOverrideUrls;

    public static synchronized void loadBlockedCategories(android.content.Context context) {
        int age = context.getSharedPreferences("monitor", 0).getInt("webFilterAge", 0);
        com.teldelin.activity.feature.webfilter.WebFilterCategoryStore store =
                com.teldelin.activity.feature.webfilter.WebFilterCategoryStore.getInstance(context);
        store.openReadable();
        java.util.Set<String> blocked = new java.util.HashSet<>();
        for (com.teldelin.activity.feature.webfilter.WebCategory category : store.getAll()) {
            boolean[] user = { category.getUser5(), category.getUser10(), category.getUser14(),
                    category.getUser17(), category.getUser18() };
            if (age >= 0 && age < user.length && user[age]) {
                blocked.add(Integer.toString(category.getId()));
            }
        }
        blockedCategories = blocked;
    }

    public static synchronized void initializeOverrideUrls(android.content.Context context) {
        com.teldelin.database.MonitorDatabaseAdapter db = new com.teldelin.database.MonitorDatabaseAdapter(context);
        db.open();
        java.util.List<String> allowed = new java.util.ArrayList<>();
        java.util.List<String> blocked = new java.util.ArrayList<>();
        for (com.teldelin.activity.feature.webfilter.CategorySelection rule : db.getAllowedOrBlockedUrls()) {
            if (rule.isEnabled()) {
                allowed.add(rule.getName());
            } else if (rule.isLocked()) {
                blocked.add(rule.getName());
            }
        }
        db.close();
        allowedOverrideUrls = allowed;
        blockedOverrideUrls = blocked;
    }

    public static boolean isUrlInAllowedOverride(android.content.Context context, String url) {
        if (allowedOverrideUrls == null) {
            initializeOverrideUrls(context);
        }
        return isUrlInList(url, allowedOverrideUrls);
    }

    public static boolean isUrlInBlockedOverride(android.content.Context context, String url) {
        if (blockedOverrideUrls == null) {
            initializeOverrideUrls(context);
        }
        return isUrlInList(url, blockedOverrideUrls);
    }

    /** True when any of the comma-separated category IDs is blocked for the chosen age range. */
    public static boolean isCategoryBlocked(android.content.Context context, String categoryIds) {
        if (blockedCategories == null) {
            loadBlockedCategories(context);
        }
        for (String id : categoryIds.split(",")) {
            if (blockedCategories.contains(id.trim())) {
                return true;
            }
        }
        return false;
    }

    /** The host of an address, lower case and without "www.". */
    public static String extractDomain(String url) {
        String domain = MonitorHelper.getHost(url).toLowerCase(java.util.Locale.US);
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    /** The categories read for the address within the last 30 days, or null. */
    public static synchronized String getUrlCategory(android.content.Context context, String url) {
        long now = System.currentTimeMillis();
        for (com.teldelin.bo.UrlToCategoryBO mapping : readUrlCategories(context).getMappings()) {
            boolean matches = mapping.isHost() ? extractDomain(mapping.getUrl()).equals(extractDomain(url))
                    : plainAddress(mapping.getUrl()).equals(plainAddress(url));
            if (matches && now - mapping.getTime()
                    < com.teldelin.activity.feature.webfilter.UrlToCategoryMappings.URL_TO_CATEGORY_MAPPING_TTL) {
                return mapping.getCategory();
            }
        }
        return null;
    }

    /** Keeps the categories read for an address, or for its whole host when host is true. */
    public static synchronized void saveUrlCategory(android.content.Context context, String url, String category, boolean host) {
        com.teldelin.activity.feature.webfilter.UrlToCategoryMappings mappings = readUrlCategories(context);
        long now = System.currentTimeMillis();
        java.util.Iterator<com.teldelin.bo.UrlToCategoryBO> it = mappings.getMappings().iterator();
        while (it.hasNext()) {
            com.teldelin.bo.UrlToCategoryBO old = it.next();
            if ((old.isHost() == host && old.getUrl().equals(url)) || now - old.getTime()
                    >= com.teldelin.activity.feature.webfilter.UrlToCategoryMappings.URL_TO_CATEGORY_MAPPING_TTL) {
                it.remove();
            }
        }
        com.teldelin.bo.UrlToCategoryBO mapping = new com.teldelin.bo.UrlToCategoryBO();
        mapping.setUrl(url);
        mapping.setCategory(category);
        mapping.setTime(now);
        mapping.setHost(host);
        mappings.getMappings().add(mapping);
        context.getSharedPreferences("monitor", 0).edit().putString(
                com.teldelin.activity.feature.webfilter.UrlToCategoryMappings.URL_TO_CATEGORY_MAPPING_KEY,
                new com.google.gson.Gson().toJson(mappings)).apply();
    }

    private static com.teldelin.activity.feature.webfilter.UrlToCategoryMappings readUrlCategories(android.content.Context context) {
        String json = context.getSharedPreferences("monitor", 0).getString(
                com.teldelin.activity.feature.webfilter.UrlToCategoryMappings.URL_TO_CATEGORY_MAPPING_KEY, null);
        return json == null ? new com.teldelin.activity.feature.webfilter.UrlToCategoryMappings()
                : new com.google.gson.Gson().fromJson(json, com.teldelin.activity.feature.webfilter.UrlToCategoryMappings.class);
    }

    /** An address without its scheme, "www." and a closing "/", in lower case. */
    private static String plainAddress(String url) {
        String address = url.trim().toLowerCase(java.util.Locale.US);
        address = address.contains("://") ? address.substring(address.indexOf("://") + 3) : address;
        address = address.startsWith("www.") ? address.substring(4) : address;
        return address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
    }

    /** A rule holds for its own address, the pages under it, and, when it names a host, its subdomains. */
    private static boolean isUrlInList(String url, java.util.List<String> rules) {
        String address = plainAddress(url);
        String domain = extractDomain(url);
        for (String rule : rules) {
            String ruleAddress = plainAddress(rule);
            if (ruleAddress.length() > 0 && (address.equals(ruleAddress) || address.startsWith(ruleAddress + "/")
                    || (!ruleAddress.contains("/") && (domain.equals(ruleAddress) || domain.endsWith("." + ruleAddress))))) {
                return true;
            }
        }
        return false;
    }

    // Safe browser

    private final java.util.Map<String, Long> urlStartTimes = new java.util.HashMap<>();
    private final java.util.Map<String, String> urlSiteNames = new java.util.HashMap<>();

    /** Notes when the safe browser began showing url. */
    public synchronized void recordUrlStart(String url, long startTime) {
        urlStartTimes.put(url, startTime);
    }

    /** Ends the visit of url that recordUrlStart began and logs it, with its length in seconds. */
    public synchronized void recordUrlStop(String url, android.content.Context context) {
        Long startTime = urlStartTimes.remove(url);
        if (startTime == null) {
            return;
        }
        com.teldelin.bo.BrowserLogBO browserLog = new com.teldelin.bo.BrowserLogBO();
        browserLog.setAccessUrl(url);
        browserLog.setBeginAt(startTime);
        browserLog.setTotalTime((int) ((System.currentTimeMillis() - startTime) / 1000));
        browserLog.setSiteName(urlSiteNames.get(url));
        browserLog.setDomainName(extractDomain(url));
        browserLog.setBlockedUrl(false);
        com.teldelin.database.MonitorDatabaseAdapter adapter = new com.teldelin.database.MonitorDatabaseAdapter(context);
        adapter.open();
        adapter.saveBrowserLog(browserLog);
        adapter.noOp();
    }

    /** The page title that names url in the browser log. */
    public synchronized void saveUrlToSiteName(String url, String title) {
        urlSiteNames.put(url, title);
    }

    // Settings

    private static boolean adminRemovedForUninstall;

    /** The settings list on screen (getListAdapter), which the device-admin receiver refreshes. */
    public void setListener(BaseAdapter adapter) {
        listAdapter = adapter;
    }

    /** Uninstalling removed the device admin, which is asked for again if the uninstall is cancelled. */
    public static void setPermissionMonitorOn(boolean value) {
        adminRemovedForUninstall = value;
    }

    public static boolean isPermissionMonitorOn() {
        return adminRemovedForUninstall;
    }

    // Other screens

    /** Set once the last setup screen (the parent-app info) has been shown. */
    public static void setWebPortalScreenShown(boolean shown, Context context) {
        context.getSharedPreferences("monitor", 0).edit().putBoolean("webPortalScreenShown", shown).apply();
    }
}
