package com.teldelin.filter.app;

import com.teldelin.activity.feature.app.filter.AppPredicate;

/** Accepts the apps blocked by time schedules, their own or their group's (block mode): AppPredicate under the name the enforcement code uses. */
public class Bookmark extends AppPredicate {
}
