package com.teldelin.safebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teldelin.activity.feature.webfilter.CategorySelection;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeBrowserBlockingTest {

    /** The browser log rows, as "url|site name|blocked". */
    private static String browserLog() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(BrowserRun.app().getDatabasePath("monitor.db").getPath(), null, 0);
        StringBuilder rows = new StringBuilder();
        try (Cursor c = db.rawQuery("SELECT access_url, site_name, blocked_url FROM browser_log WHERE blocked_url = 1", null)) {
            while (c.moveToNext()) {
                rows.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getInt(2)).append('\n');
            }
        }
        db.close();
        return rows.toString();
    }

    private static boolean blockedInHistories(String url) {
        HistoryDatabase child = new HistoryDatabase(BrowserRun.app()).open();
        HistoryItem newest = child.getTop(1).get(0);
        child.close();
        ParentHistoryDatabase parent = new ParentHistoryDatabase(BrowserRun.app()).open();
        HistoryItem parentNewest = parent.getRecent(1).get(0);
        parent.close();
        return newest.getUrl().equals(url) && newest.getSiteWasBlocked() == 1
                && parentNewest.getUrl().equals(url) && parentNewest.getSiteWasBlocked() == 1;
    }

    @Test
    public void pagesBlockedByCategoryOrByTheParentShowTheBlockPageAndAreLogged() throws Exception {
        CategorySelection rule = new CategorySelection();
        rule.setName("toys.example");
        rule.setLocked(true);
        MonitorDatabaseAdapter monitorDb = new MonitorDatabaseAdapter(BrowserRun.app()).open();
        monitorDb.insertUrl(rule);
        monitorDb.close();
        MonitorState.initializeOverrideUrls(BrowserRun.app());

        SafeBrowserActivity activity = BrowserRun.startLicensed(new Intent()).get();
        BrowserController browser = activity.getTabManager();
        BrowserRun.open(activity, "casino.example", "http://casino.example/", "Casino");
        BrowserRun.until(() -> browser.getCurrentFragment() instanceof BrowserBlockFragment);
        TextView text = activity.findViewById(R.id.browser_block_category_text);
        assertEquals("Gambling \n\nhttp://casino.example/", text.getText().toString());
        assertEquals("http://casino.example/|Gambling |1\n", browserLog());
        assertEquals("5\n", MonitorState.getUrlCategory(BrowserRun.app(), "casino.example/tables"));
        BrowserRun.until(() -> blockedInHistories("http://casino.example/"));

        activity.onBackPressed();
        BrowserRun.idle();
        BrowserRun.open(activity, "toys.example/cars", "http://toys.example/cars", "Toys");
        BrowserRun.until(() -> browser.getCurrentFragment() instanceof BrowserBlockFragment
                && activity.findViewById(R.id.browser_block_category_title).getVisibility() == View.INVISIBLE);
        assertEquals("http://toys.example/cars", ((TextView) activity.findViewById(R.id.browser_block_category_text)).getText().toString());
        assertTrue(browserLog().endsWith("http://toys.example/cars|http://toys.example/cars|1\n"));
    }

    @Test
    public void aBlockedAddressTypedBackOnThePageAfterAddingABookmarkShowsTheBlockPage() throws Exception {
        SafeBrowserActivity activity = BrowserRun.startLicensed(new Intent()).get();
        BrowserRun.open(activity, "news.example", "http://news.example/", "Daily News");
        BrowserRun.menu(activity, R.id.menu_add_to_bookmarks);
        activity.findViewById(R.id.button_save).performClick();
        BrowserRun.idle();
        assertTrue(activity.getTabManager().getCurrentFragment() instanceof BrowserFragment);
        assertTrue(((EditText) activity.findViewById(R.id.urlEntry)).isEnabled());
        BrowserRun.open(activity, "casino.example", "http://casino.example/", "Casino");
        BrowserRun.until(() -> activity.getTabManager().getCurrentFragment() instanceof BrowserBlockFragment);
    }
}
