/*
 * Tracks which app version code has been reported to the server, and runs a one-time web filter
 * browser setup. maybeSendAppVersionToServer compares "LAST_APP_UPGRADE_CODE_KEY" in the "monitor"
 * preferences with the installed versionCode. While they differ, it asks
 * BroadCastReceiverBackendService for an upgrade report. setLastUpdatedAppVersion stores the code
 * that stops those requests. performWebFilterBrowserCheck runs its body only until WebFilterPrefs
 * records the initial choice.
 */
package com.teldelin.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.teldelin.activity.feature.webfilter.WebFilterPrefs;
import com.teldelin.command.WebFilterCommand;
import com.teldelin.service.BroadCastReceiverBackendService;

import logging.debug.DebugLog;

public class UpgradeHelper {

	public static void setLastUpdatedAppVersion(Context mContext, int code){

		DebugLog.debug("setLastUpdatedAppVersion %s",code);

			Context context = mContext.getApplicationContext();
			SharedPreferences settings = context.getSharedPreferences("monitor", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("LAST_APP_UPGRADE_CODE_KEY", code);
			editor.apply();

	}
	/**
	 * Example: a stored 41 against an installed 42 gives false, so a report is requested; with
	 * nothing stored, the stored value reads as 0.
	 */
	private static boolean hasAppVersionBeenSent(Context mContext) {
		Context context = mContext.getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences("monitor", 0);
		int preferenceVersion = settings.getInt("LAST_APP_UPGRADE_CODE_KEY", 0);
		boolean hasBeentSent  = preferenceVersion == getCurrentAppVersionCode(mContext);
		DebugLog.debug("hasCurrentAppVersionBeenSentToServer %s",hasBeentSent);
		return hasBeentSent;
	}

	public static void maybeSendAppVersionToServer(Context mContext) {
		DebugLog.debug("maybeSendCurrentAppVersionToServer");

		// Nothing is written here, so every call keeps requesting a report until
		// setLastUpdatedAppVersion stores the current code.
		if (hasAppVersionBeenSent(mContext) == false) {
			ComponentName cn = new ComponentName(mContext.getPackageName(),
				BroadCastReceiverBackendService.class.getName());
			Intent serviceIntent = new Intent().setComponent(cn);
			serviceIntent.putExtra("request", "REQUEST_TYPE_MMUGARDIAN_UPGRADE");
			// startWakefulService holds a wake lock until completeWakefulIntent is called with
			// this intent, keeping the device awake while the service starts.
			WakefulBroadcastReceiver.startWakefulService(mContext,serviceIntent);
			DebugLog.debug("maybeSendCurrentAppVersionToServer - SENDING");
		}
		else {
			DebugLog.debug("maybeSendCurrentAppVersionToServer - NOT sending");
		}
	}

	public static void performWebFilterBrowserCheck(Context context){
		DebugLog.debug("performUseMMGBrowserSetCheckForTablet");


		boolean isWebFilterInitialConfigSet = WebFilterPrefs.isInitialChoiceMade(context);
		DebugLog.debug("isInitialChoiceSet %s",isWebFilterInitialConfigSet);

		if (isWebFilterInitialConfigSet == false) {

			SharedPreferences prefs = context.getSharedPreferences(
				"monitor", 0);

			boolean isWebFilterEnabled =
				prefs.getBoolean("webFilterSearchAllowed", false);

			DebugLog.debug("isWebFilterEnabled %s",isWebFilterEnabled);

			SharedPreferences.Editor editor = prefs.edit();

			// The browser choice copies "webFilterSearchAllowed": when true,
			// "webFilterUseMMGBrowser" is stored as true and the browser is enabled through
			// BrowserUtils; otherwise it is stored as false.
			if(isWebFilterEnabled)
			{
				editor.putBoolean("webFilterUseMMGBrowser", true);
				DebugLog.debug("Set WEBFILTER_USE_MMG_BROWSER_SHARED_PREFS_KEY %s", true);
				BrowserUtils.enableBrowser(context);
			}
			else
			{
				editor.putBoolean("webFilterUseMMGBrowser", false);
				DebugLog.debug("Set WEBFILTER_USE_MMG_BROWSER_SHARED_PREFS_KEY %s", false);
			}
			editor.apply();
			// Marked before the upload, so a failed upload does not make this block run again.
			WebFilterPrefs.setInitialChoiceMade(context);

			// The local configuration that is uploaded carries the browser choice.
			DebugLog.debug("SEND BROWSER UPDATE TO SERVER");
			new WebFilterCommand().uploadLocalConfig(context);
		}
	}

	/**
	 * Returns 0 when the package info cannot be found. hasAppVersionBeenSent then compares 0 with
	 * a stored entry that also defaults to 0, and treats the version as sent.
	 */
	private static int getCurrentAppVersionCode(Context context) {

		PackageManager manager = context.getPackageManager();
		int versionCode = 0;
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		DebugLog.debug("getCurrentAppCode: %s", versionCode);
		return versionCode;
	}


}
