package com.teldelin.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.teldelin.service.RegistrationIntentService;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;

/**
 * Managing Google Cloud Messaging.
 */
public class GcmRegistration {


    /**
     * Context used for preferences and for starting the registration service.
     */

    private Context context;

    /**
     *  constructor.
     *
     * @param context
     */
    public GcmRegistration(Context context) {

        // The same context serves the preference reads and writes and the service start for the
        // life of this object.
        this.context = context;
    }

    /**
     * Makes sure we have already registered with Google.
     */
    private void ensureRegistered() {

        // Get the registration ID.
        String registrationId = getRegistrationId();
        // getRegistrationId returns "" rather than null when nothing is stored, so an empty result
        // is the only "not registered" case here.
        if (registrationId.equals("")) {

        	// Kick off the intent service to obtain a registration ID.
            Intent intent = new Intent(context, RegistrationIntentService.class);
            // This only starts the service and returns; the ID arrives later through the service,
            // not through this call.
            context.startService(intent);
            Logger.log("gcm","!Rigistration ID is empty so just registered over GCMRegistrar ");
            
        }
        
        else {
               
            // Store the ID again if it differs from the stored one.
            if (!registrationId.equalsIgnoreCase(getRegistrationId())) {
                storeRegistrationId(registrationId);
            }


            // If the registration ID has not been sent to the server yet,
            // kick off the service to send it again.
            if (!isRegisteredOnServer()) {
                // The server flag is kept apart from the local ID, so an ID stored locally but
                // never accepted by the server is sent again here.
                Intent intent = new Intent(context, RegistrationIntentService.class);
                context.startService(intent);
            }
        }
    }


    
   /**

     * Performs registration of the Gcm device for push notifications
     * asynchronously, unless Baidu push is enabled.
     */
    public void registerInBackground2() {
        // GCM device registration is done in a new thread because it may lead
        // to synchronous network access

    	  new Thread() {
				@Override
				public void run() {
					Logger.log("gcm", "Entering registerInBackground() with new thread approach");
					// Registration is skipped when the enableBaiduPush resource is "1" (any case);
					// every other value goes through GCM.
					if (!context.getResources().getString(R.string.enableBaiduPush).equalsIgnoreCase("1")) {
						ensureRegistered();
					}
				}
			}.start();
    }


	    
    
    /**
     * Marks whether this device is registered on the server.
     *
     * @param out
     *            <code>true</code> if registered, <code>false</code> otherwise.
     */
    public void setRegisteredOnServer(boolean out) {
        // All GCM state lives in the "monitor" preferences file (mode 0 is MODE_PRIVATE); the
        // setter and getter must agree on file and key.
        final SharedPreferences prefs = context.getSharedPreferences("monitor", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("GCM_registered_on_server", out);
        // apply() writes to disk in the background, but isRegisteredOnServer in the same process
        // sees the new value at once.
        editor.apply();
    }
    
    
    /**
     * Gets whether this device is registered on the server.
     *
     * @return <code>true</code> if registered, <code>false</code> otherwise.
     */
    public boolean isRegisteredOnServer() {
        return context.getSharedPreferences("monitor", 0).getBoolean("GCM_registered_on_server", false);
    }

    
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId
     *            registration ID
     */
    public void storeRegistrationId(String regId) {
        final SharedPreferences prefs = context.getSharedPreferences("monitor", 0);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GCM_registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.putLong("onServerExpirationTimeMs",

        		 System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 365));
        editor.apply();
        Logger.log("gcm","GCM ID stored locally: " + regId);
    }

    /**
     * Gets the stored registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public String getRegistrationId() {
        final SharedPreferences prefs = context.getSharedPreferences("monitor", 0);
        String registrationId = prefs.getString("GCM_registration_id", "");
        // A missing key and a stored empty string both give "".
        if (registrationId.length() == 0) {

            return "";
        }
        return registrationId;
    }

    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is treated as unrecoverable: the checked exception becomes
            // unchecked and propagates out of storeRegistrationId.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    
}
