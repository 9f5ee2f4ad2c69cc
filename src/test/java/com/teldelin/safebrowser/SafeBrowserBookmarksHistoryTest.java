package com.teldelin.safebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SafeBrowserBookmarksHistoryTest {

    private static List<Bookmark> bookmarks() {
        BookmarksDatabase db = new BookmarksDatabase(BrowserRun.app()).open();
        List<Bookmark> all = db.getAll();
        db.close();
        return all;
    }

    private static int historyRows(boolean parent) {
        if (parent) {
            ParentHistoryDatabase db = new ParentHistoryDatabase(BrowserRun.app()).open();
            int n = db.getRecent(100).size();
            db.close();
            return n;
        }
        HistoryDatabase db = new HistoryDatabase(BrowserRun.app()).open();
        int n = db.getAll().size();
        db.close();
        return n;
    }

    private static ListView list(SafeBrowserActivity activity) throws Exception {
        BrowserRun.until(() -> ((ListView) activity.findViewById(R.id.list_view_history)).getAdapter() != null);
        ListView list = activity.findViewById(R.id.list_view_history);
        list.measure(400, 800);
        list.layout(0, 0, 400, 800);
        return list;
    }

    @Test
    public void pagesAreBookmarkedEditedDeletedAndKeptInBothHistories() throws Exception {
        SafeBrowserActivity activity = BrowserRun.startLicensed(new Intent()).get();
        BrowserRun.open(activity, "news.example", "http://news.example/", "Daily News");
        BrowserRun.menu(activity, R.id.menu_add_to_bookmarks);
        assertEquals("Daily News", ((EditText) activity.findViewById(R.id.browser_bm_site_name)).getText().toString());
        assertEquals("http://news.example/", ((EditText) activity.findViewById(R.id.browser_bm_site_url)).getText().toString());
        activity.findViewById(R.id.button_save).performClick();
        BrowserRun.until(() -> bookmarks().size() == 1);
        activity.onBackPressed();
        BrowserRun.idle();
        BrowserRun.open(activity, "school.example", "http://school.example/", "School");
        BrowserRun.menu(activity, R.id.menu_add_to_bookmarks);
        activity.findViewById(R.id.button_save).performClick();
        BrowserRun.until(() -> bookmarks().size() == 2);

        BrowserRun.menu(activity, R.id.menu_bookmarks);
        ListView list = list(activity);
        assertEquals(2, list.getAdapter().getCount());
        BookmarksFragment bookmarksScreen = (BookmarksFragment) activity.getTabManager().getCurrentFragment();
        for (int row = 0; row < 2; row++) {
            bookmarksScreen.onContextItemSelected(BrowserRun.contextItem(R.id.menu_edit_site, list, row));
            BrowserRun.idle();
            ((EditText) activity.findViewById(R.id.browser_bm_site_name)).setText("Edited " + row);
            activity.findViewById(R.id.button_save).performClick();
            BrowserRun.idle();
        }
        assertEquals("Edited 0", bookmarks().get(0).getTitle());
        assertEquals("Edited 1", bookmarks().get(1).getTitle());
        list = list(activity);
        bookmarksScreen.onContextItemSelected(BrowserRun.contextItem(R.id.menu_delete, list, 0));
        assertEquals("http://school.example/", bookmarks().get(0).getUrl());
        BrowserRun.menu(activity, R.id.menu_delete_bookmarks);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BrowserRun.until(() -> bookmarks().isEmpty());

        assertEquals(2, historyRows(true));
        BrowserRun.menu(activity, R.id.menu_return_home);
        activity.findViewById(R.id.buttonAllHistory).performClick();
        BrowserRun.idle();
        list = list(activity);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("school.example/", ((TextView) list.getChildAt(0).findViewById(R.id.siteURL)).getText().toString());
        BrowserRun.menu(activity, R.id.menu_delete_history);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BrowserRun.until(() -> historyRows(false) == 0);
        assertEquals(2, historyRows(true));
    }
}
