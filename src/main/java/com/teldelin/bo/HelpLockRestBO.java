package com.teldelin.bo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One lock time slot of the time limits screen: from startHour:startMin to endHour:endMin on the
 * days its patterns name (1 every day, 2 weekdays, 5..11 Monday to Sunday). Stored as one entry of
 * the "list" in the "setting" preference "timerest".
 */
public class HelpLockRestBO {
	private int startHour;
	private int startMin;
	private int endHour;
	private int endMin;
	private List<HelpLockingDayBO> lockingDaysBo = new ArrayList<HelpLockingDayBO>();

	/** One day pattern of a slot, with its lock type (1 lock). */
	public static class HelpLockingDayBO {
		private Integer type;
		private Integer pattern;

		public HelpLockingDayBO(Integer type, Integer pattern) {
			this.type = type;
			this.pattern = pattern;
		}

		public Integer getPattern() {
			return pattern;
		}
	}

	public HelpLockRestBO() {
	}

	public HelpLockRestBO(JSONObject json) throws JSONException {
		startHour = json.getInt("startHour");
		startMin = json.getInt("startMin");
		endHour = json.getInt("endHour");
		endMin = json.getInt("endMin");
		JSONArray days = json.getJSONArray("lockingDays");
		for (int i = 0; i < days.length(); i++) {
			JSONObject day = days.getJSONObject(i);
			addLockingDay(day.getInt("type"), day.getInt("pattern"));
		}
	}

	public String getJsonString() throws JSONException {
		JSONArray days = new JSONArray();
		for (HelpLockingDayBO day : lockingDaysBo) {
			days.put(new JSONObject().put("type", day.type).put("pattern", day.pattern));
		}
		return new JSONObject().put("startHour", startHour).put("startMin", startMin)
				.put("endHour", endHour).put("endMin", endMin).put("lockingDays", days).toString();
	}

	public void addLockingDay(Integer type, Integer pattern) {
		lockingDaysBo.add(new HelpLockingDayBO(type, pattern));
	}

	public List<HelpLockingDayBO> getLockingDaysBo() {
		return lockingDaysBo;
	}

	public int getStartHour() {
		return startHour;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public int getStartMin() {
		return startMin;
	}

	public void setStartMin(int startMin) {
		this.startMin = startMin;
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public int getEndMin() {
		return endMin;
	}

	public void setEndMin(int endMin) {
		this.endMin = endMin;
	}
}
