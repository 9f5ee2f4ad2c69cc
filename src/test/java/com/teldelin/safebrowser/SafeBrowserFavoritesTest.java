package com.teldelin.safebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SafeBrowserFavoritesTest {

    private static List<UrlSuggestion> favorites() {
        FavoriteDatabase db = new FavoriteDatabase(BrowserRun.app()).open();
        List<UrlSuggestion> all = db.getTop(12);
        db.close();
        return all;
    }

    private static GridView grid(SafeBrowserActivity activity) throws Exception {
        BrowserRun.until(() -> activity.findViewById(R.id.favoritesGridView) != null
                && ((GridView) activity.findViewById(R.id.favoritesGridView)).getAdapter() != null);
        GridView grid = activity.findViewById(R.id.favoritesGridView);
        grid.measure(800, 800);
        grid.layout(0, 0, 800, 800);
        return grid;
    }

    @Test
    public void visitedAndAddedSitesFillTheHomeGridAndCanBeLockedDeletedAndSuggested() throws Exception {
        ActivityController<SafeBrowserActivity> run = BrowserRun.startLicensed(new Intent());
        SafeBrowserActivity activity = run.get();
        BrowserController browser = activity.getTabManager();
        BrowserRun.open(activity, "news.example", "http://news.example/", "Daily News");
        BrowserRun.until(() -> favorites().size() == 1);
        assertEquals("http://news.example/", favorites().get(0).getUrl());
        assertTrue(new File(favorites().get(0).getSubtitle()).isFile());

        activity.onBackPressed();
        BrowserRun.menu(activity, R.id.menu_add_to_favorites);
        ((EditText) activity.findViewById(R.id.browser_fav_site_name)).setText("School");
        ((EditText) activity.findViewById(R.id.browser_fav_site_url)).setText("http://school.example/");
        activity.findViewById(R.id.button_save).performClick();
        BrowserRun.until(() -> favorites().size() == 2);
        BrowserRun.idle();

        GridView grid = grid(activity);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("School", ((TextView) grid.getChildAt(0).findViewById(R.id.siteName)).getText().toString());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.userFavoriteIcon).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.userFavoriteIcon).getVisibility());

        FavoritesFragment home = (FavoritesFragment) browser.getCurrentFragment();
        home.onContextItemSelected(BrowserRun.contextItem(R.id.menu_lock_site, grid, 1));
        assertEquals(1, favorites().get(1).getVisitCount());
        home.onContextItemSelected(BrowserRun.contextItem(R.id.menu_delete, grid, 0));
        BrowserRun.until(() -> favorites().size() == 1 && grid.getAdapter().getCount() == 1);
        assertEquals("http://news.example/", favorites().get(0).getUrl());

        run.pause().stop().destroy();
        activity = BrowserRun.start(new Intent()).get();
        EditText urlEntry = activity.findViewById(R.id.urlEntry);
        urlEntry.performClick();
        BrowserRun.idle();
        urlEntry.setText("news");
        ListView suggestions = shadowOf(BrowserRun.app()).getLatestPopupWindow().getContentView().findViewById(R.id.listViewURLSuggestions);
        BrowserRun.until(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() == 1);
        suggestions.measure(400, 400);
        suggestions.layout(0, 0, 400, 400);
        // Typing on: a layout pass comes before the new list's adapter is set.
        urlEntry.setText("nothing-matches");
        suggestions.layout(0, 0, 400, 300);
        urlEntry.setText("news");
        BrowserRun.until(() -> suggestions.getAdapter().getCount() == 1);
        suggestions.layout(0, 0, 400, 400);
        suggestions.getChildAt(0).performClick();
        BrowserRun.idle();
        assertEquals("http://news.example/", shadowOf(BrowserRun.webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void goingBeforeTheSuggestionsShowLeavesThemClosed() throws Exception {
        SafeBrowserActivity activity = BrowserRun.startLicensed(new Intent()).get();
        activity.findViewById(R.id.urlEntry).performClick();
        BrowserRun.open(activity, "news.example", "http://news.example/", "Daily News");
        assertFalse(activity.getTabManager().getTabHelper().isPopupShowing());
        assertNull(shadowOf(BrowserRun.app()).getLatestPopupWindow());
    }
}
