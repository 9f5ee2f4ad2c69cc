package com.teldelin.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.teldelin.command.Command;
import com.teldelin.command.CommandFactoryImpl;
import com.teldelin.command.UpdateAppControlCommand;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;
import com.teldelin.util.ServerConnector;
import com.teldelin.util.UpgradeHelper;

import org.json.JSONObject;

/** Runs the app's background requests, one per start; the extra "request" names the request. */
public class BroadCastReceiverBackendService extends IntentService {

	private static final String TAG = "BroadCastReceiverBackendService";

	public BroadCastReceiverBackendService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String request = intent == null ? null : intent.getStringExtra("request");
		Logger.log(TAG, "request: " + request);
		try {
			if ("REQUEST_TYPE_RETRIEVE_AD_ID".equals(request)) {
				retrieveAdId();
			} else if ("REQUEST_TYPE_FORGOTTEN_PASSWORD".equals(request)) {
				sendForgottenPassword();
			} else if ("REQUEST_TYPE_MMUGARDIAN_UPGRADE".equals(request)) {
				try {
					sendAppVersion();
				} finally {
					WakefulBroadcastReceiver.completeWakefulIntent(intent);
				}
			} else if ("REQUEST_TYPE_PROCESS_SERVER_COMMAND".equals(request)) {
				processServerCommand(intent.getStringExtra("commandString"));
			} else if ("REQUEST_TYPE_CHECK_MAIN_SERVICE_STARTED".equals(request)) {
				if (!MonitorState.getInstance().isActive()) {
					Intent monitor = new Intent(this, MonitorService.class);
					monitor.putExtra("MONITOR_SERVICE_TYPE_KEY", "MONITOR_SERVICE_TYPE_INITIALIZATION");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundService(monitor);
					} else {
						startService(monitor);
					}
				}
			} else if ("REQUEST_TYPE_UPDATE_APP_CONTROL".equals(request)) {
				new UpdateAppControlCommand().uploadAppControl(this, intent.getLongExtra("commandId", 0), MonitorHelper.getPhoneId(this));
			}
		} catch (Exception e) {
			Logger.log(TAG, "request " + request + " failed: " + e);
		}
	}

	private void retrieveAdId() throws Exception {
		AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
		if (info != null && info.getId() != null) {
			getSharedPreferences("monitor", 0).edit().putString("AD_ID_PREFS_KEY", info.getId()).apply();
		}
	}

	/** The address typed in the forgotten-password dialog was stored as "email". */
	private void sendForgottenPassword() throws Exception {
		JSONObject json = new JSONObject();
		json.put("email", getSharedPreferences("monitor", 0).getString("email", ""));
		JSONObject response = ServerConnector.doPost2("/rest/forgotpassword", json, this);
		Logger.log(TAG, "forgotten password: " + response);
	}

	private void sendAppVersion() throws Exception {
		PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
		JSONObject json = new JSONObject();
		json.put("phoneId", MonitorHelper.getPhoneId(this));
		json.put("appCode", info.versionCode);
		json.put("version", info.versionName);
		JSONObject response = ServerConnector.doPost2("/rest/appversion", json, this);
		if ("0".equals(response.optString("responseCode"))) {
			UpgradeHelper.setLastUpdatedAppVersion(this, info.versionCode);
		}
	}

	/** A command pushed by the server, run as the poll runs it. */
	private void processServerCommand(String commandString) throws Exception {
		JSONObject json = new JSONObject(commandString);
		Command command = CommandFactoryImpl.getInstance().getCommand(this, json.getInt("commandCode"));
		if (command != null) {
			command.execute(json, this);
		} else {
			Logger.log(TAG, " Message :: " + json.optString("description"));
		}
	}

	/** A newer version of the app was downloaded but not installed: the user is asked to update. */
	public static void askUserToUpdateApp2(Context context) {
		Intent update = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		PendingIntent pending = PendingIntent.getActivity(context, 0, update, PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "mmg_notification_normal")
				.setSmallIcon(R.drawable.ic_dialog_alert_holo_light)
				.setContentTitle(context.getString(R.string.update))
				.setContentIntent(pending)
				.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(1001, builder.build());
	}
}
