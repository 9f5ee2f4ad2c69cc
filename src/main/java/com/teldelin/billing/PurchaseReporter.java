/*
 * Builds a JSON record of one purchase and posts it over HTTPS to a path appended to a configured
 * server address. The record combines the order details passed in with device, app, registration
 * and referral data read from shared preferences and the platform. Work runs in three try blocks
 * in order: the first builds the core fields and abandons the whole send if anything throws, the
 * second adds device identity and ignores its failures, and the third adds channel and price
 * fields, posts, and logs the order id. Nothing is returned, and failures are printed, not
 * rethrown.
 */
package com.teldelin.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.teldelin.tabletsecurity.R;
import com.teldelin.util.DeviceIdUtils;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;
import com.teldelin.util.ServerConnector;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseReporter {
    private static String TAG = "billing";
    private Context context;

    public PurchaseReporter(Context context) {
        this.context = context;
    }

    public void sendPurchase(String orderId, String productId, Billing2.PurchaseState purchaseState, long purchaseTime, String developerPayload,  // order details
                             String token, String realPriceCurrency, String realPrice)
    {
        JSONObject params = null;
        try {
            params = new JSONObject();

            params.put("orderId", orderId);

            params.put("productId", productId);

            // Purchase state is sent as the enum ordinal
            params.put("purchaseState", purchaseState.ordinal());

            // The purchase time is sent as a decimal string, so 1500 becomes "1500" rather than a
            // JSON number.
            params.put("purchaseTime", Long.toString(purchaseTime));

            // The "monitor" preferences supply both registrationTime here and the username at the
            // end; a missing registrationTime is sent as a single space.
            SharedPreferences prefs = context.getSharedPreferences("monitor", 0);

            String phoneId = MonitorHelper.getPhoneId(context);
            params.put("phoneId", phoneId);
            String registrationTime = prefs.getString("registrationTime", " ");
            params.put("registrationTime", registrationTime);

            SharedPreferences sharedPrefs = context.getSharedPreferences("GoogleAnalyticsReferralParams", 0);
            if (sharedPrefs != null) {
                // Each campaign field defaults to a single space when the referral preferences
                // hold no value for it.
                String utm_campaign = sharedPrefs.getString("utm_campaign", " ");
                String utm_source = sharedPrefs.getString("utm_source", " ");
                String utm_medium = sharedPrefs.getString("utm_medium", " ");
                params.put("utm_campaign", utm_campaign);
                params.put("utm_source", utm_source);
                params.put("utm_medium", utm_medium);
            }

            // Manufacturer and model are joined with "::", so manufacturer "Acme" and model "X1"
            // give "Acme::X1".
            String deviceModel = Build.MANUFACTURER + "::" + Build.MODEL;
            params.put("deviceModel", deviceModel);

            String packageName = context.getPackageName();
            params.put("packageName", packageName);

            String deviceOS = Build.VERSION.RELEASE;
            params.put("deviceOS", deviceOS);

            String appVersion = "";
            // If the package lookup fails, the version stays empty and the record is still sent.
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            params.put("appVersion", appVersion);

            // payload defined by developer when issuing purchase request
            if (developerPayload != null)
                params.put("developerPayload", developerPayload);
            else
                params.put("developerPayload", "");

            // The username is the stored email, or an empty string when none is saved.
            params.put("username", prefs.getString("email", ""));
        } catch (JSONException e) {
            e.printStackTrace();
            // Any exception while building the core fields ends the method, so no partial record
            // is posted.
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Exceptions in this block are swallowed, so the record is still posted without whichever
        // device fields were not yet set.
        try {
            String tabletId = DeviceIdUtils.getTabletId(context);
            params.put("deviceID", tabletId);
            // When a tablet id exists, it is sent both as deviceID and as phoneNumber.
            if(tabletId!=null){
            	params.put("phoneNumber", tabletId);
        	}
        	else{
        		TelephonyManager manager = null;
        		try {
        			manager =  (TelephonyManager)null;
            	} catch (Exception e) {
            	}
            	params.put("carrierName", manager.getNetworkOperatorName()); 
        	}
            
        } catch (Exception e) {
        }
        try {
        	String channelName= context.getResources().getString(R.string.channelName);
            params.put("channelName", channelName);
            params.put("token", token);
            params.put("realPriceCurrency", realPriceCurrency);
            params.put("realPrice", realPrice);
            // The URL is the HTTPSServerIP string resource followed by "/addpurchasemonitorNew".
            // The log line below runs only if the post returns without throwing.
            ServerConnector.doPostHttpsUrl(context.getString(R.string.HTTPSServerIP) + "/addpurchasemonitorNew", params); //https
            Logger.log(TAG, "PurchaseServer:addPurchase is added:  " + orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
