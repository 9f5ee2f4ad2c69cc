/*
 * Decides, each time it is triggered, which app is in the foreground and whether to let it run,
 * block it, or keep timing it. onReceive drops events while the screen is off and passes the
 * package and activity names from the extras to controlForegroundApp. That method may replace
 * those names with usage-stats or ActivityManager lookups, records usage time in the shared
 * MonitorState singleton, runs the browser filter, then applies allow-mode or block-mode rules
 * with schedules and time limits. Blocking starts AdminApplicationContActivity; some paths also
 * stamp the package in the "appBlock" preferences. Follow-up checks are posted as delayed
 * broadcasts with the action "com.monitor.feature.APP_EXE_CONTROLLER", using the same extras keys
 * that onReceive reads.
 */
package com.teldelin.broadcaster.feature;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.google.gson.Gson;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.teldelin.activity.UninstallProtectionActivity_4_Step;
import com.teldelin.activity.feature.TimeRestrictionBO;
import com.teldelin.activity.feature.app.AdminApplicationContActivity;
import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.AppInfoRegistry;
import com.teldelin.bo.PhoneAlertsBO;
import com.teldelin.bo.WebFilterCommandBO;
import com.teldelin.bo.WebFilterCommandWrapperBO;
import com.teldelin.broadcaster.DeviceAdminSample;
import com.teldelin.command.PhoneAlertSender;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.filter.app.AppControlFilter;
import com.teldelin.filter.app.Bookmark;
import com.teldelin.filter.app.CollectionFilter;
import com.teldelin.filter.app.WebFilterCategory;
import com.teldelin.filter.app.WebFilterCategoryStore;
import com.teldelin.service.LockScreenService;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.BuildUtil;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;
import com.teldelin.util.SetUpHelper;
import com.teldelin.util.WebFilterUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class AppExecuteControllerBR extends BroadcastReceiver {
	/**
	 * Package most recently passed to blockAndRecordApp, shared process-wide through the static
	 * getter and setter. It starts as an empty string, and launchBlockActivity does not update it.
	 */
	private static String lastBlockedPackage = "";

	public AppExecuteControllerBR() {
		super();
	}

	/**
	 * Runs the whole control pass for one trigger. It resolves the foreground package and class,
	 * credits usage time, may post a follow-up check, and then allows, blocks or time-limits the
	 * app. launchedByTimedapp is true for the delayed rechecks posted by enforceTotalTimeAllowed;
	 * those only go on if the same package is still the last one recorded.
	 */
	public static void controlForegroundApp(Context context,
			String recievedpackageName, String currentClassName,
			boolean launchedByTimedapp) {
		String packageName = recievedpackageName;
		String sharedPreferencesName = "monitor";
		SharedPreferences settings = context.getSharedPreferences(
				sharedPreferencesName, 0);


		// Usage stats are consulted only on API 21+, on a registered device, with no accessibility
		// service, and when MonitorState's last usage-check time is more than 500 ms old. This
		// method reads that time but never updates it, so the gap depends on whoever sets it.
		if (android.os.Build.VERSION.SDK_INT >= 21
				&& MonitorHelper.isRegistered(context)
				&& (System.currentTimeMillis() - MonitorState.getLastUsageCheckTime()) > 500 // last check is older than 500ms
				&& !SetUpHelper.isAccessibilityServiceEnabled(context)
				) {

			UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
			long time = System.currentTimeMillis();
			long dayStartTime = MonitorHelper.startOfToday().getTimeInMillis();

			// We get usage stats for the last 60 seconds
			List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 1000 * 60, time);
			// A null result skips both the log line and the lookup below. Null and empty lists
			// both fall through to the "returns empty list" log.
			if (stats != null) {
				Logger.log("appcontrol", "usm.queryUsageStats() List is empty: " + String.valueOf(stats.isEmpty()));
			}
			if (stats != null && stats.size() > 0) {
				// Sort the stats by the last time used
				SortedMap<Long, UsageStats> map = new TreeMap<Long, UsageStats>();
				// The TreeMap is keyed by lastTimeUsed, so the largest key is the most recently
				// used package. If two entries share a timestamp, the one later in the list
				// overwrites the earlier.
				for (UsageStats usageStats : stats) {
					map.put(usageStats.getLastTimeUsed(), usageStats);
					usageStats.getTotalTimeInForeground();
				}
				if (!map.isEmpty()) {
					// The most recent package from usage stats replaces whatever package the
					// caller passed in, including the own-package name sent by the 500 ms
					// follow-up check.
					packageName = map.get(map.lastKey()).getPackageName();
					// A null package name becomes "", so the equalsIgnoreCase and contains calls
					// below cannot throw.
					packageName = packageName == null ? "" : packageName;
					// The setup screen is forced only for other apps that are not phone, contacts
					// or store apps, and only while the approved package is not one of the two
					// setup markers. Without the marker checks, the settings screens needed to
					// finish setup would be covered again.
					if (!packageName.equalsIgnoreCase(context.getPackageName())
							&& !packageName.toLowerCase().contains("contacts")
							&& !packageName.toLowerCase().contains("dialer")
							&& !packageName.toLowerCase().contains("com.android.phone")
							&& !packageName.toLowerCase().contains("incallui")
							&& !packageName.toLowerCase().contains("com.android.vending") // store
							&& !MonitorState.getInstance().getApprovedPackageName(context).equalsIgnoreCase("antiTamperServiceSettingForKids")
							&& !MonitorState.getInstance().getApprovedPackageName(context).equalsIgnoreCase("android.settings.ACCESSIBILITY_SETTINGS")
							&& !SetUpHelper.isAccessibilityServiceEnabled(context)

							) {
						Logger.log("UserPresencePixel", "Accessibility is not set up, launching UninstallProtectionActivity ");

						// An activity started from a receiver context needs
						// FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP reuses an existing instance of the
						// setup activity rather than stacking copies.
						Intent dialogIntent = new Intent(context, UninstallProtectionActivity_4_Step.class);
						dialogIntent.putExtra("launchedBy", "AppControlBC");
						dialogIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(dialogIntent);

						// The Firebase event is sent only once, because the flag is written to the
						// same "monitor" preferences right after logging. Later passes that still
						// find accessibility off skip the report.
						if (!settings.getBoolean("FIRE_BASE_KEY_SERVICE_DISABLED_EVENT_REPORT_KEY", false)) {
							{
								// Obtain the FirebaseAnalytics instance.
								FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
								Bundle bundle = new Bundle();
								bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "accessibiliity_service2");
								mFirebaseAnalytics.logEvent("mmg_setup_key_service_disabled", bundle);

								SharedPreferences.Editor editor2 = settings.edit();
								editor2.putBoolean("FIRE_BASE_KEY_SERVICE_DISABLED_EVENT_REPORT_KEY", true);
								editor2.apply();
								Logger.log("UserPresencePixel", "Accessibility is not set up, report to firebase ");

							}
						}
					}
				}

			} else {
				Logger.log("appcontrol", "usm.queryUsageStats() returns empty list. ");
			}
		}
		Logger.log("appcontrol", "AppExecuteControllerBR: package name is: " + packageName);

		String mClassName = currentClassName;

		Logger.log("appcontrol", "AppExecuteControllerBR: currentClassName is: " + currentClassName);
		String currentPackageName = packageName;
		boolean appControlNotWorking = false;

		// The fallback lookup runs only when no package is known at all and this is not a timed
		// recheck. Timed rechecks take the last recorded package further down instead.
		if (currentPackageName == null && !launchedByTimedapp) {
			// No package name is known, look it up and see if app control is working.

			if (Build.VERSION.SDK_INT > 19) {
				ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
				if (processes != null && processes.size() > 0) {
					// The first running process is used as the foreground guess. On recent
					// platform versions getRunningAppProcesses lists only the caller's own
					// processes, which is why finding the own package here is read as a failure
					// below.
					ActivityManager.RunningAppProcessInfo currentRetrievedProcess = processes.get(0);

					currentPackageName = currentRetrievedProcess.processName;
					// mClassName becomes the string form of the RunningAppProcessInfo class, which
					// contains "android.app.ActivityManager". That is exactly what the check below
					// matches.
					mClassName = currentRetrievedProcess.getClass().toString();
				}

				Logger.log("appcontrol3", "currentPackageName is: (" + currentPackageName + ")");
				Logger.log("appcontrol3", "currentClassName is: (" + mClassName + ")");
				Logger.log("appcontrol3", "context.getPackageName() is: (" + context.getPackageName() + ")");
				// Detection counts as failed only when the guessed process is this app itself and
				// the class string is the placeholder set just above. A real activity name from
				// the caller never trips this check.
				if (currentPackageName != null && currentPackageName.equalsIgnoreCase(context.getPackageName()) && mClassName != null && mClassName.contains("android.app.ActivityManager")) {
					Logger.log("appcontrol3", "App control is NOT working, set up the flag accordingly");
					appControlNotWorking = true;
				}
			} else {
				// Before API 20 the top activity of the single most recent task gives both the
				// class and the package.
				ActivityManager searchActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

				List<ActivityManager.RunningTaskInfo> searchRunningTask = searchActivityManager.getRunningTasks(1);
				if (searchRunningTask != null && searchRunningTask.size() > 0) {
					mClassName = searchRunningTask.get(0).topActivity.getClassName();
					currentPackageName = searchRunningTask.get(0).topActivity.getPackageName();
				}
			}
		}
		if (!launchedByTimedapp) {
			boolean isServiceEnabled = android.os.Build.VERSION.SDK_INT >= 21
					&& SetUpHelper.isAppControlServiceEnabled(context);

			// The alert path runs for normal triggers when no package could be found, or when the
			// lookup only returned this app's own process.
			if (currentPackageName == null || appControlNotWorking) {

				// See if the service is enabled, send alert if not.
				if (!isServiceEnabled && !MonitorState.getInstance().isAppControlNotWorkingAlertSent(context)) {
					Logger.log("appcontrol44", "App control is not working, and no alert is sent yet.");
					long registrationDate = settings.getLong("registrationTimeMillis", 0);

					long lastCheckAge = System.currentTimeMillis() - MonitorState.getLastServiceCheckTime();

					// The alert needs three conditions: registration more than 86,400,000 ms (24
					// hours) ago, a last service check more than 300,000 ms (5 minutes) and less
					// than 31,536,000,000 ms (365 days) ago, and no accessibility service. For
					// example, a last check 10 minutes ago passes the age test, while a last check
					// of 0 gives an age of decades and fails it.
					if (System.currentTimeMillis() - registrationDate > 3600000 * 24
							&& lastCheckAge > 60000 * 5 && lastCheckAge < 31536000000L
							&& !SetUpHelper.isAccessibilityServiceEnabled(context)
							) {
						AppExecuteControllerBR.sendAppNotWorkingAlert(context);
						// Once the flag is set, the outer condition is false, so no further alerts
						// are sent while it stays set.
						MonitorState.getInstance().setAppControlNotWorkingAlertSent(context, true);
						Logger.log("appcontrol44", "App control is not working,NOW SEND THE ALERT");
					}
				} else {
					Logger.log("appcontrol33", "sendAppNotWorkingAlert: isAppControlNotWorkingAlertSent is not TRUE");
				}
			}
		} else {
			// This BC is  launched by timed app check
			if (currentPackageName != null && !currentPackageName.equalsIgnoreCase(MonitorState.getInstance().getLastPackageName())) {
				Logger.log("appcontrol33", "This BC is  launched by timed app check with : " + currentPackageName + ", but now it is  new app, so STOP!");

				return;
			} else {
				currentPackageName = MonitorState.getInstance().getLastPackageName();
				Logger.log("appcontrol333", "This BC is  launched by timed app check with current package name: \t" + currentPackageName);
			}

		}
		if (MonitorState.getInstance().isScreenOn()) {
			// With an accessibility service present, no polling follow-up is posted. The service
			// is presumably the event source in that case.
			if (SetUpHelper.isAccessibilityServiceEnabled(context) && android.os.Build.VERSION.SDK_INT >= 14) {
				Logger.log("appcontrol2", "doWeHaveAccessibilityEnabled is TRUE");
			} else {
				// NOT a special check, then launch another BC check shortly.
				if (!launchedByTimedapp) {
					Logger.log("appcontrol2", "doWeHaveAccessibilityEnabled is FALSE");
					try {
						// The follow-up carries the marker class name, so when it arrives it
						// reaches this branch and does not post another. Each real event therefore
						// causes at most one extra check 500 ms later.
						if (mClassName == null || !mClassName.equalsIgnoreCase("SPECIAL_ONE_TIME_CHECK_CLASS_NAME")) {
							// new Handler() binds to the calling thread's looper. On a thread
							// without a looper it throws a RuntimeException, which the catch below
							// absorbs, and no follow-up is posted.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									Intent intent2 = new Intent();
									intent2.setAction("com.monitor.feature.APP_EXE_CONTROLLER");
									Bundle intentBundle = new Bundle();
									intentBundle.putString("PACKAGE_NAME_KEY", context.getPackageName());
									intentBundle.putString("ACTIVITY_NAME_KEY", "SPECIAL_ONE_TIME_CHECK_CLASS_NAME");
									intent2.putExtras(intentBundle);

									context.sendBroadcast(intent2);
								}
							}, 500);
							Logger.log("appcontrol2", "scheduled special App control BC call.");
						} else {
							Logger.log("appcontrol2", "This is lauched to do special one time check, so stop scheduing more");
						}
					} catch (RuntimeException e) {

					}
				}
			}

		}

		Logger.log("appcontrol", "CURRENT Class ::" + mClassName + "\nCurrent package: " + currentPackageName);
		// Later helpers call contains, matches and toLowerCase on the class name, so null is
		// turned into "" before they run.
		mClassName = (mClassName == null) ? "" : mClassName;
		if (currentPackageName == null) {
			Logger.log("appcontrol", "Current package is null so stop execution!");
		} else {

			// This must be computed before the last package time is overwritten below. A second
			// trigger for the same package within 1000 ms is marked, so enforceTotalTimeAllowed
			// does not start a second recheck loop.
			boolean multipleAppControlExecutionOnTheSameApp = false;
			if (currentPackageName.equalsIgnoreCase(MonitorState.getInstance().getLastPackageName())
					&& (System.currentTimeMillis() - MonitorState.getInstance().getLastPackageTime() < 1000)) {
				Logger.log("appcontrol", "Detecting multiple App control execution on the same app, so set appcontrolRescheduled to TRUE");

				multipleAppControlExecutionOnTheSameApp = true;
			}

			boolean isLauncherApp = isLauncherApp(currentPackageName, mClassName, context);
			// Reaching a launcher in launcher mode restarts LockScreenService in launcher mode.
			// API 26+ requires startForegroundService for a service started from the background.
			if (isLauncherApp && MonitorState.getInstance().isLauncherModeEnabled(context)) {

				Intent serviceIntent = new Intent(context, LockScreenService.class);
				serviceIntent.putExtra("LAUNCHER_MODE_KEY", "LAUNCHER_MODE_START");
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(serviceIntent);
				} else {
					context.startService(serviceIntent);
				}

				boolean allPermissionsGranted = settings.getBoolean("allPermissionsGranted", false);

				if (allPermissionsGranted) {
					MonitorState.onPermissionsGranted(context);
				}
			}

			boolean shouldUseMMGBrowser = false;
			boolean shouldUseMMGMessage = false;

			//this is current app, so track it for usage trakcing.
			if (currentPackageName != null) {
				long lastTime = MonitorState.getInstance().getLastPackageTime();
				// A last time of 0 means no previous record, so no time is credited. Otherwise the
				// whole gap is added to the package now in front. For example, a last record at
				// 10:00:00.000 and now 10:00:04.500 adds 4500 ms to currentPackageName.
				if (lastTime > 0) {
					// Screen on, calculate app usage
					long time = System.currentTimeMillis() - lastTime;

					if (time > 0) {
						// This app's own browser and messaging screens are renamed to pseudo
						// package names. Usage, approvals and limits for them are then tracked
						// apart from the rest of this app, and the pseudo name is also what gets
						// stored as the last package.
						if (currentPackageName.equals(context.getPackageName()) && mClassName != null && mClassName.contains("safebrowser")) {
							Logger.log("appcontrol", "This is  Guardly browser ");
							shouldUseMMGBrowser = true;

							currentPackageName = "TeldeLin.Browser";
						}
						if (currentPackageName.equals(context.getPackageName()) && mClassName != null && (mClassName.toLowerCase().contains("messaging.ui."))) {
							Logger.log("appcontrol", "This is  Guardly messaging app ");
							shouldUseMMGMessage = true;

							currentPackageName = "TeldeLin.MessagingApp";
						}

						if (currentPackageName.equalsIgnoreCase("TeldeLin.Browser")) {
							shouldUseMMGBrowser = true;
						}
						if (currentPackageName.equalsIgnoreCase("TeldeLin.MessagingApp")) {
							shouldUseMMGMessage = true;
						}

						MonitorState.getInstance().addAppUsageTime(context, currentPackageName, time);
						Logger.log("appcontrol", "App usage is tracked. ");


						if (isLauncherApp) {
							Logger.log("appcontrol", "This is a launcher app or Guardly! ");

							if (isLauncherApp) {
								// Landing on a launcher turns the keyguard back on if device admin
								// had disabled it.
								if (DeviceAdminSample.isKeyguardDisabled(context)) {
									DeviceAdminSample.setKeyguardDisabled(context, false);
								}
							}

						}
					} else {
						Logger.log("appcontrol", "Error of negitive usage time for package:  " + currentPackageName);

					}

				} else {
					Logger.log("appcontrol", "Screen was just turned on, so, not adding time for last used package: " + currentPackageName);

				}
				// Time and name are updated on every pass with a package, even when no usage was
				// added. The next pass measures from here, and the duplicate and timed-recheck
				// checks compare against these values.
				MonitorState.getInstance().setLastPackageTime(System.currentTimeMillis());

				MonitorState.getInstance().setLastPackageName(currentPackageName);
			}

			//do any web control
			if (MonitorState.getInstance().isLauncherModeEnabled(context)
					&& !MonitorState.getInstance().isSettingsUpdatePending()
					&& !MonitorState.getInstance().isIndependentWebFilterEnabled()) {
				handleCurrentApp(context, currentPackageName, mClassName);
			}

			// Browser filtering runs only when the "webFilterSearchAllowed" preference is true. It
			// is separate from, and can run along with, the app rules below.
			if (settings.getBoolean("webFilterSearchAllowed", false)) {
				applyWebFilter(context, currentPackageName, mClassName);
			}

			// Mode 1 is treated as allow-list and mode 2 as block-list. Any other value skips all
			// per-app rules except the task-manager check.
			int mode = MonitorState.getInstance().getAppControlMode(context);

			String approvedPackageName = MonitorState.getInstance().getApprovedPackageName(context);

			Logger.log("appcontrol", "APPROVED package name is: " + approvedPackageName);
			//if launching lancher app and  WE previous allowed found app, remove it().
			if (approvedPackageName != null && approvedPackageName.length() > 0 && isLauncherApp) {
				SharedPreferences.Editor editor = settings.edit();
				editor.remove("PACKAGE");
				editor.apply();
				MonitorState.getInstance().setApprovedPackageName("");
				Logger.log("appcontrol3", "CLEARING package name is " + approvedPackageName);
				MonitorState.setMmgBrowserEnabled(false);
			}

			Logger.log("appcontrol", "Approved package name is " + approvedPackageName + " And current package name is:"
					+ currentPackageName + " The selection mode is: " + mode);


			// An always-blocked entry for the recent-apps pseudo package makes task manager
			// screens blockable. The block happens only when they are not the approved package,
			// the device is registered, and device admin is active.
			AppControlSetting recentAppsSettings =  AppInfoRegistry.getInstance().findApp("com.teldelin.recentApps");
			Boolean recentAppsIsAlwaysBlock  = recentAppsSettings != null && recentAppsSettings.isAlwaysBlocked();
			if (recentAppsIsAlwaysBlock && isTaskManager(context, mClassName)) {
				if ((approvedPackageName == null || !approvedPackageName.equalsIgnoreCase(currentPackageName))
						&& settings.getLong("registrationTimeMillis", 0) > 0) {
					ComponentName compName = new ComponentName(context, DeviceAdminSample.class);
					DevicePolicyManager mDPM = (DevicePolicyManager) context
							.getSystemService(Context.DEVICE_POLICY_SERVICE);
					boolean isAdmin = mDPM.isAdminActive(compName);
					if (isAdmin) {
						launchPackageBlock(context, currentPackageName);
					}
				}

			} else if (isMustApp(context, currentPackageName, mClassName)
					|| (MonitorState.getInstance().isLauncherModeEnabled(context) != null && MonitorState.getInstance().isLauncherModeEnabled(context) && MonitorState.getInstance().isAppControlDisabled(context))
					) {
				//do nothing

			} else if (mode == 1 || mode == 2) {

				// If approved package is the same as currently executing, do notthing.
				if (approvedPackageName != null && approvedPackageName.equalsIgnoreCase(currentPackageName)) {
					//Do nothing
					Logger.logIgnored("appcontrol", "Already approved:  " + currentPackageName);
				} else {
					// see if there is any schedule for this app ID
					List<AppControlSetting> apps = AppInfoRegistry.getInstance().getApps();
					// An empty registry is filled from the database once and cached in
					// AppInfoRegistry, so later passes skip the database read.
					if (apps.size() == 0) {

						MonitorDatabaseAdapter dbAdapter = new MonitorDatabaseAdapter(context);

						dbAdapter.open();
						apps = dbAdapter.getAllApps();
						dbAdapter.noOp();
						AppInfoRegistry.getInstance().setApps(apps);
					}

					// Allow-list mode: the app runs only if it is in the always-allowed subset or
					// inside an active allowed schedule. Otherwise it is blocked.
					if (mode == 1) {
						Logger.log("appcontrol", "AppExecuteControllerBR: the mode is allow ");

						/*
						 1. if always allowed, allow it, then check for time limit.
						 2. If not, check the scheduled apps and allow it inside a schedule, then check for time limit.
						 3. Otherwise block it.
						 */
						boolean allowApp = false;

						// The subset chosen by AppControlFilter is searched first, and a
						// case-insensitive package match allows the app outright.
						List<AppControlSetting> listOfAlwaysAllowedApps = CollectionFilter.filter(apps, new AppControlFilter());
						if (listOfAlwaysAllowedApps != null && listOfAlwaysAllowedApps.size() > 0) {
							for (AppControlSetting curentApp : listOfAlwaysAllowedApps) {
								if (curentApp.getPackageName() != null && curentApp.getPackageName().equalsIgnoreCase(currentPackageName)) {
									allowApp = true;
									break;
								}
							}
						}


						// if app is not always allowed, find the allowed schedules
						if (!allowApp) {
							// Apps in the WebFilterCategoryStore subset are allowed only during a
							// schedule. Schedules come from the shared "Approved_AppController"
							// subgroup, not per app, so any active one allows each matched app.
							List<AppControlSetting> listOfCurrentAllowedApps = CollectionFilter.filter(apps, new WebFilterCategoryStore());
							//check the time for this group.
							if (listOfCurrentAllowedApps != null && listOfCurrentAllowedApps.size() > 0) {
								for (AppControlSetting curentApp : listOfCurrentAllowedApps) {
									if (curentApp.getPackageName() != null && curentApp.getPackageName().equalsIgnoreCase(currentPackageName)) {

										MonitorDatabaseAdapter dbAdapter = new MonitorDatabaseAdapter(context);
										dbAdapter.open();
										List<TimeRestrictionBO> schedules = dbAdapter.getSubgroupRestrictions("AppController", "Approved_AppController");
										dbAdapter.noOp();
										if (schedules != null && schedules.size() > 0) {
											for (TimeRestrictionBO schedule : schedules) {

												Calendar currentTimeCal = Calendar.getInstance();

												// Start and end are stored as milliseconds from
												// midnight. Setting MILLISECOND on a lenient
												// Calendar rolls the value over into hours, so
												// 28,800,000 at midnight becomes 08:00 today.
												Calendar startTimecal = MonitorHelper.startOfToday();
												startTimecal.set(Calendar.MILLISECOND, schedule.getStartTime().intValue());
												Calendar endTimecal = MonitorHelper.startOfToday();
												endTimecal.set(Calendar.MILLISECOND, schedule.getEndTime().intValue());

												long currentTimeInMillis = System.currentTimeMillis() - (MonitorHelper.startOfToday()).getTimeInMillis();

												// A window whose end is before its start crosses
												// midnight. For start 79,200,000 (22:00) and end
												// 25,200,000 (07:00): at 23:00 the offset 82,800,000
												// is past the end, so the end moves to tomorrow
												// 07:00. At 06:00 the offset 21,600,000 is before
												// the end, so the start moves to yesterday 22:00.
												if (schedule.getEndTime() < schedule.getStartTime()) {// over night time slot

													// over night time slot, need to adjust.
													if (currentTimeInMillis < schedule.getEndTime()) { // after midnight
														startTimecal.add(Calendar.DATE, -1);
													} else {
														endTimecal.add(Calendar.DATE, 1);
													}
												}
												// Both bounds are strict, so the exact start and end
												// instants fall outside the window. The weekday test
												// is applied only after the time test passes.
												if (currentTimeCal.getTimeInMillis() > startTimecal.getTimeInMillis()
														&& currentTimeCal.getTimeInMillis() < endTimecal.getTimeInMillis()) {

													if (isScheduleActive(context, schedule)) {
														allowApp = true;
														break;
													}
												}
											}
										}

									}

								}
							}
						}


						// Not allowed by either list means an immediate block. An allowed app
						// still goes through its daily time limit.
						if (allowApp == false) {
							blockAndRecordApp(context, currentPackageName);

						} else { //allowed by always allowed or scheduls

							enforceTotalTimeAllowed(context, currentPackageName, multipleAppControlExecutionOnTheSameApp, shouldUseMMGBrowser, shouldUseMMGMessage);
						}

					} else {
						Logger.log("appcontrol", "AppExecuteControllerBR: the mode is block ");

						boolean blockApp = false;
						// Block-list mode: the subset chosen by WebFilterCategory is treated as
						// always blocked, per the log line. A case-insensitive package match
						// blocks the app.
						List<AppControlSetting> listOfAlwaysAllowedApps = CollectionFilter.filter(apps, new WebFilterCategory());

						Logger.log("appcontrol", "AppExecuteControllerBR: number of ALWAYS blocked apps is:  " + listOfAlwaysAllowedApps.size());

						if (listOfAlwaysAllowedApps != null && listOfAlwaysAllowedApps.size() > 0) {
							for (AppControlSetting curentApp : listOfAlwaysAllowedApps) {
								if (curentApp.getPackageName() != null && curentApp.getPackageName().equalsIgnoreCase(currentPackageName)) {
									blockApp = true;
									break;
								}
							}
						}


						// if app is not always blocked, find the blocked schedules

						if (!blockApp) {
							// Apps in the Bookmark subset are blocked only inside a schedule. An
							// app with a group label uses that group's schedules from
							// MonitorState; an app without one uses the shared
							// "Blocked_AppController" subgroup.
							List<AppControlSetting> listOfCurrentAllowedApps = CollectionFilter.filter(apps, new Bookmark());
							//check the time for this group.
							if (listOfCurrentAllowedApps != null && listOfCurrentAllowedApps.size() > 0) {
								for (AppControlSetting curentApp : listOfCurrentAllowedApps) {
									if (curentApp.getPackageName() != null && curentApp.getPackageName().equalsIgnoreCase(currentPackageName)) {

										MonitorDatabaseAdapter dbAdapter;
										List<TimeRestrictionBO> schedules = new ArrayList<TimeRestrictionBO>();

										//get the group ID for this app.
										String groupId = AppInfoRegistry.getInstance().getAppLabel(curentApp.getPackageName());
										Logger.log("appcontrol", "AppExecuteControllerBR: block mode: group ID: " + groupId + " FOR package: " + currentPackageName);
										if(groupId != null
												&& groupId.length() > 0){
											//this app has app ID, get a schedule for this app group

											schedules = MonitorState.getInstance().getGroupSchedules(groupId,  context);
											if(schedules != null){
												Logger.log("appcontrol", "AppExecuteControllerBR: block mode: finding  timed schedules:  " + schedules.size() + " for group: " + groupId);

											}else{
												Logger.log("appcontrol", "AppExecuteControllerBR: block mode: can NOT find a timed schedule for group: " + groupId);
											}

										}else{

											Logger.log("appcontrol", "AppExecuteControllerBR: block mode: find a schedule for app that is NOT part of group ");
											{
												dbAdapter = new MonitorDatabaseAdapter(context);
												dbAdapter.open();
												schedules = dbAdapter.getSubgroupRestrictions("AppController", "Blocked_AppController");
												dbAdapter.noOp();

											}

										}

										if (schedules != null && schedules.size() > 0) {
											for (TimeRestrictionBO schedule : schedules) {

												Calendar currentTimeCal = Calendar.getInstance();

												Calendar startTimecal = MonitorHelper.startOfToday();
												startTimecal.set(Calendar.MILLISECOND, schedule.getStartTime().intValue());
												Calendar endTimecal = MonitorHelper.startOfToday();
												endTimecal.set(Calendar.MILLISECOND, schedule.getEndTime().intValue());

												long currentTimeInMillis = System.currentTimeMillis() - (MonitorHelper.startOfToday()).getTimeInMillis();

												if (schedule.getEndTime() < schedule.getStartTime()) {// over night time slot

													Logger.logIgnored("appcontrol", "The  time slot is over night. start: " + schedule.getStartTime() + "---End: " + schedule.getEndTime() + " --- Now: " + currentTimeInMillis);
													// over night time slot, need to adjust.
													if (currentTimeInMillis < schedule.getEndTime()) { // after midnight
														startTimecal.add(Calendar.DATE, -1);
													} else {
														endTimecal.add(Calendar.DATE, 1);
													}
												}
												// Unlike allow mode, the time window and the weekday
												// pattern are tested together here. The first
												// schedule satisfying both blocks the app.
												if (currentTimeCal.getTimeInMillis() > startTimecal.getTimeInMillis()
														&& currentTimeCal.getTimeInMillis() < endTimecal.getTimeInMillis()
														&& isScheduleActive(context, schedule)) {
													Logger.log("appcontrol", "AppExecuteControllerBR:Block mode: blocking timed app ");
													blockApp = true;
													break;
												}
												Logger.log("appcontrol", "AppExecuteControllerBR: Block mode: timed app is NOT in blocked schedule yet.");

											}
										}
										// The loop stops after the first entry matching the
										// package, whether or not a schedule blocked it. Duplicate
										// entries for the same package are never examined.
										break;

									}
									Logger.log("appcontrol", "AppExecuteControllerBR: timed blocked app Not a match: "  + curentApp.getPackageName());

								}
							}else{
								Logger.log("appcontrol", "AppExecuteControllerBR: NO block schedule is defined ");
							}
						}

						if (blockApp) {

							if(currentPackageName.equals("com.android.settings") && MonitorState.getInstance().getApprovedPackageName(context).equalsIgnoreCase("antiTamperServiceSettingForKids")){
								// settings approved for the anti-tamper setup are not blocked
							}else {
								blockAndRecordApp(context, currentPackageName);
							}

						} else {
							// Apps not blocked by any rule still go through the daily time limit,
							// which may block them or post the next timed recheck.
							enforceTotalTimeAllowed(context, currentPackageName, multipleAppControlExecutionOnTheSameApp, shouldUseMMGBrowser, shouldUseMMGMessage);
						}

					}
				}

			}
		}
	}

	//return true for must APPS
	private static boolean isMustApp(Context context, String currentPackageName,
									 String className) {
		// Must-have apps are never controlled. Each entry of the mustApps resource is a regular
		// expression that has to match the whole package name.
		boolean isMustApp = false;

		String[] prohibitedAppsCategories = context.getResources().getStringArray(R.array.mustApps);
		for (String currentItem : prohibitedAppsCategories) {

			if (currentPackageName.matches(currentItem)) {
				isMustApp = true;
				break;
			}
		}

		if(isMustApp){
			// check  exceptions
			String[] exceptionalPAckages = context.getResources().getStringArray(R.array.mustAppsExcep);
			for (String currentItem : exceptionalPAckages) {

				if (currentPackageName.equalsIgnoreCase(currentItem)) {
					isMustApp = false;
					break;
				}
			}
		}

		// Google search counts as a must-have app only while showing a launcher activity. Its
		// ordinary search screens stay subject to control.
		if(currentPackageName.equalsIgnoreCase("com.google.android.googlequicksearchbox")){

			if (!className.toLowerCase().contains("launcher")) {

				isMustApp = false;
				Logger.logIgnored("app2", "Google search is now fore ground");


			}
		}
		if (currentPackageName.equalsIgnoreCase("com.teldelin.childapp") ) {
			if(className.contains("safebrowser")) {

				isMustApp = false;
			}

		}

		return isMustApp;
	}

	/**
	 * Blocks browsers outside the managed browser while the billing state shows a subscription or
	 * an active trial. Exclusion and inclusion lists come from the server command stored in
	 * preferences.
	 */
	private static void applyWebFilter(Context context, String packageName, String activityClassName) {
		SharedPreferences settings =  context.getSharedPreferences("monitor", 0);
		boolean useMMGBrowser = settings.getBoolean("webFilterUseMMGBrowser", false);
		Logger.log("appcontrol", "appcontrol->webFiltering():useMMGBrowser:  " + useMMGBrowser);

        if(!useMMGBrowser){
            if(WebFilterUtils.BROWSER_URL_BAR_IDS.containsKey(packageName)) {
				Logger.log("appcontrol", "appcontrol->webFiltering(): it is a supported browser, so don't block ");

				// Supported browsers are not blocked here
                return;
            }
        }

		String commandString  ="";
		String commandAllDataSharedPrefsKey = "WEB_FILTER_COMMAND_ALL_DATA_SHARED_PREFS_KEY_KEY";
		// The server command is kept as JSON under this key. An empty or missing value skips the
		// exclusion checks and leaves every inclusion list empty.
		commandString =  settings.getString(commandAllDataSharedPrefsKey, "");

		if(packageName.equalsIgnoreCase("TeldeLin.Browser")){

			//Do nothing
		}else{
			String excludedBrowserPackages ="";
			String excludedBrowserActivities ="";
			String includedBrowserPackages ="";
			String includedBrowserActivities ="";
			try {
				if (commandString != null && commandString.length() > 0) {
					// The exclusion tests below use plain substring matching on the whole list
					// string. For a list "com.foo.browser,com.bar", the package "com.bar" is
					// excluded, and so is any package name that appears inside a longer entry.
					WebFilterCommandWrapperBO commandWrapperFromServer = new Gson().fromJson(commandString, WebFilterCommandWrapperBO.class);
					WebFilterCommandBO commandFromServer = commandWrapperFromServer.getData();

					excludedBrowserPackages = commandFromServer.getExcludedBrowserPackages();
					excludedBrowserActivities =  commandFromServer.getExcludedBrowserActivities();
					includedBrowserPackages =  commandFromServer.getIncludedBrowserPackages();
					includedBrowserActivities =  commandFromServer.getIncludedBrowserActivities();


					if(excludedBrowserPackages != null && excludedBrowserPackages.length() > 0){
						// There are excluded browsers , see if current browser is in the list, then don't control it
						if (excludedBrowserPackages.toLowerCase().contains(packageName.toLowerCase())) {
							return;
						}
					}
					if(excludedBrowserActivities != null && excludedBrowserActivities.length() > 0){
						// There are excluded browsers , see if current browser is in the list, then don't control it
						if (excludedBrowserActivities.toLowerCase().contains(activityClassName.toLowerCase())) {
							return;
						}
					}
				}


			} catch (Exception e) {

			}

			String lowPackage = packageName.toLowerCase();
			String lowActivity = activityClassName.toLowerCase();
			// Packages and activities containing these substrings are never filtered. This covers
			// this app itself and any activity whose name mentions media, video, music and similar
			// words.
			if(!packageName.contains(context.getPackageName())
					&& !lowPackage.contains("com.bitstrips.imoji")
					&& !lowPackage.contains("com.whaleshark.retailmenot")
					&& !lowPackage.contains("contacts")
					&& !lowPackage.contains("com.mobisystems.office")
					&& !lowPackage.contains("com.ebay.mobile")
					&& !lowPackage.contains("com.contextlogic.wish")
					&& !lowPackage.contains("com.pandora.android")
					&& !lowPackage.contains("com.subsplash.esv")
					&& !lowPackage.contains("com.mobisystems.fileman")
					&& !lowPackage.contains("com.opera.max.global")
					&& !lowActivity.contains("bank")
					&& !lowActivity.contains("bible")
					&& !lowActivity.contains("media")
					&& !lowActivity.contains("video")
					&& !lowActivity.contains("youtube")
					&& !lowActivity.contains("picture")
					&& !lowActivity.contains("com.google.android.keep.activities.browseactivity")
					&& !lowActivity.contains("org.chromium.chrome.browser.customtabs.customtabactivity")
					&& !lowActivity.contains("music")) {

				String packagecaps = packageName.toUpperCase();

				//verify status
				boolean isSub = false;
				boolean isTrail = false;

				// Billing status is a JSON string in the "billing" preferences. A missing or
				// unparsable value leaves both flags false, so no browser is blocked.
				SharedPreferences settings2 = context.getSharedPreferences("billing", 0);
				String result = "";
				JSONObject billingResult = null;
				try {
					result = settings2.getString("billingStatus", "");

					if (result.length() > 0) {
						billingResult = new JSONObject(result);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (billingResult != null) {

					try {
						if (billingResult.has("isTrail") &&
								billingResult.getBoolean("isTrail")) {
							isTrail = true;
						}
						// An expired trial overrides the trial flag, so a JSON value with both
						// isTrail and isTrailExp true counts as no trial.
						if (billingResult.has("isTrailExp") &&
								billingResult.getBoolean("isTrailExp")) {
							isTrail = false;
						}
						if (billingResult.has("isSub") &&
								billingResult.getBoolean("isSub")) {
							isSub = true;
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}


				// The inclusion lists and the heuristics below are checked independently, so one
				// pass can call blockOtherBrowser up to three times for the same package.
				if (isSub
						|| isTrail){
					//control other browsers.

					if (includedBrowserPackages != null && includedBrowserPackages.length() > 0) {
						// There are included browsers , see if current browser is in the list, then  control it
						if (includedBrowserPackages.toLowerCase().contains(packageName.toLowerCase())) {
							Logger.log("filter", "Blocking includedBrowserPackages:"+includedBrowserPackages);

							blockOtherBrowser(context, packageName);
						}
					}

					if (includedBrowserActivities != null && includedBrowserActivities.length() > 0) {
						// There are included browsers , see if current browser is in the list, then control it
						if (includedBrowserActivities.toLowerCase().contains(activityClassName.toLowerCase())) {
							Logger.log("filter", "Blocking includedBrowserActivities :"+includedBrowserActivities);

							blockOtherBrowser(context, packageName);
						}
					}


					// Name heuristics work on uppercase strings. For example, "com.android.chrome"
					// contains CHROME and is blocked, while a package containing CHROMECAST is
					// spared. Activity names containing BROWS count unless the package is the
					// store, contacts or a bible app.
					if((activityClassName.toUpperCase().contains("BROWS") && !(packagecaps.contains("COM.ANDROID.VENDING") || packagecaps.contains("CONTACTS") || packagecaps.contains("BIBLE")))
							|| packagecaps.contains("BROWSER")
							|| (packagecaps.contains("CHROME") &&  !packagecaps.contains("CHROMECAST")) // allow chrome cast
							|| packagecaps.contains("COM.OPERA") //opera
							|| packagecaps.contains("COM.APP.DOWNLOADMANAGER")
							|| packagecaps.contains("COM.UCMOBILE") // UC
							|| packagecaps.contains("COM.DUCKDUCKGO")
							|| packagecaps.contains("COM.OUPENG")

							){
						Logger.log("filter", "Blocking the current package name :"+packageName);
						blockOtherBrowser(context, packageName);
					}
					else {
						try {


                            // check for any browser app that is not in the above list.
                            PackageManager pkManager = context.getPackageManager();
                            // For other packages, the installed app label is checked for browser
                            // words. A package that is not installed throws NameNotFoundException,
                            // which the catch ignores.
                            ApplicationInfo ap = pkManager.getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES);
                            String appName = ap.loadLabel(pkManager).toString();

                            Logger.log("filter", "The app name:  " + appName + "\n" + "The package name: " + packageName);
                            if (appName.toUpperCase().contains("BROWSER")
                                    || appName.toUpperCase().contains("FIREFOX")
                                    || appName.toLowerCase().contains(("com.google.android.googlequicksearchbox"))
                                    || appName.toUpperCase().contains("BROWSER")) {
								MonitorState.setBlockType("BLOCK_OTHER_BROWSER_INTENT_BUNDLE_NAME");

								//this is a new browser, so block it.
                                blockOtherBrowser(context, packageName);
                            }

                        } catch (Exception e) {

                        }

				}
				}
			}

		}
	}

	/**
	 * Shows the block screen and stamps the current time for the package in the "appBlock"
	 * preferences. Unlike blockAndRecordApp, it also notifies BuildUtil and does not update
	 * lastBlockedPackage.
	 */
	public static void launchBlockActivity(Context context, String packageName) {
		Logger.log("block", "CURRENT Activity ::" + packageName + " should be blocked,  so launch Guardly admin block");

		Intent i = new Intent(context, AdminApplicationContActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("PACKAGE", packageName);
		// The pseudo package "defaultSMS" adds TEXT_APP_BLOCK so the block screen can treat it as
		// a messaging block.
		if (packageName != null && packageName.equalsIgnoreCase("defaultSMS")) {
			Logger.log("block", "This is a messaging app block");
			bundle.putBoolean("TEXT_APP_BLOCK", true);
		}
		i.putExtras(bundle);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);

		BuildUtil.notifyAppBlocked();

		// Save that you blocked this package.
		String prefsName = "appBlock";
		SharedPreferences.Editor prefEditor = context.getSharedPreferences(prefsName, 0).edit();
		prefEditor.putLong(packageName, System.currentTimeMillis());
		prefEditor.apply();
	}

	public static String getLastBlockedPackage() {
		return lastBlockedPackage;
	}

	public static void setLastBlockedPackage(String lastBlockedPackage) {
		AppExecuteControllerBR.lastBlockedPackage = lastBlockedPackage;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log("appcontrol", "START :: AppExecuteControllerBR :: onReceive");
		// The triggered flag is set before any screen check, so it is raised even for events
		// dropped while the screen is off.
		MonitorState.setAppControlTriggered(true);

		boolean launchedByTimedapp = false;
		// With no extras, both names are null, and controlForegroundApp has to look up the
		// foreground app itself.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if(extras.containsKey("LAUNCHED_BY_TIMED_APP_CHECK_KEY")) {
				launchedByTimedapp = extras.getBoolean("LAUNCHED_BY_TIMED_APP_CHECK_KEY");
				Logger.log("appcontrol333", "LAUNCHED_BY_TIMED_APP_CHECK_KEY is set to: "+launchedByTimedapp);
				if (!MonitorState.getInstance().isScreenOn()) {
					Logger.log("appcontrol333", "Screen off, so stop here!");
					return;
				}
			}
			// Every event that carries extras is dropped while the screen is off, whether or not
			// it is a timed recheck.
			if (!MonitorState.getInstance().isScreenOn()) {
				Logger.log("appcontrol333", "Screen off, so stop here!");
				return;
			}


			String currentPackageName = extras.getString("PACKAGE_NAME_KEY");
			String currentClassName = extras.getString("ACTIVITY_NAME_KEY");

			controlForegroundApp(context, currentPackageName, currentClassName, launchedByTimedapp);
		}else{

			if (!MonitorState.getInstance().isScreenOn()) {
				Logger.log("appcontrol333", "Screen off, so stop here!");
				return;
			}


			controlForegroundApp(context, null, null, launchedByTimedapp);
		}

	}

	/**
	 * Used by the app-rule and time-limit paths. It shows the block screen, remembers the package
	 * in lastBlockedPackage, and records the block time under the package name in the "appBlock"
	 * preferences.
	 */
	public static void blockAndRecordApp(Context context, String packageName) {
		Logger.log("block", "CURRENT Activity ::" + packageName + " should be blocked,  so launch Guardly admin block");

		Intent i = new Intent(context, AdminApplicationContActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("PACKAGE", packageName);
		if (packageName != null && packageName.equalsIgnoreCase("defaultSMS")) {
			Logger.log("block", "This is a messaging app block");
			bundle.putBoolean("TEXT_APP_BLOCK", true);
		}
		i.putExtras(bundle);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);

		// Save that you blocked this package.
		setLastBlockedPackage(packageName);

		String prefsName = "appBlock";
		SharedPreferences.Editor prefEditor = context.getSharedPreferences(prefsName, 0).edit();
		prefEditor.putLong(packageName, System.currentTimeMillis());
		prefEditor.apply();
	}

	/**
	 * Does nothing unless browser blocking is enabled. The BROWSER_BLOCK extra and the block type
	 * set on MonitorState let the block screen tell a browser block from an app block.
	 */
	private static void blockOtherBrowser(Context context, String packageName) {
		if (!MonitorState.isBrowserBlockingEnabled(context)) {
			return;
		}
		Logger.log("filter", "blockOtherBrowser :"+packageName);
		MonitorState.setBlockType("BLOCK_OTHER_BROWSER_INTENT_BUNDLE_NAME");
		Intent i = new Intent(context, AdminApplicationContActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("PACKAGE", packageName);
		bundle.putBoolean("BROWSER_BLOCK", true);
		i.putExtras(bundle);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/**
	 * Used for task-manager screens. It starts the block screen without writing any block record
	 * or last-blocked state.
	 */
	private static void launchPackageBlock(Context context, String packageName) {
		Intent i = new Intent(context, AdminApplicationContActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("PACKAGE", packageName);
		i.putExtras(bundle);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
		Logger.log("appcontrol", "Blocked package: "+packageName);
	}

	private static void handleCurrentApp(Context context, String currentPackageName, String currentActivityName) {

	}

	/**
	 * Applies the daily limit and, when the app is still allowed, posts a recheck 5 seconds later.
	 * A limit above 900000 is a group limit in minutes after subtracting 900000; a limit of zero
	 * or less means no limit.
	 */
	private static void enforceTotalTimeAllowed(Context context, String currentPackageName, boolean appcheckRescheduled, boolean shouldUseMMGBrowser, boolean shouldUseMMGMessage) {

		int timeAllowd = MonitorState.getInstance().getTimeAllowed(context, currentPackageName);

		String groupId = AppInfoRegistry.getInstance().getAppLabel(currentPackageName);

		Logger.log("appcontrol333", "executeTotalTimeAllowed: timeAllowed: " + timeAllowd + "    rescheduled: " + appcheckRescheduled);

		boolean launchNextTimedAppBC = true;

		if (timeAllowd > 900000) {
			// group id case!
			long groupTimeUsedSoFarInMillis = MonitorState.getInstance().getGroupTimeUsed(context,  groupId);


			// For example, 900045 gives a group limit of 45 minutes, or 2,700,000 ms. The
			// comparison is strict, so group usage of exactly 2,700,000 ms blocks.
			int groupTimeAllowed = timeAllowd - 900000;
			if (groupTimeUsedSoFarInMillis < groupTimeAllowed * 60 * 1000L) {

				Logger.log("appcontrol333", "App time allowed limit is NOT reached for group with  Id: " + groupId + " group limit: " + groupTimeAllowed + " group time used: " + groupTimeUsedSoFarInMillis);

			} else {
				Logger.log("appcontrol333","App time allowed limit is reached for group " + currentPackageName+" group Id: "+groupId);
				launchNextTimedAppBC= false;
				blockAndRecordApp(context, currentPackageName);

			}

		} else if (timeAllowd <= 0) {
			Logger.log("appcontrol333", "executeTotalTimeAllowed: app usge control NOT set up. no need to restart ");

			//usage is not limited, no need to reloop this BC periodically.
		} else {
			//application of time tracking.
			long timeUsed = MonitorState.getInstance().getTimeUsed(context, currentPackageName);
			if (shouldUseMMGBrowser) {
				timeUsed = MonitorState.getInstance().getTimeUsed(context, "TeldeLin.Browser");

			}
			if (shouldUseMMGMessage) {
				timeUsed = MonitorState.getInstance().getTimeUsed(context, "TeldeLin.MessagingApp");

			}

			if (timeUsed >= timeAllowd * 60 * 1000L) {
				launchNextTimedAppBC= false;
				Logger.log("appcontrol333", "App time allowed limit is reached for " + currentPackageName+" time used: "+timeUsed);

				blockAndRecordApp(context, currentPackageName);

			}
		}

		// Rescheduling depends only on the duplicate flag and on whether a limit was just reached.
		// Skipping duplicates keeps two triggers within one second from starting two parallel
		// recheck loops.
		if (!appcheckRescheduled && launchNextTimedAppBC) {
			//start this part only if it is NOT already rescheduled  some other way
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Intent intent2 = new Intent();
					intent2.setAction("com.monitor.feature.APP_EXE_CONTROLLER");
					Bundle intentBundle = new Bundle();
					// The recheck is flagged as timed and names the package. When it arrives,
					// controlForegroundApp stops unless that package is still the last one
					// recorded.
					intentBundle.putBoolean("LAUNCHED_BY_TIMED_APP_CHECK_KEY", true);
					intentBundle.putString("PACKAGE_NAME_KEY", currentPackageName);
					intent2.putExtras(intentBundle);

					context.sendBroadcast(intent2);
					Logger.log("appcontrol333", "executeTotalTimeAllowed: RESCHEDULED APP CONTROL TO CHECK ITME ");


				}
			}, 5000);
			Logger.log("appcontrol333", "executeTotalTimeAllowed: Restart AppExecuteControllerBR to check timed app: ");

		} else {
			Logger.log("appcontrol333", "executeTotalTimeAllowed: app control is already scheduled, no need to start again. ");
		}
	}

	private static boolean isTaskManager(Context mContext, String currentClassName) {
		// Task-manager screens are recognised by substrings of the activity class name. These
		// checks are case-sensitive, except for the recents prefix, which is compared in
		// lowercase.
		return currentClassName.contains("taskmanager")
				|| currentClassName.contains("com.sec.android.app.controlpanel.activity")
				|| currentClassName.contains("com.sec.android.widgetapp.programmonitorwidget.taskcloser")
				|| currentClassName.contains("com.lge.lmk")
				|| currentClassName.contains("com.pantech.app.multitasking")
				|| currentClassName.contains("com.motorola.PerformanceManager")
				|| currentClassName.contains("com.huawei.task")
				|| currentClassName.contains("com.ztemt.task")
				|| currentClassName.toLowerCase().startsWith("com.android.systemui.recents.");
	}

	private static boolean isScheduleActive(Context context, TimeRestrictionBO schedule) {
		boolean isScheduleActive = false;
		// The weekday is taken at check time, so the after-midnight part of an overnight window is
		// judged by the new day. A Friday-only pattern with a 22:00 to 07:00 window is inactive at
		// 01:00 on Saturday.
		int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

		// Patterns: 1 every day, 2 weekdays, 5 to 11 Monday to Sunday; any other pattern is never active.
		if (schedule.getPattern() == 1) {
			isScheduleActive = true;
		} else {
			if (schedule.getPattern() == 2) {
				if (currentDay == Calendar.SUNDAY || currentDay == Calendar.SATURDAY) {
				} else {
					isScheduleActive = true;
				}

			} else if (schedule.getPattern() == 5) {
				if (currentDay == Calendar.MONDAY) {
					isScheduleActive = true;
				}
			} else if (schedule.getPattern() == 6) {
				if (currentDay == Calendar.TUESDAY) {
					isScheduleActive = true;
				}
			} else if (schedule.getPattern() == 7) {
				if (currentDay == Calendar.WEDNESDAY) {
					isScheduleActive = true;
				}
			} else if (schedule.getPattern() == 8) {
				if (currentDay == Calendar.THURSDAY) {
					isScheduleActive = true;
				}
			} else if (schedule.getPattern() == 9) {
				if (currentDay == Calendar.FRIDAY) {
					isScheduleActive = true;
				}
			} else if (schedule.getPattern() == 10) {
				if (currentDay == Calendar.SATURDAY) {
					isScheduleActive = true;
				}
			} else if (schedule.getPattern() == 11) {
				if (currentDay == Calendar.SUNDAY) {
					isScheduleActive = true;
				}
			}
		}
		return isScheduleActive;
	}

	/**
	 * Warns admins that app control is not working: first by SMS, then by queueing a server alert
	 * for background upload.
	 */
	public static void sendAppNotWorkingAlert(Context context) {

		String alertMsgText = context.getResources().getString(R.string.app_control_not_working_alert_text);
		String alertMsgServer = context.getResources().getString(R.string.app_control_not_working_alert_server);

		Logger.log("appcontrol33", "sendAppNotWorkingAlert: service is NOT enabled, need to send alert:   " + alertMsgText);
		MonitorHelper.sendSmsToAdmins(context, alertMsgText);

		PhoneAlertsBO newAlert = new PhoneAlertsBO();
		newAlert.setAlertType(17);
		newAlert.setTime(System.currentTimeMillis());
		newAlert.setTimeAccurate(MonitorState.getInstance().isTimeAccurate(context));
		JSONObject alertJson = new JSONObject();
		String alertServerSubject = context.getResources().getString(R.string.app_control_not_working_alert_server_subject);
		SharedPreferences settings = context.getSharedPreferences("monitor", 0);
		// A phone number shorter than four characters in the "monitor" preferences falls back to
		// the "user.info" preferences. Any non-empty result is added to the subject as
		// "subject:number".
		String phoneNo = settings.getString("phoneNo", "");
		if(phoneNo == null || phoneNo.length() < 4){
			settings = context.getSharedPreferences("user.info", 0);
			phoneNo = settings.getString("user.info.phone", "");

		}
		if (phoneNo != null && phoneNo.length() > 0) {
			alertServerSubject = alertServerSubject + ":" + phoneNo;
		}
		// JSON put errors are ignored, so the alert is still uploaded with whatever fields were
		// set.
		try {
			alertJson.put("subject", alertServerSubject);
			alertJson.put("message1", alertMsgServer);
			alertJson.put("message2", " ");
			alertJson.put("sendEmail", "true");
		} catch (Exception e) {
		}
		newAlert.setContent(alertJson);

		PhoneAlertSender mCommandSender = new PhoneAlertSender(context);
		mCommandSender.uploadAlertInBackground(newAlert);
	}

	public static boolean isLauncherApp(String currentPackageName, String currentActivityName, Context context) {
		boolean isApp = false;
		if (currentPackageName == null) {
			isApp = false;
		} else {
			// matches needs the whole name to fit, so only packages ending in launcher, launcher2,
			// launcher3 or launcher4 count. "com.android.launcher3" qualifies, but
			// "com.launcher.home" does not.
			if (currentPackageName.matches(".*launcher") || currentPackageName.matches(".*launcher2") || currentPackageName.matches(".*launcher3") ||
					currentPackageName.matches(".*launcher4")){
				isApp = true;
			} else if (!isApp && currentPackageName.matches(".*googlequicksearchbox")) {
				// fast google search case
				if ((currentActivityName != null && currentActivityName.toLowerCase().contains("launcher")) || !SetUpHelper.isAccessibilityServiceEnabled(context)) {
					isApp = true;
				}
			}
		}
		return isApp;
	}
}
