/*
 * Locks and unlocks the device through the Context given at construction. Locking brings
 * LockActivity to the front unless LockActivity, PanicActivity or UnlockActivity is already on
 * top. It then records the lock in MonitorState, optionally silences audio, and for a device-owner
 * app suspends blocked apps. Unlocking clears the lock state, broadcasts "my.action" with an
 * unlock flag, restores the ringer mode and asks LockScreenService to stop. The ringer mode stored
 * under "ringerModeBeforeLastLock" in the "monitor" preferences is written by a lock and read by
 * the next unlock.
 */
package com.teldelin.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.teldelin.activity.LockActivity;
import com.teldelin.service.LockScreenService;
import com.teldelin.service.MonitorState;

import java.util.List;

public class PhoneLockHelper {

	private Context context;

	public PhoneLockHelper(Context context) {
		this.context = context;
	}

	/**
	 * Passes 0 as the lock end time, which reaches LockActivity as the
	 * "com.teldelin.childapp.lockEndTime" extra.
	 */
	public void lockPhone2() {
		lockPhoneUntil(0);
	}

	public void unlockPhone2() {
		Logger.log("LockActivity", " START :: unlockPhone()");
		// The lock state is cleared first, so the next lock reads wasLocked as false and saves the
		// current ringer mode again.
		MonitorState.getInstance().setLockState(context, false);

		Intent i = new Intent("my.action");
		i.putExtra("unlockPhone", true);
		context.sendBroadcast(i);
		SharedPreferences prefs = context.getSharedPreferences(
				"monitor", 0);
		boolean isSilentModeChecked = prefs.getBoolean(
				"silentModeCheckBox", false);
		/*
		 * set ringer to previous state
		 */
		if (isSilentModeChecked) {
			AudioManager audio = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);

			Logger.log("PhoneLockHelper", "UNlockPhone(), ringer mode  before the lock was " + audio.getRingerMode());

			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			// Below API 23 the calls are made without a check; from 23 on, only when
			// MODIFY_AUDIO_SETTINGS is granted. Any exception from AudioManager is swallowed, so
			// the unlock still goes on to stop the lock screen service.
			if (currentapiVersion < 23
					|| (currentapiVersion >= 23 && (ContextCompat
							.checkSelfPermission(context,
									Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED))) {
				try {
					audio.setStreamMute(AudioManager.STREAM_RING, false);
					audio.setStreamMute(AudioManager.STREAM_SYSTEM, false);
					audio.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
					audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
					// Falls back to RINGER_MODE_NORMAL when no mode was saved; that constant is 2,
					// the same default the log line below uses.
					audio.setRingerMode(prefs.getInt(
							"ringerModeBeforeLastLock",
							AudioManager.RINGER_MODE_NORMAL));
				} catch (Exception e) {
				}
			}
			Logger.log("PhoneLockHelper", "UNlockPhone(), ringer mode is set to :" + prefs.getInt(
							"ringerModeBeforeLastLock", 2));
		}

		Intent LSIntent = new Intent(context, LockScreenService.class);
		LSIntent.putExtra("LAUNCHER_MODE_KEY", "LAUNCHER_MODE_STOP");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startService(LSIntent);
		} else {
			context.startService(LSIntent);
		}
		Logger.log("PhoneLockHelper", " END :: unlockPhone()");
	}

	/**
	 * lockEndTime is passed unchanged to LockActivity. The state and audio steps after the launch
	 * check run even when no activity is launched.
	 */
	public void lockPhoneUntil(long lockEndTime) {
		Logger.log("PhoneLockHelper", " START :: lockPhone()");
		// Launch LockActivity
		// This is the code that checks whether topmost activity is lock
		// activity
		boolean topIsLock = false;

		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName cn = null;
		// From Android L, getRunningTasks is limited to the caller's own tasks plus a few
		// non-sensitive ones such as home, so the check mostly sees this app's activities.
		List<ActivityManager.RunningTaskInfo> taskInfo = activityManager
				.getRunningTasks(1);
		if (taskInfo.size() > 0) {
			cn = taskInfo.get(0).topActivity;
		}


		if ((cn != null) && (cn.getClassName().equalsIgnoreCase(
				"com.teldelin.activity.LockActivity"))) {
			topIsLock = true;
		}

		if (topIsLock) {
			Logger.log("lock", " The lock screen is already foreground, so NOT launching lock");
		} else {

			if((cn != null) && (cn.getClassName().equalsIgnoreCase("com.teldelin.activity.PanicActivity"))) {
				Logger.log("lock", " The lock screen is already foreground, so NOT launching lock");
			}
			else {

				if ((cn != null) && (cn.getClassName().equalsIgnoreCase("com.teldelin.activity.UnlockActivity"))) {
					Logger.log("lock", " The lock screen is already foreground, so NOT launching lock");
				} else {
					Intent i = new Intent(context, LockActivity.class);
					i.putExtra("com.teldelin.childapp.lockEndTime", lockEndTime);
					// FLAG_ACTIVITY_NEW_TASK is needed because the context may be a service or
					// application context rather than an activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			}
		}

		// Example: with the ringer at normal, a first lock saves 2 and silences the device. A
		// second lock skips the save, and unlock then restores 2 rather than silent.
		boolean wasLocked = MonitorState.getInstance().getLockState(context);
		MonitorState.getInstance().setLockState(context, true);

		/*
		 * If Sound mode should be silent while locked, change ringer mode
		 */
		SharedPreferences prefs = context.getSharedPreferences(
				"monitor", 0);
		boolean isSilentModeChecked = prefs.getBoolean(
				"silentModeCheckBox", false);

		if (isSilentModeChecked) {
			// While MonitorState reports an alert as sent, neither the ringer save nor the
			// silencing happens.
			if (!MonitorState.getInstance().isAlertSent()) {

				// The current ringer mode is saved before silencing; saving it afterwards would
				// record silent, and unlock would then restore silent. It is saved even when the
				// permission check below fails, and kept while an earlier lock has not been unlocked
				// yet.
				SharedPreferences.Editor editor = prefs.edit();
				AudioManager audio = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);
				if (!wasLocked) {
					editor.putInt("ringerModeBeforeLastLock",
							audio.getRingerMode());
					editor.apply();
				}

				int currentapiVersion = android.os.Build.VERSION.SDK_INT;
				if (currentapiVersion < 23
						|| (currentapiVersion >= 23 && (ContextCompat
								.checkSelfPermission(context,
										Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED))) {
					try {
						// The ringer is set to silent before the streams are muted; unlock
						// reverses this by unmuting first and then restoring the saved mode.
						audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						audio.setStreamMute(AudioManager.STREAM_RING,
								true);
						audio.setStreamMute(AudioManager.STREAM_SYSTEM, true);
						audio.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
						audio.setStreamMute(AudioManager.STREAM_MUSIC, true);
					} catch (Exception e) {
					}
					Logger.log("PhoneLockHelper", "lockPhone(), ringer mode is set to silent");
				}
			}
		}

		// Runs on every lock call, whether or not the lock screen was launched above.
		if (MonitorState.isDeviceOwnerApp(context)) {
			MonitorState.suspendBlockedApps(context);
		}

		Logger.log("PhoneLockHelper", " END :: lockPhone()");
	}

}
