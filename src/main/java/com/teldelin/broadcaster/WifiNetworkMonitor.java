package com.teldelin.broadcaster;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.teldelin.gcm.GcmRegistration;
import com.teldelin.service.BroadCastReceiverBackendService;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;

/**
 * Receiver for broadcasts carrying WifiManager.EXTRA_NETWORK_INFO. Every broadcast reapplies the
 * browsing setting, and a connected network also triggers a GCM registration check.
 */
public class WifiNetworkMonitor extends BroadcastReceiver
{
	private Context context;
	
	/**
	 * A missing preference reads as true, so browsing counts as allowed until the setting is
	 * written. Mode 0 is MODE_PRIVATE.
	 */
	private Boolean readBooleanSetting(String settingName, String parameterName) {
		
		SharedPreferences mSharedPreferences = context.getSharedPreferences(settingName, 0);
		Boolean value = mSharedPreferences.getBoolean(parameterName, true); 

		return value;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		
		// intent for the main service; it is built but not started here
		ComponentName comp = new ComponentName(context.getPackageName(), BroadCastReceiverBackendService.class.getName());
		 Intent newIntent = new Intent();
		 newIntent.setComponent(comp);
		 newIntent.putExtra("request", "REQUEST_TYPE_CHECK_MAIN_SERVICE_STARTED");

		// Must be assigned before enforceBrowsingRestriction, which reads this field.
		this.context = context;
		// if web browsing is not allowed, mobile data is turned off immediately
		enforceBrowsingRestriction();

		Logger.log("WifiNetworkMonitor", "WifiNetworkMonitor: the intent " + intent.getAction());

		// Null when the broadcast has no network info extra; then only the browsing check has run.
		final NetworkInfo extras = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (extras != null)
		{
			
			// check whether connected or not
			if (extras.isConnected())
			{
				Logger.log("WifiNetworkMonitor","It is connected with internet so, check GCK status");

				
				SharedPreferences mPrefs = context.getApplicationContext().getSharedPreferences("monitor", 0);
				boolean isRegistered = mPrefs.getBoolean("appRegistered", false);
				long registerTime = mPrefs.getLong("regDate", 0l);
				
				// A stored registration date counts as registered even when the appRegistered flag
				// is false.
				if (registerTime > 0)
					isRegistered = true;
				
				GcmRegistration gcmReg = new GcmRegistration(context.getApplicationContext());

				
				// GCM registration is attempted only for an app that is itself registered.
				if (!gcmReg.isRegisteredOnServer() && isRegistered) {
					
					Logger.log("WifiNetworkMonitor","GCM is Not Registered, so do that");

					gcmReg.registerInBackground2();
				} else {
					
					Logger.log("WifiNetworkMonitor","GCM is Already Registered");

				}
			}
		}
		
	}


	private void enforceBrowsingRestriction()
	{
		Boolean browsingSetting = readBooleanSetting("setting", "setting.web_browsing");

	
		// Mobile data is only ever switched off here, never back on.
		if (!browsingSetting) {
					
			MonitorHelper mHelper = new MonitorHelper();
			mHelper.setMobileDataEnabled(browsingSetting, context);
			
		}
		
		
	}
	
	

}
