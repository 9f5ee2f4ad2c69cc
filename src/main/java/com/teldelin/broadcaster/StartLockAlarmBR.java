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

/**
 * Starts the armed lock (START_LOCK_ALARAM, armed by LockUnlockBCReceiver): the lock with status 1
 * becomes status 2 (running). A lock (type 1) locks the phone until its end, type 3 locks it, an
 * unlock (type 2) unlocks it. END_LOCK_ALARAM is armed at its end for EndLockAlarmBR.
 */
public class StartLockAlarmBR extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log("lock", "START_LOCK_ALARAM is received");
		MonitorDatabaseAdapter mDbAdapter = new MonitorDatabaseAdapter(context);
		mDbAdapter.open();
		LockBO lockBO = mDbAdapter.getLockByStatus(1);
		if (lockBO != null) {
			lockBO.setStatus(2);
			mDbAdapter.updateLockStatus(lockBO);
		}
		mDbAdapter.noOp();
		if (lockBO == null) {
			return;
		}

		PhoneLockHelper helper = new PhoneLockHelper(context);
		if (lockBO.getType().intValue() == 1) {
			helper.lockPhoneUntil(lockBO.getEndTime());
		} else if (lockBO.getType().intValue() == 3) {
			helper.lockPhone2();
		} else {
			helper.unlockPhone2();
		}

		Intent endIntent = new Intent("com.teldelin.childapp.intent.END_LOCK_ALARAM");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, endIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, lockBO.getEndTime(), pendingIntent);
		Logger.log("lock", "END_LOCK_ALARAM is set for " + lockBO.getEndTime());
	}
}
