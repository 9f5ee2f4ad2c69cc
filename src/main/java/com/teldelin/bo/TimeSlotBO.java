package com.teldelin.bo;

import java.io.Serializable;

/**
 * One blocking time slot of an app group: start and end in milliseconds since midnight, and the day
 * patterns it applies to joined by commas (1 every day, 2 weekdays, 5..11 Monday..Sunday), e.g. "2,10".
 */
public class TimeSlotBO implements Serializable {
	private Long startTime;
	private Long endTime;
	private String multiplePattern;
	private String label;

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public String getMultiplePattern() {
		return multiplePattern;
	}

	public void setMultiplePattern(String multiplePattern) {
		this.multiplePattern = multiplePattern;
	}

	public String getLabel() {
		return label;
	}
}
