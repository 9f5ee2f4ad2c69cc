package com.teldelin.command;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.teldelin.bo.HelpLockRestBO;
import com.teldelin.broadcaster.LockCommandHandler;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.util.Logger;
import com.teldelin.util.ServerConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the time limits of the time limits screen (the "setting" preference "timerest") as the
 * device's scheduled locks and uploads them to the server.
 */
public class SetTimeLockCommand {

	/**
	 * Sets the locks, then posts in the background. When the upload fails, the time limits are
	 * marked changed again (after the caller has cleared the mark), so the next stop of the screen
	 * tries again.
	 */
	public void uploadTimeLimits2(final Context context) throws JSONException {
		setTimeLocks(context);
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

	/**
	 * The slots replace the time limits' own lock rows (type 1, patterns 1, 2 and 5..11) as a whole:
	 * those rows are deleted, then each slot's day patterns go to LockCommandHandler as
	 * "LOCK:start,end,pattern;..." in decimal hours, whose LOCK_UNLOCK_MODIFY rearms the lock
	 * alarms. With no slot left that broadcast is sent here.
	 */
	public void setTimeLocks(Context context) {
		try {
			String timerest = context.getSharedPreferences("setting", 0).getString("timerest", "");
			JSONArray slots = timerest.length() > 0 ? new JSONObject(timerest).optJSONArray("list") : null;
			StringBuilder rows = new StringBuilder();
			for (int i = 0; slots != null && i < slots.length(); i++) {
				HelpLockRestBO slot = new HelpLockRestBO(slots.getJSONObject(i));
				for (HelpLockRestBO.HelpLockingDayBO day : slot.getLockingDaysBo()) {
					rows.append(slot.getStartHour() + slot.getStartMin() / 60.0).append(',')
							.append(slot.getEndHour() + slot.getEndMin() / 60.0).append(',').append(day.getPattern()).append(';');
				}
			}
			MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(context);
			db.open();
			for (int pattern : new int[] {1, 2, 5, 6, 7, 8, 9, 10, 11}) {
				db.deleteLocks(1, pattern);
			}
			db.noOp();
			if (rows.length() > 0) {
				new LockCommandHandler(context, "LOCK:" + rows).execute2();
			} else {
				context.sendBroadcast(new Intent("com.teldelin.childapp.intent.LOCK_UNLOCK_MODIFY").setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
			}
		} catch (Exception e) {
			Logger.log("SetTimeLock", "Time limits not set as locks: " + e.getMessage());
		}
	}
}
