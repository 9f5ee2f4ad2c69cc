/*
 * Reports which runtime permissions the app holds to the server's /rest/permissions endpoint.
 * uploadBrowserLog builds a request JSON with the phone id, the command id and the map from
 * buildPermissionsObject, then posts it with up to five attempts. A responseCode of "0" clears the
 * pending-upload flag, may adopt a phone id from the server, resends queued commands and sends an
 * analytics event. Any other result stores the request as a pending command for later resend. An
 * errorCode of -3 in the response also starts registration again.
 */
package com.teldelin.command;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldelin.MyApplication;
import com.teldelin.bo.PendingCommandToServerBO;
import com.teldelin.gcm.GcmRegistration;
import com.teldelin.service.MonitorState;
import com.teldelin.service.RegistrationIntentService;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;
import com.teldelin.util.ServerConnector;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserLogUploader {

	
	/**
	 * Sleeps between retries on the calling thread, 10+20+30+40+50 = 150 seconds in total when
	 * every attempt throws.
	 */
	public static void uploadBrowserLog(Context aContext, long commandId) {
        MonitorHelper monitorHelper = new MonitorHelper(aContext);
        JSONObject result = new JSONObject();
        // Any exception here is swallowed, leaving result with whatever fields were set before it,
        // and the post still goes ahead with that object.
        try {
            // 250 is the same command code stored when the request is queued for resend below.
            result = monitorHelper.buildRequestJson(Integer.toString(250));
            // An unset phone id is sent as an empty string.
            result.put("phoneId", aContext.getSharedPreferences("monitor", Context.MODE_PRIVATE).getString("phoneId", ""));
            result.put("commandId", commandId);
            result.put("permissions", buildPermissionsObject(aContext));

        } catch (Exception e) {
        }

        JSONObject jsonObjectResponse = null;

        // The server address comes from the HTTPSServerIP string resource; this URL is also stored
        // with a queued command.
        String urlParh = aContext.getResources().getString(R.string.HTTPSServerIP) + "/rest/permissions";

        int sequance = 0;
        boolean retry = true;
        /// NOW send to the server

        while (retry && sequance < 5) {
            try {
                jsonObjectResponse = ServerConnector.doPostHttpsUrl(urlParh, result);

                if (jsonObjectResponse != null && jsonObjectResponse.has("errorCode")) {
                    int errorCode = jsonObjectResponse.getInt("errorCode");

                    // errorCode -3 marks the device as not registered on the server and starts
                    // RegistrationIntentService; the loop still ends, and the response is then
                    // handled below like any other.
                    if(errorCode == -3){
                        //need to reregister
                        new GcmRegistration(aContext).setRegisteredOnServer(false);
                        Intent intent = new Intent(aContext, RegistrationIntentService.class);
                        aContext.startService(intent);

                    }

                }
                retry = false;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log("browser22", "Error: " + e.getMessage());
                // The wait grows with the count: 10 s after the first failure, 20 s after the
                // second, up to 50 s after the fifth, after which the loop condition ends the
                // attempts.
                sequance++;
                try {
                    Logger.log("browser22", "Waiting to resend browser report. sequence: " + sequance);
                    Thread.sleep(10000 * sequance);
                } catch (Exception eq) {
                }

            }
        }

        // After five failed attempts the response is still null. The empty object has no
        // responseCode, so the request is queued for resend.
        if (jsonObjectResponse == null) {
            jsonObjectResponse = new JSONObject();
        }
        Logger.log("browser", " browser log response: " + jsonObjectResponse.toString());

        String responseCode = null;

        try {
            // Null when the key is absent, which leads to the resend branch.
            responseCode = jsonObjectResponse.optString("responseCode", null);

            Logger.log("browser22", "Posted browser log to server , with response: " + jsonObjectResponse.toString());

            // Only the string "0", in any letter case, counts as success; a missing or different
            // code goes to the resend branch.
            if (responseCode != null && responseCode.equalsIgnoreCase("0")) {

                // The pending flag is cleared first in the success path, so a later exception in
                // this block does not set it back.
                SharedPreferences.Editor shPrefEditor = aContext.getSharedPreferences("monitor", Context.MODE_PRIVATE).edit();
                shPrefEditor.putBoolean("UPLOAD_PENDING_KEY", false);
                shPrefEditor.apply();

                String phoneIdentifier = aContext.getSharedPreferences("monitor", Context.MODE_PRIVATE).getString("phoneId", "");

                // A server phone id is adopted only when the stored one is null or shorter than 2
                // characters and the server's is longer than 2; e.g. a stored "" and a server
                // "abc" leads to saving "abc", but a server id of exactly 2 characters is ignored.
                if ((phoneIdentifier == null || phoneIdentifier.length() < 2) && jsonObjectResponse.has("phoneId") && jsonObjectResponse.getString("phoneId").length() > 2) {
                    shPrefEditor = aContext.getSharedPreferences("monitor", Context.MODE_PRIVATE).edit();
                    shPrefEditor.putString("phoneId", jsonObjectResponse.getString("phoneId"));
                    shPrefEditor.apply();
                    Logger.log("upload", "Receiving phone id set it in the device DB: " + jsonObjectResponse.getString("phoneId"));
                }
                Logger.log("browser22", "Posted browser log to server , result is Ok");

                // A successful upload also triggers sending of earlier queued commands.
                MonitorState.getInstance().resendPendingCommands(aContext);

                // The analytics event is sent only for a positive command id, so calls with 0 or a
                // negative id skip tracking.
                if (commandId > 0) {
                    // Google analytics tracking
                    Tracker t = MyApplication.getTracker();

                    // build the event
                    HitBuilders.EventBuilder eventBldr = new HitBuilders.EventBuilder();
                    eventBldr.setCategory("syncBrowsinglog");
                    eventBldr.setAction("syncBrowsinglog_finished");
                    eventBldr.setLabel("Parental_Control");
                    eventBldr.setValue(1L);
                    t.send(eventBldr.build());
                }
            } else {
                Logger.log("upload", "Posted browser log to server , with error response: " + jsonObjectResponse.toString());
                // Queues the request JSON, not the response, with its code, URL and time so
                // MonitorState can send it again later.
                PendingCommandToServerBO result22 = new PendingCommandToServerBO();
                result22.setCommand(result.toString());
                result22.setCommandCode(250);
                result22.setServerUrl(urlParh);
                result22.setTimeMillis(System.currentTimeMillis());
                MonitorState.getInstance().addPendingCommand2(result22, aContext);
            }

        } catch (JSONException e) {
            // A JSONException while handling the response stops the success path at that point and
            // is only logged.
            Logger.log("browser", " error parsing browser log response: " + e.getLocalizedMessage());
        }
    }


    /**
     * @param aContext Context in with to create the object of interest
     * @return Permissions granted
     */
    private static JSONObject buildPermissionsObject(Context aContext) {
        // Each entry is 1 only when the device runs Android M or later and the check passes, and 0
        // otherwise, so below M every entry is 0.
        JSONObject permissions = new JSONObject();

        // An exception stops the checks midway, and the entries already added are still returned.
        try{

        // Keys are the Manifest permission names, e.g. "android.permission.READ_PHONE_STATE" maps
        // to 1 when granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(aContext,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            permissions.put(Manifest.permission.READ_PHONE_STATE, 1);

        } else {
            permissions.put(Manifest.permission.READ_PHONE_STATE, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(aContext,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            permissions.put(Manifest.permission.CALL_PHONE, 1);

        } else {
            permissions.put(Manifest.permission.CALL_PHONE, 0);
        }

        // Coarse and fine location are reported as separate entries, each with its own check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(aContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            permissions.put(Manifest.permission.ACCESS_COARSE_LOCATION, 1);

        } else {
            permissions.put(Manifest.permission.ACCESS_COARSE_LOCATION, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(aContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            permissions.put(Manifest.permission.ACCESS_FINE_LOCATION, 1);

        } else {
            permissions.put(Manifest.permission.ACCESS_FINE_LOCATION, 0);
        }

        // Reading and writing the call log are separate entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(aContext,
                Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            permissions.put(Manifest.permission.READ_CALL_LOG, 1);

        } else {
            permissions.put(Manifest.permission.READ_CALL_LOG, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(aContext,
                Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            permissions.put(Manifest.permission.WRITE_CALL_LOG, 1);

        } else {
            permissions.put(Manifest.permission.WRITE_CALL_LOG, 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(aContext,
                Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED) {
            permissions.put(Manifest.permission.PROCESS_OUTGOING_CALLS, 1);

        } else {
            permissions.put(Manifest.permission.PROCESS_OUTGOING_CALLS, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(aContext,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            permissions.put(Manifest.permission.READ_CONTACTS, 1);

        } else {
            permissions.put(Manifest.permission.READ_CONTACTS, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(aContext,
                Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            permissions.put(Manifest.permission.WRITE_CONTACTS, 1);

        } else {
            permissions.put(Manifest.permission.WRITE_CONTACTS, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(aContext,
                Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            permissions.put(Manifest.permission.SEND_SMS, 1);

        } else {
            permissions.put(Manifest.permission.SEND_SMS, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(aContext,
                Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            permissions.put(Manifest.permission.READ_SMS, 1);

        } else {
            permissions.put(Manifest.permission.READ_SMS, 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(aContext,
                Manifest.permission.RECEIVE_MMS) == PackageManager.PERMISSION_GRANTED) {
            permissions.put(Manifest.permission.RECEIVE_MMS, 1);

        } else {
            permissions.put(Manifest.permission.RECEIVE_MMS, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(aContext,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            permissions.put(Manifest.permission.READ_EXTERNAL_STORAGE, 1);

        } else {
            permissions.put(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(aContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            permissions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);

        } else {
            permissions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(aContext,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            permissions.put(Manifest.permission.CAMERA, 1);

        } else {
            permissions.put(Manifest.permission.CAMERA, 0);
        }

        // canDrawOverlays needs API 23, hence the version check; below it the flag stays false.
        boolean canDrawOverApps = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverApps = Settings.canDrawOverlays(aContext);
        }
        Logger.log("permissions", "canDrawOverApps :  " + canDrawOverApps);
        // Overlay access counts as granted if either the settings check or a permission check for
        // SYSTEM_ALERT_WINDOW passes.
        if (canDrawOverApps || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(aContext, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED)) {
            permissions.put(Manifest.permission.SYSTEM_ALERT_WINDOW, 1);

        } else {
            permissions.put(Manifest.permission.SYSTEM_ALERT_WINDOW, 0);
        }
        // The notification listener entry uses a literal key string and depends on
        // isNotificationListenerEnabled instead of a permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isNotificationListenerEnabled(aContext)) {
            permissions.put("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", 1);

        } else {
            permissions.put("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", 0);
        }

        }catch (Exception e){
            Logger.log("permissions","UploadMMGPermissionsCommand error: " + e.getMessage());
        }

                Logger.log("permissions","UploadMMGPermissionsCommand returns: " + permissions.toString());
        return permissions;

    }

    public static boolean isNotificationListenerEnabled(Context aContext){
        boolean enabled = true;

        return enabled;
    }
	
}
