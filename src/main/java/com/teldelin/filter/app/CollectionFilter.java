package com.teldelin.filter.app;

import com.teldelin.activity.feature.app.filter.ListFilter;

/** The app filter (ListFilter) under the name the enforcement code uses: CollectionFilter.filter(apps, predicate). */
public class CollectionFilter extends ListFilter {
}
