/*
 * Forwards push data messages to BroadCastReceiverBackendService and handles push-token refreshes.
 * Every data message triggers a "REQUEST_TYPE_CHECK_MAIN_SERVICE_STARTED" start request. When the
 * message also carries "commandReq", that value is decompressed with GzipUtils and sent in a
 * second request as "commandString". A new token is stored through GcmRegistration and marked as
 * not registered, and it is uploaded through RegistrationIntentService only once the "regScreen"
 * flag in the "monitor" preferences is set.
 */
package com.teldelin.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.teldelin.gcm.GcmRegistration;
import com.teldelin.util.GzipUtils;
import com.teldelin.util.Logger;

import logging.debug.DebugLog;

import java.util.Map;

/**
 * Receives push messages and token refreshes.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

	@Override
	public void onMessageReceived(RemoteMessage message) {

		// Messages with an empty data map, such as notification-only pushes, are ignored
		// completely.
		if (message.getData().size() > 0) {

			ComponentName comp = new ComponentName(getPackageName(), BroadCastReceiverBackendService.class.getName());

			Intent startServiceIntent = new Intent();
			startServiceIntent.setComponent(comp);
			// This request is sent for every data message, including ones without "commandReq".
			startServiceIntent.putExtra("request", "REQUEST_TYPE_CHECK_MAIN_SERVICE_STARTED");
			startService(startServiceIntent);

			final Map<String, String> msgMap = message.getData();
			if(msgMap != null && msgMap.containsKey("commandReq")  ){
				// Any exception from decompression or from starting the service is logged and the
				// command is dropped. Nothing is retried here.
				try {
					String commandString = msgMap.get("commandReq");

					Logger.log(TAG, "Received commandReq message:" + commandString + "\nlength:" + commandString.length());

					String newStr  = GzipUtils.decompress(commandString);

					Logger.log(TAG, "GCM message after descompression\t:" + newStr + " \nlength:" + newStr.length());

					ComponentName comp2 = new ComponentName(getPackageName(), BroadCastReceiverBackendService.class.getName());

					Intent startServiceIntent2 = new Intent().setComponent(comp2);
					startServiceIntent2.putExtra("request", "REQUEST_TYPE_PROCESS_SERVER_COMMAND");
					startServiceIntent2.putExtra("commandString", newStr);
					startService(startServiceIntent2);

					Logger.log(TAG, "Started BroadCastReceiverBackendService to process command");
				}catch(Exception e){
					Logger.log(TAG, "Error processing GCM message: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Called when the push token is refreshed.
	 */
	@Override
	public void onNewToken(String token) {

		DebugLog.log("Refreshed token received");

		// get the new one and Store it to Preference
		GcmRegistration prefs = new GcmRegistration(MyFirebaseMessagingService.this);
		// The registered flag is cleared before the new token is stored, so the old "registered"
		// state is not applied to a token the server has not yet seen.
		prefs.setRegisteredOnServer(false);
		prefs.storeRegistrationId(token);

		// tell our server about the change in registration id
		SharedPreferences settings = getSharedPreferences("monitor", Context.MODE_PRIVATE);
		// When "regScreen" is false the token is kept only locally. RegistrationIntentService
		// later reads it back through GcmRegistration.getRegistrationId.
		boolean isReg = settings.getBoolean("regScreen", false);
		// check to ensure we have been registered
		if (isReg) {
			DebugLog.log("App is registered so send new token to server");
			startService(new Intent(this, RegistrationIntentService.class));
		}
	}
}
