package com.teldelin.command;

import static com.teldelin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.firebase.messaging.RemoteMessage;
import com.teldelin.TestBackend;
import com.teldelin.bo.BrowserLogBO;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.BroadCastReceiverBackendService;
import com.teldelin.service.MonitorService;
import com.teldelin.service.MonitorState;
import com.teldelin.service.MyFirebaseMessagingService;
import com.teldelin.service.RegistrationIntentService;
import com.teldelin.util.DeviceIdUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import stubs.backend.BackendServer;

/** Commands reach the device by poll and by push, each runs by its code; uploads, push registration and network changes. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences monitor = app.getSharedPreferences("monitor", 0);
    private BackendServer backend;
    private String phoneId;

    @Before
    public void register() throws Exception {
        backend = TestBackend.start();
        monitor.edit().putString("tabletID", "tablet-1").commit();
        String userId = backend.addAccount("parent@example.com", "secret");
        phoneId = backend.addPhone("parent@example.com", DeviceIdUtils.getTabletId(app));
        monitor.edit().putString("phoneId", phoneId).putString("userID", userId).putString("email", "parent@example.com")
                .putBoolean("appRegistered", true).putBoolean("regScreen", true).commit();
    }

    @After
    public void stop() {
        backend.stop();
    }

    private void startMonitor() {
        Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
    }

    @Test
    public void monitorPollsQueuedCommandsInOrderSkipsUnknownCodesAndStopsAtBadData() throws Exception {
        backend.queueCommand(phoneId, 999, (String) null);
        backend.queueCommand(phoneId, 210, "{\"phoneNumber\":\" 5551234 \"}");
        backend.queueCommand(phoneId, 200, "{\"suicideAlertEnabled\":true,\"drugAbuseAlertOutboundEnabled\":true}");
        backend.queueCommand(phoneId, 210, "{}");
        backend.queueCommand(phoneId, 210, "{\"phoneNumber\":\"000\"}");

        startMonitor();
        waitFor(() -> backend.pendingCommands(phoneId) == 1);
        Thread.sleep(300);

        assertEquals("5551234", monitor.getString("phoneNo", ""));
        assertTrue(monitor.getBoolean("SUICIDE_ALERTS_ENABLED_PREFS_KEY", false));
        assertTrue(monitor.getBoolean("DRUG_ALERTS_OUTBOUND_ENABLED_PREFS_KEY", false));
        assertFalse(monitor.getBoolean("PREGNANCY_ALERTS_ENABLED_PREFS_KEY", true));
        assertEquals(1, backend.pendingCommands(phoneId));   // the command without a number ended the poll
    }

    @Test
    public void eachCommandRunsByItsCode() throws Exception {
        backend.queueCommand(phoneId, 160, "{\"alias\":\"Sam\",\"commandLanguage\":\"ar\",\"dailyReport\":true}");
        backend.queueCommand(phoneId, new JSONObject().put("commandCode", 190).put("isSub", true).put("productId", "family_annual_6999"));
        backend.queueCommand(phoneId, 180, "{\"productId\":\"single_annual_3499\",\"purchaseState\":\"0\",\"purchaseTimeMillis\":1700000000000}");
        backend.queueCommand(phoneId, 60, "{\"excludedBrowserPackages\":\"org.example.browser\"}");

        startMonitor();
        waitFor(() -> backend.pendingCommands(phoneId) == 0 && monitor.contains("WEB_FILTER_COMMAND_ALL_DATA_SHARED_PREFS_KEY_KEY"));

        assertEquals("Sam", app.getSharedPreferences("user.info", 0).getString("user.info.alias", ""));
        assertEquals("ar", monitor.getString("COMMAND_LANGUAGE", ""));
        assertTrue(app.getSharedPreferences("setting", 0).getBoolean("setting.daily_report", false));
        JSONObject billing = new JSONObject(app.getSharedPreferences("billing", 0).getString("billingStatus", "{}"));
        assertTrue(billing.getBoolean("isSub"));
        assertEquals("single_annual_3499", billing.getString("productId"));
        assertEquals(1700000000000L, billing.getLong("purchaseTimeMillis"));
        assertTrue(monitor.getString("WEB_FILTER_COMMAND_ALL_DATA_SHARED_PREFS_KEY_KEY", "").contains("org.example.browser"));
        boolean tracked = false;   // the billing update was a new purchase: its event reached Tune
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tune")) tracked |= item.msg.contains("family_annual_6999 x1") && item.msg.contains("revenue=34.99");
        assertTrue(tracked);
    }

    @Test
    public void pushedCommandRunsThroughTheBackendServiceAndNewTokenReregisters() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write("{\"commandCode\":210,\"data\":{\"phoneNumber\":\"5550001\"}}".getBytes("UTF-8"));
        }
        Bundle data = new Bundle();
        data.putString("commandReq", Base64.getEncoder().encodeToString(zipped.toByteArray()));
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage(data));

        assertEquals("REQUEST_TYPE_CHECK_MAIN_SERVICE_STARTED", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("request"));
        Intent process = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("REQUEST_TYPE_PROCESS_SERVER_COMMAND", process.getStringExtra("request"));
        Robolectric.buildService(BroadCastReceiverBackendService.class, process).create().startCommand(0, 1);
        waitFor(() -> "5550001".equals(monitor.getString("phoneNo", "")));

        fcm.onNewToken("token-2");
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        waitFor(() -> "token-2".equals(backend.phone(phoneId).optString("regId")));
        waitFor(() -> monitor.getBoolean("GCM_registered_on_server", false));
    }

    @Test
    public void uploadsAreScheduledByTheMonitorAndAFailedOneIsResent() throws Exception {
        monitor.edit().putString("phoneId", "").putString("userID", "").commit();
        backend.stop();
        backend = TestBackend.start();   // a server that does not know this device yet refuses the report
        BrowserLogUploader.uploadBrowserLog(app, 0);
        assertEquals(250, MonitorState.getInstance().getPendingCommands(app).getCommands().get(0).getCommandCode());

        backend.addAccount("parent@example.com", "secret");
        String id = backend.addPhone("parent@example.com", DeviceIdUtils.getTabletId(app));
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(app).open();
        BrowserLogBO visit = new BrowserLogBO();
        visit.setAccessUrl("http://example.org/");
        visit.setBeginAt(1700000000000L);
        db.saveBrowserLog(visit);
        db.noOp();
        startMonitor();
        waitFor(() -> backend.received("/rest/permissions").size() == 3);   // refused, scheduled, resent
        waitFor(() -> backend.phone(id).getJSONArray("browsingLog").length() == 1);
        assertEquals("http://example.org/", backend.phone(id).getJSONArray("browsingLog").getJSONObject(0).getString("accessUrl"));
        waitFor(() -> {
            MonitorDatabaseAdapter logs = new MonitorDatabaseAdapter(app).open();
            boolean cleared = logs.getBrowserLogs(false, 0L).isEmpty();
            logs.noOp();
            return cleared;
        });

        assertNotNull(backend.upload(id, "permissions").opt("android.permission.CAMERA"));
        assertEquals(id, monitor.getString("phoneId", ""));
        waitFor(() -> MonitorState.getInstance().getPendingCommands(app).getCommands().isEmpty());
    }

    @Test
    public void connectedNetworkRegistersForPushAndBrowsingOffSwitchesMobileDataOff() throws Exception {
        monitor.edit().putString("GCM_registration_id", "token-1").commit();
        app.getSharedPreferences("setting", 0).edit().putBoolean("setting.web_browsing", false).commit();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDataEnabled(true);
        startMonitor();

        Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        changed.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                1, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(telephony.isDataEnabled());
        waitFor(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return started != null && RegistrationIntentService.class.getName().equals(started.getComponent().getClassName());
        });
    }

    @Test
    public void installReferrerIsStoredAndHandedToTune() {
        ShadowLog.clear();
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        referrer.putExtra("referrer", "utm_source%3Dstore%26utm_campaign%3Dspring%26other%3Dx");
        app.sendBroadcast(referrer);
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences params = app.getSharedPreferences("GoogleAnalyticsReferralParams", 0);
        assertEquals("store", params.getString("utm_source", ""));
        assertEquals("spring", params.getString("utm_campaign", ""));
        assertFalse(params.contains("other"));
        boolean toTune = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tune")) toTune |= item.msg.contains("utm_source%3Dstore");
        assertTrue(toTune);
    }
}
