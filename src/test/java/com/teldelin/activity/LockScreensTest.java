package com.teldelin.activity;

import static com.teldelin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.teldelin.TestBackend;
import com.teldelin.activity.feature.lockscreen.LockScreenView;
import com.teldelin.bo.LockBO;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.LockScreenService;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.backend.BackendServer;

/** The lock screen, its emergency dialer, the unlock screen and the lock screen service. */
@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void lockThePhone() {
        MonitorState.getInstance().setLockState(app, true);
        MonitorState.setDeviceOwnerFlag(false);
    }

    private String nextStarted() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void lockScreenShowsItsEndAndOpensEmergencyCallPanicAndUnlock() {
        Intent intent = new Intent(app, LockActivity.class).putExtra("com.teldelin.childapp.lockEndTime", System.currentTimeMillis());
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        String message = ((TextView) lock.findViewById(R.id.adminPasswMsg1)).getText().toString();
        assertTrue(message.startsWith(app.getString(R.string.LockScreenEndTime)));

        lock.findViewById(R.id.invoke).performClick();
        assertEquals("com.android.phone.EmergencyDialer", nextStarted());
        lock.findViewById(R.id.panic).performClick();
        assertEquals(PanicActivity.class.getName(), nextStarted());
        lock.findViewById(R.id.unlock).performClick();
        assertEquals(UnlockActivity.class.getName(), nextStarted());
    }

    @Test
    public void returningFromTheEmergencyDialerDoesNotReopenIt() throws Exception {
        ActivityController<LockActivity> lock = Robolectric.buildActivity(LockActivity.class).setup();
        lock.get().findViewById(R.id.invoke).performClick();
        assertEquals("com.android.phone.EmergencyDialer", nextStarted());
        waitFor(() -> !MonitorState.isDeviceOwnerFlag());
        lock.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emergencyDialerCallsANumberOfAtMostFourDigits() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        EmergencyDialer dialer = Robolectric.buildActivity(EmergencyDialer.class).setup().get();
        for (int id : new int[] {R.id.button_1, R.id.button_1, R.id.button_2, R.id.button_Backspace, R.id.button_2,
                R.id.button_0, R.id.button_9}) {
            dialer.findViewById(id).performClick();
        }
        assertEquals("1120", ((TextView) dialer.findViewById(R.id.numberEntry)).getText().toString());
        dialer.findViewById(R.id.button_Call).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1120", call.getDataString());
    }

    @Test
    public void adminPasswordUnlocksForFifteenMinutesAndTellsTheParent() throws Exception {
        BackendServer backend = TestBackend.start();
        try {
            String phoneId = TestBackend.registerPhone(backend, "");
            app.getSharedPreferences("monitor", Context.MODE_PRIVATE).edit().putString("adminPassword", "secret99").commit();
            UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
            EditText password = unlock.findViewById(R.id.adminLogPassword);

            password.setText("secret98");
            unlock.findViewById(R.id.set).performClick();
            assertEquals(app.getString(R.string.adminLoginErrorLabel), ((TextView) unlock.findViewById(R.id.adminMsg)).getText().toString());
            assertTrue(MonitorState.getInstance().getLockState(app));

            password.setText("secret99");
            unlock.findViewById(R.id.set).performClick();
            assertFalse(MonitorState.getInstance().getLockState(app));
            assertTrue(unlock.isFinishing());
            assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
            MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(app).open();
            LockBO window = db.getStartedLocks().get(0);
            db.noOp();
            assertEquals(2, window.getType().intValue());
            assertEquals(15 * 60 * 1000L, window.getEndTime() - window.getStartTime());

            waitFor(() -> backend.phone(phoneId).getJSONArray("alerts").length() > 0);
            assertEquals(21, backend.phone(phoneId).getJSONArray("alerts").getJSONObject(0).getInt("alertType"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void leavingTheUnlockScreenForAnotherAppLocksAgain() {
        ActivityManager.RunningTaskInfo ownTask = new ActivityManager.RunningTaskInfo();
        ownTask.topActivity = new ComponentName(app, UnlockActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(ownTask));
        Robolectric.buildActivity(UnlockActivity.class).setup().userLeaving().pause();
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void lockServiceShowsItsOverlayOrFallsBackToTheLockScreen() {
        Intent start = new Intent(app, LockScreenService.class).putExtra("LAUNCHER_MODE_KEY", "LAUNCHER_MODE_START");
        Robolectric.buildService(LockScreenService.class, start).create().startCommand(0, 1).destroy();
        assertEquals(LockActivity.class.getName(), nextStarted());
        assertTrue(app.getSharedPreferences("monitor", 0).getLong("PERMISSION_REVOKED_ALERT_SENT_LAST", 0) > 0);

        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class, start).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        LockScreenView overlay = (LockScreenView) views.get(views.size() - 1);
        ArrayList<View> unlockButton = new ArrayList<View>();
        overlay.findViewsWithText(unlockButton, app.getString(R.string.lock_unlock), View.FIND_VIEWS_WITH_TEXT);
        unlockButton.get(0).performClick();
        assertEquals(LockActivity.class.getName(), nextStarted());
        service.withIntent(new Intent(app, LockScreenService.class).putExtra("LAUNCHER_MODE_KEY", "LAUNCHER_MODE_STOP")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(overlay.isAttachedToWindow());
    }

    @Test
    public void stoppingTheLockServiceRemovesTheAppBlockOverlay() {
        Intent block = new Intent(app, LockScreenService.class).putExtra("LAUNCHER_MODE_KEY", "LAUNCHER_MODE_START_OVERLAY_APP_BLOCK");
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class, block).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        View overlay = windows.getViews().get(windows.getViews().size() - 1);
        assertTrue(overlay.isAttachedToWindow());
        service.withIntent(new Intent(app, LockScreenService.class).putExtra("LAUNCHER_MODE_KEY", "LAUNCHER_MODE_STOP")).startCommand(0, 2).destroy();
        assertFalse(overlay.isAttachedToWindow());
    }
}
