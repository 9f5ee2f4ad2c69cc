/*
 * Shows a password screen, even over the lock screen, that lifts the device lock. enter compares
 * the typed text with the stored plain password or its SHA-1 hex hash from the "monitor"
 * preferences. On a match it unlocks through PhoneLockHelper and a LockCommandHandler built with
 * "unlock:15", stores the unlock time, opens the home screen, uploads a PhoneAlertsBO alert and
 * finishes. onPause starts LockScreenService again when the lock is still on and the user has gone
 * elsewhere. onUserLeaveHint and onResume keep the userLeft flag that onPause checks.
 */
package com.teldelin.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teldelin.bo.PhoneAlertsBO;
import com.teldelin.broadcaster.LockCommandHandler;
import com.teldelin.command.PhoneAlertSender;
import com.teldelin.service.LockScreenService;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.FontUtils;
import com.teldelin.util.HashHelper;
import com.teldelin.util.Logger;
import com.teldelin.util.PhoneLockHelper;

import org.json.JSONObject;

public class UnlockActivity extends FontActivity {

    /**
     * Set only after a correct password; onPause uses it to skip locking again.
     */
    private boolean unlocked = false;

    /**
     * Set by onUserLeaveHint and cleared by onResume, so it is true only when the current pause
     * follows the user leaving the screen.
     */
    private boolean userLeft = false;

    /**
     * @param view
     */
    @SuppressWarnings("deprecation")
    public void enter(View view) {

        Log.i("unlock", " START :: enter()");

        TextView tv = (TextView) findViewById(R.id.adminMsg);
        EditText e1 = (EditText) findViewById(R.id.adminLogPassword);

        String passwordValue = e1.getText().toString();

        SharedPreferences getPrefs =
                getApplicationContext().getSharedPreferences("monitor",
                        Context.MODE_PRIVATE);

        String adminPassword = getPrefs.getString("adminPassword", "");

        // Hides the soft keyboard
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(e1.getWindowToken(), 0);

        // hashedPassword starts empty, so if hashing throws, the hash comparison below cannot
        // match.
        String adminPasswordHash = getPrefs.getString("adminPasswordHash", "");
        String hashedPassword = "";
        try {
            hashedPassword = HashHelper.sha1Hex(passwordValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // && binds tighter than ||, so the password matches when a non-empty input equals the
        // stored plain password, or when a non-empty hash equals the stored hash.
        if ((passwordValue.length() > 0) && adminPassword.contentEquals(passwordValue)
                || (hashedPassword.length() > 0 && adminPasswordHash.contentEquals(hashedPassword))) {
            // Any exception in the steps below is printed and swallowed. If one is thrown before
            // unlocked is set, unlocked stays false, finish still runs, and onPause may lock
            // again.
            try {

                PhoneLockHelper helper = new PhoneLockHelper(getApplicationContext());
                helper.unlockPhone2();

                LockCommandHandler cmdHandler = new LockCommandHandler(this, "unlock:15");
                cmdHandler.execute2();

                Toast.makeText(this, getText(R.string.thePhoneIsUnlocked15), Toast.LENGTH_SHORT).show();
                unlocked = true;

                SharedPreferences.Editor editor = getPrefs.edit();
                // The unlock time is committed synchronously to the same "monitor" preferences.
                editor.putLong("lastUnlockedTime", System.currentTimeMillis());
                editor.commit();

                // Needs FLAG_ACTIVITY_NEW_TASK because it is started from the application context,
                // not from this activity.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(startMain);

                // report the successful password entry
                PhoneAlertsBO phoneAlertBO = new PhoneAlertsBO();
                // The alert is timestamped now, and its accuracy flag follows whether automatic
                // time is enabled.
                phoneAlertBO.setAlertType(21);
                phoneAlertBO.setTime(System.currentTimeMillis());
                boolean autoTime = MonitorState.getInstance().isAutoTimeEnabled(getApplicationContext());
                phoneAlertBO.setTimeAccurate(autoTime);
                JSONObject jsonTemp = new JSONObject();
                try {
                    jsonTemp.put("topic",
                            getApplicationContext().getResources().getString(R.string.password_succeeded_alert_topic));
                    SharedPreferences prefs =getApplicationContext().getSharedPreferences("user.info", Context.MODE_PRIVATE);
                    String userPhone = prefs.getString("user.info.phone","");
                    // The device field is added only when a phone number is stored under
                    // "user.info.phone".
                    if (userPhone != null && userPhone.length() > 0)
                    {
                        jsonTemp.put("device", userPhone);
                    }
                    jsonTemp.put("details",
                            getApplicationContext().getResources().getString(R.string.password_succeeded_alert_details));
                } catch (Exception e) {
                }
                // A JSON error in the block above is swallowed, so the alert is still sent with
                // whatever fields were added before it.
                phoneAlertBO.setContent(jsonTemp);
                PhoneAlertSender uploader = new PhoneAlertSender(getApplicationContext());
                uploader.uploadAlertInBackground(phoneAlertBO);

            } catch (Exception e) {
                e.printStackTrace();

            }

            finish();
        } else {
            // On a wrong password the screen stays open with a red error label, and the typed text
            // is left in place.
            String errorText = getResources().getString(R.string.adminLoginErrorLabel);
            TextView errorTV = (TextView) findViewById(R.id.adminMsg);
            errorTV.setText(errorText);
            errorTV.setTextColor(getResources().getColor(R.color.red));

        }

        Log.i("unlock", " END :: enter()");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must run before any content view is set, which is why these window
        // changes come first.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Both branches load the same layout; the channel check only decides whether partner fonts
        // are applied.
        if (getResources().getString(R.string.channelName).equalsIgnoreCase("Telcoria")) {
            setContentViewWithFont(R.layout.app_controller_admin_login);
            TextView appTitle = (TextView) findViewById(R.id.appControlAppTitle);
            FontUtils.applyPartnerFont(this, appTitle);
            Button submitButton = (Button) findViewById(R.id.set);
            FontUtils.applyArabicBoldForPartner(this, submitButton);
        } else {
            setContentViewWithFont(R.layout.app_controller_admin_login);
        }

        Button showAppDetailsButton = (Button) findViewById(R.id.showAppDetails);
        showAppDetailsButton.setVisibility(View.GONE);

        // Set info message for 15 minute unlock
        TextView info = (TextView) findViewById(R.id.info);
        info.setText(getText(R.string.adminUnlock15mins));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The alert-sent flag is cleared on every pause, whether or not the device is unlocked.
        MonitorState.getInstance().setAlertSentFlag(false);
        Logger.log("unlock", " Unlock Activity: onPause() entered! ");

        if (!unlocked && MonitorState.getInstance().getLockState(getApplicationContext())) {

            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Reads the class name of the top activity of the first task returned by
            // getRunningTasks(1).
            ActivityManager.RunningTaskInfo cn = am.getRunningTasks(1).get(0);

            String currentActivity = cn.topActivity.getClassName();

            Logger.log("unlock", "Unlock: currentActivity is: \t " + currentActivity);
            // the user left to another app while still locked, so lock again
            if (userLeft || (currentActivity != null && !currentActivity.startsWith("com.teldelin.activity"))) {
                Intent lockServiceIntent = new Intent(this, LockScreenService.class);
                lockServiceIntent.putExtra("LAUNCHER_MODE_KEY",
                        "LAUNCHER_MODE_START");

				// From API 26, starting a service from the background requires
				// startForegroundService.
				if (Build.VERSION.SDK_INT >= 26) {
					startForegroundService(lockServiceIntent);
				} else {
					startService(lockServiceIntent);
				}

                Intent intent = new Intent("com.teldelin.childapp.lock.LOCK_STOPPED");
                // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at
                // runtime; manifest receivers do not get it.
                intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                getApplicationContext().sendBroadcast(intent);
                Logger.log("LockActivity", "Unlock activity is stopped,  so Started a new lock activity");
            }
        } else {

            Logger.log("unlock", " Unlocked by user, so dont lock again. ");
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The system calls this just before onPause when the user navigates away on purpose, such
        // as by pressing Home.
        userLeft = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every return so that an earlier departure does not trigger a relock on the
        // next pause.
        userLeft = false;
    }

}
