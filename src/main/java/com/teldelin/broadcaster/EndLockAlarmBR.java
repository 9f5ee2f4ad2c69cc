/*
 * Handles the end-of-lock alarm by moving the lock with status 2 to status 3 and unlocking the
 * phone when that lock's type is 1 or 3. It then reprioritizes and reschedules the stored locks
 * and broadcasts LOCK_UNLOCK_MODIFY.
 */
package com.teldelin.broadcaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teldelin.bo.LockBO;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.MonitorState;
import com.teldelin.util.Logger;
import com.teldelin.util.PhoneLockHelper;

public class EndLockAlarmBR extends BroadcastReceiver {

	@Override
	public void onReceive(Context mcontext, Intent intent) {
		Logger.log("PhoneLockHelper", "EndLockAlarmBR is recevied");
		MonitorDatabaseAdapter mDbAdapter = new MonitorDatabaseAdapter(mcontext);
		mDbAdapter.open();
		LockBO lockBOCurrent = mDbAdapter.getLockByStatus(2);
		// With no lock in status 2, the receiver goes straight to rescheduling and the broadcast.
		if (lockBOCurrent != null) {
			lockBOCurrent.setStatus(3);
			mDbAdapter.updateLockStatus(lockBOCurrent);

			PhoneLockHelper mPhoneLockHelper = new PhoneLockHelper(mcontext);
			if (lockBOCurrent.getType().intValue() == 1 || lockBOCurrent.getType().intValue() == 3) {
				mPhoneLockHelper.unlockPhone2();
				Logger.log("PhoneLockHelper", "EndLockAlarmBR unlock is triggered");
				// The reserved flag is cleared only when an unlock was triggered.
				MonitorState.getInstance().setReservedFlag(false);
			}
		}
		mDbAdapter.reprioritizeLocks();
		mDbAdapter.rescheduleLocks();
		mDbAdapter.noOp();

		Intent intent2 = new Intent("com.teldelin.childapp.intent.LOCK_UNLOCK_MODIFY");
		// FLAG_RECEIVER_REGISTERED_ONLY delivers the broadcast only to receivers registered at
		// runtime, not to manifest-declared ones.
		intent2.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		mcontext.sendBroadcast(intent2);
	}
}
