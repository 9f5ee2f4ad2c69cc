package com.teldelin.bo;

import java.io.Serializable;
import java.util.List;

/**
 * An app group: its id (creation time in milliseconds, as text), name, blocking time slots and daily
 * usage limits in minutes (-1 or 0 = none). Stored with Gson in the "monitor" preferences.
 */
public class AppControlGroupBO implements Serializable {
	private String id;
	private String name;
	private List<TimeSlotBO> timeSlots;
	private long weekDayUsageLimit;
	private long weekEndUsageLimit;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<TimeSlotBO> getTimeSlots() {
		return timeSlots;
	}

	public void setTimeSlots(List<TimeSlotBO> timeSlots) {
		this.timeSlots = timeSlots;
	}

	public long getWeekDayUsageLimit() {
		return weekDayUsageLimit;
	}

	public void setWeekDayUsageLimit(long weekDayUsageLimit) {
		this.weekDayUsageLimit = weekDayUsageLimit;
	}

	public long getWeekEndUsageLimit() {
		return weekEndUsageLimit;
	}

	public void setWeekEndUsageLimit(long weekEndUsageLimit) {
		this.weekEndUsageLimit = weekEndUsageLimit;
	}
}
