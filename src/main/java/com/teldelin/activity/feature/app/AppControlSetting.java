/*
 * Serializable record of one app's control state: package name, label, notes, state flags and
 * weekday and weekend limits. Being serializable lets it travel in a Bundle to
 * AppDailyLimitDialog. The setters do no checks, so alwaysBlocked and timeLimited can both be
 * true; AppControlAdapter shows that case as always blocked. Each method of the second API near
 * the end reads or writes one of the same fields as the first.
 */
package com.teldelin.activity.feature.app;

import java.io.Serializable;

public class AppControlSetting implements Serializable {
	private String packageName;
	private String label;
	/**
	 * Defaults to a single space.
	 */
	private String delimiter = " ";
	private String notes = "";
	private boolean enabled;
	private boolean hidden;
	private boolean dirty = false;
	private boolean alwaysBlocked;
	private boolean timeLimited;
	private boolean locked;
	/**
	 * Both limits start at -1. The adapter's formatLimit and the limit dialog show -1 the same as
	 * 0, as the first choice.
	 */
	private int weekdayLimit = -1;
	private int weekendLimit = -1;
	private boolean timedBlocked;

	public String getPackageName() {
		return packageName;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public String getLabel() {
		return label;
	}

	public String getNotes() {
		return notes;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isDirty() {
		return dirty;
	}

	public int getWeekdayLimit() {
		return weekdayLimit;
	}

	public int getWeekendLimit() {
		return weekendLimit;
	}

	public boolean isAlwaysBlocked() {
		return alwaysBlocked;
	}

	public boolean isTimeLimited() {
		return timeLimited;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isTimedBlocked (){
		return timedBlocked;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setWeekdayLimit(int weekday) {
		this.weekdayLimit = weekday;
	}

	public void setWeekendLimit(int weekend) {
		this.weekendLimit = weekend;
	}

	public void setAlwaysBlocked(boolean alwaysBlocked) {
		this.alwaysBlocked = alwaysBlocked;
	}

	public void setTimeLimited(boolean timeLimited) {
		this.timeLimited = timeLimited;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setTimedBlocked(boolean timedBlocked){
	    this.timedBlocked = timedBlocked;
	}

	/*
	 * The group API of the newer app control, over the same fields: the group id is the notes value
	 * (which the older screens, the conversion and the blocking code read), blocked is alwaysBlocked,
	 * allowed is enabled, timeSlotsEnabled is timeLimited (blocked by schedules), usageLimited is
	 * timedBlocked, and the app name is the label.
	 */
	public String getGroupId() {
		return notes;
	}

	public void setGroupId(String groupId) {
		this.notes = groupId;
	}

	public boolean isBlocked() {
		return alwaysBlocked;
	}

	public void setBlocked(boolean blocked) {
		this.alwaysBlocked = blocked;
	}

	public boolean isAllowed() {
		return enabled;
	}

	public void setAllowed(boolean allowed) {
		this.enabled = allowed;
	}

	public boolean isTimeSlotsEnabled() {
		return timeLimited;
	}

	public void setTimeSlotsEnabled(boolean timeSlotsEnabled) {
		this.timeLimited = timeSlotsEnabled;
	}

	public boolean isUsageLimited() {
		return timedBlocked;
	}

	public void setUsageLimited(boolean usageLimited) {
		this.timedBlocked = usageLimited;
	}

	/**
	 * Sets the same field as setWeekdayLimit; only the letter case of the name differs.
	 */
	public void setWeekDayLimit(int weekDayLimit) {
		this.weekdayLimit = weekDayLimit;
	}

	/**
	 * Sets the same field as setWeekendLimit.
	 */
	public void setWeekEndLimit(int weekEndLimit) {
		this.weekendLimit = weekEndLimit;
	}

	public String getAppName() {
		return label;
	}

}
