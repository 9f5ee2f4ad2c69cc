package com.teldelin.safebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SafeBrowserTabsTest {

    @Test
    public void tabsAreAddedSwitchedListedClosedAndRestored() throws Exception {
        ActivityController<SafeBrowserActivity> run = BrowserRun.startLicensed(new Intent());
        SafeBrowserActivity activity = run.get();
        BrowserController browser = activity.getTabManager();
        BrowserRun.open(activity, "news.example", "http://news.example/", "Daily News");
        final BrowserController first = browser;
        BrowserRun.until(() -> !first.getTabs().get(0).getFolder().equals("DEFAULT"));

        activity.findViewById(R.id.tabButton).performClick();
        BrowserRun.idle();
        activity.findViewById(R.id.addTabButton).performClick();
        BrowserRun.idle();
        assertEquals("2", ((TextView) activity.findViewById(R.id.tabNumber)).getText().toString());
        assertTrue(browser.getCurrentFragment() instanceof FavoritesFragment);
        BrowserRun.open(activity, "school.example", "http://school.example/", "School");

        activity.findViewById(R.id.tabButton).performClick();
        BrowserRun.idle();
        LinearLayout list = activity.findViewById(R.id.dismissable_container);
        assertEquals(2, list.getChildCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.tabInfo)).getText().toString().startsWith("Tab 1 ("));
        ImageView thumbnail = list.getChildAt(0).findViewById(R.id.tabView1);
        BrowserRun.until(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 280);
        list.getChildAt(0).performClick();
        BrowserRun.idle();
        assertTrue(browser.getCurrentFragment() instanceof BrowserFragment);
        assertEquals(0, browser.getTabIndex());
        assertEquals("http://news.example/", BrowserRun.webView(activity).getUrl());
        BrowserRun.open(activity, "news.example/sport", "http://news.example/sport", "Sport");
        run.pause().stop().start().resume();
        BrowserRun.idle();
        assertEquals("http://news.example/sport", shadowOf(BrowserRun.webView(activity)).getLastLoadedUrl());

        for (int i = 2; i < 9; i++) {
            browser.addTab();
        }
        BrowserRun.idle();
        assertEquals(9, browser.getTabs().size());
        activity.findViewById(R.id.addTabButton).performClick();
        assertEquals(9, browser.getTabs().size());
        assertEquals(activity.getString(R.string.tab_can_not_be_added), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        WebView shown = BrowserRun.webView(activity);
        browser.openUrlInNewTab("http://school.example/");
        assertSame(shown, BrowserRun.webView(activity));

        run.pause().stop().destroy();
        run = BrowserRun.start(new Intent());
        activity = run.get();
        browser = activity.getTabManager();
        assertEquals(9, browser.getTabs().size());
        assertEquals("http://school.example/", browser.getTabs().get(1).getName());
        assertEquals("9", ((TextView) activity.findViewById(R.id.tabNumber)).getText().toString());

        activity.findViewById(R.id.tabButton).performClick();
        BrowserRun.idle();
        list = activity.findViewById(R.id.dismissable_container);
        list.getChildAt(1).findViewById(R.id.deleteTab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(8, browser.getTabs().size());
        assertEquals("", browser.getTabs().get(1).getName());

        BrowserRun.menu(activity, R.id.menu_clear_tabs);
        assertTrue(browser.getCurrentFragment() instanceof FavoritesFragment);
        assertEquals(1, browser.getTabs().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.titlebarLayout).getVisibility());
    }

    @Test
    public void closingAnEarlierTabKeepsTheActiveTab() throws Exception {
        SafeBrowserActivity activity = BrowserRun.startLicensed(new Intent()).get();
        BrowserController browser = activity.getTabManager();
        browser.addTab();
        browser.addTab();
        BrowserRun.idle();
        activity.findViewById(R.id.tabButton).performClick();
        BrowserRun.idle();
        for (int index = 0; index < 2; index++) {
            ((LinearLayout) activity.findViewById(R.id.dismissable_container)).getChildAt(index).findViewById(R.id.deleteTab).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            assertEquals(1 - index, browser.getTabIndex());
        }
        assertTrue(browser.tabsFragment.isTabSelected());
    }
}
