package com.teldelin.activity.feature.schdulelocate;

import android.content.Context;
import android.content.SharedPreferences;

/** The scheduled-locate feature; only its settings-changed marker is used, by the schedule screen. */
public class SchduleLocateActivity {

	public static void markTrackSettingChanged(Context context) {
		SharedPreferences sp = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
		sp.edit().putBoolean("trackSettingChanged", true).commit();
	}
}
