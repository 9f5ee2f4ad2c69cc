/*
 * Orders groups by name in case-sensitive natural String order, treating a null name as empty so
 * unnamed groups sort first.
 */
package com.teldelin.activity.feature.app.control.ui;

import com.teldelin.bo.AppControlGroupBO;

import java.util.Comparator;

public class GroupNameComparator implements Comparator<AppControlGroupBO> {
    @Override
    public int compare(AppControlGroupBO g1, AppControlGroupBO g2) {
        String group1 = (g1.getName() == null) ? "" : g1.getName();
        String group2 = (g2.getName() == null) ? "" : g2.getName();
        return group1.compareTo(group2);
    }
}
