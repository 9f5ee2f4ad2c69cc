package com.teldelin.filter.app;

import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.filter.ListFilter;

/** Accepts the apps allowed by time schedules (allow mode). */
public class WebFilterCategoryStore implements ListFilter.Predicate<AppControlSetting> {
	@Override
	public boolean apply(AppControlSetting app) {
		return app.isTimedBlocked();
	}
}
