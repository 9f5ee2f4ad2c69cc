package com.teldelin.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.teldelin.command.SetTimeLockCommand;
import com.teldelin.command.UpdateAppControlCommand;
import com.teldelin.command.WebFilterCommand;
import com.teldelin.safebrowser.BrowserUtils;
import com.teldelin.tabletsecurity.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Helpers over the monitor's preferences and the device that the screens, commands and receivers share. */
public class MonitorHelper {

    private Context context;

    public MonitorHelper() {
    }

    public MonitorHelper(Context context) {
        this.context = context;
    }

    // Start-up and registration

    public static String getPhoneId(Context context) {
        return context.getSharedPreferences("monitor", 0).getString("phoneId", "");
    }

    /** Written true with regScreen when the server accepted the registration or login. */
    public static boolean isRegistered(Context context) {
        return context.getSharedPreferences("monitor", 0).getBoolean("appRegistered", false);
    }

    public static boolean isDeviceAdminActive(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(new ComponentName(context, "com.teldelin.broadcaster.DeviceAdminSample"));
    }

    public static void setUninstallProtectionShown(Context context, boolean shown) {
        setMonitorFlag(context, "uninstallProtectionShown", shown);
    }

    /** A flag of the "monitor" preferences. */
    public static void setMonitorFlag(Context context, String key, boolean value) {
        context.getSharedPreferences("monitor", 0).edit().putBoolean(key, value).apply();
    }

    /** Uploads the device's own time limits, app-control and web-filter settings, e.g. once a new account was made. */
    public static void uploadSettingChanges(Context context) throws JSONException {
        new SetTimeLockCommand().uploadTimeLimits2(context);
        startAttributeUpload(context);
        new WebFilterCommand().uploadLocalConfig(context);
    }

    /** A paid subscription, or a trial that has not expired (billing/billingStatus). */
    public static boolean hasActiveSubscription(Context context) {
        return BrowserUtils.hasSubscriptionOrTrial(context);
    }

    /** The base of a request to the server: the request code and who sends it. */
    public JSONObject buildRequestJson(String code) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("userID", context.getSharedPreferences("monitor", 0).getString("userID", ""));
        json.put("phoneId", getPhoneId(context));
        json.put("phoneNumber", DeviceIdUtils.getTabletId(context));
        return json;
    }

    public void handleNetworkError(Exception e) {
        Logger.log("network", "Request failed: " + e);
        Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
    }

    /** The trimmed, non-empty items of a comma-separated list. */
    public List<String> parseCommaList(String text) {
        List<String> items = new ArrayList<String>();
        if (text != null) {
            for (String item : text.split(",")) {
                if (item.trim().length() > 0) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    // Time limits and the lock

    /** Today at 00:00:00.000, local time. */
    public static java.util.Calendar startOfToday() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        return cal;
    }

    /** Whether either form of the number is one of the admin phones (adminphones.adminPhones). */
    public static boolean isAdminPhone(Context context, String number, String otherForm) {
        String adminPhones = context.getSharedPreferences("adminphones", 0).getString("adminPhones", "");
        for (String admin : new MonitorHelper().parseCommaList(adminPhones)) {
            if (android.telephony.PhoneNumberUtils.compare(admin, number) || android.telephony.PhoneNumberUtils.compare(admin, otherForm)) {
                return true;
            }
        }
        return false;
    }

    // App control and app groups

    /** Uploads the device's apps and their app control settings to the server, in the background. */
    public static void startAttributeUpload(Context context) {
        new UpdateAppControlCommand().uploadAppControl(context, 0L, getPhoneId(context));
    }

    // Enforcement

    /** Texts the admin phones (adminphones/adminPhones, comma-separated). */
    public static void sendSmsToAdmins(Context context, String text) {
        String numbers = context.getSharedPreferences("adminphones", 0).getString("adminPhones", "");
        for (String number : new MonitorHelper().parseCommaList(numbers)) {
            try {
                SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
            } catch (Exception e) {
                Logger.log("sms", "SMS to " + number + " not sent: " + e.getMessage());
            }
        }
    }

    // Safe browser

    /** An id for this device that stays the same across runs, made from its tablet id. */
    public static String generateDeviceUuid(Context context) {
        return java.util.UUID.nameUUIDFromBytes(String.valueOf(DeviceIdUtils.getTabletId(context)).getBytes()).toString();
    }

    /** The host of a URL given with or without its scheme: "http://a.b.com:80/x" and "a.b.com/x" give "a.b.com". */
    public static String getHost(String url) {
        String host = url.contains("://") ? url.substring(url.indexOf("://") + 3) : url;
        for (String end : new String[] {"/", "?", "#", ":"}) {
            if (host.contains(end)) {
                host = host.substring(0, host.indexOf(end));
            }
        }
        return host;
    }

    /** The name of a category of the web filter's category database, from its id ("12", or "12\n" as the server sends the last one). */
    public static String getWebCategoryName(Context context, String categoryId) {
        com.teldelin.activity.feature.webfilter.WebFilterCategoryStore store =
                com.teldelin.activity.feature.webfilter.WebFilterCategoryStore.getInstance(context);
        store.openReadable();
        String name = store.getById(Integer.parseInt(categoryId.trim())).getCategory();
        store.close();
        return name;
    }

    // Settings

    /**
     * The monthly subscription period that holds now, counted from the registration day: begin is its
     * first day, end the first day of the next one.
     */
    public static void computeSubscriptionPeriod(Context context, java.util.Calendar begin, java.util.Calendar end) {
        long registered = context.getSharedPreferences("monitor", 0).getLong("registrationTimeMillis", 0);
        begin.setTimeInMillis(registered > 0 ? registered : System.currentTimeMillis());
        end.setTimeInMillis(begin.getTimeInMillis());
        end.add(java.util.Calendar.MONTH, 1);
        while (end.getTimeInMillis() <= System.currentTimeMillis()) {
            begin.add(java.util.Calendar.MONTH, 1);
            end.add(java.util.Calendar.MONTH, 1);
        }
    }

    /** Switches mobile data as the web-browsing setting says; a device that refuses leaves it as it is. */
    public void setMobileDataEnabled(Boolean enabled, Context context) {
        try {
            ((android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(enabled);
        } catch (Exception e) {
            Logger.log("settings", "Mobile data not switched: " + e);
        }
    }

    // Other screens

    /** Marks a first-time step, named by its key in the monitor preferences, as done. */
    public void markFirstTimeDone(String key) {
        setMonitorFlag(context, key, true);
    }
}
