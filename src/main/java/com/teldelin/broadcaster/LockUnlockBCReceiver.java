package com.teldelin.broadcaster;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teldelin.bo.LockBO;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.util.Logger;
import com.teldelin.util.PhoneLockHelper;

import java.util.Calendar;
import java.util.List;

/**
 * Rebuilds the lock alarms: cancels both pending alarms and tidies the lock table. Then it arms
 * the start alarm for a started lock, else for the next upcoming one, else it unlocks the phone.
 */
public class LockUnlockBCReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log("lock", "com.teldelin.childapp.intent.LOCK_UNLOCK_MODIFY event is recevied");

		/**
		 * cancel the START_LOCK_ALARAM
		 */
		Intent intent2 = new Intent("com.teldelin.childapp.intent.START_LOCK_ALARAM");
		// cancel() matches by action and request code 0, so these intents must match the ones used
		// when the alarms were armed.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager pAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		pAlarmManager.cancel(pendingIntent);

		/**
		 * cancel the END_LOCK_ALARAM
		 */

		Intent intent3 = new Intent("com.teldelin.childapp.intent.END_LOCK_ALARAM");
		// This receiver never arms END_LOCK_ALARAM again; it is only cancelled here.
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent3, PendingIntent.FLAG_IMMUTABLE);
		pAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		pAlarmManager.cancel(pendingIntent);

		MonitorDatabaseAdapter mDbAdapter = new MonitorDatabaseAdapter(context);
		mDbAdapter.open();

		/**
		 * clear the outdated locks
		 */
		mDbAdapter.clearLocks();

		/**
		 * now reprioritize and reschedule all the lockings
		 */
		mDbAdapter.reprioritizeLocks();

		mDbAdapter.rescheduleLocks();

		/**
		 * get the locks with started status
		 */
		List<LockBO> startedLockBOs = mDbAdapter.getStartedLocks();

		/**
		 * get the locks that are still to start
		 */
		List<LockBO> startingLockBOs = mDbAdapter.getUpcomingLocks();

		mDbAdapter.noOp();

		Logger.log("lock", "MonitorService->lock/unlock event received-> the number of startedLockBOs is " + Integer.toString(startedLockBOs.size()));
		Logger.log("lock", "MonitorService->lock/unlock event received-> the number of LockBOsToStart is " + Integer.toString(startingLockBOs.size()));

		// A started lock takes precedence over upcoming ones, and only the first entry of each
		// list is used.
		if (startedLockBOs.size() > 0) // there is a lock which is already started
		{
			LockBO lockBO = startedLockBOs.get(0);
			// The chosen lock is moved to status 1 before its alarm is armed, in both branches.
			lockBO.setStatus(1);

			mDbAdapter.open();
			mDbAdapter.updateLockStatus(lockBO);
			mDbAdapter.noOp();

			// create pending intent
			Intent intent4 = new Intent("com.teldelin.childapp.intent.START_LOCK_ALARAM");
			PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intent4, PendingIntent.FLAG_IMMUTABLE);

			AlarmManager pAlarmManager2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			/**
			 * set start alarm for the following lock to be started
			 */
			pAlarmManager2.cancel(pendingIntent2);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(lockBO.getStartTime());
			// Before KitKat set() fires at the exact time; from KitKat on set() may be deferred,
			// so setExact keeps the start on time.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
				pAlarmManager2.set(AlarmManager.RTC_WAKEUP, lockBO.getStartTime(), pendingIntent2);
			} else {
				// A start time already in the past makes the alarm fire at once, which happens for
				// a lock that has already started.
				pAlarmManager2.setExact(AlarmManager.RTC_WAKEUP, lockBO.getStartTime(), pendingIntent2);
			}

			Logger.log("lock",
					"startedLockBOs->Alarm is now set, the start time/current time: " + Long.toString(lockBO.getStartTime()) + "/" + Long.toString(System.currentTimeMillis()) + "\n and start-current is: "
							+ Long.toString(lockBO.getStartTime() - System.currentTimeMillis()));
		}

		/**
		 * otherwise if there is no already started lock and there is a scheduled lock then set the start alarm for that lock
		 */
		else if (startingLockBOs.size() > 0) {
			LockBO lockBO = startingLockBOs.get(0);
			lockBO.setStatus(1);

			mDbAdapter.open();
			mDbAdapter.updateLockStatus(lockBO);
			mDbAdapter.noOp();

			// create pending intent
			Intent intent4 = new Intent("com.teldelin.childapp.intent.START_LOCK_ALARAM");
			PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intent4, PendingIntent.FLAG_IMMUTABLE);

			AlarmManager pAlarmManager2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			/**
			 * set start alarm for the following lock to be started, cancelling the previous one first
			 */
			pAlarmManager2.cancel(pendingIntent2);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(lockBO.getStartTime());
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
				pAlarmManager2.set(AlarmManager.RTC_WAKEUP, lockBO.getStartTime(), pendingIntent2);
			} else {
				pAlarmManager2.setExact(AlarmManager.RTC_WAKEUP, lockBO.getStartTime(), pendingIntent2);
			}
			Logger.log("lock",
					"LockBOsToStart->Alarm is now set, the start time/current time: " + Long.toString(lockBO.getStartTime()) + "/" + Long.toString(System.currentTimeMillis()) + "\n and start-current is: "
							+ Long.toString(lockBO.getStartTime() - System.currentTimeMillis()));

			// The phone is unlocked now even though a lock is upcoming; locking is left to the
			// start alarm.
			PhoneLockHelper helper = new PhoneLockHelper(context);
			helper.unlockPhone2();
			Logger.log("lock", "unlock the phone due to no active lock");
		} else {
			/**
			 * no started or scheduled lock, so unlock the phone
			 */
			PhoneLockHelper helper = new PhoneLockHelper(context);
			helper.unlockPhone2();
			Logger.log("lock", "unlock the phone due to no active lock");
		}

	}

}
