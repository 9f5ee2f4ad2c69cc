package com.teldelin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.teldelin.TestBackend;
import com.teldelin.TestSupport;
import com.teldelin.activity.billing.PurchaseFragment;
import com.teldelin.broadcaster.DeviceAdminSample;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.AppLauncher;
import com.teldelin.util.DeviceIdUtils;
import com.teldelin.util.MonitorHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import stubs.backend.BackendServer;
import stubs.store.AppStore;

/** The home screen: the dashboard, the landing page the billing status calls for, and the feature screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
    }

    /** A registered device whose billing status came from the stand-in at start, as the launcher stores it. */
    private String registerAndCheckBilling(boolean paid) throws Exception {
        backend = TestBackend.start();
        String phoneId = TestBackend.registerPhone(backend, DeviceIdUtils.getTabletId(app));
        app.getSharedPreferences("monitor", 0).edit().putString("email", "parent@example.com")
                .putBoolean("appRegistered", true).putBoolean("regScreen", true)
                .putLong("registrationTimeMillis", System.currentTimeMillis()).commit();
        if (paid) backend.setPaid(phoneId, true);
        TestBackend.checkBilling();
        return phoneId;
    }

    /** The home screen as AppLauncher opens it from the login screen once overlay, accessibility and device admin are granted. */
    private TabletUIControllerActivity openHome() {
        ShadowSettings.setCanDrawOverlays(true);
        TestSupport.enableAccessibility();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdminSample.class));

        Activity login = Robolectric.buildActivity(Activity.class).setup().get();
        AppLauncher.startMonitorAndOpenHome(login, "Login");
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(TabletUIControllerActivity.class.getName(), home.getComponent().getClassName());
        return Robolectric.buildActivity(TabletUIControllerActivity.class, home).setup().get();
    }

    private static Fragment mainContent(TabletUIControllerActivity home) {
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentMainContent);
    }

    private static String text(TabletUIControllerActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void unpaidOpensTheDashboardAndTheTrialPage() throws Exception {
        registerAndCheckBilling(false);
        TabletUIControllerActivity home = openHome();

        GridView grid = home.findViewById(R.id.gridview);
        assertEquals(4, grid.getAdapter().getCount());
        assertTrue(mainContent(home) instanceof TrialLandingFragment);
        assertEquals("14 " + app.getString(R.string.trialPeriodRemaining), text(home, R.id.trialPeriodRemainingText));
        assertEquals(View.VISIBLE, home.findViewById(R.id.landingPageWebFilterTextIcon).getVisibility());
        assertTrue(app.getSharedPreferences("billing", 0).getLong("trialStartsTime", 0) > 0);
    }

    @Test
    public void trialPagePurchaseOpensThePurchaseDialogAndTheUnpaidStoreSellsNothing() throws Exception {
        registerAndCheckBilling(false);
        TabletUIControllerActivity home = openHome();
        assertTrue(mainContent(home) instanceof TrialLandingFragment);
        home.findViewById(R.id.landingPagePurchaseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = home.getSupportFragmentManager().findFragmentByTag("PURCHASEFRAGMENT");
        assertTrue(shown instanceof PurchaseFragment);
        PurchaseFragment purchase = (PurchaseFragment) shown;
        assertTrue(purchase.getDialog().isShowing());
        View sub2 = purchase.getView().findViewById(R.id.sub2);
        TestSupport.waitFor(() -> shadowOf(sub2).getOnClickListener() != null);
        sub2.performClick();
        purchase.getView().findViewById(R.id.purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppStore.sold().isEmpty());
        assertFalse(MonitorHelper.hasActiveSubscription(app));
    }

    @Test
    public void paidOpensThePaidPage() throws Exception {
        registerAndCheckBilling(true);
        TabletUIControllerActivity home = openHome();

        assertTrue(mainContent(home) instanceof WebFilterFragment);
        assertTrue(app.getSharedPreferences("billing", 0).getBoolean("userPurchased", false));
    }

    @Test
    public void trialCountsDownFromItsStartAndExpiresAfterFourteenDays() throws Exception {
        registerAndCheckBilling(false);
        app.getSharedPreferences("billing", 0).edit().putLong("trialStartsTime", System.currentTimeMillis() - 3 * DAY - 1000).commit();
        assertEquals("11 " + app.getString(R.string.trialPeriodRemaining), text(openHome(), R.id.trialPeriodRemainingText));

        app.getSharedPreferences("billing", 0).edit().putLong("trialStartsTime", System.currentTimeMillis() - 15 * DAY).commit();
        TabletUIControllerActivity home = Robolectric.buildActivity(TabletUIControllerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.trialPeriodExpired), text(home, R.id.trialPeriodRemainingText));
        assertTrue(app.getSharedPreferences("billing", 0).getBoolean("trialExpired", false));
    }

    @Test
    public void legacyRegistrationWithoutBillingStatusCountsAsPaid() {
        app.getSharedPreferences("monitor", 0).edit().putLong("regDate", 1300000000000L).commit();
        TabletUIControllerActivity home = Robolectric.buildActivity(TabletUIControllerActivity.class).setup().get();
        assertTrue(mainContent(home) instanceof WebFilterFragment);
    }

    @Test
    public void trialPageAsksForUninstallProtection() {
        TabletUIControllerActivity home = Robolectric.buildActivity(TabletUIControllerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.uninstallProtectionInfoButton).performClick();

        Intent request = shadowOf(home).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(View.GONE, home.findViewById(R.id.uninstallProtectionInfoArea).getVisibility());
    }

    @Test
    public void settingsItemOpensSettingsInTheMainArea() {
        TabletUIControllerActivity home = Robolectric.buildActivity(TabletUIControllerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = home.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        assertTrue(mainContent(home) instanceof SettingFragment);
    }
}
