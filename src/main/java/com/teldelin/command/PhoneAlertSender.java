package com.teldelin.command;

import android.content.Context;

import com.teldelin.bo.PendingCommandToServerBO;
import com.teldelin.bo.PhoneAlertsBO;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;
import com.teldelin.util.ServerConnector;

import org.json.JSONObject;

/** Posts alerts for the parent to the server; an alert that cannot be sent is kept as a pending command. */
public class PhoneAlertSender {

	/** Alerts may be queued more than once (PendingCommandsToServerList keeps duplicates of this code). */
	private static final int ALERT_COMMAND_CODE = 230;

	private final Context context;

	public PhoneAlertSender(Context context) {
		this.context = context;
	}

	public void sendAlerts(PhoneAlertsBO alert) {
		uploadAlertInBackground(alert);
	}

	public void uploadAlertInBackground(final PhoneAlertsBO alert) {
		new Thread() {
			@Override
			public void run() {
				uploadAlert(alert);
			}
		}.start();
	}

	void uploadAlert(PhoneAlertsBO alert) {
		String url = context.getString(R.string.HTTPSServerIP) + "/rest/alert";
		JSONObject request = new JSONObject();
		try {
			request = new MonitorHelper(context).buildRequestJson(Integer.toString(ALERT_COMMAND_CODE));
			request.put("alertType", alert.getAlertType());
			request.put("time", alert.getTime());
			request.put("timeAccurate", alert.isTimeAccurate());
			request.put("content", alert.getContent());
			JSONObject response = ServerConnector.doPostUrl(url, request);
			if ("0".equals(response.optString("responseCode"))) {
				return;
			}
			Logger.log("alert", "Alert " + alert.getAlertType() + " refused: " + response);
		} catch (Exception e) {
			Logger.log("alert", "Alert " + alert.getAlertType() + " not sent: " + e.getMessage());
		}
		PendingCommandToServerBO pending = new PendingCommandToServerBO();
		pending.setCommand(request.toString());
		pending.setCommandCode(ALERT_COMMAND_CODE);
		pending.setServerUrl(url);
		pending.setTimeMillis(System.currentTimeMillis());
		MonitorState.getInstance().addPendingCommand2(pending, context);
	}
}
