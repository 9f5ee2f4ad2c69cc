/*
 * Holds one day's usage, as minutes per hour for each app, along with the device, user, command
 * and time-zone details that go with it. Lombok generates the no-argument constructor and the
 * accessors, and the class is Serializable.
 */
package com.teldelin.activity.feature.app;

import com.teldelin.bo.AppUsage;
import com.teldelin.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class AllAppsUsageOfTheDay implements Serializable {

	/**
	 * Finds the first entry whose label equals pkg, ignoring case, and adds the minutes to the
	 * given hour. If none matches, it appends a new entry labelled pkg. Labels that differ only in
	 * case therefore share one entry.
	 */
	public void addAppHourlyUsage(final String pkg, final int hour, final float minutes) {

		boolean found = false;
		for (final AppUsage u : usage) {

			if (u.getAppLabel().equalsIgnoreCase(pkg)) {
				found = true;
				u.addUsageForHour(minutes, hour);
				break;
			}
		}

		if (!found) {
			final AppUsage u = new AppUsage();
			u.setAppLabel(pkg);
			u.addUsageForHour(minutes, hour);
			Logger.log("appUsage", "Set app usage for a new pacakge:" + pkg);
			usage.add(u);
		}

	}

	/**
	 * Although this field is package-private, the class-level Lombok annotations still generate
	 * getUsage and setUsage for it.
	 */
	List<AppUsage> usage = new ArrayList<>();
	private long dayMillis;
	private String phoneId;
	private String code;
	private String commandId;
	private String userID;
	private String phoneNumber;
	private String timeZone;
	private String timeZoneID;
	private long lastUpdate;
}
