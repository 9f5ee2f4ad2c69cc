package com.teldelin.broadcaster;

import static com.teldelin.TestSupport.fireLockAlarm;
import static com.teldelin.TestSupport.lockAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.teldelin.activity.LockActivity;
import com.teldelin.bo.LockBO;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.exception.CommandException;
import com.teldelin.service.MonitorService;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/** Lock commands become lock rows; the monitor's receivers and the lock alarms lock and unlock the phone. */
@RunWith(RobolectricTestRunner.class)
public class LockAlarmsTest {

    private static final long MINUTE = 60 * 1000L;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startMonitor() {
        Robolectric.buildService(MonitorService.class).create();
    }

    /** Runs the command as the app does and lets the monitor's receivers handle its broadcast. */
    private void send(String command) throws CommandException {
        new LockCommandHandler(app, command).execute2();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<LockBO> started() {
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(app).open();
        List<LockBO> locks = db.getStartedLocks();
        db.noOp();
        return locks;
    }

    @Test
    public void timedLockLocksAtItsStartAndUnlocksAtItsEnd() throws Exception {
        long now = System.currentTimeMillis();
        send("LOCK:30");
        fireLockAlarm("START_LOCK_ALARAM", now);

        assertTrue(MonitorState.getInstance().getLockState(app));
        Intent lockScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lockScreen.getComponent().getClassName());
        assertEquals(now + 30 * MINUTE, lockScreen.getLongExtra("com.teldelin.childapp.lockEndTime", 0), 1000.0);
        assertEquals(2, started().get(0).getStatus());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        fireLockAlarm("END_LOCK_ALARAM", now + 30 * MINUTE);
        assertFalse(MonitorState.getInstance().getLockState(app));
        assertTrue(started().isEmpty());
        assertNull(lockAlarm("START_LOCK_ALARAM"));
        assertNull(lockAlarm("END_LOCK_ALARAM"));
    }

    @Test
    public void unlockWindowTakesPrecedenceAndTheLockReturnsAfterIt() throws Exception {
        long now = System.currentTimeMillis();
        send("LOCK:60");
        fireLockAlarm("START_LOCK_ALARAM", now);
        assertTrue(MonitorState.getInstance().getLockState(app));

        send("UNLOCK:15");
        fireLockAlarm("START_LOCK_ALARAM", now);
        assertFalse(MonitorState.getInstance().getLockState(app));
        assertEquals(2, started().get(0).getType().intValue());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        fireLockAlarm("END_LOCK_ALARAM", now + 15 * MINUTE);
        fireLockAlarm("START_LOCK_ALARAM", now);
        assertTrue(MonitorState.getInstance().getLockState(app));
        assertEquals(now + 60 * MINUTE, fireLockAlarm("END_LOCK_ALARAM", now + 60 * MINUTE).triggerAtTime, 1000.0);
    }

    @Test
    public void commandFormsReplaceTheRowsOfTheirPatternsOnly() throws Exception {
        send("LOCK:20,22,5;8,9.5,2");
        send("LOCK:21,23,5");
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(app).open();
        List<LockBO> locks = db.getUpcomingLocks();
        locks.addAll(db.getStartedLocks());
        db.noOp();
        assertEquals(2, locks.size());
        for (LockBO lock : locks) {
            long length = lock.getEndTime() - lock.getStartTime();
            assertEquals(lock.getPattern() == 5 ? 120 * MINUTE : 90 * MINUTE, length);
        }

        // The command language's own key is accepted as well as the English literal.
        send(app.getString(R.string.lockSMSCommand_en) + ":10");
        assertEquals(1, started().get(0).getType().intValue());
        try {
            send("LOCKED:10");
            fail();
        } catch (CommandException expected) {
        }
    }

    @Test
    public void endedRepeatingLockMovesToItsNextDay() throws Exception {
        long now = System.currentTimeMillis();
        LockBO weekly = new LockBO();
        weekly.setType(1);
        weekly.setPattern(11);
        weekly.setStartTime(now - 2 * 60 * MINUTE);
        weekly.setEndTime(now - 60 * MINUTE);
        weekly.setCreated(now);
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(app).open();
        db.insertLock(weekly);
        db.noOp();

        app.sendBroadcast(new Intent("com.teldelin.childapp.intent.LOCK_UNLOCK_MODIFY"));
        shadowOf(Looper.getMainLooper()).idle();
        ScheduledAlarm alarm = lockAlarm("START_LOCK_ALARAM");
        assertEquals(7 * 24 * 60 * MINUTE, alarm.triggerAtTime - weekly.getStartTime(), 60 * MINUTE);
        assertFalse(MonitorState.getInstance().getLockState(app));
    }

    @Test
    public void unlockRestoresTheRingerModeAfterTheLockIsRearmed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        MonitorState.getInstance().setAlertSentFlag(false);   // the unlock screen is not open
        app.getSharedPreferences("monitor", 0).edit().putBoolean("silentModeCheckBox", true).commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        long now = System.currentTimeMillis();
        send("LOCK:30");
        fireLockAlarm("START_LOCK_ALARAM", now);
        app.sendBroadcast(new Intent("com.teldelin.childapp.intent.LOCK_UNLOCK_MODIFY"));
        shadowOf(Looper.getMainLooper()).idle();
        fireLockAlarm("START_LOCK_ALARAM", now);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        fireLockAlarm("END_LOCK_ALARAM", now + 30 * MINUTE);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }
}
