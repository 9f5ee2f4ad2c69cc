package com.teldelin.activity;

import android.app.AlertDialog;
import android.content.Context;

import com.teldelin.tabletsecurity.R;

/** Flags of the settings screens that the commands, receivers and uploads share. */
public class ActivityHelper {

	// Start-up and registration

	/** The phone settings changed and are to be uploaded ("monitor" phoneSettingChanged). */
	public static boolean isPhoneSettingChanged(Context context) {
		return context.getSharedPreferences("monitor", 0).getBoolean("phoneSettingChanged", false);
	}

	public static void setPhoneSettingChanged(Context context, boolean changed) {
		context.getSharedPreferences("monitor", 0).edit().putBoolean("phoneSettingChanged", changed).apply();
	}

	/** Marks the phone settings as changed, so that the next upload sends them. */
	public static void resetActivityState(Context context) {
		setPhoneSettingChanged(context, true);
	}

	/** The email is part of the phone settings. */
	public static void onEmailSet(Context context) {
		setPhoneSettingChanged(context, true);
	}

	/** The admin password changed and goes with the next phone-settings upload. */
	public static boolean isAdminLocked(Context context) {
		return context.getSharedPreferences("monitor", 0).getBoolean("adminLocked", false);
	}

	public static void setAdminLocked(Context context, boolean locked) {
		context.getSharedPreferences("monitor", 0).edit().putBoolean("adminLocked", locked).apply();
	}

	/** A flag of the "setting" preferences (e.g. setting.camera). */
	public static void setFlag(Context context, String key, boolean value) {
		context.getSharedPreferences("setting", 0).edit().putBoolean(key, value).apply();
	}

	public static void setSetting(Context context, String key, boolean value) {
		setFlag(context, key, value);
	}

	/** The phone-settings upload failed and waits among the pending commands. */
	public static void notifyPending(Context context) {
		context.getSharedPreferences("monitor", 0).edit().putBoolean("phoneSettingsPending", true).apply();
	}

	// Settings

	/** A dialog with the title, the message and an OK button that closes it. */
	public static void showMessageDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, null).show();
	}

	/** The message dialog with the alert icon. */
	public static void showErrorDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setIcon(R.drawable.ic_dialog_alert_holo_light).setTitle(title)
				.setMessage(message).setPositiveButton(R.string.ok, null).show();
	}
}
