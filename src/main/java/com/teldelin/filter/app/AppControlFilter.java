package com.teldelin.filter.app;

import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.filter.ListFilter;

/** Accepts the always allowed apps (allow mode). */
public class AppControlFilter implements ListFilter.Predicate<AppControlSetting> {
	@Override
	public boolean apply(AppControlSetting app) {
		return app.isEnabled();
	}
}
