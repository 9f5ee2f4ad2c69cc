/*
 * Full-screen lock screen shown above the keyguard while MonitorState reports the lock as active.
 * Leaving it without using the emergency, panic or unlock buttons makes onPause broadcast
 * LOCK_STOPPED when the screen is on and start LockScreenService in start mode. onResume sends the
 * service a stop request and finishes once the lock is no longer active. The button handlers set
 * panicClicked and unlockButtonPressed, which the next onPause reads and resets. The emergency
 * path launches a dialer and a 100 ms timer that restarts the lock service once no call screen is
 * in front.
 */
package com.teldelin.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.teldelin.service.LockScreenService;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.FontUtils;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LockActivity extends FontActivity {

	/**
	 * Recomputed in every onPause and reset to true at its end; it only decides whether that
	 * onPause starts LockScreenService.
	 */
	boolean homeButtonPressed = true;
	/**
	 * Built in onCreate and broadcast from onPause. FLAG_RECEIVER_REGISTERED_ONLY limits delivery
	 * to receivers registered at runtime.
	 */
	Intent lockIntent;
	/**
	 * Set only on the non-Mobily emergency path and null before that. In the monitor,
	 * equalsIgnoreCase(null) returns false, so on the Mobily path the other tests decide.
	 */
	private String phonePackage;
	/**
	 * Marks an exit through the emergency or panic button, so onPause neither re-locks nor starts
	 * the service; cleared at the end of each onPause.
	 */
	private boolean panicClicked = false;
	boolean unlockButtonPressed = false;
	/**
	 * Owned by startTaskMonitor. It is cancelled and set to null by relockPhone, or by the task
	 * itself when the lock or panic screen is back on top.
	 */
	private Timer timer;

	/**
	 * Finishes the activity on "my.action". Unregistering a receiver that is no longer registered
	 * throws IllegalArgumentException, so both this call and the one in onDestroy swallow
	 * exceptions.
	 */
	BroadcastReceiver actionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("my.action")) {
				try {
					unregisterReceiver(actionReceiver);
				} catch (Exception e) {
				}
				finish();
			}
		}
	};

	/**
	 * Emergency-call button handler. panicClicked is set first so the onPause caused by the dialer
	 * does not re-lock. The Mobily channel opens the in-app EmergencyDialer. Other channels target
	 * the system phone app's EmergencyDialer component and fall back to the in-app dialer if
	 * startActivity throws, for example when that component does not exist.
	 */
	public void invoke(View v) {
			panicClicked = true;
		if (getResources().getString(R.string.channelName).equalsIgnoreCase(
				"Mobily")) {
			Intent it = new Intent();
			it.setClass(this, EmergencyDialer.class);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
			// Watch whether the dialer stays in the foreground
			startTaskMonitor();
		} else {
			phonePackage = "com.android.phone";
			Intent it = new Intent();
			try {
				it.setAction("com.android.phone.EmergencyDialer.DIAL");
				it.setPackage(phonePackage);
				it.setComponent(new ComponentName("com.android.phone",
						"com.android.phone.EmergencyDialer"));
				startActivity(it);
				Logger.log("LockActivity",">>>com.android.phone.EmergencyDialer.DIAL is started");
			} catch (Exception e) {
				Intent itMmgDailer = new Intent();
				itMmgDailer.setClass(this, EmergencyDialer.class);
				itMmgDailer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(itMmgDailer);
				Logger.log("LockActivity",
						"started MMG dialer due to issue: "
								+ e.getLocalizedMessage());
			}
			
			startTaskMonitor(); // Also start the thread to detect the dailer
								// visibility
			MonitorState.setDeviceOwnerFlag(true);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		String osVersion = android.os.Build.VERSION.RELEASE;
		Log.i("LockActivity", "onAttachedToWindow() the OS version is "
				+ osVersion);
		if (osVersion.startsWith("2.")) {

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentViewWithFont below, or the window throws an
		// AndroidRuntimeException.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Both branches inflate the same layout; Mobily only adds font calls on the title and the
		// three buttons.
		if (getResources().getString(R.string.channelName).equalsIgnoreCase(
				"Mobily")) {
			setContentViewWithFont(R.layout.lock);
			FontUtils.applyPartnerFont(this,
					(TextView) findViewById(R.id.lockAppTitle));
			Button b = (Button) findViewById(R.id.invoke);
			Button pB = (Button) findViewById(R.id.panic);
			Button unlockButton = (Button) findViewById(R.id.unlock);
			FontUtils.applyArabicBoldForPartner(this, b);
			FontUtils.applyArabicBoldForPartner(this, pB);
			FontUtils.applyArabicBoldForPartner(this, unlockButton);
		} else {
			setContentViewWithFont(R.layout.lock);
		}

		IntentFilter intentFilter = new IntentFilter("my.action");

		// From TIRAMISU the flagged overload is used, and RECEIVER_NOT_EXPORTED keeps broadcasts
		// from other apps out of "my.action".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(actionReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(actionReceiver, intentFilter);
		}
		// A new instance always starts with lockIntent null, so this builds the intent once per
		// instance.
		if (lockIntent == null) {
			lockIntent = new Intent("com.teldelin.childapp.lock.LOCK_STOPPED");
			lockIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		}

		try {
			SharedPreferences preferences = getSharedPreferences("monitor", 0);
			boolean lockEndCallCheckBoxChecked = preferences.getBoolean(
					"lockEndCallCheckBox", true);
			String ongoingCallPhoneNumber = preferences.getString(
					"ongoingCallPhoneNumber", "");
			Logger.log("match",
					"lockEndCallCheckBoxChecked is: "
							+ lockEndCallCheckBoxChecked
							+ " And ongoing call number is: "
							+ ongoingCallPhoneNumber);
			// Runs only when lockEndCallCheckBox is on (default true) and the stored call number
			// has at least two characters. A number not on the admin list sets the browser flag,
			// which onResume clears again. Any exception here is printed, not thrown, so onCreate
			// still completes.
			if (lockEndCallCheckBoxChecked && ongoingCallPhoneNumber.length() > 1) {
				if (!MonitorHelper.isAdminPhone(this, ongoingCallPhoneNumber, ongoingCallPhoneNumber)) {
					MonitorState.setMmgBrowserEnabled(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		Logger.log("Lock", " LockActivity->onCreate() finished");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		System.out.println(LockActivity.class.getSimpleName()
				+ " onDestroy start");

		try {
			unregisterReceiver(actionReceiver);
		} catch (Exception e) {
		}

		Log.i(LockActivity.class.getSimpleName(), "onDestroy() end");
	}

	/**
	 * Consumes KEYCODE_HOME by returning true. super.onKeyDown is never called, so every other key
	 * gets none of Activity's default onKeyDown handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.log("LockActivity", "Keycode is : " + keyCode);
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Log.i("LockActivity", "Home Button Clicked");

			return true;
		}
		return false;

	}

	@Override
	protected void onPause() {

		super.onPause();

		Logger.log(LockActivity.class.getSimpleName(),
				" Lock: entering onPause ()");

		Logger.log(LockActivity.class.getSimpleName(),
				"onPause(): unlockButtonPressed is: " + unlockButtonPressed);
		Logger.log(LockActivity.class.getSimpleName(),
				" onPause(): isPanicClicked is: " + panicClicked);
		Logger.log(
				LockActivity.class.getSimpleName(),
				" onPause(): MonitorContext.getInstance().getPhoneLocked() is: "
						+ MonitorState.getInstance().getLockState(this));

		// Re-locks only for a pause not caused by the panic, emergency or unlock buttons while the
		// lock is active. With the screen interactive it broadcasts LOCK_STOPPED; a pause caused
		// by the screen turning off sends nothing.
		if (MonitorState.getInstance().getLockState(this)
				&& !panicClicked) {
			if (!unlockButtonPressed) {
				PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
				boolean screeOn = false;
				// isInteractive exists from API 20, hence the test for above 19; older releases
				// use isScreenOn.
				if (Build.VERSION.SDK_INT > 19) {
					screeOn = mgr.isInteractive();
					Logger.log(LockActivity.class.getSimpleName(),
							"  Lock:onPause ():Lolipop: screeOn:" + screeOn);
				} else {
					screeOn = mgr.isScreenOn();
				}

				if (screeOn && MonitorState.getInstance().getLockState(this)) {
					lockIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
					getApplicationContext().sendBroadcast(lockIntent);
					Logger.log(LockActivity.class.getSimpleName(),
							"  onPause (): start a new lock activity");
				} else {
					Log.i(LockActivity.class.getSimpleName(),
							" OnPause(): Screen is off");
				}
			}
		}

		// Same conditions as above but without the screen test. Example: lock active, no button
		// pressed, screen off, so no broadcast is sent, yet homeButtonPressed becomes true and the
		// service is still started.
		if (MonitorState.getInstance().getLockState(this)
				&& !panicClicked && !unlockButtonPressed) {
			homeButtonPressed = true;
		} else {
			homeButtonPressed = false;
		}

		Logger.log(LockActivity.class.getSimpleName(),
				"onPause(): homeButtonPressed is: " + homeButtonPressed);

		if (homeButtonPressed) {
			Logger.log("lockService",
					" Home buttone was presssed, so started lock service onPause ()");
			Intent it = new Intent(this, LockScreenService.class);
			it.putExtra("LAUNCHER_MODE_KEY",
					"LAUNCHER_MODE_START");
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				startService(it);
			} else {
				startService(it);
			}
		}
			// Restores the defaults so the next pause again assumes the user left without a
			// button.
			homeButtonPressed = true;
		panicClicked = false;
		unlockButtonPressed = false;

		Logger.log(LockActivity.class.getSimpleName(),
				" Lock: Leaving onPause ()");

	}

	@Override
	protected void onResume() {
		super.onResume();


		com.teldelin.util.Logger.log("lockscreen",
				"Lock: onResume() is called ");
		// The whole body sits in one try whose catch discards exceptions, so a failure at any step
		// skips all later steps, including the service stop request.
		try {
			// finish() only schedules teardown, so the rest of onResume still runs on this pass.
			if (MonitorState.getInstance().getLockState(this)) {

			} else {
				Logger.log("locktime",
						" Lock:  onResume (), Lock is aready finished, so unlock");
				finish();
			}

			// The flag is set on the non-Mobily emergency path. Seeing it here clears it and calls
			// invoke again, relaunching the dialer and the monitor.
			if (MonitorState.isDeviceOwnerFlag()) {
				com.teldelin.util.Logger
						.log("lockscreen", "It is from fromEmergencyCall button press");
				MonitorState
						.setDeviceOwnerFlag(false);
				invoke(new View(getApplicationContext()));
			}

			// A missing extra makes getLong return 0. The message shown is the speed-lock text
			// first, then the end time in the device's short time style after two spaces, then the
			// plain phoneLocked text.
			long endTime =0;
			if (getIntent() != null
					&& getIntent().getExtras() != null) {
				endTime = getIntent().getExtras()
						.getLong("com.teldelin.childapp.lockEndTime");
			}

			TextView adminPasswMsg = (TextView) findViewById(R.id.adminPasswMsg1);

			if (MonitorState.getInstance().isUrlLogEnabled()) {
				Logger.log("lock", " LockActivity->onCreate() speedlock is true");

				adminPasswMsg.setText(getResources().getString(
						R.string.lockMsg_speed));

			} else if (endTime > 0) {
				Logger.log("lock", " LockActivity->onCreate() end time is set!");

				adminPasswMsg
						.setText(getResources().getString(
								R.string.LockScreenEndTime)
								+ "  "
								+ SimpleDateFormat.getTimeInstance(
										DateFormat.SHORT).format(
										new Date(endTime)));
			} else {
				adminPasswMsg.setText(getResources().getString(
						R.string.phoneLocked));

			}

			// While the lock screen is visible the service is told to stop; onPause or relockPhone
			// starts it again when the screen is left.
			adminPasswMsg.setTextColor(getResources().getColor(R.color.red));
			// stop lock screen service
			Intent it = new Intent(getApplicationContext(),
					LockScreenService.class);
			it.putExtra("LAUNCHER_MODE_KEY",
					"LAUNCHER_MODE_STOP");

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				startService(it);
			} else {
				startService(it);
			}
			Logger.log("Lockscreen", " LockActivity->onResume() finished");
			
			// Clears the browser flag that onCreate may have set for a non-admin caller.
			MonitorState.setMmgBrowserEnabled(false);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.i(LockActivity.class.getSimpleName(), "onStop() start");

		MonitorState.getInstance()
				.isAlertSent();

		Log.i(LockActivity.class.getSimpleName(), "onStop() end");
	}

	/**
	 * Sets panicClicked before starting PanicActivity, so the resulting onPause neither broadcasts
	 * nor starts the service.
	 */
	public void panic(View v) {
		Log.i(LockActivity.class.getSimpleName(), " START :: panic()");
		panicClicked = true;
		Intent i = new Intent(this, PanicActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		Log.i(LockActivity.class.getSimpleName(), " END :: panic()");
		MonitorState.reserveLong(System.currentTimeMillis());
	}

	/**
	 * Starts UnlockActivity from the application context, hence FLAG_ACTIVITY_NEW_TASK.
	 * unlockButtonPressed is set before the pause is delivered after this handler returns, so that
	 * onPause skips the re-lock.
	 */
	public void unlock(View v) {
		Intent i = new Intent(this, UnlockActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(i);
		MonitorState.getInstance().setAlertSentFlag(
				true);
		Logger.log("lockservice", " unlock(): The lock servcie is launched");
		unlockButtonPressed = true;
		MonitorState.reserveLong(System.currentTimeMillis());
	}

	/**
	 * Replaces any earlier timer, then runs the check every 100 ms after a 100 ms delay, on the
	 * Timer's own background thread rather than the main thread.
	 */
	@SuppressWarnings("deprecation")
	private void startTaskMonitor() {
		if (null != timer) {
			timer.cancel();
		}
		timer = new Timer();
		
			TimerTask dialerTask = new TimerTask() {
		
			@Override
			public void run() {
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				// Asks only for the single most recent task; its top activity supplies the first
				// class and package names.
				List< RunningTaskInfo > RunningTask = am.getRunningTasks(1);
				boolean isRunning = false;
				String topActivityClassName = "";
				String topActivityPackageName = "";
				if (null != RunningTask && RunningTask.size() > 0 
						&& null != RunningTask.get(0) 
						&& null != RunningTask.get(0).topActivity) {
					topActivityClassName = RunningTask.get(0).topActivity
							.getClassName();
					topActivityPackageName = RunningTask.get(0).topActivity.getPackageName();

				}
				
				// Above API 19, the package name is replaced with the first process entry's
				// processName. The class name is replaced with the string form of that entry's
				// Java class.
				if (Build.VERSION.SDK_INT > 19) {
					List< ActivityManager.RunningAppProcessInfo > procList = am.getRunningAppProcesses();
					if (null != procList && null != procList.get(0)) {
						if (null != procList.get(0).getClass()) {
							topActivityClassName = procList.get(0).getClass().toString();
						}
						topActivityPackageName = procList.get(0).processName;
					}

				}
				
				// Counts as still in a call if the top package is the phone package, or this app
				// above API 19, or the class ends in EmergencyDialer, or the class contains "call"
				// in any case, or the package ends in "phone". Example: com.android.phone passes
				// the first and last tests.
				if (topActivityPackageName.equalsIgnoreCase(phonePackage) ||
					(Build.VERSION.SDK_INT > 19 && topActivityPackageName.equalsIgnoreCase(getPackageName())) ||
					topActivityClassName.endsWith("EmergencyDialer") ||
					topActivityClassName.toLowerCase().contains("call") ||
					topActivityPackageName.endsWith("phone")) {
					isRunning = true;
				}
				
				// However, in case back to the lock activity or PanicActivity
				if (topActivityClassName
								.equalsIgnoreCase("com.teldelin.activity.LockActivity")
								|| topActivityClassName
								.equalsIgnoreCase("com.teldelin.activity.PanicActivity")
								|| (Build.VERSION.SDK_INT > 19 && topActivityPackageName.equalsIgnoreCase(getPackageName()))) {
					// The lock or panic screen on top, or this app's process above API 19, means
					// the user came back. The flag is cleared and the timer is cancelled from its
					// own thread; the current run finishes and no more runs follow.
					isRunning = true;
								
					// Need to stop the original timer
					Logger.log("LockActivity", "Back to lock activity or Panic ancitivit, need to stop the timer as well");
					MonitorState.setDeviceOwnerFlag(false);
					if (null != timer) {
						timer.cancel();
						if (null != timer) {
							timer.purge();
						}
						timer = null;
					}
					
				}
				
				// When nothing matched and the lock is still active, relockPhone starts the
				// service and stops the timer; otherwise the next 100 ms tick checks again.
				if (!isRunning
						&& MonitorState.getInstance().getLockState(
								getApplicationContext())) {
					Logger.log("LockActivity",
							phonePackage + " is not running anymore, so call lock()");
					relockPhone();
					MonitorState.setDeviceOwnerFlag(false);
					
					
				} else {
					Logger.log("LockActivity", "Still running: "
							+ phonePackage);
				}
				}
			
		};
		

		
		try {
			// A scheduling failure is only logged, so no monitor runs for that call.
			timer.scheduleAtFixedRate(dialerTask,100,100);
		} catch (Exception e) {
			Logger.log("LockActivity", "Still running: " + phonePackage +" due to error: " + e.getMessage());
			
		}
		
		Log.d(LockActivity.class.getSimpleName(), "Timer started.");
	}
	
	/**
	 * When reached from the monitor it runs on the Timer thread. It starts LockScreenService in
	 * start mode, then cancels, purges and drops the timer so no further checks fire.
	 */
	private void relockPhone() {
		Log.i(LockActivity.class.getSimpleName(), "Enter callLock().");
		
		Intent it = new Intent(this, LockScreenService.class);
		it.putExtra("LAUNCHER_MODE_KEY",
				"LAUNCHER_MODE_START");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			startService(it);
		} else {
			startService(it);
		}
		
		if (null != timer) {
			timer.cancel();
			if (null != timer) {
				timer.purge();
			}
			timer = null;
		}
		
		Log.i(LockActivity.class.getSimpleName(), "Leave callLock().");
	}

}
