/*
 * Keeps a single process-wide list of AppControlSetting entries, looked up by package name
 * ignoring case. addOrUpdateApp either copies an incoming entry's settings onto a matching entry
 * or appends the entry. containsApp, findApp and getAppLabel search the list. getApps and setApps
 * hand out and replace the list reference itself, so every caller shares the same list object.
 */
package com.teldelin.activity.feature.app;

import com.teldelin.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class AppInfoRegistry {
	/**
	 * The single instance is created once, when the class is first loaded.
	 */
	private static AppInfoRegistry instance = new AppInfoRegistry();
	List<AppControlSetting> apps = new ArrayList<AppControlSetting>();

	private AppInfoRegistry() {
		new ArrayList<>();
		new ArrayList<>();
		new ArrayList<>();
		apps.clear();
	}
	

	public static AppInfoRegistry getInstance() {
		return instance;
	}

	public List<AppControlSetting> getApps() {
		return apps;
	}
	

	/**
	 * A matching entry keeps its own object and package name. Only the enabled, blocking,
	 * time-limit, hidden, locked, weekday and weekend limit, and delimiter values are copied onto
	 * it. Fields not copied, such as notes, keep their old values. An entry that matches nothing
	 * is added as the same object, not as a copy.
	 */
	public void addOrUpdateApp(final AppControlSetting app) {
		
		boolean isExist = false;
		AppControlSetting appControlSetting = new AppControlSetting();
		for(int i=0; i < apps.size(); i++) {
			appControlSetting = apps.get(i);
			if(appControlSetting.getPackageName().equalsIgnoreCase(app.getPackageName())) {
				Logger.log("ap", "Application exist: " +appControlSetting.getPackageName());
				isExist = true;
				appControlSetting.setEnabled(app.isEnabled());
				appControlSetting.setAlwaysBlocked(app.isAlwaysBlocked());
				appControlSetting.setTimedBlocked(app.isTimedBlocked());
				appControlSetting.setTimeLimited(app.isTimeLimited());
				appControlSetting.setHidden(app.isHidden());
				appControlSetting.setLocked(app.isLocked());
				appControlSetting.setWeekendLimit(app.getWeekendLimit());
				appControlSetting.setWeekdayLimit(app.getWeekdayLimit());
				appControlSetting.setDelimiter(app.getDelimiter());
				break;
			}
		}
		if (!isExist) {
			apps.add(app);
		}
	}

	public void setApps(final List<AppControlSetting> apps) {
		this.apps = apps;
	}

	/**
	 * Returns false when no entry matches the package name. When one does, the result is whatever
	 * List.remove reports for the object passed in.
	 */
	public boolean removeApp(final AppControlSetting app) {
		for (final AppControlSetting a : apps) {
			if (a.getPackageName().equalsIgnoreCase(app.getPackageName())) {
				final boolean removed = apps.remove(app);
				Logger.log("upgrade",
						"App is removed from in memory list : " + app.getPackageName());
				return removed;
			}
		}

		return false;
	}
	
	public boolean containsApp(final AppControlSetting app) {
		for (final AppControlSetting a : apps) {
			if (a.getPackageName().equalsIgnoreCase(app.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns nice app label
	 * @param pkg
	 * @return
	 */
	public String getAppLabel(final String pkg){
	    // Returns the notes of the first matching entry. A null pkg or no match gives an empty
	    // string.
	    if (pkg == null) return "";
		for (AppControlSetting a : apps) {
			if (a.getPackageName().equalsIgnoreCase(pkg)) {
	            return a.getNotes();
			}
		}
	    return "";
	}
	
	
	public AppControlSetting findApp(final String pkg) {
	    AppControlSetting appControlSetting = null;
	    // A null or empty pkg returns null at once, and so does a search that finds no match.
	    if ((pkg == null) || (pkg.length() == 0)) return appControlSetting;
		for (AppControlSetting a : apps) {
			if (a.getPackageName().equalsIgnoreCase(pkg)) {
			    return a;
			}
		}
	    return appControlSetting;
	}
}
