package com.teldelin.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.teldelin.tabletsecurity.R;
import com.teldelin.util.AppLauncher;
import com.teldelin.util.Logger;

/** The monitor: a foreground service, started at registration with MONITOR_SERVICE_TYPE_KEY. */
public class MonitorService extends Service {

	private static final int NOTIFICATION_ID = 98;

	// Commands
	private android.os.HandlerThread commandThread;
	private java.util.Timer commandTimer;
	private com.teldelin.broadcaster.WifiNetworkMonitor networkMonitor;

	@Override
	public void onCreate() {
		super.onCreate();
		// Time limits and the lock: LOCK_UNLOCK_MODIFY is sent to registered receivers only, and the lock alarms'
		// implicit broadcasts reach no manifest receiver
		registerLockReceiver(new com.teldelin.broadcaster.LockUnlockBCReceiver(), "com.teldelin.childapp.intent.LOCK_UNLOCK_MODIFY");
		registerLockReceiver(new com.teldelin.broadcaster.StartLockAlarmBR(), "com.teldelin.childapp.intent.START_LOCK_ALARAM");
		registerLockReceiver(new com.teldelin.broadcaster.EndLockAlarmBR(), "com.teldelin.childapp.intent.END_LOCK_ALARAM");
		MonitorState.getInstance().setActive(true);

		// Enforcement: the receivers the app sends to at run time, the alarms and the first app check
		FeatureMonitorService.startMonitoring(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLauncher.createNotificationChannel(this);
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "mmg_notification_normal")
				.setSmallIcon(R.drawable.ic_dialog_alert_holo_light)
				.setContentTitle(getString(R.string.app_name))
				.setOngoing(true)
				.build());
		String type = intent == null ? null : intent.getStringExtra("MONITOR_SERVICE_TYPE_KEY");
		Logger.log("MonitorService", "started: " + type);
		// Commands: each start fetches the server's queued commands on a thread of their own (the poller's
		// Handler runs its network calls on the thread that made it); once for the monitor's life, the
		// uploads are scheduled and network changes watched (their broadcast reaches no manifest receiver)
		if (commandThread == null) {
			commandThread = new android.os.HandlerThread("Commands");
			commandThread.start();
			commandTimer = new java.util.Timer("Uploads", true);
			commandTimer.schedule(new java.util.TimerTask() {
				@Override
				public void run() {
					com.teldelin.command.BrowserLogUploader.uploadBrowserLog(MonitorService.this, 0);
				}
			}, 0, android.app.AlarmManager.INTERVAL_DAY);
			commandTimer.schedule(new com.teldelin.upload.BrowserLogUploadTask(this), 0, android.app.AlarmManager.INTERVAL_FIFTEEN_MINUTES);
			networkMonitor = new com.teldelin.broadcaster.WifiNetworkMonitor();
			registerReceiver(networkMonitor, new android.content.IntentFilter(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION));
		}
		new android.os.Handler(commandThread.getLooper()).post(new Runnable() {
			@Override
			public void run() {
				new com.teldelin.broadcaster.CommandPoller().start(MonitorService.this);
			}
		});
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Time limits and the lock
		for (android.content.BroadcastReceiver receiver : lockReceivers) {
			unregisterReceiver(receiver);
		}
		MonitorState.getInstance().setActive(false);
		// Commands
		if (commandThread != null) {
			unregisterReceiver(networkMonitor);
			commandTimer.cancel();
			commandThread.quit();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// Time limits and the lock

	private final java.util.List<android.content.BroadcastReceiver> lockReceivers = new java.util.ArrayList<android.content.BroadcastReceiver>();

	private void registerLockReceiver(android.content.BroadcastReceiver receiver, String action) {
		com.teldelin.broadcaster.feature.TimeRestControllerBR.registerForAction(this, receiver, action);
		lockReceivers.add(receiver);
	}
}
