package com.teldelin.activity.feature.app.filter;

import com.teldelin.activity.feature.app.AppControlSetting;

/** Accepts the apps blocked by time schedules (the time-limited ones). */
public class AppPredicate implements ListFilter.Predicate<AppControlSetting> {
	@Override
	public boolean apply(AppControlSetting app) {
		return app.isTimeLimited();
	}
}
