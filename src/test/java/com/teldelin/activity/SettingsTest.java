package com.teldelin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldelin.TestBackend;
import com.teldelin.TestSupport;
import com.teldelin.activity.billing.PurchaseFragment;
import com.teldelin.broadcaster.DeviceAdminSample;
import com.teldelin.command.PhoneSettingCommand;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.GetEmailActivity;
import com.teldelin.util.HashHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.BackendServer;

/** Settings, opened from the home screen's dashboard (item 3). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences monitor = app.getSharedPreferences("monitor", 0);
    private final ComponentName admin = new ComponentName(app, DeviceAdminSample.class);
    private final ShadowDevicePolicyManager dpm =
            shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));
    private BackendServer backend;
    private ActivityController<TabletUIControllerActivity> home;
    private ListView list;

    @Before
    public void resetState() {
        ReflectionHelpers.setStaticField(MonitorState.class, "instance", null);
    }

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
    }

    /** A registered device; its settings have camera on, as the server's phone settings leave them. */
    private String registered() throws Exception {
        backend = TestBackend.start();
        String phoneId = TestBackend.registerPhone(backend, "tablet-1");
        monitor.edit().putBoolean("appRegistered", true).commit();
        app.getSharedPreferences("setting", 0).edit().putBoolean("setting.camera", true).commit();
        return phoneId;
    }

    private void openSettings() {
        home = Robolectric.buildActivity(TabletUIControllerActivity.class).setup();
        idle();
        GridView grid = home.get().findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        idle();
        list = home.get().findViewById(R.id.ListView01);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int position(int settingId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingItem) list.getAdapter().getItem(i)).getSettingId() == settingId) return i;
        }
        return -1;
    }

    private View row(int settingId) {
        return list.getAdapter().getView(position(settingId), null, list);
    }

    private void clickRow(int settingId) {
        int p = position(settingId);
        list.performItemClick(row(settingId), p, p);
        idle();
    }

    private void clickSwitch(int settingId) {
        row(settingId).findViewById(R.id.btnRemove).performClick();
        idle();
    }

    private int switchColor(int settingId) {
        return ((GradientDrawable) row(settingId).findViewById(R.id.btnRemove).getBackground()).getColor().getDefaultColor();
    }

    private int color(int id) {
        return app.getColor(id);
    }

    private JSONObject uploaded(String phoneId) throws Exception {
        TestSupport.waitFor(() -> backend.upload(phoneId, "phonesetting") != null);
        return backend.upload(phoneId, "phonesetting");
    }

    @Test
    public void listShowsTheRowsAndTheirState() {
        openSettings();
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = ((SettingItem) list.getAdapter().getItem(i)).getTitle();
        assertEquals(app.getString(R.string.userAccountName) + "," + app.getString(R.string.adminPassword) + ","
                + app.getString(R.string.uninstallProtection) + "," + app.getString(R.string.licenceStatus) + ",Camera",
                String.join(",", titles));
        assertEquals(app.getString(R.string.notLicensedPurchase),
                ((TextView) row(9).findViewById(R.id.settingDescp)).getText().toString());
        assertEquals(color(R.color.home_switch_off), switchColor(4));
        assertEquals(color(R.color.home_switch_unavailable), switchColor(199));

        dpm.setActiveAdmin(admin);
        home.pause().resume();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(color(R.color.home_switch_on), switchColor(4));
        assertEquals(color(R.color.home_switch_on), switchColor(199));
    }

    @Test
    public void emailRowAsksForTheEmailAndStoresIt() throws Exception {
        String phoneId = registered();
        dpm.setActiveAdmin(admin);
        openSettings();
        clickRow(13);
        Intent ask = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(GetEmailActivity.class.getName(), ask.getComponent().getClassName());

        ActivityController<GetEmailActivity> email = Robolectric.buildActivity(GetEmailActivity.class, ask).setup();
        ((EditText) email.get().findViewById(R.id.userEntry)).setText("parent@example.com");
        email.get().findViewById(R.id.buttonEnter).performClick();
        assertTrue(email.get().isFinishing());
        assertEquals("parent@example.com", monitor.getString("email", ""));
        email.pause().stop().destroy();
        assertEquals("parent@example.com", uploaded(phoneId).getString("userName"));

        home.pause().resume();
        assertEquals("parent@example.com", ((TextView) row(13).findViewById(R.id.settingDescp)).getText().toString());
        clickRow(13);
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    private void changePassword(String current, String first, String second) {
        EditText[] fields = {ShadowDialog.getLatestDialog().findViewById(R.id.adminLogCurrent),
                ShadowDialog.getLatestDialog().findViewById(R.id.adminLogPassword),
                ShadowDialog.getLatestDialog().findViewById(R.id.adminLogPassword2)};
        fields[0].setText(current);
        fields[1].setText(first);
        fields[2].setText(second);
        ShadowDialog.getLatestDialog().findViewById(R.id.reset).performClick();
        idle();
    }

    @Test
    public void adminPasswordRowChangesThePassword() throws Exception {
        monitor.edit().putString("adminPasswordHash", HashHelper.sha1Hex("oldpassword")).commit();
        openSettings();
        clickRow(1);
        assertTrue(home.get().getSupportFragmentManager().findFragmentByTag("DIALOG") instanceof PasswordDialog);

        changePassword("oldpassword", "newpassword1", "newpassword1");
        assertEquals("newpassword1", monitor.getString("adminPassword", ""));
        assertEquals(HashHelper.sha1Hex("newpassword1"), monitor.getString("adminPasswordHash", ""));
        assertTrue(ActivityHelper.isAdminLocked(app));
        assertTrue(ActivityHelper.isPhoneSettingChanged(app));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void adminPasswordRefusesAWrongCurrentOneAShortOneAndAMismatch() throws Exception {
        String hash = HashHelper.sha1Hex("oldpassword");
        monitor.edit().putString("adminPasswordHash", hash).commit();
        openSettings();
        clickRow(1);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.adminPasswMsg);

        changePassword("wrong", "newpassword1", "newpassword1");
        assertEquals(app.getString(R.string.existing_password_incorrect), message.getText().toString());
        changePassword("oldpassword", "short", "short");
        assertEquals(app.getString(R.string.regErrorPassword), message.getText().toString());
        changePassword("oldpassword", "newpassword1", "newpassword2");
        assertEquals(app.getString(R.string.adminMisMatch), message.getText().toString());
        assertEquals(hash, monitor.getString("adminPasswordHash", ""));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void uninstallProtectionRowRequestsAndRemovesTheAdmin() {
        openSettings();
        clickRow(4);
        Intent request = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        dpm.setActiveAdmin(admin);
        shadowOf(home.get()).receiveResult(request, Activity.RESULT_OK, null);
        home.pause().resume();
        assertTrue(app.getSharedPreferences("setting", 0).getBoolean("setting.uninstall", false));
        assertEquals(color(R.color.home_switch_on), switchColor(4));

        clickSwitch(4);
        assertFalse(DeviceAdminSample.isAdminActive(app));
        assertTrue(MonitorState.isDeactivationAuthorized());
        assertEquals(color(R.color.home_switch_off), switchColor(4));

        // The row removes it too, as the parent's own act (no tamper alert).
        MonitorState.setRemovingAdmin(false);
        dpm.setActiveAdmin(admin);
        clickRow(4);
        assertFalse(DeviceAdminSample.isAdminActive(app));
        assertTrue(MonitorState.isDeactivationAuthorized());
    }

    @Test
    public void cameraSwitchDisablesAndEnablesTheCamera() throws Exception {
        registered();
        dpm.setActiveAdmin(admin);
        openSettings();
        clickSwitch(199);
        assertTrue(DeviceAdminSample.isCameraDisabled(app));
        assertFalse(app.getSharedPreferences("setting", 0).getBoolean("setting.camera", true));
        assertTrue(ActivityHelper.isPhoneSettingChanged(app));
        assertEquals(color(R.color.home_switch_off), switchColor(199));

        clickSwitch(199);
        assertFalse(DeviceAdminSample.isCameraDisabled(app));
        assertEquals(color(R.color.home_switch_on), switchColor(199));
    }

    @Test
    public void cameraSwitchWithoutAdminShowsTheError() {
        openSettings();
        clickSwitch(199);
        assertFalse(DeviceAdminSample.isCameraDisabled(app));
        assertEquals(app.getString(R.string.cameraCommandError_DeviceAdminDisabled),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cameraSwitchWithoutAdminKeepsTheCameraSetting() {
        app.getSharedPreferences("setting", 0).edit().putBoolean("setting.camera", true).commit();
        openSettings();
        clickSwitch(199);
        assertTrue(app.getSharedPreferences("setting", 0).getBoolean("setting.camera", false));
    }

    @Test
    public void changedSettingsAreUploadedOnLeaving() throws Exception {
        String phoneId = registered();
        dpm.setActiveAdmin(admin);
        openSettings();
        clickSwitch(199);
        home.pause().stop();

        JSONObject data = uploaded(phoneId);
        assertFalse(data.getBoolean("cameraEnabled"));
        assertTrue(data.getBoolean("uninstallProtection"));
        assertFalse(monitor.getBoolean("phoneSettingChanged", true));
    }

    @Test
    public void aFailedUploadIsQueuedAndResentLater() throws Exception {
        String pending = queuedUpload();
        assertTrue(pending, pending.contains("/rest/phonesetting"));

        assertEquals("500001", registered());
        MonitorState.getInstance().resendPendingCommands(app);
        assertFalse(uploaded("500001").getBoolean("cameraEnabled"));
        assertTrue(MonitorState.getInstance().getPendingCommands(app).getCommands().isEmpty());
    }

    @Test
    public void anUploadTheServerRefusesIsQueued() throws Exception {
        backend = TestBackend.start();
        String pending = queuedUpload();
        assertTrue(pending, pending.contains("/rest/phonesetting"));
    }

    /**
     * Switches the camera off for phone 500001, which the backend doesn't know, and leaves the settings. The upload
     * thread waits between its three tries; wakes it so that it gives up now. Returns the queued commands.
     */
    private String queuedUpload() throws Exception {
        monitor.edit().putString("phoneId", "500001").commit();
        app.getSharedPreferences("setting", 0).edit().putBoolean("setting.camera", true).commit();
        dpm.setActiveAdmin(admin);
        openSettings();
        clickSwitch(199);
        home.pause().stop();

        String pending = "";
        for (int i = 0; i < 200 && !pending.contains("160"); i++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().startsWith(PhoneSettingCommand.class.getName())) t.interrupt();
                }
            }
            Thread.sleep(100);
            pending = monitor.getString("PENDING_COMMANDS_LIST_PREF_KEY", "");
        }
        return pending;
    }

    @Test
    public void licenceRowOpensThePurchaseScreen() {
        openSettings();
        clickRow(9);
        assertTrue(home.get().getSupportFragmentManager().findFragmentByTag("PURCHASEDIALOG") instanceof PurchaseFragment);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void superLockDialogSavesTheKidsPassword() {
        dpm.setActiveAdmin(admin);
        openSettings();
        ((SettingFragment) home.get().getSupportFragmentManager().findFragmentById(R.id.fragmentMainContent)).onSuperlockOpen();
        idle();
        android.app.Dialog dialog = ((SuperLockSettingsDialog) home.get().getSupportFragmentManager().findFragmentByTag("DIALOG")).getDialog();
        ((android.widget.Spinner) dialog.findViewById(R.id.spinnerKidsPasswordType)).setSelection(1);
        idle();
        EditText entry = dialog.findViewById(R.id.superlockChildPasswordEntry);
        entry.requestFocus();
        entry.setText("kid2pass");
        dialog.findViewById(R.id.saveSuperLockButton).performClick();

        assertEquals("kid2pass", monitor.getString("childDeviceAdminPassword", ""));
        assertEquals("kid2pass", dpm.getLastSetPassword());
        assertTrue(app.getSharedPreferences("setting", 0).getBoolean("setting.superlock", false));
    }
}
