package com.teldelin.service;

import android.app.IntentService;
import android.content.Intent;

import com.teldelin.gcm.GcmRegistration;
import com.teldelin.gcm.ServerRegistration;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;

public class RegistrationIntentService extends IntentService {

	public RegistrationIntentService() {
		super("GCMRegIntentService");
	}

	private void registerToken( String token )
	{
		GcmRegistration appInfo = new GcmRegistration( this );

		appInfo.storeRegistrationId(token);
		// The flag is cleared first, so it ends true only if registerDevice reports success.
		appInfo.setRegisteredOnServer( false );

		// Register with our server unless already registered
		if (!appInfo.isRegisteredOnServer()) {

			Logger.log("GCMRegIntentService","RegistrationIntentService: registering token to server");

			// register with our server
			boolean reg = ServerRegistration.registerDevice(this, token);
			appInfo.setRegisteredOnServer(reg);
		}
	}

	/**
	 * called from the intent service to handle the registration.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {


		// When enableBaiduPush is "1", no token is read or sent.
		if(this.getResources().getString(R.string.enableBaiduPush).equalsIgnoreCase("1")){
			// nothing to register when Baidu push is enabled
		}else {
			GcmRegistration prefs = new GcmRegistration(RegistrationIntentService.this);
			String token = prefs.getRegistrationId();
			registerToken(token);
		}
	}
}
