/*
 * Dispatches on the "oper" string extra of an incoming broadcast to set up, refresh or tear down
 * time-window alarms and the receivers that handle them. Each window is a TimeRestrictionBO, and
 * its group name, sub-group name, sequence and sequence number are joined with underscores into
 * one action string. That string is the action of the AlarmManager PendingIntent, the IntentFilter
 * action of the dynamic receiver, and the ReceiverRegistry key, which lets cancelAlarm,
 * scheduleAlarm, registerReceiver2 and unregisterReceiver find the same objects. Windows come from
 * the intent, from fixed values built here, or from MonitorDatabaseAdapter lookups by group and
 * sub-group. Most refresh paths call cancel, unregister, register and schedule in that order, so
 * the old alarm and receiver are removed before new ones are added.
 */
package com.teldelin.broadcaster.feature;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.teldelin.activity.feature.TimeRestrictionBO;
import com.teldelin.broadcaster.AppUsageBroadcastReceiver;
import com.teldelin.broadcaster.DailySummaryReportBR;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

/**
 * This broadcast receiver is to manage the process that if the current date time is between the
 * active time restriction parameter
 */
public class TimeRestControllerBR extends BroadcastReceiver {

    /**
     * Assigned at the start of each onReceive call. The helpers that open the database, build
     * PendingIntents or register receivers read it from here, so they only work after onReceive
     * has stored it.
     */
    private Context context;

    public TimeRestControllerBR() {
    }

    /**
     * Runs at most one branch, chosen by comparing "oper" without regard to case. A value that
     * matches no branch falls through the whole chain and does nothing.
     */
    public void onReceive(Context context, Intent intent)
    {
        this.context=context;
        Bundle bundle=intent.getExtras();

        String oper=intent.getStringExtra("oper");

        Logger.log("appUsage","=======TimeRestControllerBR is received AND intent is "+intent.getAction()+"\n and the exta property is "+oper);

        // Returning here keeps the equalsIgnoreCase calls below from running on a null value.
        if (oper == null)
        {
            return;
        }
        else if (oper.equalsIgnoreCase("com.teldelin.childapp.log.APP_USAGE_LOG")) {

            // Builds a fixed window in memory instead of loading it from the database. Its action
            // string is "APP_USAGE_LOG_CONTROLLER_APP_USAGE_LOG_CONTROLLER1_1_1". Pattern 1 makes
            // it daily, and min 0 keeps it out of the min branch of scheduleAlarm.
            TimeRestrictionBO timeRestrictionBO = new TimeRestrictionBO();
            timeRestrictionBO.setGroupName("APP_USAGE_LOG_CONTROLLER");
            timeRestrictionBO.setSequence(Integer.valueOf(1));
            timeRestrictionBO.setSequenceNo(Integer.valueOf(1));
            timeRestrictionBO.setSubGroupName("APP_USAGE_LOG_CONTROLLER1");
            timeRestrictionBO.setPattern(Integer.valueOf(1));
            timeRestrictionBO.setStatus(Integer.valueOf(0));
            timeRestrictionBO.setSubGroup(Integer.valueOf(1));
            timeRestrictionBO.setMin(Integer.valueOf(0));

            // The start comes from a static field of AppUsageBroadcastReceiver, and the end adds a
            // fixed offset to it. In scheduleAlarm, the end only decides whether an alarm is set.
            // For this group the alarm itself always fires at the next local midnight.
            long currentMiliSecond = AppUsageBroadcastReceiver.pendingLongValue;

            timeRestrictionBO.setStartTime(Long.valueOf(currentMiliSecond));
            timeRestrictionBO.setEndTime(Long.valueOf(currentMiliSecond + 711573504L));
            // Cancelling and unregistering first matters because registerReceiver2 does not check
            // the registry. Without this step a repeat of the broadcast would attach a second
            // receiver to the same action.
            cancelAlarm(timeRestrictionBO);
            unregisterReceiver(timeRestrictionBO);
            registerReceiver2(timeRestrictionBO);
            scheduleAlarm(timeRestrictionBO);
        }
        else if (oper.equalsIgnoreCase("com.monitor.feature.DAILY_REPORT_CONTROLLER.ID"))
        {
            TimeRestrictionBO timeRestrictionBO = new TimeRestrictionBO();
            timeRestrictionBO.setGroupName("DAILY_REPORT_CONTROLLER");
            timeRestrictionBO.setSequence(Integer.valueOf(1));
            timeRestrictionBO.setSequenceNo(Integer.valueOf(1));
            timeRestrictionBO.setSubGroupName("DAILY_REPORT_CONTROLLER1");
            timeRestrictionBO.setPattern(Integer.valueOf(1));
            timeRestrictionBO.setStatus(Integer.valueOf(0));
            timeRestrictionBO.setSubGroup(Integer.valueOf(1));
            timeRestrictionBO.setMin(Integer.valueOf(0));
            // 20*60*60*1000 = 72,000,000 ms after midnight, which is 20:00. Start and end are
            // equal, so nothing spans midnight. Before 20:00 the alarm is set for 20:00 today.
            // After 20:00, pattern 1 moves both values to tomorrow, so the alarm fires at the next
            // 20:00.
            timeRestrictionBO.setStartTime(Long.valueOf(20*60*60*1000));
            timeRestrictionBO.setEndTime(Long.valueOf(20*60*60*1000));
            cancelAlarm(timeRestrictionBO);
            unregisterReceiver(timeRestrictionBO);
            registerReceiver2(timeRestrictionBO);
            scheduleAlarm(timeRestrictionBO);
        }
        else if(oper.equalsIgnoreCase("delete"))
        {
            // The caller must supply the whole window as a serializable extra. Only its alarm and
            // receiver are removed; no database row is touched.
            TimeRestrictionBO timeRestrictionBO = (TimeRestrictionBO) intent
                    .getSerializableExtra("timeRestrictionBO");
            cancelAlarm(timeRestrictionBO);
            unregisterReceiver(timeRestrictionBO);

        }
        else if(oper.equalsIgnoreCase("add"))
        {
            // Unlike the other refresh paths, nothing is cancelled or unregistered here. A caller
            // that sends "add" twice for the same window gets a second receiver.
            TimeRestrictionBO timeRestrictionBO = (TimeRestrictionBO) intent
                    .getSerializableExtra("timeRestrictionBO");
            registerReceiver2(timeRestrictionBO);
            scheduleAlarm(timeRestrictionBO);
        }
        else if(oper.equalsIgnoreCase("all"))
        {
            // Both AppController sub-groups are cancelled first. After a mode switch, only the
            // sub-group for the current mode gets alarms again. Receivers are left as they are on
            // this path.
            cancelAlarmsByName("AppController", "Approved_AppController");
            cancelAlarmsByName("AppController", "Blocked_AppController");
            SharedPreferences persistedData = context
                    .getSharedPreferences("monitor",
                            Context.MODE_PRIVATE);
            // An unset preference reads as 0. Mode 0, or any value other than 1 or 2, leaves both
            // sub-groups cancelled and schedules nothing.
            int mode = persistedData.getInt("appProtectionMode", 0);
            if (mode == 1) {
                scheduleAlarmsByName("AppController", "Approved_AppController");
            }
            else if (mode == 2) {
                scheduleAlarmsByName("AppController", "Blocked_AppController");
            }
        }
        else if(oper.equalsIgnoreCase("register"))
        {
            // Cancels the AppController alarms and then registers receivers for the current mode,
            // but schedules no alarms. The "all" branch is the one that sets the alarms for the
            // same sub-groups.
            cancelAlarmsByName("AppController", "Approved_AppController");
            cancelAlarmsByName("AppController", "Blocked_AppController");
            SharedPreferences persistedData = context
                    .getSharedPreferences("monitor",
                            Context.MODE_PRIVATE);
            int mode = persistedData.getInt("appProtectionMode", 0);
            if (mode == 1) {
                registerReceiversByName("AppController", "Approved_AppController");
            }
            else if (mode == 2) {
                registerReceiversByName("AppController", "Blocked_AppController");
            }
        }
        else if(oper.equalsIgnoreCase("addSubGroupName"))
        {
            // Refreshes every window of one sub-group. The database is closed before the helpers
            // run because the rows are already in the list.
            String subGroupName = intent.getStringExtra("subGroupName");
            String groupName =intent.getStringExtra("groupName");

            MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(context);
            db.open();
            List<TimeRestrictionBO> timeRestrictions = db.getSubgroupRestrictions(groupName,subGroupName);
            db.close();
            cancelAlarms(timeRestrictions);
            unregisterReceivers(timeRestrictions);
            registerReceivers(timeRestrictions);
            scheduleAlarms(timeRestrictions);
        }
        else if(oper.equalsIgnoreCase("nextSchduleSubGroupName"))
        {
            // Runs exactly the same steps as "addSubGroupName".
            String subGroupName = intent.getStringExtra("subGroupName");
            String groupName =intent.getStringExtra("groupName");

            MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(context);
            db.open();
            List<TimeRestrictionBO> timeRestrictions = db.getSubgroupRestrictions(groupName,subGroupName);
            db.close();
            cancelAlarms(timeRestrictions);
            unregisterReceivers(timeRestrictions);
            registerReceivers(timeRestrictions);
            scheduleAlarms(timeRestrictions);
        }
        else if(oper.equalsIgnoreCase("cancelSubGroupName"))
        {
            // Stops the sub-group's alarms and receivers but keeps its rows, so a later
            // "addSubGroupName" can restore them.
            String subGroupName = intent.getStringExtra("subGroupName");
            String groupName =intent.getStringExtra("groupName");

            MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(context);
            db.open();
            List<TimeRestrictionBO> timeRestrictions = db.getSubgroupRestrictions(groupName,subGroupName);
            db.close();
            cancelAlarms(timeRestrictions);
            unregisterReceivers(timeRestrictions);
        }
        else if(oper.equalsIgnoreCase("deleteSubGroupName"))
        {
            // The database stays open past the cancel and unregister calls because the delete
            // comes after them. The rows are read before deletion because the action strings are
            // rebuilt from them.
            String subGroupName = intent.getStringExtra("subGroupName");
            String groupName =intent.getStringExtra("groupName");

            MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(context);
            db.open();
            List<TimeRestrictionBO> timeRestrictions = db.getSubgroupRestrictions(groupName,subGroupName);
            cancelAlarms(timeRestrictions);
            unregisterReceivers(timeRestrictions);
            db.deleteSubgroup(subGroupName);
            db.close();
        }
        else if(oper.equalsIgnoreCase("allSchduleLocate")) {
            MonitorDatabaseAdapter db;
            db = new MonitorDatabaseAdapter(context);
            db.open();
            // Iterates the database rows while the adapter is still open; it is closed once the
            // loop ends.
            List<TimeRestrictionBO> timeRestrictions = db.getTimeRestrictions("SchduledLocateController");
            for (TimeRestrictionBO timeRestrictionBO : timeRestrictions) {
                try {

                Logger.log("schedule","TimeRestControllerBR: The scheduled locate time slot is: "+timeRestrictionBO.toJsonString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SharedPreferences persistedData = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
                // A sub-group's on/off flag is stored under its own name in the "monitor"
                // preferences. When no flag is stored, scheduled-locate windows count as "on".
                String onOffStr = persistedData.getString(timeRestrictionBO.getSubGroupName(), "on");
                Logger.log("schedule","TimeRestControllerBR: The persisted sub group name is:  "+timeRestrictionBO.getSubGroupName());
                Logger.log("schedule","TimeRestControllerBR: onOffStr is "+onOffStr);
                if (onOffStr.equalsIgnoreCase("on")) {

                    cancelAlarm(timeRestrictionBO);
                    unregisterReceiver(timeRestrictionBO);
                    registerReceiver2(timeRestrictionBO);
                    scheduleAlarm(timeRestrictionBO);
                }
            }
            db.close();
        }
        else if(oper.equalsIgnoreCase("allGeoZone")) {
            MonitorDatabaseAdapter db;
            db = new MonitorDatabaseAdapter(context);
            db.open();
            List<TimeRestrictionBO> timeRestrictions = db.getTimeRestrictions("GeoZoneController");
            for (TimeRestrictionBO timeRestrictionBO : timeRestrictions) {
                SharedPreferences persistedData = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
                // Geo-zone windows default to "off", so only sub-groups stored explicitly as "on"
                // get an alarm and receiver.
                String onOffStr = persistedData.getString(timeRestrictionBO.getSubGroupName(), "off");
                if (onOffStr.equalsIgnoreCase("on"))
                {
                    cancelAlarm(timeRestrictionBO);
                    unregisterReceiver(timeRestrictionBO);
                    registerReceiver2(timeRestrictionBO);
                    scheduleAlarm(timeRestrictionBO);
                }
            }
            db.close();
        }

        else if(oper.equalsIgnoreCase("appController")) {
            SharedPreferences persistedData = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
            int mode = persistedData.getInt("appProtectionMode", 0);

            String uploadDeviceAttributesToServer = context.getResources().getString(R.string.uploadDeviceAttributesToServer);
            String uploadApplicationUsageToServer = context.getResources().getString(R.string.uploadApplicationUsageToServer);

            // Usage monitoring counts as on when either resource string is exactly "1", compared
            // without regard to case.
            boolean monitorAppUsage = (uploadDeviceAttributesToServer.equalsIgnoreCase("1") || uploadApplicationUsageToServer.equalsIgnoreCase("1"))? true:false;
            Logger.log("appUsage"," Boolean monitorAppUsage:   "+monitorAppUsage);

            // With an app-protection mode set, or usage monitoring on, an APP_EXE_CONTROLLER
            // broadcast is sent with an empty extras bundle. In any other case nothing is sent.
            if (mode == 1 || mode == 2 ||monitorAppUsage  ) {
                Intent outIntent = new Intent();
                outIntent.setAction("com.monitor.feature.APP_EXE_CONTROLLER");

                Bundle outBundle = new Bundle();
                outIntent.putExtras(outBundle);
                context.sendBroadcast(outIntent);
            }
        }
        else if(oper.equalsIgnoreCase("androidBrowserMonitor")) {

            String browserAction = "com.teldelin.childapp.feature.BROWSER_MONITOR_CONTROLLER";
            // The registry lookup lets this branch register the browser monitor once; repeat
            // requests find the stored receiver and skip registration. It is registered on the
            // application context and recorded under the action name itself.
            if (ReceiverRegistry.getInstance().getReceiver(browserAction) == null) {
                AndroidBrowserMonitorBR androidBrowserMonitorBR = new AndroidBrowserMonitorBR();
                registerForAction(context.getApplicationContext(), androidBrowserMonitorBR, browserAction);
                ReceiverRegistry.getInstance().registerReceiver(browserAction, androidBrowserMonitorBR);
            }

        }

    }

    /**
     * Loads the sub-group's windows and sets an alarm for each. It does not cancel or register
     * anything, so callers cancel first, as the "all" branch does.
     */
    private void scheduleAlarmsByName(String groupName, String subGroupName) {
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(context);
        db.open();
        List<TimeRestrictionBO> timeRestrictions = db.getSubgroupRestrictions(groupName, subGroupName);
        db.close();
        for (TimeRestrictionBO timeRestrictionBO : timeRestrictions) {
            scheduleAlarm(timeRestrictionBO);
        }
    }

    /**
     * Loads the sub-group's windows and registers a receiver for each through registerReceiver2,
     * without unregistering first.
     */
    private void registerReceiversByName(String groupName, String subGroupName) {
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(context);
        db.open();
        List<TimeRestrictionBO> timeRestrictions = db.getSubgroupRestrictions(groupName,subGroupName);
        db.close();
        for (TimeRestrictionBO timeRestrictionBO : timeRestrictions) {
            registerReceiver2(timeRestrictionBO);
        }
    }

    /**
     * Does nothing when the registry has no receiver for the window's action. The registry entry
     * is removed right after the platform unregistration, so a later registerReceiver2 starts from
     * a clean key.
     */
    private void unregisterReceiver(TimeRestrictionBO timeRestrictionBO) {
        String groupName = timeRestrictionBO.getGroupName();
        String subGroupName = timeRestrictionBO.getSubGroupName();
        Integer sequence = timeRestrictionBO.getSequence();
        Integer sequenceNo = timeRestrictionBO.getSequenceNo();
        // For example, group "AppController", sub-group "Blocked_AppController", sequence 2 and
        // number 1 give "AppController_Blocked_AppController_2_1". A null part becomes the text
        // "null" in the key.
        String intentName = groupName + "_" + subGroupName
                + "_" + sequence + "_"
                + sequenceNo;
        BroadcastReceiver receiver =ReceiverRegistry.getInstance().getReceiver(intentName);
        if(receiver!=null){
            context.unregisterReceiver(receiver);
            ReceiverRegistry.getInstance().unregisterReceiver(intentName);
        }
    }

    private void registerReceivers(List<TimeRestrictionBO> timeRestrictions) {
        for (TimeRestrictionBO timeRestrictionBO : timeRestrictions) {
            registerReceiver2(timeRestrictionBO);
        }
    }

    private void scheduleAlarms(List<TimeRestrictionBO> timeRestrictions) {
        for (TimeRestrictionBO timeRestrictionBO : timeRestrictions) {
            scheduleAlarm(timeRestrictionBO);
        }
    }

    /**
     * An empty list does nothing. Each window is cancelled on its own through cancelAlarm.
     */
    private void cancelAlarms(List<TimeRestrictionBO> timeRestrictions) {
        for (TimeRestrictionBO timeRestrictionBO : timeRestrictions) {
            cancelAlarm(timeRestrictionBO);
        }
    }

    /**
     * The list is read and the database closed before cancelling, since cancelAlarm needs only the
     * fields of each row.
     */
    private void cancelAlarmsByName(String groupName, String subGroupName) {
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(context);
        db.open();
        List<TimeRestrictionBO> timeRestrictions = db.getSubgroupRestrictions(groupName, subGroupName);
        db.close();

        for (TimeRestrictionBO timeRestrictionBO : timeRestrictions) {
            cancelAlarm(timeRestrictionBO);

        }
    }

    private void unregisterReceivers(List<TimeRestrictionBO> timeRestrictions) {
        for (TimeRestrictionBO timeRestrictionBO : timeRestrictions) {
            unregisterReceiver(timeRestrictionBO);
        }
    }

    /**
     * Rebuilds the same action string as scheduleAlarm. PendingIntent matching compares the action
     * and request code 0 and ignores extras, so this bare intent matches the alarm set with the
     * JSON extra. If no alarm exists, cancel has nothing to remove.
     */
    private void cancelAlarm(TimeRestrictionBO timeRestrictionBO) {
        String groupName = timeRestrictionBO.getGroupName();
        String subGroupName = timeRestrictionBO.getSubGroupName();
        Integer sequence = timeRestrictionBO.getSequence();
        Integer sequenceNo = timeRestrictionBO.getSequenceNo();
        String intentName = groupName + "_" + subGroupName
                + "_" + sequence + "_" + sequenceNo;
        Logger.log("schedule2","TimeRestController: cancelAlaramManager: the intent name is: "+intentName);
        Intent outIntent = new Intent();
        outIntent.setAction(intentName);
        PendingIntent startPendingIntent = PendingIntent.getBroadcast(context, 0, outIntent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager  am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(startPendingIntent);
    }


    /**
     * Schedule alarm based on the time restriction.
     *
     * @param timeRestrictionBO the time restriction which will be refed by TimeRestController
     */
    private void scheduleAlarm(TimeRestrictionBO timeRestrictionBO) {

        // The action string built here has to match the one in cancelAlarm and registerReceiver2.
        // A different string would leave an alarm that cannot be cancelled, or one that no
        // registered receiver hears.
        String groupName = timeRestrictionBO.getGroupName();
        String subGroupName = timeRestrictionBO.getSubGroupName();
        Integer sequence = timeRestrictionBO.getSequence();
        Integer sequenceNo = timeRestrictionBO.getSequenceNo();
        String intentName = groupName + "_" + subGroupName
                + "_" + sequence + "_" + sequenceNo;
        Intent outIntent = new Intent();
        outIntent.setAction(intentName);

        Bundle outBundle = new Bundle();
        outBundle.putString("test", "test");
        try {
            // The window is sent as JSON text under "timeRestrictionBO". If serialising fails, the
            // alarm is still set, but its intent lacks that extra.
            outBundle.putString("timeRestrictionBO", timeRestrictionBO.toJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        outIntent.putExtras(outBundle);

        Logger.log("appusage","TimeRestController: createAlaramManager() the new intent is"+intentName);

        // FLAG_CANCEL_CURRENT drops any existing PendingIntent for this action, so the new extras
        // are used. Every window shares request code 0, and they stay apart only because their
        // actions differ.
        PendingIntent startPendingIntent = PendingIntent.getBroadcast(context, 0, outIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar startTime = null;
        Calendar endTime = null;

        Logger.log("schedule","TimeRestControllerBR: the start time is "+timeRestrictionBO.getStartTime().intValue());
        Logger.log("schedule","TimeRestControllerBR: the end time is "+timeRestrictionBO.getEndTime().intValue());

        // Start and end are stored as milliseconds after midnight. With Calendar's default lenient
        // handling, a millisecond field past 999 carries into seconds, minutes and hours. For
        // example, 72,000,000 becomes 20:00:00.000 today.
        startTime = MonitorHelper.startOfToday();
        startTime.set(Calendar.MILLISECOND,timeRestrictionBO.getStartTime().intValue());

        endTime = MonitorHelper.startOfToday();
        endTime.set(Calendar.MILLISECOND,timeRestrictionBO.getEndTime().intValue());

        // Time elapsed since local midnight. At 15:30 it is 55,800,000 ms, in the same units as
        // the stored start and end.
        long currentMiliSecond = System.currentTimeMillis()-MonitorHelper.startOfToday().getTimeInMillis();

        // the restriction spans midnight
        if(timeRestrictionBO.getEndTime().intValue()<timeRestrictionBO.getStartTime().intValue()){
            // Example: a window from 22:00 (79,200,000) to 06:00 (21,600,000). At 03:00
            // (10,800,000) the window began yesterday, so start moves back a day. At 15:00 the
            // next window runs from today 22:00 to tomorrow 06:00, so end moves forward a day.
            if(currentMiliSecond<timeRestrictionBO.getEndTime().intValue()){
                startTime.add(Calendar.DATE,-1);
            }else{
                endTime.add(Calendar.DATE,1);
            }

        }
        Calendar now = Calendar.getInstance();

        // Pattern 1 repeats daily. Once today's end has passed, both times move to tomorrow.
        // Pattern values outside 1, 2 and 5 to 11 match no branch and keep the window on the dates
        // computed above.
        if (timeRestrictionBO.getPattern().intValue() == 1) {

            Logger.log("lock","Add pattern 1 lock to the list");
            if (now.getTimeInMillis() > endTime.getTimeInMillis()) {
                startTime.add(Calendar.DATE, 1);
                endTime.add(Calendar.DATE, 1);
            }
        } else if (timeRestrictionBO.getPattern().intValue() == 2) {
            Logger.log("lock","Add pattern 2 lock to the list");
            Calendar cal = Calendar.getInstance();
            // Pattern 2 covers weekdays only. On Sunday the window moves one day, to Monday.
            if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                startTime.add(Calendar.DATE, 1);
                endTime.add(Calendar.DATE, 1);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
                // On Saturday the window moves two days, to Monday.
                startTime.add(Calendar.DATE, 2);
                endTime.add(Calendar.DATE, 2);

            }
            else{
                Logger.log("schedule","Fix a bug for weekend day");
                // On a weekday the window only moves once today's end has passed. Friday jumps
                // three days to Monday; any other weekday moves to the next day.
                if (now.getTimeInMillis() > endTime.getTimeInMillis()) {
                    if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY){
                        startTime.add(Calendar.DATE, 3);
                        endTime.add(Calendar.DATE, 3);

                    }else{
                        startTime.add(Calendar.DATE, 1);
                        endTime.add(Calendar.DATE, 1);
                    }
                }
            }
        } else if (timeRestrictionBO.getPattern().intValue() == 5) {

            // Pattern 5 targets Monday. Each other weekday adds the days left until Monday; for
            // example, Wednesday plus 5 is Monday. On Monday itself, the window moves a full week
            // only once it has ended.
            Calendar cal = Calendar.getInstance();
            if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                startTime.add(Calendar.DATE, 1);
                endTime.add(Calendar.DATE, 1);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
                startTime.add(Calendar.DATE, 2);
                endTime.add(Calendar.DATE, 2);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY){
                startTime.add(Calendar.DATE, 3);
                endTime.add(Calendar.DATE, 3);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY){
                startTime.add(Calendar.DATE, 4);
                endTime.add(Calendar.DATE, 4);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY){
                startTime.add(Calendar.DATE, 5);
                endTime.add(Calendar.DATE, 5);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY){
                startTime.add(Calendar.DATE, 6);
                endTime.add(Calendar.DATE, 6);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY){
                if (now.getTimeInMillis() > endTime.getTimeInMillis()) {
                    startTime.add(Calendar.DATE, 7);
                    endTime.add(Calendar.DATE, 7);
                }

            }

        } else if (timeRestrictionBO.getPattern().intValue() == 6) {

            // Pattern 6 targets Tuesday in the same way. For example, Saturday plus 3 is Tuesday;
            // on Tuesday the window moves 7 days only after it has ended.
            Calendar cal = Calendar.getInstance();
            if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY){
                startTime.add(Calendar.DATE, 1);
                endTime.add(Calendar.DATE, 1);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                startTime.add(Calendar.DATE, 2);
                endTime.add(Calendar.DATE, 2);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
                startTime.add(Calendar.DATE, 3);
                endTime.add(Calendar.DATE, 3);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY){
                startTime.add(Calendar.DATE, 4);
                endTime.add(Calendar.DATE, 4);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY){
                startTime.add(Calendar.DATE, 5);
                endTime.add(Calendar.DATE, 5);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY){
                startTime.add(Calendar.DATE, 6);
                endTime.add(Calendar.DATE, 6);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY){
                if (now.getTimeInMillis() > endTime.getTimeInMillis()) {
                    startTime.add(Calendar.DATE, 7);
                    endTime.add(Calendar.DATE, 7);
                }

            }

        } else if (timeRestrictionBO.getPattern().intValue() == 7) {

            // Pattern 7 targets Wednesday. For example, Sunday plus 3 is Wednesday; on Wednesday
            // the window moves 7 days only once its end has passed.
            Calendar cal = Calendar.getInstance();
            if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY){
                startTime.add(Calendar.DATE, 1);
                endTime.add(Calendar.DATE, 1);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY){
                startTime.add(Calendar.DATE, 2);
                endTime.add(Calendar.DATE, 2);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                startTime.add(Calendar.DATE, 3);
                endTime.add(Calendar.DATE, 3);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
                startTime.add(Calendar.DATE, 4);
                endTime.add(Calendar.DATE, 4);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY){
                startTime.add(Calendar.DATE, 5);
                endTime.add(Calendar.DATE, 5);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY){
                startTime.add(Calendar.DATE, 6);
                endTime.add(Calendar.DATE, 6);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY){
                if (now.getTimeInMillis() > endTime.getTimeInMillis()) {
                    startTime.add(Calendar.DATE, 7);
                    endTime.add(Calendar.DATE, 7);
                }

            }

        } else if (timeRestrictionBO.getPattern().intValue() == 8) {

            // Pattern 8 targets Thursday. For example, Monday plus 3 is Thursday; on Thursday the
            // window moves a week only after it has ended.
            Calendar cal = Calendar.getInstance();
            if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY){
                startTime.add(Calendar.DATE, 1);
                endTime.add(Calendar.DATE, 1);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY){
                startTime.add(Calendar.DATE, 2);
                endTime.add(Calendar.DATE, 2);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY){
                startTime.add(Calendar.DATE, 3);
                endTime.add(Calendar.DATE, 3);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                startTime.add(Calendar.DATE, 4);
                endTime.add(Calendar.DATE, 4);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
                startTime.add(Calendar.DATE, 5);
                endTime.add(Calendar.DATE, 5);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY){
                startTime.add(Calendar.DATE, 6);
                endTime.add(Calendar.DATE, 6);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY){
                if (now.getTimeInMillis() > endTime.getTimeInMillis()) {
                    startTime.add(Calendar.DATE, 7);
                    endTime.add(Calendar.DATE, 7);
                }

            }

        } else if (timeRestrictionBO.getPattern().intValue() == 9) {

            // Pattern 9 targets Friday. For example, Tuesday plus 3 is Friday; on Friday the
            // window moves 7 days only once its end has passed.
            Calendar cal = Calendar.getInstance();
            if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY){
                startTime.add(Calendar.DATE, 1);
                endTime.add(Calendar.DATE, 1);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY){
                startTime.add(Calendar.DATE, 2);
                endTime.add(Calendar.DATE, 2);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY){
                startTime.add(Calendar.DATE, 3);
                endTime.add(Calendar.DATE, 3);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY){
                startTime.add(Calendar.DATE, 4);
                endTime.add(Calendar.DATE, 4);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                startTime.add(Calendar.DATE, 5);
                endTime.add(Calendar.DATE, 5);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
                startTime.add(Calendar.DATE, 6);
                endTime.add(Calendar.DATE, 6);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY){
                if (now.getTimeInMillis() > endTime.getTimeInMillis()) {
                    startTime.add(Calendar.DATE, 7);
                    endTime.add(Calendar.DATE, 7);
                }

            }

        } else if (timeRestrictionBO.getPattern().intValue() == 10) {

            // Pattern 10 targets Saturday. For example, Wednesday plus 3 is Saturday; on Saturday
            // the window moves a week only after it has ended.
            Calendar cal = Calendar.getInstance();
            if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY){
                startTime.add(Calendar.DATE, 1);
                endTime.add(Calendar.DATE, 1);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY){
                startTime.add(Calendar.DATE, 2);
                endTime.add(Calendar.DATE, 2);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY){
                startTime.add(Calendar.DATE, 3);
                endTime.add(Calendar.DATE, 3);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY){
                startTime.add(Calendar.DATE, 4);
                endTime.add(Calendar.DATE, 4);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY){
                startTime.add(Calendar.DATE, 5);
                endTime.add(Calendar.DATE, 5);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                startTime.add(Calendar.DATE, 6);
                endTime.add(Calendar.DATE, 6);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
                if (now.getTimeInMillis() > endTime.getTimeInMillis()) {
                    startTime.add(Calendar.DATE, 7);
                    endTime.add(Calendar.DATE, 7);
                }

            }

        } else if (timeRestrictionBO.getPattern().intValue() == 11) {

            // Pattern 11 targets Sunday. For example, Thursday plus 3 is Sunday; on Sunday the
            // window moves 7 days only once its end has passed.
            Calendar cal = Calendar.getInstance();
            if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
                startTime.add(Calendar.DATE, 1);
                endTime.add(Calendar.DATE, 1);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY){
                startTime.add(Calendar.DATE, 2);
                endTime.add(Calendar.DATE, 2);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY){
                startTime.add(Calendar.DATE, 3);
                endTime.add(Calendar.DATE, 3);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY){
                startTime.add(Calendar.DATE, 4);
                endTime.add(Calendar.DATE, 4);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY){
                startTime.add(Calendar.DATE, 5);
                endTime.add(Calendar.DATE, 5);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY){
                startTime.add(Calendar.DATE, 6);
                endTime.add(Calendar.DATE, 6);

            }
            else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
                if (now.getTimeInMillis() > endTime.getTimeInMillis()) {
                    startTime.add(Calendar.DATE, 7);
                    endTime.add(Calendar.DATE, 7);
                }

            }

        }

        System.out.println(" TIME REST START :: " + timeRestrictionBO.getStartTime());
        System.out.println(" TIME REST END :: " + timeRestrictionBO.getEndTime());

        Logger.log("schedule","TimeRestControllerBR: creatAlarms(): the current time is "+now.toString());
        Logger.log("schedule","TimeRestControllerBR: creatAlarms(): the end time is "+endTime.toString());

        try {
            // No alarm is set when the adjusted end is not in the future. Since callers cancel
            // first, such a window is left with no alarm. AlarmManager delivers an alarm whose
            // time has already passed right away, so a window already in progress fires at once.
            if (now.getTimeInMillis() < endTime.getTimeInMillis()) {
                Logger.log("schedule","TimeRestControllerBR: creatAlarms(): the start time is "+startTime.toString());

                // A positive min gives a one-shot exact alarm at the start time, checked before
                // any group-specific branch. A null min skips this branch.
                if (timeRestrictionBO.getMin() != null && timeRestrictionBO.getMin().intValue() > 0) {
                    // Below API 19, set is used because setExact only exists from API 19. From API
                    // 19 onward, set may be delivered late.
                    if (Build.VERSION.SDK_INT < 19) {
                        am.set(AlarmManager.RTC_WAKEUP,startTime.getTimeInMillis(), startPendingIntent);
                    }
                    else {
                        am.setExact(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), startPendingIntent);
                    }
                    Logger.log("schedule","TimeRestControllerBR: creatAlarms(): created a repeated alarms!");

                }
                else if(timeRestrictionBO.getGroupName().equalsIgnoreCase("GeoZoneController")) {
                    // Repeats every 120 * 1000 = 120,000 ms, that is two minutes, from the start
                    // time. The end time only decides whether the alarm is set at all. The
                    // repetition continues until cancelAlarm removes it.
                    am.setRepeating(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), 120 * 1000,
                            startPendingIntent);
                }
                else if(timeRestrictionBO.getGroupName().equalsIgnoreCase("DAILY_REPORT_CONTROLLER"))
                {

                    if (Build.VERSION.SDK_INT < 19) {

                        am.set(AlarmManager.RTC_WAKEUP,
                                startTime.getTimeInMillis(), startPendingIntent);

                    }
                    else {

                        am.setExact(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), startPendingIntent);
                    }
                }
                else if (timeRestrictionBO.getGroupName().equalsIgnoreCase("APP_USAGE_LOG_CONTROLLER")) {

                    // Ignores the computed start and sets the alarm for the next local midnight:
                    // start of today plus 86,400,000 ms.
                    long newScheduleTime = MonitorHelper.startOfToday().getTimeInMillis() + 24 * 60 * 60 * 1000;
                    if (Build.VERSION.SDK_INT < 19) {
                        am.set(AlarmManager.RTC_WAKEUP, newScheduleTime, startPendingIntent);
                    } else {
                        am.setExact(AlarmManager.RTC_WAKEUP, newScheduleTime, startPendingIntent);
                        Logger.log("appUsage", "TimeRestControllerBR: creatAlarms(): created alarm for app usage!");
                    }
                }
                else {

                    // Any other group gets a single exact alarm at the start time, so the receiver
                    // wakes once per scheduling.
                    if (Build.VERSION.SDK_INT < 19) {

                        am.set(AlarmManager.RTC_WAKEUP,
                                startTime.getTimeInMillis(), startPendingIntent);

                    } else {

                        am.setExact(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), startPendingIntent);
                    }
                    Logger.log("schedule","TimeRestControllerBR: creatAlarms(): created every second  alarm!");
                }

            }else{
                Logger.log("schedule","TimeRestControllerBR: creatAlarms(): NO  alarm is created!");
            }

        } catch (Exception ex) {
            // Any exception from the alarm calls is only logged. The window then has no alarm, and
            // loops over many windows carry on with the next one.
            Logger.log("appUsage", "TimeRestControllerBR: creatAlarms(): Error: " + ex.getMessage());
        }

    }



    /** Registers for the app's own broadcasts; from API 33 such a receiver is registered as not exported. */
    public static void registerForAction(Context context, BroadcastReceiver receiver, String action) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 the two-argument overload is used, because the RECEIVER_NOT_EXPORTED
            // constant exists only from API 33.
            context.registerReceiver(receiver, new IntentFilter(action));
        }
    }

    /**
     * Attaches a receiver only for the AppController, DAILY_REPORT_CONTROLLER and
     * APP_USAGE_LOG_CONTROLLER groups. For any other group, such as the geo-zone or
     * scheduled-locate ones, nothing is registered here. Nothing is checked before registering, so
     * callers unregister first.
     */
    private void registerReceiver2(TimeRestrictionBO timeRestrictionBO) {

        String groupName = timeRestrictionBO.getGroupName();
        String subGroupName = timeRestrictionBO.getSubGroupName();
        Integer sequence = timeRestrictionBO.getSequence();
        Integer sequenceNo = timeRestrictionBO.getSequenceNo();
        String intentName = groupName + "_" + subGroupName
                + "_" + sequence + "_" + sequenceNo;

        // A window with no group name gets no receiver, even though a key containing "null" was
        // built above.
        if (timeRestrictionBO.getGroupName() != null) {
            if (timeRestrictionBO.getGroupName().equalsIgnoreCase("AppController"))
            {

                // All AppController windows use one shared AppExecuteControllerBR taken from
                // MonitorState. The same object is registered under each window's action and
                // recorded in the registry under each key.
                AppExecuteControllerBR appExecuteControllerBR =   MonitorState.getInstance().getAppExecuteController();
                registerForAction(context.getApplicationContext(), appExecuteControllerBR, intentName);
                ReceiverRegistry.getInstance().registerReceiver(intentName,appExecuteControllerBR);

            }else if(timeRestrictionBO.getGroupName().equalsIgnoreCase("DAILY_REPORT_CONTROLLER")) {

                // Each registration creates a new DailySummaryReportBR. Only the one stored in the
                // registry can later be found and unregistered.
                DailySummaryReportBR dailySummaryReportBR = new DailySummaryReportBR();
                registerForAction(context.getApplicationContext(), dailySummaryReportBR, intentName);
                ReceiverRegistry.getInstance().registerReceiver(intentName,dailySummaryReportBR);
            }
            else if(timeRestrictionBO.getGroupName().equalsIgnoreCase("APP_USAGE_LOG_CONTROLLER")) {

                // A new AppUsageBroadcastReceiver is created for each registration and stored
                // under the window's action, as with the daily report.
                AppUsageBroadcastReceiver appUsageBroadcastReceiver = new AppUsageBroadcastReceiver();
                registerForAction(context.getApplicationContext(), appUsageBroadcastReceiver, intentName);
                ReceiverRegistry.getInstance().registerReceiver(intentName, appUsageBroadcastReceiver);
            }

        }
    }
}
