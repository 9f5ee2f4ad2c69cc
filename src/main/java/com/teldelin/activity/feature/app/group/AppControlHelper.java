/*
 * Static helpers shared by the app-control screens. They read and write the "monitor"
 * SharedPreferences: the protection mode, the conversion flag, the change flag and the group list
 * stored as Gson JSON. They also fill in and sort app labels, and turn stored limits, days and
 * time slots into display text. Limits move around as minutes, with -1 meaning none. getLimitMins
 * reads two spinners built from getHourLimitOptions and getMinuteLimitOptions, and
 * setLimitSpinners maps minutes back to spinner positions through findLimitIndex, so both option
 * arrays must keep their index layout. saveAppGroup raises the appControlSettingChanged flag after
 * each app write.
 */
package com.teldelin.activity.feature.app.group;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Spinner;

import com.teldelin.activity.feature.app.AppControlSetting;
import com.teldelin.activity.feature.app.AppInfoRegistry;
import com.teldelin.activity.feature.app.appcontrol3.vo_for_data_convert.RefreshBaseResponse;
import com.teldelin.activity.feature.TimeRestrictionUtil;
import com.teldelin.bo.AppControlGroupBO;
import com.teldelin.bo.AppControlGroupListBO;
import com.teldelin.bo.TimeSlotBO;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;

import com.google.gson.Gson;
import timber.log.Timber;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AppControlHelper {
  private static final String TAG = "g";

  static {
    new AppControlHelper();
  }

  public AppControlHelper() {
  }

  public static boolean isGroupFragment(Fragment fragment) {
    return fragment instanceof AppGroupAddAppsDialogFragment;
  }

  @SuppressWarnings("UnnecessaryLocalVariable")
  public static boolean isAppProtectionOff(Context context) {
    SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("monitor", Context.MODE_PRIVATE);
    return sharedPref.getInt("appProtectionMode", 0) == 0;
  }

  /**
   * Returns null when parsing throws, and also when nothing has been stored yet, since Gson yields
   * null for blank input. Callers such as the group select dialog check for null.
   */
  public static AppControlGroupListBO loadAppControlGroupList(Context context) {
    AppControlGroupListBO appControlGroupListBO = null;
    SharedPreferences sharedPref = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
    String appControlGroupListBOString = sharedPref.getString("appControlGroupListBOString", "");

    // A parse failure is logged and printed, and the result stays null.
    try {
      appControlGroupListBO = new Gson().fromJson(appControlGroupListBOString,
          AppControlGroupListBO.class);
    } catch (Exception e) {
      Logger.log(TAG,
          "Error converting AppControlGroupListBO: " + e.getLocalizedMessage());
      e.printStackTrace();
    }

    return appControlGroupListBO;
  }

  public static List<AppControlGroupBO> loadGroupList(Context context) {
    return MonitorState.getAppControlGroups(context);
  }

  /**
   * Sets any missing label on the objects the registry returns and returns that same list. Three
   * built-in pseudo-packages get fixed labels, and every other package is looked up through
   * PackageManager. With a null context or a null list, nothing is labelled.
   */
  public static List<AppControlSetting> loadAppsWithLabels(Context context) {
    List<AppControlSetting> apps = AppInfoRegistry.getInstance().getApps();

    if (context != null && apps != null) {
      for (AppControlSetting infoCur : apps) {
        if (infoCur.getLabel() == null || infoCur.getLabel().length() == 0) {
          if (infoCur.getPackageName().equals("com.teldelin.recentApps")) {
            infoCur.setLabel("Recent Apps");
          } else if (infoCur.getPackageName().equals("TeldeLin.MessagingApp")) {
            infoCur.setLabel("Acme Messaging App");
          } else if (infoCur.getPackageName().equals("TeldeLin.Browser")) {
            infoCur.setLabel("Acme.Browser");
          } else {
            // normal apps
            PackageManager pm = context.getPackageManager();
            // If the package is not installed, the exception is printed and the label is left as
            // it was, null or empty.
            try {
              infoCur.setLabel(pm.getApplicationInfo(infoCur.getPackageName(),
                  PackageManager.GET_ACTIVITIES).loadLabel(pm).toString());
            } catch (PackageManager.NameNotFoundException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }

    return apps;
  }

  /**
   * Index 0 is the no-limit entry and index 1 is "0". Indices 2 to 7 hold 1 to 6 hours.
   * getLimitMins and findLimitIndex depend on this layout.
   */
  public static String[] getHourLimitOptions(Context context) {
    return new String[] {
        ((context != null) ? context.getString(R.string.noLimits) : "No Limits"), "0", "1", "2",
        "3", "4", "5", "6"
    };
  }

  /**
   * Same layout as the hour options: index 0 is no limit, index 1 is "0", and indices 2 to 4 hold
   * 15, 30 and 45 minutes.
   */
  public static String[] getMinuteLimitOptions(Context context) {
    return new String[] {
        ((context != null) ? context.getString(R.string.noLimits) : "No Limits"), "0", "15", "30",
        "45"
    };
  }

  /**
   * Once this flag is true, isGroupModeEnabled reports false whatever the protection mode is.
   */
  public static boolean isAppsConverted(Context context) {
    SharedPreferences sharedPref = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);

    return sharedPref.getBoolean("APPS_CONVERTED_TO_SUPPORT_GROUP_KEY", false);
  }

  /**
   * Mark App Control as changed.
   */
  public static void markAppControlChanged(Context context) {
    SharedPreferences sharedPref = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    // commit writes synchronously, so the flag is stored before the caller continues.
    editor.putBoolean("appControlSettingChanged", true);
    editor.commit();
  }

  public static Fragment findMainContentFragment(FragmentManager fragmentManager) {
    Fragment result = fragmentManager
            .findFragmentById(R.id.fragmentMainContent);

    return result;
  }

  /**
   * Writes one app's setting to the database, then raises the change flag. The flag is set after
   * the try block, so it is raised even when opening or writing the database throws.
   */
  public static void saveAppGroup(Context context, AppControlSetting appControlSetting) {
    try {
      MonitorDatabaseAdapter adapter = new MonitorDatabaseAdapter(context);
      adapter.open();
      adapter.upsertApp(appControlSetting);
      adapter.noOp();
    } catch (Exception ex) {

    }
    AppControlHelper.markAppControlChanged(context);
  }

  /**
   * Sorts in place and returns the same list. The settings package comes first, then the vending
   * package, then the rest by label ignoring case, with null labels after labelled apps. For
   * example, Zoo, settings, an unlabelled app and alpha sort as settings, alpha, Zoo, then the
   * unlabelled app.
   */
  public static List<AppControlSetting> sortAppsByLabel(List<AppControlSetting> apps) {
    if (apps != null) {
      Collections.sort(apps, new Comparator<AppControlSetting>() {
        @Override
        public int compare(AppControlSetting lhs, AppControlSetting rhs) {
          // Package names are compared ignoring case, so the upper-case constants match the usual
          // lower-case package names.
          if (lhs.getPackageName().equalsIgnoreCase("COM.ANDROID.SETTINGS")) {
            return rhs.getPackageName().equalsIgnoreCase("COM.ANDROID.SETTINGS") ? 0 : -1;
          }

          if (rhs.getPackageName().equalsIgnoreCase("COM.ANDROID.SETTINGS")) {
            return 1;
          }

          if (lhs.getPackageName().equalsIgnoreCase("COM.ANDROID.VENDING")) {
            return rhs.getPackageName().equalsIgnoreCase("COM.ANDROID.VENDING") ? 0 : -1;
          }

          if (rhs.getPackageName().equalsIgnoreCase("COM.ANDROID.VENDING")) {
            if (lhs.getPackageName().equalsIgnoreCase("COM.ANDROID.SETTINGS")) {
              return -1;
            } else {
              return 1;
            }
          }

          // A null label sorts after any labelled app.
          if (lhs.getLabel() == null) {
            return 1;
          }

          if (rhs.getLabel() == null) {
            return -1;
          }

          return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
        }
      });
    }

    return apps;
  }

  /**
   * Produces text of the form weekdays label, a colon, then the formatted limit; a limit of -1 or
   * 0 shows the no-limit string.
   */
  public static String weekdaysSummary(Context context, int limit) {
    return context.getResources().getString(R.string.weekdays) + ": " + formatLimit(context, limit);
  }

  public static String weekendsSummary(Context context, int limit) {
    return context.getResources().getString(R.string.weekends) + ": " + formatLimit(context, limit);
  }

  public static boolean isGroupModeEnabled(Context context) {
    SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("monitor", Context.MODE_PRIVATE);

    // True only in protection mode 2, and only before the apps have been converted to group
    // support.
    return sharedPref.getInt("appProtectionMode", 0) == 2 && !AppControlHelper.isAppsConverted(context);
  }

  public static boolean isSuccessResponse(RefreshBaseResponse refreshBaseResponse) {
    // A null response, or any code other than the string "0", counts as failure.
    return refreshBaseResponse != null && "0".equals(refreshBaseResponse.getResponseCode());
  }

  /**
   * Removes this application's own package from the list in place and returns the same list.
   * Removal goes through the iterator, so the loop does not hit ConcurrentModificationException.
   */
  public static  List<AppControlSetting> removeMainApp(List<AppControlSetting> apps) {
    Timber.d("removeAcmeMainApp");
    if (apps != null) {
      for (Iterator<AppControlSetting> i = apps.iterator(); i.hasNext(); ) {
        AppControlSetting item = i.next();
        if (item.getPackageName().equals("com.teldelin.tabletsecurity")) {
          i.remove();
        }
      }
    }

    return apps;
  }

  /**
   * Stores the whole group list as JSON under the key that loadAppControlGroupList reads,
   * replacing the previous value. Unlike saveAppGroup, it does not raise the change flag.
   */
  public static void saveGroupList(Context context, AppControlGroupListBO groupList) {
    String groupListJson = new Gson().toJson(groupList);

    SharedPreferences sharedPref = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putString("appControlGroupListBOString", groupListJson);
    editor.commit();
  }

  /**
   * Treats start and end as milliseconds counted from midnight, and a null time counts as 0. For
   * example, 34200000 ms is 9 whole hours with 1800000 ms left over, which is 30 minutes. That
   * gives 09:30 AM in an English locale.
   */
  public static String formatTimeSlot(TimeSlotBO timeSlotBoForReceiver) {
    // convert time string from milliseconds
    long startTimeMillis = unboxLong((timeSlotBoForReceiver.getStartTime()));
    long endTimeMillis = unboxLong((timeSlotBoForReceiver.getEndTime()));

    // Integer division drops the remainder; the minutes are then taken from what is left over.
    int tempStartHours = (int) (startTimeMillis / (1000 * 60 * 60));
    int startHours = tempStartHours;
    int startTempMinutes = (int) (startTimeMillis -
            (startHours * 1000 * 60 * 60));
    int startMinutes = startTempMinutes / (1000 * 60);

    int tempEndHours = (int) (endTimeMillis / (1000 * 60 * 60));
    int endHours = tempEndHours;
    int endTempMinutes = (int) (endTimeMillis -
            (endHours * 1000 * 60 * 60));
    int endMinutes = endTempMinutes / (1000 * 60);

    return formatTimeRange(startHours, startMinutes, endHours, endMinutes);
  }

  public static long unboxLong(Long input) {
      if (input == null) {
        return 0L;
      }
    return input;
  }

  public static String formatTimeRange(int startHours, int startMinutes, int endHours, int endMinutes) {
    return formatTime(startHours, startMinutes) + " - " + formatTime(endHours, endMinutes);
  }

  /**
   * Sets only the hour and minute on today's calendar, so neither the date nor the seconds reach
   * the hh:mm a output. For example, 13:05 becomes 01:05 PM in an English locale; the pattern uses
   * the default locale.
   */
  public static String formatTime(int hourOfDay, int minuteOfHour) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    calendar.set(Calendar.MINUTE, minuteOfHour);
    DateFormat df = new SimpleDateFormat("hh:mm a");
    return df.format(calendar.getTime());
  }

  /**
   * Turns a comma-separated list of day codes into text, keeping the input order. 1 gives Every
   * Day, 2 gives Weekdays, 5 to 9 give Mon to Fri, 10 gives Sat and 11 gives Sun, and other codes
   * add nothing. "5,6,10" gives "Mon, Tue, Sat", and "2,11" gives "Weekdays, Sun". An item that is
   * not a plain integer, including one with spaces, makes Integer.valueOf throw
   * NumberFormatException.
   */
  public static String formatDays(String days) {
    if (days == null) {
      return "";
    }

    StringBuilder tempResultVar = new StringBuilder();
    // Records whether an entry has already been written, so a following day name gets a comma
    // first.
    boolean addedDayParam = false;
    String[] daySelected = days.split(",");
    for (String item: daySelected) {

       if (Integer.valueOf(item) == 1) {
        tempResultVar.append("Every Day");
      }

      if (Integer.valueOf(item) == 2) {
        tempResultVar.append("Weekdays");
        addedDayParam = true;
      }

      if (Integer.valueOf(item) == 5) {
        if (addedDayParam) {
          tempResultVar.append(", ");
        }
        tempResultVar.append("Mon");
        addedDayParam = true;
      }

      if (Integer.valueOf(item) == 6) {
        if (addedDayParam) {
          tempResultVar.append(", ");
        }
        tempResultVar.append("Tue");
        addedDayParam = true;
      }

      if (Integer.valueOf(item) == 7) {
        if (addedDayParam) {
          tempResultVar.append(", ");
        }
        tempResultVar.append("Wed");
        addedDayParam = true;
      }

      if (Integer.valueOf(item) == 8) {
        if (addedDayParam) {
          tempResultVar.append(", ");
        }
        tempResultVar.append("Thu");
        addedDayParam = true;
      }

      if (Integer.valueOf(item) == 9) {
        if (addedDayParam) {
          tempResultVar.append(", ");
        }
        tempResultVar.append("Fri");
        addedDayParam = true;
      }

      if (Integer.valueOf(item) == 11) {
        if (addedDayParam) {
          tempResultVar.append(", ");
        }
        tempResultVar.append("Sun");
        addedDayParam = true;
      }

      if (Integer.valueOf(item) == 10) {
        if (addedDayParam) {
          tempResultVar.append(", ");
        }
        tempResultVar.append("Sat");
        addedDayParam = true;
      }


    }

    return tempResultVar.toString();
  }

  /**
   * Returns the no-limit string for -1 or 0. Otherwise it joins the hour and minute parts from
   * toHoursMinutes. It uses the singular hour string for exactly one hour, skips a zero part and
   * puts a space between two parts.
   */
  public static String formatLimit(Context context, int minutes) {
    if (minutes == -1 || minutes == 0) {
      return context.getString(R.string.noLimits);
    }

    int[] hoursMinutes = TimeRestrictionUtil.toHoursMinutes(minutes);
    String label = "";

    int hours = hoursMinutes[0];
    if (hours > 0) {
      if (hours == 1) {
        label += String.valueOf(hours) + " " + context.getString(R.string.hourShort);
      } else {
        label += String.valueOf(hours) + " " + context.getString(R.string.hoursShort);
      }
    }

    int mins = hoursMinutes[1];
    if (mins > 0) {
      if (!TextUtils.isEmpty(label)) {
        label += " ";
      }
      label += String.valueOf(mins) + " " + context.getString(R.string.mins);
    }

    return label;
  }

  /**
   * Returns -1 when neither spinner picks a real amount, that is, when each sits on the no-limit
   * entry or "0". Otherwise it adds the selected hours times 60 to the selected minutes. Hour
   * position 3 ("2") with minute position 2 ("15") gives 120 + 15 = 135. Hour position 0 with
   * minute position 3 ("30") gives 30.
   */
  public static int getLimitMins(Spinner hourLimitSpinner, Spinner minLimitSpinner) {
    int result;
    if ((hourLimitSpinner.getSelectedItemPosition() == 0 && minLimitSpinner.getSelectedItemPosition() == 0)
        || (hourLimitSpinner.getSelectedItemPosition() == 1 && minLimitSpinner.getSelectedItemPosition() == 0)
        || (hourLimitSpinner.getSelectedItemPosition() == 0 && minLimitSpinner.getSelectedItemPosition() == 1)
        || (hourLimitSpinner.getSelectedItemPosition() == 1 && minLimitSpinner.getSelectedItemPosition() == 1)) {
      /* no or invalid time limit */
        result = -1;
    } else {
      int mins = 0;

      mins += hourLimitSpinner.getSelectedItemPosition() > 1? Integer.valueOf(hourLimitSpinner.getSelectedItem().toString()) * 60 : 0;
      mins += minLimitSpinner.getSelectedItemPosition() > 1? Integer.valueOf(minLimitSpinner.getSelectedItem().toString()) : 0;
      result = mins;
    }

    Timber.d("getLimitMins %s", result);
    return result;
  }

  /**
   * Works in the reverse direction to getLimitMins: it splits the limit into hours and minutes and
   * selects the option whose text equals each part.
   */
  static void setLimitSpinners(Context context, Spinner hourLimitSpinner, Spinner minLimitSpinner, int limitMins) {
    int[] hoursMinutes = TimeRestrictionUtil.toHoursMinutes(limitMins);

    hourLimitSpinner.setSelection(findLimitIndex(context, hoursMinutes[0], true /* hours */));
    minLimitSpinner.setSelection(findLimitIndex(context, hoursMinutes[1], false /* minutes */));
  }

  /**
   * Finds the option whose text equals the limit, and returns -1 if none matches. For the hour
   * options, 2 gives index 3 and 0 gives index 1. The option array is rebuilt on each loop step.
   */
  static int findLimitIndex(Context context, int limit, boolean hours) {
    int index = -1;

    for (int i = 0, l = (hours? getHourLimitOptions(context) : getMinuteLimitOptions(context)).length; i < l; i++) {
      if (String.valueOf(limit).equals((hours? getHourLimitOptions(context)[i] : getMinuteLimitOptions(context)[i]))) {
        index = i;
        break;
      }
    }

    return index;
  }
}
