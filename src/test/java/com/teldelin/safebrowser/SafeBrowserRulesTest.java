package com.teldelin.safebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teldelin.activity.feature.webfilter.CategorySelection;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.MonitorState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules the browser's jobs rest on: the licence check, the category lookups, the stored tabs, the visit log. */
@RunWith(RobolectricTestRunner.class)
public class SafeBrowserRulesTest {

    private static void billingStatus(String json) {
        BrowserRun.app().getSharedPreferences("billing", 0).edit().putString("billingStatus", json).commit();
    }

    @Test
    public void aSubscriptionOrLiveTrialLicensesAndLosingItWhileOpenShowsTheNotLicensedScreen() throws Exception {
        billingStatus("{\"isSub\":true,\"isTrail\":false,\"isTrailExp\":true}");
        assertTrue(BrowserUtils.hasSubscriptionOrTrial(BrowserRun.app()));
        billingStatus("{\"isSub\":false,\"isTrail\":true,\"isTrailExp\":true}");
        assertFalse(BrowserUtils.hasSubscriptionOrTrial(BrowserRun.app()));
        billingStatus("not json");
        assertFalse(BrowserUtils.hasSubscriptionOrTrial(BrowserRun.app()));

        ActivityController<SafeBrowserActivity> run = BrowserRun.startLicensed(new Intent());
        billingStatus("{\"isSub\":false,\"isTrail\":false,\"isTrailExp\":true}");
        run.pause().resume();
        BrowserRun.idle();
        assertTrue(run.get().getTabManager().getCurrentFragment() instanceof NotLicensedFragment);
    }

    @Test
    public void categoriesAreLookedUpByAddressOrHostCachedAndAnAllowedRuleWins() throws Exception {
        SafeBrowserActivity activity = BrowserRun.startLicensed(new Intent()).get();
        BrowserController browser = activity.getTabManager();
        int asked = BrowserRun.categories.asked().size();
        BrowserRun.open(activity, "games.example/arena/shooter", "http://games.example/arena/shooter", "Shooter");
        BrowserRun.until(() -> browser.getCurrentFragment() instanceof BrowserBlockFragment);
        assertEquals("6,13\n", MonitorState.getUrlCategory(activity, "games.example/arena/shooter"));
        assertEquals(null, MonitorState.getUrlCategory(activity, "games.example/arena/racer"));

        activity.onBackPressed();
        BrowserRun.idle();
        BrowserRun.open(activity, "games.example", "http://games.example/", "Games");
        BrowserRun.until(() -> MonitorState.getUrlCategory(activity, "games.example/arena/racer") != null);
        assertEquals("6\n", MonitorState.getUrlCategory(activity, "games.example/arena/racer"));
        assertTrue(browser.getCurrentFragment() instanceof BrowserFragment);
        assertEquals(asked + 2, BrowserRun.categories.asked().size());

        CategorySelection rule = new CategorySelection();
        rule.setName("games.example");
        rule.setEnabled(true);
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(activity).open();
        db.insertUrl(rule);
        db.close();
        MonitorState.initializeOverrideUrls(activity);
        BrowserRun.open(activity, "games.example/arena/shooter", "http://games.example/arena/shooter", "Shooter");
        assertTrue(browser.getCurrentFragment() instanceof BrowserFragment);
        assertEquals(asked + 2, BrowserRun.categories.asked().size());
    }

    @Test
    public void anUnreadableTabListGivesOneBlankTab() throws Exception {
        SharedPreferences prefs = BrowserRun.app().getSharedPreferences("safe_browser_prefs_key", 0);
        prefs.edit().putString("safe_browser_prefs_tab_list", "{\"bookmarks\":[{\"name\":").commit();
        SafeBrowserActivity activity = BrowserRun.startLicensed(new Intent()).get();
        assertEquals(1, activity.getTabManager().getTabs().size());
        assertTrue(activity.getTabManager().getCurrentFragment() instanceof FavoritesFragment);
        assertEquals("", prefs.getString("safe_browser_prefs_tab_list", null));
    }

    @Test
    public void eachVisitIsLoggedWithItsTitleOnceTheNextPageStarts() throws Exception {
        SafeBrowserActivity activity = BrowserRun.startLicensed(new Intent()).get();
        BrowserRun.open(activity, "news.example", "http://news.example", "Daily News");
        BrowserRun.open(activity, "school.example", "http://school.example", "School");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("monitor.db").getPath(), null, 0);
        try (Cursor c = db.rawQuery("SELECT site_name, domain_name, total_time FROM browser_log WHERE access_url = ? AND blocked_url = 0",
                new String[] {"http://news.example"})) {
            assertTrue(c.moveToFirst());
            assertEquals("Daily News", c.getString(0));
            assertEquals("news.example", c.getString(1));
            assertTrue(c.getInt(2) >= 0);
        }
        db.close();
    }
}
