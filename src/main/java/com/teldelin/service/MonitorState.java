package com.teldelin.service;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teldelin.bo.PendingCommandToServerBO;
import com.teldelin.bo.PendingCommandsToServerList;
import com.teldelin.util.Logger;
import com.teldelin.util.ServerConnector;

import org.json.JSONObject;

import java.util.ArrayList;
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

    // App control and app groups

    // Enforcement: usage, limits, schedules and modes

    // Web filter

    // Safe browser

    // Settings

    // Commands, uploads and pending commands

    // Billing

    // Other screens
}
