package com.teldelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.teldelin.TestSupport.enableAccessibility;
import static com.teldelin.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.teldelin.activity.PermissionsActivity;
import com.teldelin.activity.TabletUIControllerActivity;
import com.teldelin.activity.UninstallProtectionActivity_4_Step;
import com.teldelin.activity.UserRegisterationActivity;
import com.teldelin.activity.setup_admin.ExistingAccountCheckFragment;
import com.teldelin.activity.setup_admin.TermsConditionsFragment;
import com.teldelin.activity.splash_new.SplashNew;
import com.teldelin.broadcaster.DeviceAdminSample;
import com.teldelin.service.BroadCastReceiverBackendService;
import com.teldelin.service.MonitorService;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.AppLauncher;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import java.util.Locale;

import stubs.backend.BackendServer;

/** The start-up jobs, from the launcher to the home screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    private BackendServer backend;
    private Context app;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        backend.stop();
        Locale.setDefault(locale);
    }

    @Test
    public void skipLeadsToTheAccountCheckAndANewAccount() {
        SplashNew splash = Robolectric.buildActivity(SplashNew.class).setup().get();
        click(splash, R.id.buttonAction, "Skip");
        assertTrue(content(splash) instanceof ExistingAccountCheckFragment);

        splash.findViewById(R.id.buttonAccountNo).performClick();
        Intent next = nextActivity();
        assertEquals(UserRegisterationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("register_mode", false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void getStartedShowsTheTermsInTheGdprRegion() {
        Locale.setDefault(Locale.GERMANY);
        SplashNew splash = Robolectric.buildActivity(SplashNew.class).setup().get();
        ((ViewPager) splash.findViewById(R.id.viewPager)).setCurrentItem(3, false);
        idle();
        click(splash, R.id.buttonAction, "Get started");
        splash.findViewById(R.id.buttonAccountYes).performClick();
        idle();
        assertTrue(content(splash) instanceof TermsConditionsFragment);

        splash.findViewById(R.id.acceptAll).performClick();
        Intent next = nextActivity();
        assertEquals(UserRegisterationActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("register_mode", true));
    }

    @Test
    public void registeringGoesThroughRegisterAnywayToTheWizard() throws Exception {
        UserRegisterationActivity reg = registrationScreen(true);
        fill(reg, "kid.parent@example.com", "password1", "password1", "Tab");
        reg.findViewById(R.id.register).performClick();
        waitFor(() -> backend.received("/rest/register").size() == 1);
        waitFor(() -> reg.getString(R.string.registerAnyway).equals(text(reg, R.id.register)));

        reg.findViewById(R.id.register).performClick();
        waitFor(() -> app.getSharedPreferences("monitor", 0).getBoolean("appRegistered", false));
        List<JSONObject> sent = backend.received("/rest/register");
        assertEquals(1, sent.get(0).getInt("licenseCheck"));
        assertEquals(0, sent.get(1).getInt("licenseCheck"));
        SharedPreferences monitor = app.getSharedPreferences("monitor", 0);
        assertEquals(backend.phoneIds().get(0), monitor.getString("phoneId", ""));
        assertEquals("Tab", backend.phone(backend.phoneIds().get(0)).getString("alias"));
        assertEquals(HashHelper.sha1Hex("password1"), app.getSharedPreferences("user.info", 0).getString("user.info.password", ""));
        waitFor(() -> MonitorService.class.getName().equals(serviceName(nextService())));
        assertTrue(MonitorState.isNewRegistration());
        Intent next = nextActivity();
        assertEquals(UninstallProtectionActivity_4_Step.class.getName(), next.getComponent().getClassName());
        assertEquals("Register", next.getStringExtra("launchedBy"));
    }

    @Test
    public void theRegistrationFormRefusesBadEntriesWithoutAskingTheServer() throws Exception {
        UserRegisterationActivity reg = registrationScreen(true);
        String[][] cases = {
                {"parent@example", "password1", "password1", reg.getString(R.string.regErrorEmail)},
                {"parent@example.com", "short", "short", reg.getString(R.string.regErrorPassword)},
                {"parent@example.com", "password1", "password2", reg.getString(R.string.adminMisMatch)}};
        for (String[] c : cases) {
            fill(reg, c[0], c[1], c[2], "");
            reg.findViewById(R.id.register).performClick();
            assertEquals(c[3], text(reg, R.id.reglabeltext));
        }
        Thread.sleep(200);
        assertEquals(0, backend.received("/rest/register").size());
    }

    @Test
    public void aWrongPasswordOffersTheForgottenPasswordDialog() throws Exception {
        backend.addAccount("kid.parent@example.com", "rightpassword");
        UserRegisterationActivity reg = registrationScreen(false);
        fill(reg, "kid.parent@example.com", "wrongpassword", "", "");
        reg.findViewById(R.id.register).performClick();
        waitFor(() -> reg.getString(R.string.registerAnyway).equals(text(reg, R.id.register)));
        reg.findViewById(R.id.register).performClick();
        waitFor(() -> backend.received("/rest/register").size() == 2 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.name) != null
                && text(ShadowDialog.getLatestDialog(), R.id.name).contains(reg.getString(R.string.incorrect_password_if_you_forgotten_tap_reset)));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Dialog forgot = ShadowDialog.getLatestDialog();
        assertEquals("kid.parent@example.com", text(forgot, R.id.emailEntered));
        assertFalse(app.getSharedPreferences("monitor", 0).getBoolean("appRegistered", false));
    }

    @Test
    public void theForgottenPasswordRequestReachesTheBackend() throws Exception {
        backend.addAccount("kid.parent@example.com", "rightpassword");
        UserRegisterationActivity reg = registrationScreen(false);
        AppLauncher.showForgotPasswordDialog(reg, "", null);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        submit.performClick();
        assertEquals(reg.getString(R.string.please_enter_your_account_email_address), text(dialog, R.id.errorMessage));
        ((EditText) dialog.findViewById(R.id.emailEntered)).setText("kid.parent@");
        submit.performClick();
        assertEquals(reg.getString(R.string.regErrorEmail), text(dialog, R.id.errorMessage));
        assertNull(nextService());

        ((EditText) dialog.findViewById(R.id.emailEntered)).setText("kid.parent@example.com");
        submit.performClick();
        assertFalse(dialog.isShowing());
        Intent request = nextService();
        assertEquals("REQUEST_TYPE_FORGOTTEN_PASSWORD", request.getStringExtra("request"));
        Robolectric.buildService(BroadCastReceiverBackendService.class, request).create().startCommand(0, 1);
        waitFor(() -> backend.account("kid.parent@example.com").optInt("resetRequests") == 1);
    }

    @Test
    public void aRegisteredDeviceAsksForTheAdminPassword() throws Exception {
        app.getSharedPreferences("monitor", 0).edit().putBoolean("regScreen", true).putBoolean("appRegistered", true)
                .putString("adminPassword", "password1").putString("adminPasswordHash", HashHelper.sha1Hex("password1")).commit();
        grantSetupPermissions();
        SplashNew splash = Robolectric.buildActivity(SplashNew.class).setup().get();
        Intent login = nextActivity();
        assertTrue(splash.isFinishing());
        UserRegisterationActivity reg = Robolectric.buildActivity(UserRegisterationActivity.class, login).setup().get();

        ((EditText) reg.findViewById(R.id.adminLogPassword)).setText("password2");
        reg.findViewById(R.id.set).performClick();
        assertEquals(reg.getString(R.string.adminLoginErrorLabel), text(reg, R.id.adminMsg));
        assertNull(nextActivity());

        ((EditText) reg.findViewById(R.id.adminLogPassword)).setText("password1");
        reg.findViewById(R.id.set).performClick();
        Intent home = nextActivity();
        assertEquals(TabletUIControllerActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(reg.isFinishing());
        TabletUIControllerActivity homeScreen = Robolectric.buildActivity(TabletUIControllerActivity.class, home).setup().get();
        GridView dashboard = homeScreen.findViewById(R.id.gridview);
        assertEquals(4, dashboard.getAdapter().getCount());
    }

    @Test
    public void theWizardAsksForEachStepThenOpensTheHomeScreen() throws Exception {
        Intent start = new Intent(app, UninstallProtectionActivity_4_Step.class).putExtra("launchedBy", "Register");
        ActivityController<UninstallProtectionActivity_4_Step> controller = Robolectric.buildActivity(UninstallProtectionActivity_4_Step.class, start).setup();
        UninstallProtectionActivity_4_Step wizard = controller.get();
        wizard.findViewById(R.id.button_action).performClick();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", nextActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        waitForActivity(UninstallProtectionActivity_4_Step.class);   // the permission's poll brings the wizard back
        controller.pause().resume();
        wizard.findViewById(R.id.button_action).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity().getAction());

        enableAccessibility();
        waitForActivity(UninstallProtectionActivity_4_Step.class);
        controller.pause().resume();
        wizard.findViewById(R.id.button_action).performClick();
        Intent admin = nextActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());

        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, DeviceAdminSample.class));
        controller.pause().resume();
        assertEquals(TabletUIControllerActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void theKidsWizardClosesOnceAccessibilityIsOn() {
        Intent start = new Intent(app, UninstallProtectionActivity_4_Step.class).putExtra("launchedBy", "AppControlBC");
        ActivityController<UninstallProtectionActivity_4_Step> controller = Robolectric.buildActivity(UninstallProtectionActivity_4_Step.class, start).setup();
        controller.get().findViewById(R.id.button_action).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity().getAction());

        enableAccessibility();
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void thePermissionsScreenAsksAgainThenStartsTheMonitor() {
        Intent start = new Intent(app, PermissionsActivity.class).putExtra("launchedBy", "Login");
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, start).setup().get();
        assertEquals(screen.getString(R.string.app_needs_permissions_on_login), text(screen, R.id.permissions_title_TV));

        String[] contacts = {android.Manifest.permission.READ_CONTACTS};
        screen.onRequestPermissionsResult(122, contacts, new int[] {-1});
        idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("bottom_permissions") != null);

        screen.onRequestPermissionsResult(122, contacts, new int[] {0});
        assertEquals(MonitorService.class.getName(), nextService().getComponent().getClassName());
        assertEquals("Login", nextActivity().getStringExtra("launchedBy"));
        assertTrue(screen.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    private UserRegisterationActivity registrationScreen(boolean registerMode) {
        Intent intent = new Intent(app, UserRegisterationActivity.class).putExtra("register_mode", registerMode);
        return Robolectric.buildActivity(UserRegisterationActivity.class, intent).setup().get();
    }

    private static void fill(Activity a, String email, String password, String password2, String alias) {
        ((EditText) a.findViewById(R.id.regEmail)).setText(email);
        ((EditText) a.findViewById(R.id.regPassword)).setText(password);
        ((EditText) a.findViewById(R.id.regPassword2)).setText(password2);
        ((EditText) a.findViewById(R.id.deviceAlias)).setText(alias);
    }

    private void grantSetupPermissions() {
        ShadowSettings.setCanDrawOverlays(true);
        enableAccessibility();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, DeviceAdminSample.class));
    }

    private static void click(Activity a, int id, String label) {
        for (View v : a.getWindow().getDecorView().getTouchables()) {
            if (v.getId() == id && label.equalsIgnoreCase(((Button) v).getText().toString()) && v.isShown()) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static Object content(FragmentActivity a) {
        idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private Intent nextActivity() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void waitForActivity(Class<?> activity) throws Exception {
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName());
        });
    }

    private static String serviceName(Intent service) {
        return service == null ? null : service.getComponent().getClassName();
    }

    private Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
