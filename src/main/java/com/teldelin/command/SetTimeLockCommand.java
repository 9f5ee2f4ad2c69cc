package com.teldelin.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.teldelin.util.Logger;
import com.teldelin.util.ServerConnector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the time limits of the time limits screen (the "setting" preference "timerest") to the
 * server.
 */
public class SetTimeLockCommand {

	/**
	 * Posts in the background. When the upload fails, the time limits are marked changed again
	 * (after the caller has cleared the mark), so the next stop of the screen tries again.
	 */
	public void uploadTimeLimits2(final Context context) throws JSONException {
		final SharedPreferences monitor = context.getSharedPreferences("monitor", 0);
		String phoneId = monitor.getString("phoneId", "");
		String timerest = context.getSharedPreferences("setting", 0).getString("timerest", "");

		final JSONObject jsonMessage = new JSONObject();
		jsonMessage.put("userID", phoneId);
		jsonMessage.put("phoneId", phoneId);
		jsonMessage.put("phoneNumber", context.getSharedPreferences("user.info", 0).getString("user.info.phone", ""));
		jsonMessage.put("data", timerest.length() > 0 ? new JSONObject(timerest) : new JSONObject());

		new Thread() {
			@Override
			public void run() {
				String responseCode = "-2";
				try {
					JSONObject response = ServerConnector.doPostHttps("/rest/timelimits", jsonMessage, context);
					if (response != null && response.has("responseCode"))
						responseCode = response.getString("responseCode");
				} catch (Exception e) {
					Logger.log("SetTimeLock", "Error posting time limits to the server: " + e.getMessage());
				}
				if (!responseCode.equals("0")) {
					Logger.log("SetTimeLock", "Time limits not uploaded, response code: " + responseCode);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							monitor.edit().putBoolean("timeLimitsSettingChanged", true).commit();
						}
					});
				}
			}
		}.start();
	}
}
