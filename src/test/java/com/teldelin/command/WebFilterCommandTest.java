package com.teldelin.command;

import static com.teldelin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.teldelin.TestBackend;
import com.teldelin.activity.feature.webfilter.WebFilterCategoryStore;
import com.teldelin.activity.feature.webfilter.WebFilterPrefs;
import com.teldelin.activity.feature.webfilter.WebFilterStatics;
import com.teldelin.bo.WebFilterCommandWrapperBO;
import com.teldelin.safebrowser.SafeBrowserActivity;
import com.teldelin.service.MonitorState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;

/** The web filter's settings between the device and the server. */
@RunWith(RobolectricTestRunner.class)
public class WebFilterCommandTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences monitor = context.getSharedPreferences("monitor", 0);
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        WebFilterStatics.reset();
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void keepsAndAppliesTheServersSettings() throws Exception {
        new WebFilterCommand().execute(new JSONObject("{\"commandCode\":60,\"data\":{\"excludedBrowserPackages\":\"org.example.browser\","
                + "\"category0\":[{\"id\":\"4\",\"cp\":1}],\"category4\":[{\"id\":\"1\",\"cp\":1},{\"id\":\"7\",\"cp\":0}]}}"), context);

        WebFilterCategoryStore store = WebFilterCategoryStore.getInstance(context);
        store.openReadable();
        assertTrue(store.getById(4).getUser5());
        assertTrue(store.getById(1).getUser18());
        assertFalse(store.getById(7).getUser18());
        assertTrue(MonitorState.isCategoryBlocked(context, "4"));
        String stored = monitor.getString("WEB_FILTER_COMMAND_ALL_DATA_SHARED_PREFS_KEY_KEY", null);
        assertEquals("org.example.browser",
                new Gson().fromJson(stored, WebFilterCommandWrapperBO.class).getData().getExcludedBrowserPackages());
    }

    @Test
    public void keepsTheOtherAgeRangesWhenTheLanguageTurnedFrench() throws Exception {
        monitor.edit().putInt("webFilterAge", 4).commit();
        WebFilterCategoryStore.getInstance(context);
        RuntimeEnvironment.setQualifiers("fr");
        new WebFilterCommand().execute(new JSONObject("{\"commandCode\":60,\"data\":{\"category0\":[{\"id\":\"7\",\"cp\":1}]}}"), context);

        assertTrue(MonitorState.isCategoryBlocked(context, "7"));
    }

    @Test
    public void anUploadTheServerRefusesWaitsWithThePendingCommands() throws Exception {
        monitor.edit().putString("phoneId", "unknown").commit();
        WebFilterPrefs.markSettingsChanged(context);
        new WebFilterCommand().uploadLocalConfig(context);

        waitFor(() -> monitor.getString("PENDING_COMMANDS_LIST_PREF_KEY", "").contains("/rest/webfilter"));
        assertTrue(WebFilterPrefs.isSettingsChanged(context));
    }

    @Test
    public void upgradeCopiesTheFilterStateToTheBrowserChoiceOnce() throws Exception {
        String phoneId = TestBackend.registerPhone(server, "tablet-1");
        monitor.edit().putBoolean("webFilterSearchAllowed", true).commit();
        Robolectric.buildActivity(SafeBrowserActivity.class).create();

        assertTrue(monitor.getBoolean("webFilterUseMMGBrowser", false));
        assertTrue(WebFilterPrefs.isInitialChoiceMade(context));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, SafeBrowserActivity.class)));
        waitFor(() -> server.upload(phoneId, "webfilter") != null);
        assertTrue(server.upload(phoneId, "webfilter").getBoolean("webFilterUseMMGBrowser"));

        monitor.edit().putBoolean("webFilterSearchAllowed", false).commit();
        Robolectric.buildActivity(SafeBrowserActivity.class).create();
        assertTrue(monitor.getBoolean("webFilterUseMMGBrowser", false));
    }
}
