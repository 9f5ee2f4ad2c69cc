/*
 * Static helpers over two boolean flags in private SharedPreferences: webFilterSettingsChanged in
 * the "monitor" file, which CategoryEditDialogFragment.notifySettingsChanged also sets, and an
 * initial-choice flag in "safe_browser_prefs_key". Each read returns false when the key is absent.
 * Writes use apply, so the in-memory value changes at once while the disk write happens in the
 * background.
 */
package com.teldelin.activity.feature.webfilter;

import android.content.Context;
import android.content.SharedPreferences;

import com.teldelin.util.Logger;

import timber.log.Timber;

public class WebFilterPrefs
{
  private static final String TAG = "l";

  public static void clearSettingsChanged(Context context)
  {
    SharedPreferences.Editor editor = context.getSharedPreferences("monitor", 0).edit();
    editor.putBoolean("webFilterSettingsChanged", false);
    editor.apply();
  }

  public static boolean isInitialChoiceMade(Context context)
  {
    boolean choiceMade = context.getSharedPreferences("safe_browser_prefs_key", 0).getBoolean("WEBFILTER_INITIAL_CHOICE_MADE_PREFS_KEY", false);
    Timber.d("getInitialBrowserChoiceMade is %s", choiceMade);
    return choiceMade;
  }

  public static boolean isSettingsChanged(Context context)
  {
    return context.getSharedPreferences("monitor", 0).getBoolean("webFilterSettingsChanged", false);
  }

  public static void setInitialChoiceMade(Context context)
  {
    SharedPreferences.Editor editor = context.getSharedPreferences("safe_browser_prefs_key", 0).edit();
    editor.putBoolean("WEBFILTER_INITIAL_CHOICE_MADE_PREFS_KEY", true);
    editor.apply();
    Timber.d("setInitialBrowserChoiceMade");
  }
  
  /**
   * Writes the same flag as notifySettingsChanged but does not reload MonitorState; it only logs
   * and sets the flag.
   */
  public static void markSettingsChanged(Context context)
  {
    Logger.log(TAG, "webFilterSettingsChanged changed");
    SharedPreferences.Editor editor = context.getSharedPreferences("monitor", 0).edit();
    editor.putBoolean("webFilterSettingsChanged", true);
    editor.apply();
  } 
}
