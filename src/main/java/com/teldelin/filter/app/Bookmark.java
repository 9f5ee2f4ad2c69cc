package com.teldelin.filter.app;

import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.filter.ListFilter;

/** Accepts the apps blocked by time schedules, their own or their group's (block mode). */
public class Bookmark implements ListFilter.Predicate<AppControlSetting> {
	@Override
	public boolean apply(AppControlSetting app) {
		return app.isTimeLimited();
	}
}
