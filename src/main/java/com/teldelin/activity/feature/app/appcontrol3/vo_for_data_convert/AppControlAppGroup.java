package com.teldelin.activity.feature.app.appcontrol3.vo_for_data_convert;

import com.teldelin.bo.TimeSlotBO;

import java.util.List;

/** One app group in the server's answer; id is carried over to AppControlGroupBO by the Gson round trip. */
public class AppControlAppGroup {
	private String id;
	private String name;
	private List<TimeSlotBO> timeSlots;
	private Long weekDayUsageLimit;
	private Long weekEndUsageLimit;

	public String getName() {
		return name;
	}

	public List<TimeSlotBO> getTimeSlots() {
		return timeSlots;
	}

	public Long getWeekDayUsageLimit() {
		return weekDayUsageLimit;
	}

	public Long getWeekEndUsageLimit() {
		return weekEndUsageLimit;
	}
}
