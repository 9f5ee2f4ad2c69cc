/*
 * Acts as the app's device admin receiver and offers static helpers that read or change camera and
 * keyguard policy for this admin component through DevicePolicyManager. The system's admin
 * callbacks drive the rest. Enabling stores a recent-apps blocking entry, uploads pending phone
 * settings and sends an analytics event. A disable request raises a deactivation flag when
 * lock-on-deactivation is configured. Completing the disable resets settings and sends a tamper
 * alert unless MonitorState marks the deactivation as authorized. Several of these steps share the
 * "monitor" SharedPreferences file, including the deactivation flag that a successful password
 * clears.
 */
package com.teldelin.broadcaster;

import android.annotation.TargetApi;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldelin.MyApplication;
import com.teldelin.activity.ActivityHelper;
import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.bo.PhoneAlertsBO;
import com.teldelin.command.PhoneAlertSender;
import com.teldelin.command.PhoneSettingCommand;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;

import logging.debug.DebugLog;

import org.json.JSONObject;

/**
 * Device admin receiver used for uninstall protection.
 *
 * When the device admin is disabled without authorization, a tamper alert is sent.
 */
public class DeviceAdminSample extends DeviceAdminReceiver {

	/**
	 * Tag passed to Logger for every log line in this class.
	 */
	private static final String TAG = DeviceAdminSample.class.getSimpleName();

	/**
	 * Shows a short toast. Used by onDisableRequested on Android 2.x and by onDisabled.
	 */
	void showToast(Context context, CharSequence msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * upload settings if needed
	 *
	 * @param context
	 * @param ignoreTimeElapsed
	 */
	private void uploadPhoneSettings(Context context, boolean ignoreTimeElapsed) {

		// The upload runs only when one of the two resource strings equals "1", ignoring case.
		// With both switched off the method does nothing.
		if (context.getResources().getString(R.string.uploadDeviceAttributesToServer).equalsIgnoreCase("1") || context.getResources().getString(R.string.uploadSettingChangesToServer).equalsIgnoreCase("1")) {
			boolean phoneSettingChangeToBeSent = false;
			SharedPreferences monitorpref = context.getSharedPreferences("monitor", 0);
			SharedPreferences.Editor monitorPrefEditor = monitorpref.edit();
			// Defaults to an empty string when no phoneId has been stored yet, and is passed on
			// unchanged.
			String phoneId = monitorpref.getString("phoneId", "");

			// The "phoneSettingChanged" preference gates the upload, so a call with no pending
			// change sends nothing. ignoreTimeElapsed only reaches updateServer.
			phoneSettingChangeToBeSent = monitorpref.getBoolean("phoneSettingChanged", false);
			if (phoneSettingChangeToBeSent) {
				Logger.log(TAG, "uploadSettings(): sending phone setting change command update to server: ");
				try {
					PhoneSettingCommand phoneSetting = new PhoneSettingCommand();
					// updateServer receives ActivityHelper's own changed flag, which is read
					// separately from the "phoneSettingChanged" preference.
					phoneSetting.updateServer(context, phoneId, ActivityHelper.isPhoneSettingChanged(context), ignoreTimeElapsed);
					/**
					 * once the phone settings were pushed, clear the changed flags
					 */
					ActivityHelper.setPhoneSettingChanged(context, false);
					// Both flags are cleared only after updateServer returns normally. If it
					// throws, the catch leaves them set, so the next call sends again.
					monitorPrefEditor.putBoolean("phoneSettingChanged", false);
					monitorPrefEditor.apply();
					Logger.log(TAG, "Sent phone setting to server.");
				} catch (Exception e) {
					Logger.log(TAG, "Error while sending phone setting setting setting to server: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Returns false until the key is first written. onDisableRequested sets it and
	 * onPasswordSucceeded clears it.
	 */
	static public boolean getDeactivationFlag(Context context) {

		SharedPreferences monitorpref = context.getSharedPreferences("monitor", 0);
		boolean flagValue = monitorpref.getBoolean("DEVICE_ADMIN_DEACTIVATE_EVENT_DETECTED", false);
		Logger.log(TAG, "getDeviceAdminDeactivationFlag: the falg is:  " + flagValue);
		return flagValue;
	}

	static public void setDeactivationFlag(Context context, boolean value) {
		SharedPreferences monitorpref = context.getSharedPreferences("monitor", 0);
		SharedPreferences.Editor pref = monitorpref.edit();
		pref.putBoolean("DEVICE_ADMIN_DEACTIVATE_EVENT_DETECTED", value);
		// commit writes to disk synchronously, so the flag is persisted before this method
		// returns, unlike the apply calls elsewhere in this class.
		pref.commit();
		Logger.log(TAG, "setDeviceAdminDeactivationFlag: set it to: " + value);
	}

	/**
	 * is camera disabled
	 *
	 * @param context
	 * @return
	 */
	static public boolean isCameraDisabled(Context context) {
		boolean cameraDisabled = false;
		// Each static helper builds the ComponentName of this receiver, because
		// DevicePolicyManager answers per admin component.
		DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName mDeviceAdmin = new ComponentName(context, DeviceAdminSample.class);
		if (mDPM != null) {
			// Reports the camera as not disabled when the policy service is missing or this admin
			// is inactive.
			if (mDPM.isAdminActive(mDeviceAdmin)) {
				cameraDisabled = mDPM.getCameraDisabled(mDeviceAdmin);
			}
		}
		return cameraDisabled;
	}

	/**
	 * isAdminActive
	 *
	 * @param context
	 * @return
	 */
	static public boolean isAdminActive(Context context) {
		boolean active = false;
		DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName mDeviceAdmin = new ComponentName(context, DeviceAdminSample.class);
		if (mDPM != null) {
			active = mDPM.isAdminActive(mDeviceAdmin);
		}
		return active;
	}

	/**
	 * disable camera
	 *
	 * @param context
	 * @return
	 */
	static public boolean disableCamera(Context context) {
		// Returns true only when the service exists, this admin is active and setCameraDisabled
		// did not throw. Every other path sets false.
		boolean success = true;
		DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName mDeviceAdmin = new ComponentName(context, DeviceAdminSample.class);
		if (mDPM != null) {
			if (mDPM.isAdminActive(mDeviceAdmin)) {
				try {
					mDPM.setCameraDisabled(mDeviceAdmin, true);
					DebugLog.info("camera successfully disabled");
				} catch (Exception e) {
					DebugLog.error("camera NOT disabled: %s", e.getLocalizedMessage());
					success = false;
				}
			} else {
				success = false;
			}
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * enable camera
	 *
	 * @param context
	 * @return
	 */
	static public boolean enableCamera(Context context) {
		// Same checks as disableCamera, but passes false to re-enable the camera.
		boolean success = true;
		DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName mDeviceAdmin = new ComponentName(context, DeviceAdminSample.class);
		if (mDPM != null) {
			if (mDPM.isAdminActive(mDeviceAdmin)) {
				try {
					mDPM.setCameraDisabled(mDeviceAdmin, false);
					DebugLog.info("camera successfully enabled");
				} catch (Exception e) {
					DebugLog.error("camera NOT enabled: %s", e.getLocalizedMessage());
					success = false;
				}
			} else {
				success = false;
			}
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * is the keyguard's features disabled by this admin
	 *
	 * @param context
	 * @return
	 */
	static public boolean isKeyguardDisabled(Context context) {
		DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName mDeviceAdmin = new ComponentName(context, DeviceAdminSample.class);
		// The && short-circuits, so an inactive admin yields false without a query. Any mask other
		// than KEYGUARD_DISABLE_FEATURES_NONE counts as disabled, even a single feature bit.
		return mDPM != null && mDPM.isAdminActive(mDeviceAdmin)
				&& mDPM.getKeyguardDisabledFeatures(mDeviceAdmin) != DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE;
	}

	/**
	 * disable or enable the keyguard's features
	 *
	 * @param context
	 * @param disabled
	 */
	static public void setKeyguardDisabled(Context context, boolean disabled) {
		DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName mDeviceAdmin = new ComponentName(context, DeviceAdminSample.class);
		if (mDPM != null && mDPM.isAdminActive(mDeviceAdmin)) {
			// All or nothing: either every keyguard feature is disabled or none is. When the admin
			// is inactive the call silently does nothing.
			mDPM.setKeyguardDisabledFeatures(mDeviceAdmin, disabled ? DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_ALL
					: DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE);
		}
	}

	/**
	 * Only logs the event and delegates to the base class. TargetApi limits lint checks and does
	 * not guard the call.
	 */
	@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onProfileProvisioningComplete(Context context, Intent intent) {
		DebugLog.info("onProfileProvisioningComplete");
		super.onProfileProvisioningComplete(context, intent);
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		Logger.log(TAG, "DeviceAdminSample is enabled");
		// Refreshes the shared list so the UI reflects the new admin state. The refresh is skipped
		// when no adapter is registered.
		if (MonitorState.getInstance().getListAdapter() != null) {
			MonitorState.getInstance().getListAdapter().notifyDataSetChanged();
		}

		ActivityHelper.resetActivityState(context);
		// Passes ignoreTimeElapsed as false, whereas onDisabled passes true.
		uploadPhoneSettings(context, false);

		/**
		 * block recent apps while uninstall protection is enabled
		 */

		AppControlSetting appSetting = new AppControlSetting();
		// The "com.teldelin.recentApps" entry is stored as always blocked, with timed and
		// limited blocking off.
		appSetting.setPackageName("com.teldelin.recentApps");
		appSetting.setEnabled(false);
		appSetting.setAlwaysBlocked(true);
		appSetting.setTimedBlocked(false);
		appSetting.setTimeLimited(false);

		MonitorDatabaseAdapter adapter = new MonitorDatabaseAdapter(context);
		adapter.open();
		adapter.upsertApp(appSetting);
		// noOp follows the write here, as it follows every adapter use in these receivers.
		adapter.noOp();

		// Get tracker.
		Tracker t = MyApplication.getTracker();
		// Build and send an Event.
		t.send(new HitBuilders.EventBuilder().setCategory("Settings").setAction("UPenabled").setLabel("Parental_Control").setValue(1).build());

		// Both MonitorState unblock flags are reset after the protection is enabled.
		MonitorState.setSettingsUnblocked(false);
		MonitorState.setRecentAppsUnblocked(false);
	}

	@Override
	public CharSequence onDisableRequested(final Context context, Intent intent) {

		final DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// When the device is not registered, the method returns a single space as the warning text
		// and skips logging, flags and analytics.
		if (!MonitorHelper.isRegistered(context)) {
			return " ";
		}

		Logger.log(TAG, "The device admin is requested to be  diasbled");
		String device = Build.MANUFACTURER.toUpperCase();
		String osVersion = Build.VERSION.RELEASE;

		Logger.log(TAG, "The OS version is: " + osVersion + " Device model is: " + device);
		// Android 2.x releases only get a toast. All other releases go through the flag and
		// tracking logic.
		if (osVersion.startsWith("2.")) {
			showToast(context, (CharSequence) context.getResources().getString(R.string.pleaseTurnOffUP));
		} else {

			ComponentName mDeviceAdmin = new ComponentName(context, DeviceAdminSample.class);

			SharedPreferences prefs = context.getSharedPreferences("monitor", 0);
			String kidPass = prefs.getString("adminPassword", "");

			if (kidPass != null) {
				if (kidPass.length() == 40) {
					kidPass.substring(0, 6);
				}
			}

			/**
			 * flag the tampering if DEVICE_ADMIN_LOCK_ON_DEACTIVATION is set to true
			 */
			boolean lockOnDeactivation = prefs.getBoolean("DEVICE_ADMIN_LOCK_ON_DEACTIVATION", false);
			// Only sets the deactivation flag and logs the message built here. The tamper alert
			// itself is sent from onDisabled.
			if (lockOnDeactivation) {
				setDeactivationFlag(context, true);
				String alertMessage = context.getResources().getString(R.string.mmgalert) + " " + context.getResources().getString(R.string.deviceAdminLockAlert);
				Logger.log(TAG, "The phone is locked due to tampering, alert sent: " + alertMessage);
				Tracker t = MyApplication.getTracker();
				t.send(new HitBuilders.EventBuilder().setCategory("DeviceAdminLock").setAction("lockActivated").setLabel("Parental_Control").setValue(1).build());
			}

			// "DeactivationRequested" is sent on every request. The "Unique" variant is sent once,
			// because the tracked state is set right after it goes out.
			Tracker t = MyApplication.getTracker();
			t.send(new HitBuilders.EventBuilder().setCategory("DeviceAdminLock").setAction("DeactivationRequested").setLabel("Parental_Control").setValue(1).build());
			if (!MonitorState.getInstance().isDeactivationRequestTracked(context)) {
				t.send(new HitBuilders.EventBuilder().setCategory("DeviceAdminLock").setAction("DeactivationRequestedUnique").setLabel("Parental_Control").setValue(1).build());
				MonitorState.getInstance().setDeactivationRequestTracked(context, true);
			}

		}

		// The returned text is what the system shows the user in the disable confirmation.
		return (osVersion.startsWith("2.")) ? context.getResources().getString(R.string.yourParentWillBeNotified) : context.getResources().getString(R.string.yourParentWillBeNotified);
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		showToast(context, (CharSequence) context.getResources().getString(R.string.uninstallProtectionDisabled));
		if (MonitorState.getInstance().getListAdapter() != null) {
			MonitorState.getInstance().getListAdapter().notifyDataSetChanged();
		}
		// The superlock setting in the "setting" preferences is turned off unless MonitorState
		// says it should be retained.
		if (!MonitorState.isSuperLockRetained()) {
			SharedPreferences kidSettings = context.getSharedPreferences("setting", 0);
			SharedPreferences.Editor myPeditor = kidSettings.edit();
			myPeditor.putBoolean("setting.superlock", false);
			myPeditor.apply();
		}
		// Writes the camera setting as true both as a monitor flag and as an activity setting.
		MonitorHelper.setMonitorFlag(context, "setting.camera", true);
		ActivityHelper.setSetting(context, "setting.camera", true);

		// Uploads with ignoreTimeElapsed true unless MonitorState asks for the upload to be
		// skipped.
		if (!MonitorState.isSettingsUploadSkipped()) {
			ActivityHelper.resetActivityState(context);
			uploadPhoneSettings(context, true);
		}
		// An unauthorized deactivation sends a tamper alert and an
		// "UnauthorizedDeactivationFinished" event. An authorized one sends neither.
		if (!MonitorState.isDeactivationAuthorized()) {
			String alertMessage = context.getResources().getString(R.string.mmgalert) + context.getResources().getString(R.string.deviceAdminLockAlert207);
			sendTamperAlert(context, alertMessage);

			Tracker t = MyApplication.getTracker();
			t.send(new HitBuilders.EventBuilder().setCategory("DeviceAdminLock").setAction("UnauthorizedDeactivationFinished").setLabel("Parental_Control").setValue(1).build());

		}

	}

	@Override
	public void onPasswordSucceeded(Context context, Intent intent) {
		Logger.log(TAG, " START :: onPasswordSucceeded()");

		// clear the tamper detection flag once the password succeeded
		if (getDeactivationFlag(context)) {
			Logger.log(TAG, " onPasswordSucceeded(): the tamper detection flag was set, so saveEntry it to false ");
			// Writes only when the flag is set, so a successful password does not trigger a
			// synchronous commit every time.
			setDeactivationFlag(context, false);
		}

		Logger.log(TAG, " END :: onPasswordSucceeded()");
	}

	/**
	 * send tamper alert
	 *
	 * @param context
	 * @param alertMessage
	 */
	private void sendTamperAlert(Context context, String alertMessage) {
		PhoneAlertsBO phoneAlertsBO = new PhoneAlertsBO();
		phoneAlertsBO.setAlertType(15);
		// The alert is stamped with the current wall-clock time and with MonitorState's view of
		// whether that time is accurate.
		phoneAlertsBO.setTime(System.currentTimeMillis());
		phoneAlertsBO.setTimeAccurate(MonitorState.getInstance().isTimeAccurate(context));

		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("user.info", Context.MODE_PRIVATE);
		String alias = prefs.getString("user.info.alias", "");

		StringBuilder message1 = new StringBuilder();

		// The alias needs at least two characters to be used. For example, "A" falls back to the
		// device model.
		if (alias != null && alias.length() > 1) {
			// We have the kid's name. Use it.
			message1.append(context.getResources().getString(R.string.deviceAdminAlertMessage1Name)).append(" ").append(alias);
		} else {
			// We don't have the kid's name. Use the device model.
			message1.append(context.getResources().getString(R.string.deviceAdminAlertMessage1Model)).append(" ").append(android.os.Build.MODEL);
		}

		String subject = context.getResources().getString(R.string.deviceAdminAlertSubjectTamper);

		// The payload carries the subject, both message parts and "sendEmail" as the string
		// "true". PhoneAlertSender then sends it.
		JSONObject Obj = new JSONObject();
		try {
			Obj.put("subject", subject);
			Obj.put("message1", message1);
			Obj.put("message2", alertMessage);
			Obj.put("sendEmail", "true");

		} catch (Exception ex) {

		}

		phoneAlertsBO.setContent(Obj);
		PhoneAlertSender mPhoneAlertSender = new PhoneAlertSender(context);
		mPhoneAlertSender.sendAlerts(phoneAlertsBO);
	}
}
