package com.teldelin.bo;

import org.json.JSONObject;

/** An alert for the parent: its type (15 tamper, 17 app control, 21 password), time and content. */
public class PhoneAlertsBO {
	private int alertType;
	private long time;
	private boolean timeAccurate;
	private JSONObject content;

	public int getAlertType() {
		return alertType;
	}

	public void setAlertType(int alertType) {
		this.alertType = alertType;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isTimeAccurate() {
		return timeAccurate;
	}

	public void setTimeAccurate(boolean timeAccurate) {
		this.timeAccurate = timeAccurate;
	}

	public JSONObject getContent() {
		return content;
	}

	public void setContent(JSONObject content) {
		this.content = content;
	}
}
