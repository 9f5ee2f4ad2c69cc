package com.teldelin;

import android.net.Uri;

import com.teldelin.tabletsecurity.R;

import com.teldelin.activity.billing.PurchaseServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;

/** Starts the backend stand-in on the port that the app's HTTPSServerIP names; registers the device there. */
public final class TestBackend {

    private TestBackend() {
    }

    public static BackendServer start() throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.HTTPSServerIP);
        return BackendServer.start(Uri.parse(url).getPort());
    }

    /** A parent's account with this device's phone on the server, its phoneId stored as registration stores it. */
    public static String registerPhone(BackendServer server, String deviceId) {
        server.addAccount("parent@example.com", "secret12");
        String phoneId = server.addPhone("parent@example.com", deviceId);
        RuntimeEnvironment.getApplication().getSharedPreferences("monitor", 0).edit().putString("phoneId", phoneId).commit();
        return phoneId;
    }

    /** The billing check the app makes at its start, its answer kept as the app keeps it. */
    public static void checkBilling() throws Exception {
        JSONObject status = new PurchaseServer(RuntimeEnvironment.getApplication()).billingCheck();
        RuntimeEnvironment.getApplication().getSharedPreferences("billing", 0).edit()
                .putString("billingStatus", status.toString()).commit();
    }
}
