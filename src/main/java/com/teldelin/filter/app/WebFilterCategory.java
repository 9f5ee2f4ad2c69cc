package com.teldelin.filter.app;

import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.filter.ListFilter;

/** Accepts the always blocked apps (block mode). */
public class WebFilterCategory implements ListFilter.Predicate<AppControlSetting> {
	@Override
	public boolean apply(AppControlSetting app) {
		return app.isAlwaysBlocked();
	}
}
