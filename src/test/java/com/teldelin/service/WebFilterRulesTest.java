package com.teldelin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.teldelin.activity.feature.webfilter.CategorySelection;
import com.teldelin.database.MonitorDatabaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the app's browser asks MonitorState about: address overrides, categories by age, the category cache. */
@RunWith(RobolectricTestRunner.class)
public class WebFilterRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshCaches() throws Exception {
        com.teldelin.activity.feature.webfilter.WebFilterStatics.reset();
    }

    private void rule(String url, boolean allow, boolean typed) {
        CategorySelection rule = new CategorySelection();
        rule.setName(url);
        rule.setEnabled(allow);
        rule.setLocked(!allow);
        rule.setHasSubCategories(typed);
        MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(context).open();
        db.insertUrl(rule);
        db.close();
    }

    @Test
    public void overridesHoldForTheirPagesAndSubdomainsOnly() {
        rule("example.com", true, true);
        rule("http://www.news.org/sport", false, false);
        MonitorState.initializeOverrideUrls(context);

        assertTrue(MonitorState.isUrlInAllowedOverride(context, "https://www.example.com/a?b=1"));
        assertTrue(MonitorState.isUrlInAllowedOverride(context, "http://mail.example.com"));
        assertFalse(MonitorState.isUrlInAllowedOverride(context, "http://example.com.evil.net/"));
        assertFalse(MonitorState.isUrlInAllowedOverride(context, "http://notexample.com/"));
        assertTrue(MonitorState.isUrlInBlockedOverride(context, "news.org/sport/today"));
        assertFalse(MonitorState.isUrlInBlockedOverride(context, "http://news.org/weather"));
        assertEquals("example.com", MonitorState.extractDomain("HTTPS://WWW.Example.com:8080/x"));
    }

    @Test
    public void blockedCategoriesFollowTheAgeRange() {
        // Shipped defaults: 5 Gambling blocked up to 17, 4 Education never, 7 Illegal Drugs always.
        context.getSharedPreferences("monitor", 0).edit().putInt("webFilterAge", 3).commit();
        MonitorState.loadBlockedCategories(context);
        assertTrue(MonitorState.isCategoryBlocked(context, "4, 5"));
        assertFalse(MonitorState.isCategoryBlocked(context, "4,10"));

        context.getSharedPreferences("monitor", 0).edit().putInt("webFilterAge", 4).commit();
        MonitorState.loadBlockedCategories(context);
        assertFalse(MonitorState.isCategoryBlocked(context, "5"));
        assertTrue(MonitorState.isCategoryBlocked(context, "7"));
    }

    @Test
    public void categoryCacheMatchesHostOrAddress() {
        MonitorState.saveUrlCategory(context, "games.com", "6", true);
        MonitorState.saveUrlCategory(context, "http://shop.net/toys", "11", false);
        MonitorState.saveUrlCategory(context, "games.com", "6,3", true);

        assertEquals("6,3", MonitorState.getUrlCategory(context, "www.games.com/play"));
        assertEquals("11", MonitorState.getUrlCategory(context, "shop.net/toys"));
        assertNull(MonitorState.getUrlCategory(context, "shop.net/books"));
    }
}
