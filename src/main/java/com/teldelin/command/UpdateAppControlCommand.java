package com.teldelin.command;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.teldelin.activity.feature.TimeRestrictionBO;
import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.bo.TimeSlotBO;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.MonitorState;
import com.teldelin.util.Logger;
import com.teldelin.util.ServerConnector;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Uploads the device's app control settings to the server (/rest/appcontrol, code 170): every app with its
 * flags, limits and group, the blocking schedules of the app list as time slots, the app groups, the mode
 * and the new-app switches. The screens call it from onStop, so it posts on its own thread.
 */
public class UpdateAppControlCommand {

    private static final String TAG = "UpdateAppControlCommand";

    public void uploadAppControl(Context context, final long commandId, final String phoneId) {
        final Context appContext = context.getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                try {
                    SharedPreferences monitor = appContext.getSharedPreferences("monitor", Context.MODE_PRIVATE);
                    Gson gson = new Gson();

                    MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(appContext);
                    db.open();
                    List<AppControlSetting> apps = db.getAllApps();
                    HashMap<Integer, List<TimeRestrictionBO>> schedules =
                            db.getSubgroupRestrictionsBySeq("AppController", "Blocked_AppController");
                    db.close();

                    // each schedule becomes one time slot holding its day patterns, e.g. "2,10"
                    List<TimeSlotBO> timeSlots = new ArrayList<TimeSlotBO>();
                    for (List<TimeRestrictionBO> days : schedules.values()) {
                        TimeSlotBO slot = new TimeSlotBO();
                        slot.setStartTime(days.get(0).getStartTime());
                        slot.setEndTime(days.get(0).getEndTime());
                        StringBuilder patterns = new StringBuilder();
                        for (TimeRestrictionBO day : days) {
                            patterns.append(patterns.length() > 0 ? "," : "").append(day.getPattern());
                        }
                        slot.setMultiplePattern(patterns.toString());
                        timeSlots.add(slot);
                    }

                    JSONObject data = new JSONObject();
                    data.put("apps", new JSONArray(gson.toJson(apps)));
                    data.put("timeSlots", new JSONArray(gson.toJson(timeSlots)));
                    data.put("appControlGroups", new JSONArray(gson.toJson(MonitorState.getAppControlGroups(appContext))));
                    data.put("appProtectionMode", monitor.getInt("appProtectionMode", 0));
                    data.put("blockNewApps", monitor.getBoolean("blockNewApps", false));
                    data.put("newAppSms", monitor.getBoolean("newAppSms", false));

                    JSONObject message = new JSONObject();
                    message.put("code", 170);
                    message.put("userID", phoneId);
                    message.put("phoneId", phoneId);
                    message.put("commandId", commandId);
                    message.put("data", data);

                    JSONObject response = ServerConnector.doPost2("/rest/appcontrol", message, appContext);
                    Logger.log(TAG, "app control uploaded, response code: " + response.optString("responseCode"));
                } catch (Exception e) {
                    Logger.log(TAG, "Error while uploading app control: " + e.getMessage());
                }
            }
        }.start();
    }
}
