/*
 * Static helpers for the time restriction screens: formatting times and ranges as 12-hour text,
 * with the range reversed for an Arabic default locale, turning day pattern codes into localized
 * day names, splitting a minute total into hours and minutes, and writing settings to shared
 * preferences. bindTimeRange reads milliseconds from midnight, as the setting activity stores
 * them, and passes hours and minutes to setRangeText, which formats both ends with formatTime.
 */
package com.teldelin.activity.feature;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.teldelin.bo.HelpLockRestBO;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeRestrictionUtil {
  public static String tag = "TimeRestrictionUtil";

  /**
   * Sets timeLimitsSettingChanged in the "monitor" preferences; apply writes it in the background.
   */
  public static void markSettingChanged(Context context) {
    SharedPreferences sp = context.getSharedPreferences("monitor", 0);
    SharedPreferences.Editor et = sp.edit();
    et.putBoolean("timeLimitsSettingChanged", true);
    et.apply();
  }

  /**
   * Store time restriction settings into Shared Preference
   */
  public static void storeTimeRestrictions(Context context, List<HelpLockRestBO> list) {
    // A null list leaves preferences untouched and an empty list stores {"list":[]}; since the
    // write follows the loop, a JSONException from any entry is only logged and nothing is stored.
    if (list != null) {
      try {
        JSONArray jsonArr = new JSONArray();
        for (HelpLockRestBO temp : list) {
          jsonArr.put(new JSONObject(temp.getJsonString()));
        }
        if (jsonArr.length() >= 0) {
          JSONObject object = new JSONObject();
          object.put("list", jsonArr);
          SharedPreferences sp = context.getSharedPreferences("setting", 0);
          SharedPreferences.Editor editor = sp.edit();
          editor.putString("timerest", object.toString());
          // commit writes synchronously, so the value is saved when this method returns.
          editor.commit();
          Logger.log(tag, " storeTimeLimits(): stored: " + object.toString());
        }

      } catch (JSONException e) {
        Logger.log(tag, "Error in storeTimeLimits(): " + e.getLocalizedMessage());
      }
    }
  }

  /**
   * Show time period represented by TimeRestrictionBO to TextView
   */
  public static void bindTimeRange(TextView textView, TimeRestrictionBO representBO) {
    // Start and end are unboxed, so both must be set; 27000000 ms gives hour 7 and minute 30, and
    // leftover seconds are dropped.
    long start = representBO.getStartTime();
    int startHour = (int) (start / 3600000);
    int startMin = (int) ((start - startHour * 3600000) / 60000);
    long end = representBO.getEndTime();
    int endHour = (int) (end / 3600000);
    int endMin = (int) ((end - endHour * 3600000) / 60000);
    setRangeText(textView, startHour, startMin, endHour, endMin);
  }

  public static void setTimeText(EditText editText, int hour, int min) {
    // Uses today's date with the given hour and minute; "hh:mm a" shows 19:30 as 07:30 followed by
    // the PM marker of the default locale.
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, min);

    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
    editText.setText(sdf.format(cal.getTime()));
  }

  public static void setRangeText(TextView textView, int fromHour, int fromMinute, int toHour,
      int toMinute) {
    String startStr = formatTime(fromHour, fromMinute);
    String endStr = formatTime(toHour, toMinute);
    // For an Arabic default locale the end time comes first, otherwise the start, e.g. "07:30 AM -
    // 09:00 AM".
    if (Locale.getDefault().getLanguage().equals("ar")) {
      textView.setText(endStr + " - " + startStr);
    } else {
      textView.setText(startStr + " - " + endStr);
    }
  }

  public static String formatTime(int hour, int minute) {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);

    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
    return sdf.format(cal.getTime());
  }

  /**
   * Builds the text describing the days represented by patterns
   * 
   * @param patterns TimeRestrictionBO.pattern values
   */
  public static String describeDays(Context context, List<Integer> patterns) {
    if (patterns == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();

    // 1: every day, 2: weekdays, 5 to 11: single days from Monday to Sunday
    boolean isNotFirst = false;
    // Names follow the list order, not weekday order; only day names and the weekdays entry set
    // isNotFirst, so [2, 10] gives weekdays, a comma, then Saturday, while codes outside 1, 2 and
    // 5 to 11 add nothing.
    for (Integer date : patterns) {
      if (date == 1) {
        sb.append(context.getString(R.string.everyday));
      } else if (date == 2) {
        sb.append(context.getString(R.string.weekdays));
        isNotFirst = true;
      } else {

        // monday
        if (date == 5) {
          if (isNotFirst) {
            sb.append(", ");
          } else {
            isNotFirst = true;
          }
          sb.append(context.getString(R.string.monday));
        }

        // tuesday
        if (date == 6) {
          if (isNotFirst) {
            sb.append(", ");
          } else {
            isNotFirst = true;
          }
          sb.append(context.getString(R.string.tuesday));
        }

        // wednesday
        if (date == 7) {
          if (isNotFirst) {
            sb.append(", ");
          } else {
            isNotFirst = true;
          }
          sb.append(context.getString(R.string.wednesday));
        }

        // thursday
        if (date == 8) {
          if (isNotFirst) {
            sb.append(", ");
          } else {
            isNotFirst = true;
          }
          sb.append(context.getString(R.string.thursday));
        }

        // friday
        if (date == 9) {
          if (isNotFirst) {
            sb.append(", ");
          } else {
            isNotFirst = true;
          }
          sb.append(context.getString(R.string.friday));
        }

        // sunday
        if (date == 11) {
          if (isNotFirst) {
            sb.append(", ");
          } else {
            isNotFirst = true;
          }
          sb.append(context.getString(R.string.sunday));
        }

        // saturday
        if (date == 10) {
          if (isNotFirst) {
            sb.append(", ");
          } else {
            isNotFirst = true;
          }
          sb.append(context.getString(R.string.saturday));
        }

      }
    }

    return sb.toString();
  }

  /**
   * 135 minutes gives {2, 15}.
   */
  public static int[] toHoursMinutes(int totalMin) {
    int hour = totalMin / 60;
    int minute = totalMin % 60;
    return new int[] {
        hour, minute
    };
  }
}
