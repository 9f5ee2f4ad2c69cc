/*
 * Reports in-app purchases to an HTTPS server and asks it for the current purchase status. Each
 * request is a JSON object built from the caller's values plus shared context: device, package and
 * app-version data, the "email" and "registrationTime" entries from the "monitor" preferences, and
 * the install-referral (utm) values. The server base URL comes from the HTTPSServerIP string
 * resource. addPurchase posts and ignores the reply. billingCheck returns the reply, and when that
 * reply carries errorCode -3 it also restarts GcmRegistration. Neither method throws, because each
 * catches every exception internally.
 */
package com.teldelin.activity.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.teldelin.billing.Billing2;
import com.teldelin.gcm.GcmRegistration;
import com.teldelin.service.RegistrationIntentService;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.DeviceIdUtils;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;
import com.teldelin.util.ServerConnector;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class PurchaseServer {
    /**
     * Used for preferences, resources, the package manager and starting a service, so it must
     * remain usable for as long as this object makes calls.
     */
    private Context context;
    private static String TAG = "billing";

    public PurchaseServer(Context context) {
        this.context = context;
    }

    /**
     * Posts one purchase to "/addpurchasemonitorNew" and returns nothing, so callers cannot tell
     * whether the post succeeded.
     */
    public void addPurchase(String orderId, String productId,
                            Billing2.PurchaseState purchaseState, long purchaseTime, String developerPayload,
                            String token, String realPriceCurrency, String realPrice) {
        try {

            JSONObject postParameters = new JSONObject();
            postParameters.put("orderId", orderId);
            postParameters.put("productId", productId);
            // The enum's ordinal is sent rather than its name, so reordering
            // Billing2.PurchaseState constants changes the numbers the server receives.
            postParameters.put("purchaseState", purchaseState.ordinal());
            // Sent as a decimal string rather than a JSON number, for example 1500000000000
            // becomes "1500000000000".
            postParameters.put("purchaseTime", Long.toString(purchaseTime));

            String phoneId = MonitorHelper.getPhoneId(context);

            postParameters.put("phoneId", phoneId);
            SharedPreferences preferences = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
            // When no registration time was ever saved, the fallback is a single space, not an
            // empty string; the utm values below use the same fallback.
            String regTime = preferences.getString("registrationTime", " ");
            postParameters.put("registrationTime", regTime);
            // register install campaign and source
            SharedPreferences utmPrefs = context.getSharedPreferences("GoogleAnalyticsReferralParams", Context.MODE_PRIVATE);
            if (utmPrefs != null) {
                String utmCampaign = utmPrefs.getString("utm_campaign", " ");
                String utmsource = utmPrefs.getString("utm_source", " ");
                String utmMedium = utmPrefs.getString("utm_medium", " ");
                postParameters.put("utm_campaign", utmCampaign);
                postParameters.put("utm_source", utmsource);
                postParameters.put("utm_medium", utmMedium);
            }
            // add Device Model & name
            postParameters.put("deviceModel", Build.MANUFACTURER + "::" + Build.MODEL);
            postParameters.put("packageName", context.getPackageName());
            // Device Version
            postParameters.put("deviceOS", Build.VERSION.RELEASE);

            // Stays "" if the package lookup fails, so the key is still sent.
            String appVersion = "";

            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            postParameters.put("appVersion", appVersion);
            // org.json's put removes a key when given null, so a null payload is replaced by "" to
            // keep the developerPayload key in the request.
            if (developerPayload != null)
                postParameters.put("developerPayload", developerPayload);
            else
                postParameters.put("developerPayload", "");
            SharedPreferences monitorPrefs = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
            String userName = monitorPrefs.getString("email", "");
            postParameters.put("username", userName);
            String deviceId = DeviceIdUtils.getTabletId(context);
            postParameters.put("deviceID", deviceId);
            // The same tablet id fills both deviceID and phoneNumber, and carrierName is always
            // empty.
            postParameters.put("phoneNumber", deviceId);
            postParameters.put("carrierName", "");
            postParameters.put("channelName", context.getResources().getString(R.string.channelName));
            // These three values are put as given, so a null token, currency or price drops that
            // key from the request instead of sending it empty.
            postParameters.put("token", token);
            postParameters.put("realPriceCurrency", realPriceCurrency);
            postParameters.put("realPrice", realPrice);

            String url = context.getString(R.string.HTTPSServerIP) + "/addpurchasemonitorNew";
            // The reply is discarded, and if this call throws, the log line below is skipped.
            ServerConnector.doPostHttpsUrl(url, postParameters);
            // the purchase token is kept out of the log
            JSONObject loggedParameters = new JSONObject(postParameters.toString());
            loggedParameters.remove("token");
            Logger.log(TAG, "PurchaseServer:addPurchase is added:  " + loggedParameters.toString());

        } catch (Exception ignoredException) {
        }
    }

    /**
     * Returns whatever ServerConnector.doPostHttpsUrl returns for the status request, or null if
     * any step before or during the post throws.
     */
    public JSONObject billingCheck() {
        JSONObject result = null;
        try {
            SharedPreferences monitorPrefs = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
            String userName = monitorPrefs.getString("email", "");

            JSONObject check = new JSONObject();
            check.put("username", userName);
            // The trial-day count is sent as the resource string, not as a number.
            check.put("trialdays", context.getResources().getString(R.string.appTrialDays));
            String deviceId = DeviceIdUtils.getTabletId(context);
            check.put("deviceID", deviceId);
            check.put("phoneNumber", deviceId);

            check.put("carrierName", "");
            check.put("deviceModel", Build.MANUFACTURER + "::" + Build.MODEL);
            check.put("packageName", context.getPackageName());
            check.put("deviceOS", Build.VERSION.RELEASE);

            String appVersion = "";
            // Both version fields keep these defaults ("" and 0) if the package lookup fails.
            Integer appCode = 0;
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                appCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            check.put("version", appVersion);
            check.put("appCode", appCode);
            SharedPreferences preferences = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
            String regTime = preferences.getString("registrationTime", " ");
            check.put("registrationTime", regTime);
            // register install campaign and source
            SharedPreferences utmPrefs = context.getSharedPreferences("GoogleAnalyticsReferralParams", Context.MODE_PRIVATE);
            if (utmPrefs != null) {
                String utmCampaign = utmPrefs.getString("utm_campaign", " ");
                String utmsource = utmPrefs.getString("utm_source", " ");
                String utmMedium = utmPrefs.getString("utm_medium", " ");
                check.put("utm_campaign", utmCampaign);
                check.put("utm_source", utmsource);
                check.put("utm_medium", utmMedium);
            }
            check.put("channelName", context.getResources().getString(R.string.channelName));
            String phoneId = MonitorHelper.getPhoneId(context);
            check.put("phoneId", phoneId);
            // The full request is logged before it is sent; unlike addPurchase it carries no
            // purchase token.
            Logger.log(TAG, "PurchaseServer: billingCheck:  " + check.toString());

            String channelName = context.getResources().getString(R.string.channelName);
            String purchaseStatusUrl = "/checkPurchaseStatus";
            // The comparison ignores case, and only this one channel name switches to the
            // alternative endpoint.
            if (channelName.equalsIgnoreCase("Mobily")) {
                purchaseStatusUrl = "/mobilyCheckPurchaseStatus";
            }
            String url = context.getString(R.string.HTTPSServerIP) + purchaseStatusUrl;


            result = ServerConnector.doPostHttpsUrl(url, check);
            // The has() check keeps getInt from throwing when the key is absent. If errorCode is
            // present but not numeric, getInt throws, but result is already assigned, so the reply
            // is still returned after the catch.
            if (result != null && result.has("errorCode") && result.getInt("errorCode") == -3) {
                // gcm error code
                GcmRegistration gcmRegistration = new GcmRegistration(context);
                // The registered-on-server flag is cleared before RegistrationIntentService
                // starts, so the service runs with the flag already false.
                gcmRegistration.setRegisteredOnServer(false);
                Intent intent = new Intent(context, RegistrationIntentService.class);
                context.startService(intent);
                Logger.log("gcmerror", "GCM error code received, started new gcm registration service");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
