/*
 * Holds static entry points for start-up and the account screens: a forgot-password dialog, a
 * one-time notification channel setup, and starting the monitor service followed by the first
 * screen. The dialog's show listener (ForgotPasswordDialogListener) attaches
 * ForgotPasswordSubmitListener, which validates the address and calls back into
 * sendForgottenPasswordRequest. State is shared through the "monitor" SharedPreferences file,
 * which holds the entered email and the channel flag.
 */
package com.teldelin.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teldelin.activity.TabletUIControllerActivity;
import com.teldelin.activity.UninstallProtectionActivity_4_Step;
import com.teldelin.service.BroadCastReceiverBackendService;
import com.teldelin.service.MonitorService;
import com.teldelin.tabletsecurity.R;

public class AppLauncher 
{

		/**
		 * ForgotPasswordSubmitListener calls this only after the address matches the email
		 * pattern. The intent carries just the request type; the address is stored in the
		 * "monitor" preferences before the service is started.
		 */
		static void sendForgottenPasswordRequest(final Activity context, AlertDialog dialog, String emailAddressEntered)
		{

			SharedPreferences settings =
				context.getApplicationContext().getSharedPreferences("monitor", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("email", emailAddressEntered);
			editor.apply();

			// The component is built from the app's own package name, so the intent is explicit
			// and addressed to this app's backend service.
			ComponentName cn = new ComponentName(
				context.getApplicationContext().getPackageName(),
				BroadCastReceiverBackendService.class.getName());

			Intent serviceIntent = new Intent().setComponent(cn);
			serviceIntent.putExtra("request", "REQUEST_TYPE_FORGOTTEN_PASSWORD");
			context.getApplicationContext().startService(serviceIntent);

			// The success toast appears as soon as the service is started, not when the backend
			// request completes.
			String strShowMsg = context.getResources()
				.getString(R.string.forget_password_success_msg);
			Toast.makeText(context, strShowMsg, Toast.LENGTH_LONG).show();
		}

		/**
		 * Callers can reopen the dialog with the last address in email and an error text in
		 * errorMsg; either is ignored when empty.
		 */
		public static void showForgotPasswordDialog (final Activity activity, String email,
		String errorMsg)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			LayoutInflater inflater = activity.getLayoutInflater();
			View emailAddressDialogView = inflater.inflate(R.layout.type_email, null);

			builder.setView(emailAddressDialogView);

			builder.setTitle(activity.getString(R.string.reset_password));
			builder.setMessage(activity.getString(R.string.forget_password_dialog_desc));

			// Both buttons start with null listeners. The positive button's real handler is
			// attached in ForgotPasswordDialogListener.onShow, and that handler replaces the
			// default dismiss-on-click. The negative button keeps the default behaviour and closes
			// the dialog.
			builder.setPositiveButton(R.string.submit, null);
			builder.setNegativeButton(R.string.cancel, null);
			final TextView errorMessage = (TextView) emailAddressDialogView
				.findViewById(R.id.errorMessage);
			final EditText emailField = (EditText) emailAddressDialogView
				.findViewById(R.id.emailEntered);
			if ((email != null) && (!TextUtils.isEmpty(email)))
			{
				emailField.setText(email);
			}


			if ((errorMsg != null) && (!TextUtils.isEmpty(errorMsg))) {
				errorMessage.setText(errorMsg);
				errorMessage.setVisibility(View.VISIBLE);
			}

			emailField.setHint(activity.getString(R.string.account_email_address));
			emailField.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					emailField.setHint("");
				}
			});

			// A dialog's buttons can only be fetched once it is shown, so the button wiring
			// happens in the show listener that is set before show().
			final AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new
				ForgotPasswordDialogListener(dialog, emailField, activity,
				errorMessage));
			dialog.show();

		}

	/**
	 * Registers the "mmg_notification_normal" channel once. Below Android O it returns at once,
	 * and after the first run the "notification_channel_set" flag makes every later call return
	 * early.
	 */
	public static void createNotificationChannel(Context mContext) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			return;
		}

		SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences(
			"monitor", 0);

		boolean notificationChannelAlreadySet = prefs.getBoolean("notification_channel_set",false);

		if (notificationChannelAlreadySet) {
			return;
		}

		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		CharSequence name = mContext.getString(R.string.channel_name_main_app);

		String description = mContext.getString(R.string.channel_description_main_app);
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		NotificationChannel channel = new NotificationChannel
			("mmg_notification_normal", name, importance);
		channel.setDescription(description);
		channel.setShowBadge(false);
		// Register the channel with the system; you can't change the importance
		// or other notification behaviors after this
		NotificationManager notificationManager = mContext.getSystemService
			(NotificationManager.class);
		if (notificationManager != null) {
			notificationManager.createNotificationChannel(channel);
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("notification_channel_set", true);
		editor.apply();

	}



	/**
	 * Starts MonitorService with the initialization type and then opens TabletUIControllerActivity
	 * when overlay permission, accessibility, the setup check and device admin all pass. Otherwise
	 * it opens UninstallProtectionActivity_4_Step. launchedFrom is passed on as the "launchedBy"
	 * extra.
	 */
	public static void startMonitorAndOpenHome(Context context,String launchedFrom)
	{
		Intent monitor = new Intent(context,
			MonitorService.class);
		Bundle b = new Bundle();
		b.putString("MONITOR_SERVICE_TYPE_KEY", "MONITOR_SERVICE_TYPE_INITIALIZATION");

		monitor.putExtras(b);

		// From Android O a background app may not start a plain service, so startForegroundService
		// is used; the service must then call startForeground within a few seconds.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			context.startForegroundService(monitor);
		}
		else {
			context.startService(monitor);
		}


		Intent intent;

		final boolean hasOverlayPermission = PermissionUtil.hasOverlayPermission(context);
		final boolean isAccessibilityEnabled = SetUpHelper.isAccessibilityServiceEnabled
			(context);
		// SetUpHelper.isSetupCheckPassed returns true in every case, so only the other three
		// checks decide the screen.
		final boolean isSetupCheckPassed = SetUpHelper.isSetupCheckPassed(context);
		final boolean isDeviceAdminActive = MonitorHelper.isDeviceAdminActive(context);

		if (hasOverlayPermission && isAccessibilityEnabled && isSetupCheckPassed && isDeviceAdminActive) {
			intent = new Intent(context, TabletUIControllerActivity.class);
		} else {
			intent = new Intent(context, UninstallProtectionActivity_4_Step.class);
		}
		intent.putExtra("launchedBy", launchedFrom);
		context.startActivity(intent);
	}
}
