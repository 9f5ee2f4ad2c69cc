package com.teldelin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.teldelin.broadcaster.DeviceAdminSample;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.time.Duration;

/** The settings screens that nothing in the app starts, each started from its intent. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedSettingsScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, DeviceAdminSample.class);
    private final ShadowDevicePolicyManager dpm =
            shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));

    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void superLockSavesTheKidsPinAsDevicePassword() {
        dpm.setActiveAdmin(admin);
        Activity a = Robolectric.buildActivity(SuperLockSetting.class).setup().get();
        EditText entry = a.findViewById(R.id.superlockChildPasswordEntry);
        entry.requestFocus();
        entry.setText("4711");
        a.findViewById(R.id.saveSuperLockButton).performClick();

        assertEquals("4711", app.getSharedPreferences("monitor", 0).getString("childDeviceAdminPassword", ""));
        assertEquals("4711", dpm.getLastSetPassword());
        assertTrue(app.getSharedPreferences("setting", 0).getBoolean("setting.superlock", false));
    }

    @Test
    public void superLockRefusesAPinThatIsNotDigits() {
        dpm.setActiveAdmin(admin);
        Activity a = Robolectric.buildActivity(SuperLockSetting.class).setup().get();
        EditText entry = a.findViewById(R.id.superlockChildPasswordEntry);
        entry.requestFocus();
        entry.setText("ab12");
        a.findViewById(R.id.saveSuperLockButton).performClick();

        assertFalse(app.getSharedPreferences("monitor", 0).contains("childDeviceAdminPassword"));
        assertFalse(app.getSharedPreferences("setting", 0).getBoolean("setting.superlock", false));
    }

    @Test
    public void uninstallRemovesTheAdminThenAsksAgainWhenCancelled() {
        dpm.setActiveAdmin(admin);
        Activity a = Robolectric.buildActivity(UninstallThisAppActivity.class).setup().get();
        a.findViewById(R.id.buttonUninstall).performClick();
        click(DialogInterface.BUTTON_POSITIVE);

        assertFalse(DeviceAdminSample.isAdminActive(app));
        assertTrue(MonitorState.isDeactivationAuthorized());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent uninstall = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());

        shadowOf(a).receiveResult(uninstall, Activity.RESULT_CANCELED, null);
        click(DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    @Test
    public void uninstallProtectionRequestsTheAdminAndGoesHome() {
        com.teldelin.TestSupport.enableAccessibility();
        org.robolectric.android.controller.ActivityController<UninstallProtectionActivity> c =
                Robolectric.buildActivity(UninstallProtectionActivity.class).setup();
        c.get().findViewById(R.id.button_uninstall_protection).performClick();
        Intent request = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());

        dpm.setActiveAdmin(admin);
        c.pause().resume();
        assertEquals(TabletUIControllerActivity.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(c.get().isFinishing());
    }
}
