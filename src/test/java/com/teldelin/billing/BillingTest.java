package com.teldelin.billing;

import static com.teldelin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckBox;

import com.teldelin.TestBackend;
import com.teldelin.activity.TabletUIControllerActivity;
import com.teldelin.activity.billing.PurchaseFragment;
import com.teldelin.activity.feature.HelpFeatureActivity;
import com.teldelin.activity.splash_new.SplashNew;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.MonitorHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import stubs.backend.BackendServer;
import stubs.store.AppStore;

/** The purchase screen and the market billing service: nothing is bought unless the store stand-in is set paid. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences billing = app.getSharedPreferences("billing", 0);
    private BackendServer backend;
    private String phoneId;

    @Before
    public void register() throws Exception {
        backend = TestBackend.start();
        phoneId = TestBackend.registerPhone(backend, "tablet-1");
        app.getSharedPreferences("monitor", 0).edit().putString("tabletID", "tablet-1")
                .putString("email", "parent@example.com").commit();
    }

    @After
    public void stop() {
        AppStore.setPaid(false);
        backend.stop();
    }

    /** Opens the purchase dialog as the settings screen does and waits for it to load the stored purchases. */
    private PurchaseFragment openPurchase(TabletUIControllerActivity home) throws Exception {
        FragmentTransaction ft = home.getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        PurchaseFragment purchase = new PurchaseFragment();
        purchase.show(ft, "PURCHASEDIALOG");
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> shadowOf((View) purchase.getView().findViewById(R.id.sub2)).getOnClickListener() != null);
        return purchase;
    }

    @Test
    public void purchaseIsBoughtOnlyWhenTheStoreIsPaid() throws Exception {
        TabletUIControllerActivity home = Robolectric.buildActivity(TabletUIControllerActivity.class).setup().get();
        View dialog = openPurchase(home).getView();
        CheckBox singleAnnual = dialog.findViewById(R.id.sub2);
        assertEquals(View.GONE, dialog.findViewById(R.id.sub3).getVisibility());   // one-time offers ended
        dialog.findViewById(R.id.help).performClick();
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HelpFeatureActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(app.getResources().getStringArray(R.array.featurehelpItem)[9], help.getStringExtra("featureName"));

        singleAnnual.performClick();
        dialog.findViewById(R.id.purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.purchaseError), ShadowToast.getTextOfLatestToast());
        assertFalse(billing.contains("billingStatus"));
        assertTrue(AppStore.sold().isEmpty());

        AppStore.setPaid(true);
        dialog.findViewById(R.id.purchase).performClick();
        waitFor(() -> backend.purchases().size() == 1 && billing.contains("purchaseList"));
        JSONObject reported = backend.purchases().get(0);
        assertEquals("tablet_single_annual_1499", reported.getString("productId"));
        assertEquals(phoneId, reported.getString("phoneId"));
        assertEquals(AppStore.sold().get(0).orderId, reported.getString("orderId"));
        waitFor(() -> billing.getBoolean("userPurchased", false));
        assertTrue(new JSONObject(billing.getString("billingStatus", "{}")).getBoolean("isSub"));

        home.getSupportFragmentManager().popBackStackImmediate();
        CheckBox bought = openPurchase(home).getView().findViewById(R.id.sub2);
        assertTrue(bought.isChecked());
        assertFalse(bought.isEnabled());
    }

    @Test
    public void purchaseStateChangeIsRefusedWithoutAVerifiedSignature() throws Exception {
        long nonce = Security.generateNonce();
        Intent changed = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        changed.putExtra("inapp_signed_data", "{\"nonce\":" + nonce + ",\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\","
                + "\"productId\":\"tablet_single_annual_1499\",\"purchaseTime\":1700000000000,\"purchaseState\":0}]}");
        changed.putExtra("inapp_signature", "c2lnbmF0dXJl");
        Robolectric.buildService(BillingService.class, changed).create().startCommand(0, 1);
        Thread.sleep(300);

        assertFalse(billing.contains("billingStatus"));
        assertFalse(billing.contains("purchaseList"));
        assertFalse(app.getDatabasePath("purchase.db").exists());
    }

    /** Launches the app as a registered one and returns the billing status it stored. */
    private JSONObject launch() throws Exception {
        billing.edit().clear().commit();
        Robolectric.buildActivity(SplashNew.class).setup();
        waitFor(() -> billing.contains("billingStatus"));
        return new JSONObject(billing.getString("billingStatus", ""));
    }

    @Test
    public void billingStatusIsCheckedAtLaunch() throws Exception {
        app.getSharedPreferences("monitor", 0).edit().putBoolean("regScreen", true).putBoolean("appRegistered", true).commit();
        JSONObject status = launch();
        assertFalse(status.getBoolean("isSub") || status.getBoolean("isTrail"));
        assertFalse(MonitorHelper.hasActiveSubscription(app));

        backend.setTrialStart("tablet-1", System.currentTimeMillis());
        status = launch();
        assertFalse(status.getBoolean("isSub"));
        assertTrue(status.getBoolean("isTrail"));
        assertTrue(MonitorHelper.hasActiveSubscription(app));
        assertEquals("14", backend.received("/checkPurchaseStatus").get(0).getString("trialdays"));

        backend.setTrialStart("tablet-1", System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000);
        status = launch();
        assertTrue(status.getBoolean("isTrailExp"));
        assertFalse(MonitorHelper.hasActiveSubscription(app));

        backend.setPaid(phoneId, true);
        status = launch();
        assertTrue(status.getBoolean("isSub"));
        assertTrue(MonitorHelper.hasActiveSubscription(app));
    }
}
