/*
 * Start screen of the browser: a grid of up to twelve favorites, a recent-history strip, and a
 * search box that hands focus to the host's URL entry. onStart recovers the host controller and
 * resets the URL bar. When the subscription and web-filter checks pass, it starts two worker
 * threads that read the favorites and history databases and post their results back through
 * Handlers created on the starting thread. The posted steps fill the views only while this
 * fragment is the host's current one. onPause drops the list and adapter, so each start rebuilds
 * them. Clicks and context-menu actions load URLs into the current tab, open new tabs, and lock,
 * unlock or delete favorites.
 */
package com.teldelin.safebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

import java.util.ArrayList;
import java.util.UUID;

public class FavoritesFragment extends Fragment implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * When true, both loaders and the direct load methods do nothing.
     */
    private boolean loadingDisabled = false;
    private BrowserController browserHost = null;
    private ArrayList<UrlSuggestion> favorites = null;
    private FavoritesAdapter adapter = null;

    private GridView favoritesGrid = null;
    private LinearLayout emptyView = null;

    private LinearLayout aboutLayout = null;

    private LinearLayout recentHistoryArea = null;
    private TextView recentHistoryTitle = null;
    private TextView recentHistoryItem1 = null;
    private TextView recentHistoryItem2 = null;
    private TextView allHistoryButton = null;

    private Handler favoritesHandler = null;
    private Handler historyHandler = null;

    private ArrayList<HistoryItem> recentHistory = null;

    /**
     * Delay in milliseconds before the adapter is attached: 300 when the action bar is showing,
     * otherwise 0, as set in onStart.
     */
    private int animationDelay = 0;
    private TextView searchBox = null;

    public FavoritesFragment() {
        // Required empty
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = null;

        // Both layouts must provide every view id looked up in onViewCreated.
        if (!ConstantHolder.enabled) {
            view = inflater.inflate(R.layout.safe_browser_favorites_fragment,
                    container, false);
        } else {
            view = inflater.inflate(
                    R.layout.safe_browser_favorites_fragment_tablet, container,
                    false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.favoritesGrid = (GridView) view
                .findViewById(R.id.favoritesGridView);

        this.favoritesGrid.setOnItemClickListener(this);

        // Registering the grid makes a long press open the menu built in onCreateContextMenu,
        // which onContextItemSelected then handles.
        this.registerForContextMenu(this.favoritesGrid);

        this.emptyView = (LinearLayout) view.findViewById(R.id.emptyView);
        this.favoritesGrid.setEmptyView(this.emptyView);

        // The empty view is kept invisible even though it is the grid's empty view. The empty
        // message therefore appears only after populateFavoritesGrid attaches an adapter, and
        // onPause hides it again.
        this.emptyView.setVisibility(View.INVISIBLE);

        this.aboutLayout = (LinearLayout) view
                .findViewById(R.id.aboutTeldeLin);
        this.aboutLayout.setOnClickListener(this);

        this.recentHistoryArea = (LinearLayout) view
                .findViewById(R.id.recentHistoryArea);

        this.allHistoryButton = (TextView) view
                .findViewById(R.id.buttonAllHistory);
        this.allHistoryButton.setOnClickListener(this);
        this.recentHistoryTitle = (TextView) view
                .findViewById(R.id.recentHistoryTitle);

        this.recentHistoryItem1 = (TextView) view
                .findViewById(R.id.recentHistoryItem1);
        this.recentHistoryItem1.setOnClickListener(this);

        this.searchBox = (TextView) view.findViewById(R.id.oneHandedSearchBox);
        this.searchBox.setOnClickListener(this);
    }

    private void populateFavoritesGrid() {

        // Results that arrive after the host has switched to another fragment are dropped here.
        if (browserHost.getCurrentFragment() instanceof FavoritesFragment) {

            if (this.favorites != null) {

                // The adapter is built once per start. onPause nulls it, so the next load creates
                // a fresh one around the new list.
                if (this.adapter == null) {

                    this.adapter = new FavoritesAdapter(this.getActivity(),
                            this.favorites);

                }

                // Attaching the adapter waits animationDelay milliseconds, for example 300 when
                // the action bar is visible, and the empty view is shown at the same moment.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        FavoritesFragment.this.favoritesGrid.setAdapter(adapter);
                        FavoritesFragment.this.emptyView
                                .setVisibility(View.VISIBLE);
                    }
                }, animationDelay);

                boolean showEmptyPadding = false;

                // Padding applies when the first tab's folder is DEFAULT in any letter case. The
                // size check keeps get(0) from running on an empty tab list.
                if ((this.browserHost.getTabs().size() > 0)
                        && this.browserHost.getTabs().get(0) != null
                        && this.browserHost.getTabs().get(0).getFolder() != null
                        && this.browserHost.getTabs().get(0).getFolder()
                        .equalsIgnoreCase("DEFAULT")) {
                    showEmptyPadding = true;

                }

                // Either condition reapplies the fullscreen preferences half a second later,
                // passing the host's own enabled flag.
                if (this.browserHost.isAllowingCookies() || showEmptyPadding) {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            FavoritesFragment.this.browserHost
                                    .applyFullscreenPrefs(true,
                                            browserHost.enabled);

                        }
                    }, 500);
                }
            }
        }
    }

    private void refreshRecentHistory() {

        if (browserHost.getCurrentFragment() instanceof FavoritesFragment) {
            this.refreshRecentHistoryViews();
        }
    }

    private void refreshRecentHistoryViews() {

        // All optional history views start hidden and are then shown by list size. Nothing more
        // appears for null or empty; one entry shows the title and first item; two or more also
        // show the all-history button. Example: three entries show the first entry's title plus
        // the button.
        this.recentHistoryArea.setVisibility(View.VISIBLE);
        this.recentHistoryTitle.setVisibility(View.INVISIBLE);
        this.recentHistoryItem1.setVisibility(View.INVISIBLE);
        this.allHistoryButton.setVisibility(View.INVISIBLE);

        this.searchBox.setVisibility(View.VISIBLE);

        if (this.recentHistory != null && this.recentHistory.size() == 1) {

            this.recentHistoryArea.setVisibility(View.VISIBLE);
            this.recentHistoryTitle.setVisibility(View.VISIBLE);
            this.recentHistoryItem1.setVisibility(View.VISIBLE);

            this.recentHistoryItem1.setText(this.recentHistory.get(0).getTitle());

        }

        if (this.recentHistory != null && this.recentHistory.size() > 1) {

            this.recentHistoryArea.setVisibility(View.VISIBLE);
            this.recentHistoryTitle.setVisibility(View.VISIBLE);
            this.recentHistoryItem1.setVisibility(View.VISIBLE);

            this.recentHistoryItem1.setText(this.recentHistory.get(0).getTitle());

            this.allHistoryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the controller to talk to
     *
     * @param browserFragment2
     */
    public void setBrowserHost(BrowserController browserFragment2) {
        this.browserHost = browserFragment2;
    }

    /**
     * Handle clicks on the favorites grid
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // A position at or past the list size shows an error dialog instead of indexing the list.
        if (position >= this.favorites.size()) {
            this.browserHost.showErrorDialog("Error",
                    "Please try again. If the error persists, please "
                            + "delete the Favorites");
        } else {
            UrlSuggestion suggestion = this.favorites.get(position);

            String url = suggestion.getUrl();

            // The current tab's filter profile UUID is reused when the tab index is in range;
            // otherwise a random one is made. Example: with two tabs and index 2, the random UUID
            // is used.
            UUID filterProfileUuid =
                    this.browserHost.getTabs().size() > this.browserHost
                            .getTabIndex() ? this.browserHost.getTabs()
                            .get(this.browserHost.getTabIndex()).getUuid()
                            : BrowserUtils.randomUuid();
            this.browserHost.loadUrlInTab(url,
                    false, filterProfileUuid, true, false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;

        // The menu info position is the grid position of the long-pressed cell, and each case
        // below uses it to index favorites.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        switch (item.getItemId()) {

            case R.id.menu_view_site:
                UUID filterProfileUuid =
                        this.browserHost.getTabs().get(
                                this.browserHost.getTabIndex()).getUuid();
                this.browserHost.loadUrlInTab(
                        this.favorites.get(menuInfo.position).getUrl(), false,
                        filterProfileUuid, true, false);
                break;

            case R.id.menu_delete:
                removeFavorite(menuInfo.position);
                break;

            // Lock and unlock write 1 and 0 into the favorite's visit count, the value the adapter
            // reads for its marker icon.
            case R.id.menu_lock_site:
                setFavoriteLocked(menuInfo.position, 1);
                break;

            case R.id.menu_unlock_site:
                setFavoriteLocked(menuInfo.position, 0);
                break;

            case R.id.menu_open_in_new_tab:
                this.browserHost.openUrlInNewTab(this.favorites
                        .get(menuInfo.position).getUrl());

                break;

            default:

                handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, view, menuInfo);

        this.getActivity().getMenuInflater()
                .inflate(R.menu.safe_browser_menu_favorites_context, menu);
    }

    @Override
    public void onClick(View v) {

        // The search box only moves focus to the host's URL entry; returning here skips the other
        // checks.
        if (v == this.searchBox) {

            this.browserHost.focusUrlEntry(v);
            return;
        }

        if (v == this.recentHistoryItem1 && this.recentHistory != null
                && this.recentHistory.size() > 0) {
            // An out-of-range tab index is clamped to the last tab and saved back to the host
            // before that tab's UUID is read. For example, index 5 with three tabs becomes 2.
            int index = this.browserHost.getTabIndex();
            if (index >= this.browserHost.getTabs().size()) {
                index = this.browserHost.getTabs().size() - 1;
                this.browserHost.setTabIndex(index);
            }
            this.browserHost.loadUrlInTab(this.recentHistory.get(0).getUrl(),
                    false, this.browserHost.getTabs()
                            .get(this.browserHost.getTabIndex()).getUuid(),
                    true, false);
        }

        if (v == this.recentHistoryItem2 && this.recentHistory != null
                && this.recentHistory.size() > 1) {
            int index = this.browserHost.getTabIndex();
            if (index >= this.browserHost.getTabs().size()) {
                index = this.browserHost.getTabs().size() - 1;
                this.browserHost.setTabIndex(index);
            }
            this.browserHost.loadUrlInTab(this.recentHistory.get(1).getUrl(),
                    false, this.browserHost.getTabs()
                            .get(this.browserHost.getTabIndex()).getUuid(),
                    true, false);
        }

        if (v == this.aboutLayout) {
            this.browserHost.showHelpFragment();
        }

        if (v == this.allHistoryButton) {
            this.browserHost.showHistoryFragment();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // The grid releases the adapter before the list is cleared. Both fields are then nulled,
        // so the next onStart's loaders rebuild them from the database.
        this.favoritesGrid.setAdapter(null);

        if (this.favorites != null) {
            this.favorites.clear();
            this.favorites = null;
        }

        this.adapter = null;

        this.browserHost.pauseFavorites();

        this.emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // When the host was never set, it is taken from the SafeBrowserActivity's tab manager,
        // because every later line in onStart dereferences it.
        if (this.browserHost == null) {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof SafeBrowserActivity) {
                this.browserHost = ((SafeBrowserActivity) activity)
                        .getTabManager();
            }
        }

        this.browserHost.restoreTitleBar();

        if (this.browserHost
                .getActivity()
                .getSupportActionBar().isShowing()) {

            this.animationDelay = 300;
        } else {
            this.animationDelay = 0;
        }
        this.browserHost.clearUrlEntry();

        this.browserHost.hideProgressBar();

        this.browserHost.setUrlEntryEnabled(true);

        this.browserHost.getUrlEntry().setHint(
                R.string.browser_hello_title_short);
        // start background loaders
        if (BrowserUtils.hasSubscriptionOrTrial(getActivity())
                && BrowserUtils.isWebFilterSearchAllowed(getActivity())) {
            startFavoritesLoader();
            startHistoryLoader();
        }
        // The title flag follows the previous fragment: false for a normal page, true for a
        // blocked page, and a null URL when arriving from anywhere else.
        if (browserHost.getBrowserPreviousFragment() instanceof BrowserFragment) {
            String currentUrl;
            currentUrl = this.browserHost.getWebView().getUrl();
            UrlNotifier.getInstance().updateTitleFlagged(currentUrl, false,
                    browserHost.getActivity(), getTag());
        } else if (browserHost.getBrowserPreviousFragment() instanceof BrowserBlockFragment) {
            String currentUrl;
            currentUrl = this.browserHost.getWebView().getUrl();
            UrlNotifier.getInstance().updateTitleFlagged(currentUrl, true,
                    browserHost.getActivity(), getTag());
        } else {
            UrlNotifier.getInstance().updateTitleFlagged(null, false,
                    browserHost.getActivity(), getTag());
        }

        this.browserHost.setPendingUrlText((String) null);

        // A tab is added when none exist, since the click handlers read the current tab's UUID.
        if (this.browserHost.getTabs().size() == 0) {
            this.browserHost.addTab();
        }
    }

    @Override
    public void onStop() {

        // The title is refreshed under this fragment's tag before the loader callbacks are removed
        // from their handlers.
        UrlNotifier.getInstance().refreshTitle(
                this.browserHost.getActivity(), getTag());

        if (this.favoritesHandler != null) {
            this.favoritesHandler.removeCallbacks(this.favoritesLoader);
        }
        if (this.historyHandler != null) {
            this.historyHandler.removeCallbacks(this.historyLoader);
        }

        super.onStop();
    }

    /**
     * Runs on a worker thread started by startFavoritesLoader. The database read happens on that
     * thread, and populateFavoritesGrid is posted back to favoritesHandler, so the grid is touched
     * on the thread that created the handler.
     */
    private Runnable favoritesLoader = new Runnable() {
        @Override
        public void run() {
            FavoritesFragment.this.loadFavorites();
            FavoritesFragment.this.favoritesHandler.post(new Runnable() {
                @Override
                public void run() {
                    FavoritesFragment.this.populateFavoritesGrid();
                }
            });
        }
    };

    /**
     * Follows the same pattern as favoritesLoader, applied to the recent history strip through
     * historyHandler.
     */
    private Runnable historyLoader = new Runnable() {
        @Override
        public void run() {
            FavoritesFragment.this.loadRecentHistory();
            FavoritesFragment.this.historyHandler.post(new Runnable() {
                @Override
                public void run() {
                    FavoritesFragment.this.refreshRecentHistory();
                }
            });
        }
    };

    private void loadFavorites() {
        if (!this.loadingDisabled) {
            // Read up to 12 favorites
            FavoriteDatabase db = null;
            db = new FavoriteDatabase(this.getActivity());
            db.open();
            this.favorites = db.getTop(12);
            db.close();
        }
    }

    private void startFavoritesLoader() {
        if (!this.loadingDisabled) {
            // Load up to 12 favorites in the background
            this.favoritesHandler = new Handler();
            new Thread(this.favoritesLoader).start();
        }
    }

    private void loadRecentHistory() {
        if (!this.loadingDisabled) {
            // Read up to 3 recent history items
            HistoryDatabase db = null;
            db = new HistoryDatabase(this.getActivity());
            db.open();
            // Only the newest three entries are kept for the strip. The database stays open for
            // the pruning below.
            this.recentHistory = db.getTop(3);

            Activity activity = this.getActivity();
            if (activity != null) {
                SharedPreferences prefs = activity.getSharedPreferences(
                        "safe_browser_prefs_key", Context.MODE_PRIVATE);
                // A missing prune date reads as 0, so the first call always prunes.
                Long lastPruneDate = prefs.getLong(
                        "safe_browser_prefs_hist_prune_date", 0);

                Long now = System.currentTimeMillis();

                // Prune at most once a day
                if (now - lastPruneDate > 86400000) {
                    // 86400000 ms is one day. If the last prune was 23 hours ago nothing is
                    // trimmed; at 25 hours the history is trimmed with a limit of 2000.
                    db.trimTo(2000);
                }

                db.close();

                // Only prune the parent db once a day too
                if (now - lastPruneDate > 86400000) {
                    // The parent history database is trimmed under the same one-day test, after
                    // the history database has been closed.
                    ParentHistoryDatabase phdb = new ParentHistoryDatabase(
                            this.getActivity());
                    phdb.open();
                    phdb.trimHistory(2000);
                    phdb.close();
                }
            } else {
                // Without an activity there are no preferences to read, so pruning is skipped and
                // only the database is closed.
                db.close();
            }
        }
    }

    private void startHistoryLoader() {
        if (!this.loadingDisabled) {
            // Load up to 3 recent history items in the background
            this.historyHandler = new Handler();
            new Thread(this.historyLoader).start();
        }
    }

    /**
     * Enables or disables loading of favorites and recent history
     *
     * @param disabled
     */
    public void setLoadingDisabled(boolean disabled) {
        this.loadingDisabled = disabled;
    }

    /**
     * Clears the list in place. Because the adapter holds the same list, the notification empties
     * the grid.
     */
    public void clearFavorites() {
        if (this.favorites != null) {
            this.favorites.clear();
        }

        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs the database read on the calling thread and only replaces the favorites field; no
     * adapter is created or notified.
     */
    public void reloadFavorites() {
        this.loadFavorites();
    }

    /**
     * Clears the recent history and refreshes its views
     */
    public void clearRecentHistory() {

        // Emptying the list leaves only the history area and the search box visible after the
        // refresh.
        if (this.recentHistory != null) {
            this.recentHistory.clear();

        }

        this.refreshRecentHistoryViews();
    }

    /**
     * The lock flag is stored in the visit count, persisted with update, and redrawn through the
     * existing adapter. The adapter must be non-null, as it is once the grid has been populated.
     */
    private void setFavoriteLocked(int position, int flag) {
        UrlSuggestion suggestion = this.favorites.get(position);
        suggestion.setVisitCount(flag);
        FavoriteDatabase favoriteDB = new FavoriteDatabase(this.getActivity());
        favoriteDB.open();
        favoriteDB.update(suggestion);
        favoriteDB.close();
        this.adapter.notifyDataSetChanged();
    }

    private void removeFavorite(int position) {

        // The handler is created on the calling thread so the result is applied there after the
        // worker finishes. A position at or past the list size does nothing.
        final Handler handler = new Handler();
        if (position < this.favorites.size()) {

            final UrlSuggestion suggestion = this.favorites.get(position);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    FavoriteDatabase multidatabase = new FavoriteDatabase(
                            FavoritesFragment.this.getActivity());

                    multidatabase.open();
                    multidatabase.deleteById(suggestion.getRowId());

                    // The top twelve are reread after the delete, so the grid reflects the
                    // database rather than the removed position.
                    final ArrayList<UrlSuggestion> top = multidatabase
                            .getTop(12);
                    multidatabase.close();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A new list object replaces the old one. A new adapter is therefore
                            // built around it instead of notifying the old adapter, which still
                            // points at the previous list.
                            FavoritesFragment.this.favorites = top;
                            FavoritesFragment.this.browserHost
                                    .setBookmarkFlag(true);

                            FavoritesFragment.this.adapter = new FavoritesAdapter(
                                    FavoritesFragment.this.getActivity(),
                                    FavoritesFragment.this.favorites);

                            FavoritesFragment.this.favoritesGrid
                                    .setAdapter(FavoritesFragment.this.adapter);
                        }
                    });
                }
            }).start();
        }
    }
}
