package com.teldelin.safebrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.teldelin.tabletsecurity.R;
import com.teldelin.util.UpgradeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SafeBrowserActivity extends AppCompatActivity implements UrlClassifier.UrlCheckCallback, PopupMenu.OnMenuItemClickListener {
    private BrowserController tabManager;
    private CustomWebView webView;
    private Fragment currentFragment;
    private boolean restoredFromBundle;
    private boolean shouldFinishOnStop;
    private boolean cookieSyncRunning = false;
    private boolean locationReporting = false;
    private boolean openedFromExternalLink = false;
    private FavoritesFragment favoritesFragment;
    private Context appContext;
    private boolean launchedFromBlockScreen;
    private UrlNotifier.Listener pageTrackerListener;
    private SharedPreferences prefs;

    public BrowserController getTabManager() {
        // Created lazily, so callers that run before onCreate also get a controller.
        if (tabManager == null) {
            tabManager = new BrowserController(this);
        }
        return tabManager;
    }

    @Override
    public void onBackPressed() {
        BrowserFragment webViewTab = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        boolean handledFlag = false;
        currentFragment = fragmentManager.findFragmentById(R.id.fragmentFrame);
        if (currentFragment instanceof BrowserFragment) {
            webViewTab = (BrowserFragment) currentFragment;
            handledFlag = webViewTab.handleBackPressed();

            // Back from a page brings the navigation bar back if it was hidden and is enabled.
            if (!tabManager.isNavigationBarVisible()) {
                if (tabManager.isNavigationBarEnabled()) {
                    tabManager.setNavigationBarVisible(true);
                }
            }
        }
        if (currentFragment instanceof FavoritesFragment) {
            // While the URL suggestion popup is open, back only closes it.
            if (UiUtils.getInstance().popupShown) {
                URLSuggestionManager.getInstance().hideSuggestions(true);
            }
            else {
                // Sends the user to the home screen before finishing, so the screen that launched
                // this activity is not shown again.
                if (launchedFromBlockScreen) {
                    Intent exitIntent = new Intent(Intent.ACTION_MAIN);
                    exitIntent.addCategory(Intent.CATEGORY_HOME);
                    exitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(exitIntent);
                    finish();
                }
                else {
                    finish();
                }
            }
            handledFlag = true;
        }
        if (currentFragment instanceof BrowserBlockFragment) {
            tabManager.showFavoritesFragment();
            handledFlag = true;
        }
        if (currentFragment instanceof SafeBrowserTabsFragment) {
            SafeBrowserTabsFragment safeBrowserTabsFragment = ((SafeBrowserTabsFragment) currentFragment);

            // Back on the tab screen returns to favorites when the tab screen was opened from a
            // web page (showTabsFragment records that screen as the browser's previous fragment).
            if (safeBrowserTabsFragment.isTabSelected()) {
                if (tabManager.getBrowserPreviousFragment() instanceof BrowserFragment) {
                    tabManager.showFavoritesFragment();
                    handledFlag = true;
                }
            }
            // With no tabs left there is nothing to return to, so favorites is shown.
            if (tabManager.getTabs().size() == 0) {
                tabManager.showFavoritesFragment();
                handledFlag = true;
            }

            tabManager.setTabMenuOpen(false);
        }

        // currentFragment was read before any of the handling above, so this gets the fragment
        // that was showing when back was pressed.
        tabManager.onFragmentShown(currentFragment);

        // Fallback when nothing above handled back. A web page with no history left exits when it
        // was opened from an external link, and otherwise returns to favorites. Any other fragment
        // gets the default back behaviour.
        if (!handledFlag) {
            if (currentFragment instanceof BrowserFragment) {
                if (openedFromExternalLink) {
                    finish();
                }
                else {
                    tabManager.showFavoritesFragment();
                }
            }
            else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        tabManager.onConfigurationChanged();
        // The tab screen is re-laid out for the new orientation. Undefined or square orientations
        // leave it unchanged.
        if (tabManager.getCurrentFragment() instanceof SafeBrowserTabsFragment) {
            switch(newConfig.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    ((SafeBrowserTabsFragment) tabManager.getCurrentFragment()).refreshVertical();
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                    ((SafeBrowserTabsFragment) tabManager.getCurrentFragment()).refreshHorizontal();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this;

        // Both upgrade checks run on every creation, before any licence check.
        UpgradeHelper.maybeSendAppVersionToServer(appContext);

        UpgradeHelper.performWebFilterBrowserCheck(appContext);

        // Set when the activity was opened from another browser's block screen. It changes what
        // back does on favorites.
        launchedFromBlockScreen = getIntent().getBooleanExtra("launched_from_other_browser_block_screen", false);

        // Below API 11 a separate legacy layout is used.
        if (Build.VERSION.SDK_INT < 11) { // Honeycomb
            setContentView(R.layout.safe_browser_with_fragment_legacy_tab);
        } else {
            setContentView(R.layout.safe_browser_with_fragment_tab);
        }

        // Add tabmanager
        if (tabManager == null) {
            tabManager = new BrowserController(this);
        }

        // Write the default settings on first use
        prefs = getSharedPreferences("safe_browser_prefs_key", Context.MODE_PRIVATE);
        // A missing key reads as false, so this block runs once per install. After that, the
        // user's changes to these settings are kept.
        boolean firstUse = prefs.getBoolean("safe_browser_prefs_first_use", false);

        if (!firstUse) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("safe_browser_prefs_first_use", true);

            // Two sets of first-run defaults. With the flag on: 192x120 thumbnails, 20 of them,
            // product type 1, desktop request on. With it off: 122x76, 12 of them, type 0, desktop
            // request off. Both keep about a 1.6 width-to-height ratio (192/120 = 1.6, 122/76 ≈
            // 1.6).
            if (ConstantHolder.enabled) {
                ed.putInt("safe_browser_prefs_thumbnail_width_to_use", 192);
                ed.putInt("safe_browser_prefs_thumbnail_height_to_use", 120);
                ed.putInt("safe_browser_prefs_thumbnail_quantity_to_use", 20);
                ed.putInt("safe_browser_prefs_product_type", 1);
                ed.putBoolean("safe_browser_prefs_requesst_desktop", true);
                // This class sets the product type on the controller only here, on first use.
                tabManager.setProductType(1);
            }
            else {
                ed.putInt("safe_browser_prefs_thumbnail_width_to_use", 122);
                ed.putInt("safe_browser_prefs_thumbnail_height_to_use", 76);
                ed.putInt("safe_browser_prefs_thumbnail_quantity_to_use", 12);
                ed.putInt("safe_browser_prefs_product_type", 0);
                ed.putBoolean("safe_browser_prefs_requesst_desktop", false);
                tabManager.setProductType(0);
            }

            ed.putBoolean("safe_browser_prefs_fullscreen", false);
            ed.putBoolean("safe_browser_prefs_allow_cookies", true);
            ed.putBoolean("safe_browser_prefs_enable_javascript", true);
            ed.putBoolean("safe_browser_prefs_allow_location", false);
            ed.putBoolean("safe_browser_prefs_show_images", true);
            ed.putBoolean("safe_browser_prefs_block_popups", true);
            ed.putBoolean("safe_browser_prefs_enable_html5", true);
            ed.putBoolean("safe_browser_prefs_save_form_data", false);
            ed.putBoolean("safe_browser_prefs_save_passwords", false);
            ed.commit();
        }

        FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        currentFragment = fm.findFragmentById(R.id.fragmentFrame);
        HelloFragment hello = (HelloFragment) fm.findFragmentByTag("fragment_tag_hello");
        favoritesFragment = (FavoritesFragment) fm.findFragmentByTag("fragment_tag_favorites");
        NotLicensedFragment notLicensedFragment = (NotLicensedFragment) fm.findFragmentByTag("fragment_tag_not_licensed");

        // Licensing gate. Without a subscription or trial, the not-licensed screen is shown.
        // Without web filter search permission, the hello screen is shown. In both cases the tabs
        // and web view are never set up, and the activity finishes once it stops.
        if (!BrowserUtils.hasSubscriptionOrTrial(this)) {
            getSupportActionBar().setTitle(R.string.browser_hello_title);
            tabManager.showNotLicensedFragment(false);
            shouldFinishOnStop = true;
        }
        else {
            if (!BrowserUtils.isWebFilterSearchAllowed(this)) {
                getSupportActionBar().setTitle(R.string.browser_hello_title);
                tabManager.showHelloFragment(false);
                shouldFinishOnStop = true;
            }
            else {
                // Restore the tabs (or get default tab if no saved tabs)

                String result = prefs.getString("safe_browser_prefs_tab_list", "none");
                // "none" is what getString returns when the key was never written, and "" is what
                // the failure handlers below store. Either one, or "{}", gives a single blank
                // default tab.
                if (result.equalsIgnoreCase("none") || result.equalsIgnoreCase("") || result.equalsIgnoreCase("{}")) {
                    ArrayList<TabState> defaultList = createDefaultTabs();
                    tabManager.setTabs(defaultList);
                }
                else {
                    try {
                        com.google.gson.Gson parser = new com.google.gson.Gson();
                        List<TabState> tabsList = parser.fromJson(result, BookmarkList.class).getTabs();
                        // A stored list that holds no tabs also falls back to the default tab, so
                        // the controller never starts with zero tabs from this path.
                        if (tabsList == null || tabsList.size() == 0) {
                            tabsList = createDefaultTabs();
                        }
                        tabManager.setTabs(tabsList);
                    } catch (com.google.gson.JsonSyntaxException r) {
                        r.printStackTrace();
                        // The saved tab list could not be read, so drop it
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putString("safe_browser_prefs_tab_list", "");
                        ed.commit();
                    } catch (Throwable t) {
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putString("safe_browser_prefs_tab_list", "");
                        ed.commit();
                        throw t;
                    }
                }

                // The action bar is hidden only in the browsing state. The gated states keep it,
                // with the hello title.
                getSupportActionBar().hide();

                tabManager.setupViews();
                // A freshly created web view has no history, so back navigation starts disabled.
                tabManager.getBackButton().setEnabled(false);

                // Make sure the WebFilter favorites has been initialized
                tabManager.initFavorites();

                // Create the first tab
                tabManager.initTabs();
                // Each created web view gets a fresh random id.
                webView = tabManager.createWebView(BrowserUtils.randomUuid());

                // A saved bundle exists only after recreation. The web view is rebuilt from the
                // state written in onSaveInstanceState, and the flag passed to BrowserFragment.init
                // records that.
                if (savedInstanceState != null) {
                    // Initialize the webview with saved state
                    webView.restoreState(savedInstanceState);
                    restoredFromBundle = true;

                }
                else {
                    // Initialize the webview with defaults
                    webView.configure(tabManager);
                }

                // Set the current WebView to the only one available
                tabManager.setWebView(webView);

                // Track page visits
                setupPageTracker();

                if(currentFragment instanceof BrowserFragment) {
                    ((BrowserFragment)currentFragment).setBrowser(tabManager, restoredFromBundle);
                    UrlNotifier.getInstance().updateTitleIfNotNull(webView.getUrl(), this, SafeBrowserActivity.class.getSimpleName());
                }
                else {
                    UrlNotifier.getInstance().updateTitleIfNotNull(null, this, SafeBrowserActivity.class.getSimpleName());
                }

                tabManager.refreshToolbar();

                // Check for intent
                final Intent intent = getIntent();

                // A link handed in by another app is loaded only when both gate checks pass.
                if (intent != null && intent.getDataString() != null) {
                    if (!BrowserUtils.hasSubscriptionOrTrial(this)) {
                        getSupportActionBar().setTitle(R.string.browser_hello_title);
                        tabManager.showNotLicensedFragment(false);
                        shouldFinishOnStop = true;
                    }
                    else {
                        if (!BrowserUtils.isWebFilterSearchAllowed(this)) {
                            getSupportActionBar().setTitle(R.string.browser_hello_title);
                            tabManager.showHelloFragment(false);
                            shouldFinishOnStop = true;
                        }
                        else {
                            if (intent.getAction().equals(Intent.ACTION_VIEW) || intent.getAction().equals(Intent.ACTION_MAIN)) {
                                // This flag makes back from a web page finish the activity instead
                                // of showing favorites.
                                openedFromExternalLink = true;
                                final String link = BrowserUtils.normalizeUrl(intent.getDataString());
                                tabManager.setUrlText(link);
                                tabManager.openBrowserTab(link, true, true, tabManager.getCurrentTabId(), false);
                            }
                        }
                    }
                }
                else {
                    // Add favorites to fragment
                    if (favoritesFragment == null) {
                        favoritesFragment = new FavoritesFragment();
                        favoritesFragment.setBrowserHost(tabManager);
                    }

                    // The favorites fragment is only added when the frame is empty. After a
                    // recreation, the fragment manager has already put back the previous fragment,
                    // and adding here would stack a second one on top of it.
                    if (currentFragment == null) {
                        // Put the FavoritesFragment in charge of the page when currentFragment is null
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                transaction.add(R.id.fragmentFrame, favoritesFragment, "fragment_tag_favorites");
                                transaction.commitAllowingStateLoss();
                                tabManager.setCurrentFragment(favoritesFragment);
                            }
                        }, 0);
                    }
                }

                // A HistoryFragment that is current at this point gets the controller here, as a
                // BrowserFragment does above.
                Fragment myFrag = tabManager.getCurrentFragment();
                if (myFrag instanceof HistoryFragment) {
                    HistoryFragment histFrag = (HistoryFragment) myFrag;
                    histFrag.setBrowser(tabManager);
                }
            }
        }
    }

    /**
     * One blank tab with a new id, used when there is no stored tab list or it holds no tabs.
     */
    private ArrayList<TabState> createDefaultTabs() {
        ArrayList<TabState> defaultList = new ArrayList<TabState>();
        TabState tab = new TabState();
        tab.setName("");
        tab.setUrl("");
        tab.setFolder("DEFAULT");
        tab.setUuid(BrowserUtils.randomUuid());
        defaultList.add(tab);
        return defaultList;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        if (!(tabManager.getCurrentFragment() instanceof BrowserFragment)) {
            return;
        }
        if (null == tabManager.getWebView()) {
            return;
        }

        final WebView.HitTestResult result = tabManager.getWebView().getHitTestResult();
        // For image hits (types 5 and 8), a web image is passed on by its URL, and an inline data:
        // image is handled separately.
        if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                || result.getType() == WebView.HitTestResult.IMAGE_TYPE) { // 5 Image Type // 8 Hyperlink with Image Type
            if (result.getExtra().startsWith("http") || result.getExtra().startsWith("https")) {
                tabManager.saveImage(result.getExtra());
            }
            // base64 img extra :data:image/png;base64,iVBORw0KGgoAAAADESuQmCC
            if (result.getExtra().contains("base64")) {
                tabManager.showInvalidImageDialog();
            }
        }

        // Register a listener for selection of the items
        MenuItem.OnMenuItemClickListener eventMenuItem = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                String link = "";
                if (null != result) {
                    link = result.getExtra();
                }
                boolean handledFlag = false;
                if (item.getItemId() == 1) {
                    // Open the link in the current tab
                    UUID activeTabId = tabManager.getTabs().get(tabManager.getTabIndex()).getUuid();
                    tabManager.loadUrlInTab(link, false, activeTabId, false, false);

                    handledFlag = true;
                }
                if (item.getItemId() == 2) {
                    tabManager.openUrlInNewTab(link);
                    handledFlag = true;
                }
                if (item.getItemId() == 3) {

                    handledFlag = true;
                }

                if (item.getItemId() == 4) {
                    tabManager.saveImage(link);
                    handledFlag = true;
                }
                return handledFlag;
            }
        };

        // The link menu is offered only for plain text links, not for image links.
        if (result != null && result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            MenuItem menuItemView = menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.browser_menu_view_site));
            menuItemView.setOnMenuItemClickListener(eventMenuItem);
            MenuItem menuItemOpenInTab = menu.add(Menu.NONE, 2, Menu.NONE,
                    getResources().getString(R.string.browser_menu_open_in_new_tab));
            menuItemOpenInTab.setOnMenuItemClickListener(eventMenuItem);
            MenuItem menuItemCancel = menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(R.string.cancel));
            menuItemCancel.setOnMenuItemClickListener(eventMenuItem);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before saving, so page visits stop being tracked while the tabs
        // are written.
        UrlNotifier.removeListener(pageTrackerListener);
        com.google.gson.Gson mapper = new com.google.gson.Gson();
        BookmarkList tabsList = new BookmarkList();
        tabsList.setTabs(tabManager.getTabs());
        // The tab list is saved under the key onCreate reads, so the next launch restores these
        // tabs. commit writes synchronously before the activity goes away.
        String result = mapper.toJson(tabsList);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("safe_browser_prefs_tab_list", result);
        ed.commit();
        super.onDestroy();
    }

    @Override
    public void onClassified(String url, boolean result, String[] categories, boolean localResult) {
        // Only negative classifications are passed on. Allowed URLs need no action here.
        if (!result) {
            tabManager.onClassified(url, result, categories, localResult);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        SharedPreferences prefs = getSharedPreferences("safe_browser_prefs_key", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();

        switch (item.getItemId()) {
            case R.id.menu_add_to_bookmarks:
                addToBookmarks();
                return true;

            case R.id.menu_bookmarks:
                openBookmarks();
                return true;

            case R.id.menu_add_to_favorites:
                addToFavorites();
                return true;

            case R.id.menu_return_home:
                tabManager.showFavoritesFragment();
                return true;

            // The home item on the tab screen behaves exactly like back.
            case R.id.menu_return_home_tab_screen:
                onBackPressed();
                return true;

            case R.id.menu_history:
                tabManager.showHistoryFragment();
                return true;

            case R.id.menu_legal_notices:
                showLegalNotices();
                return true;

            case R.id.menu_help:
                tabManager.showHelpFragment();
                return true;

            case R.id.menu_delete_history:
                showDeleteHistoryDialog();
                return true;

            case R.id.menu_delete_history_main:
                showDeleteHistoryDialog();
                return true;

            case R.id.menu_delete_favorites:
                showDeleteFavoritesDialog();
                return true;

            case R.id.menu_delete_bookmarks:
                showDeleteBookmarksDialog();
                return true;

            case R.id.menu_delete_bookmarks_main:
                showDeleteBookmarksDialog();
                return true;

            case R.id.menu_clear_cookies:
                showClearCookiesDialog();
                return true;

            case R.id.menu_clear_cache:
                showClearCacheDialog();
                return true;

            // Each toggle flips the checked state, stores it, then reconfigures and reloads the
            // current web view so the page picks up the change.
            case R.id.menu_request_desktop:
                if (item.isChecked()) {
                    item.setChecked(false);
                    ed.putBoolean("safe_browser_prefs_requesst_desktop", false);
                }
                else {
                    item.setChecked(true);
                    ed.putBoolean("safe_browser_prefs_requesst_desktop", true);
                }
                ed.commit();
                applySettings();
                return true;

            // Fullscreen changes only window flags, so no reload is needed.
            case R.id.menu_fullscreen:
                if (item.isChecked()) {
                    item.setChecked(false);
                    ed.putBoolean("safe_browser_prefs_fullscreen", false);
                    setFullscreen(false);
                }
                else {
                    item.setChecked(true);
                    ed.putBoolean("safe_browser_prefs_fullscreen", true);
                    setFullscreen(true);
                }
                ed.commit();
                return true;

            case R.id.menu_show_images:
                if (item.isChecked()) {
                    item.setChecked(false);
                    ed.putBoolean("safe_browser_prefs_show_images", false);
                }
                else {
                    item.setChecked(true);
                    ed.putBoolean("safe_browser_prefs_show_images", true);
                }
                ed.commit();
                applySettings();
                return true;

            case R.id.menu_enable_javascript:
                if (item.isChecked()) {
                    item.setChecked(false);
                    ed.putBoolean("safe_browser_prefs_enable_javascript", false);
                }
                else {
                    item.setChecked(true);
                    ed.putBoolean("safe_browser_prefs_enable_javascript", true);
                }
                ed.commit();
                applySettings();
                return true;

            case R.id.menu_enable_html5:
                if (item.isChecked()) {
                    item.setChecked(false);
                    ed.putBoolean("safe_browser_prefs_enable_html5", false);
                }
                else {
                    item.setChecked(true);
                    ed.putBoolean("safe_browser_prefs_enable_html5", true);
                }
                ed.commit();
                applySettings();
                return true;

            case R.id.menu_allow_cookies:
                if (item.isChecked()) {
                    item.setChecked(false);
                    ed.putBoolean("safe_browser_prefs_allow_cookies", false);
                }
                else {
                    item.setChecked(true);
                    ed.putBoolean("safe_browser_prefs_allow_cookies", true);
                }

                ed.commit();
                applySettings();
                return true;

            case R.id.menu_block_popups:
                if (item.isChecked()) {
                    item.setChecked(false);
                    ed.putBoolean("safe_browser_prefs_block_popups", false);
                }
                else {
                    item.setChecked(true);
                    ed.putBoolean("safe_browser_prefs_block_popups", true);
                }

                ed.commit();
                applySettings();
                return true;

            case R.id.menu_allow_location:
                // When a parent has disabled location, only an error is shown. The stored setting
                // and the check mark stay as they were.
                if (BrowserUtils.isLocationDisabledByParent(this)) {
                    tabManager.showErrorDialog(getResources().getString(R.string.dialog_location_parent_disabled_title),
                            getResources().getString(R.string.dialog_location_parent_disabled_message));
                }
                else {
                    if (item.isChecked()) {
                        item.setChecked(false);
                        ed.putBoolean("safe_browser_prefs_allow_location", false);
                    }
                    else {
                        item.setChecked(true);
                        ed.putBoolean("safe_browser_prefs_allow_location", true);
                    }
                    ed.commit();
                    applySettings();
                }
                return true;

            case R.id.menu_delete_form_data:
                showDeleteFormDataDialog();
                return true;

            case R.id.menu_delete_passwords:
                showDeletePasswordsDialog();
                return true;

            case R.id.menu_add_tab:
                tabManager.addTab();
                return true;

            case R.id.menu_clear_tabs:
                clearTabs();
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The home arrow acts like back and is still passed to super afterwards.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sync is stopped and the flag cleared, so onResume can start it again.
        if (cookieSyncRunning) {
            CookieSyncManager.getInstance().stopSync();
            cookieSyncRunning = false;
        }

        tabManager.getTabHelper().setPaused(true);

        // The pending URL is reported only while a web page is showing. Other screens report no
        // URL.
        if(tabManager.getCurrentFragment() instanceof BrowserFragment) {
            UrlNotifier.getInstance().updateTitle(tabManager.getPendingUrl(), this, SafeBrowserActivity.class.getSimpleName());
        }
        else {
            UrlNotifier.getInstance().updateTitle(null, this, SafeBrowserActivity.class.getSimpleName());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cookie sync starts only in the licensed, search-allowed state and when cookies are
        // allowed. The default of true matches the first-run setting.
        if (BrowserUtils.hasSubscriptionOrTrial(this) && BrowserUtils.isWebFilterSearchAllowed(this)) {
            // Start the cookie manager if its enabled
            SharedPreferences prefs = getSharedPreferences("safe_browser_prefs_key", Context.MODE_PRIVATE);
            if (prefs.getBoolean("safe_browser_prefs_allow_cookies", true) && !cookieSyncRunning) {
                // createInstance must come before getInstance, which throws if the manager was
                // never created.
                CookieSyncManager.createInstance(this);
                CookieSyncManager.getInstance().startSync();
                cookieSyncRunning = true;
            }
        }

        // Checked on every resume, so losing the licence or search permission while running
        // switches to the matching screen.
        refreshHelloTitle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tabManager.getWebView() != null) {
            tabManager.getWebView().saveState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // First check for fullscreen
        SharedPreferences prefs = getSharedPreferences("safe_browser_prefs_key", Context.MODE_PRIVATE);
        // Reapplied on every start because window flags do not carry over from the stored setting
        // by themselves. Only the on state is applied here.
        boolean fullScreen = prefs.getBoolean("safe_browser_prefs_fullscreen", false);
        if (fullScreen) {
            setFullscreen(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (shouldFinishOnStop) {
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        return super.onSupportNavigateUp();
    }

    private void addToBookmarks() {
        tabManager.showAddBookmarkFragment();
    }

    private void addToFavorites() {
        tabManager.showAddFavoriteFragment();
    }

    private void openBookmarks() {
        tabManager.showBookmarksFragment();
    }

    private void refreshHelloTitle() {
        if (!BrowserUtils.hasSubscriptionOrTrial(this)) {
            // The shouldFinishOnStop check shows the screen at most once, including when onCreate
            // already showed it.
            if (!shouldFinishOnStop) {
                getSupportActionBar().setTitle(R.string.browser_hello_title);
                tabManager.showNotLicensedFragment(true);
                shouldFinishOnStop = true;
            }
        }
        else {
            if (!BrowserUtils.isWebFilterSearchAllowed(this)) {
                if (!shouldFinishOnStop) {
                    getSupportActionBar().setTitle(R.string.browser_hello_title);
                    tabManager.showHelloFragment(true);
                    shouldFinishOnStop = true;
                }
            }
        }
    }

    private void showLegalNotices() {
        tabManager.showAboutFragment(1);
    }

    private void showClearCacheDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirm_cache_delete_title);
        builder.setMessage(R.string.dialog_confirm_cache_delete_message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tabManager.getWebView().clearCache(true);
                    }

                });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void clearTabs() {
        Fragment fragment = tabManager.getCurrentFragment();

        if (fragment instanceof SafeBrowserTabsFragment) {
            // Closing all tabs returns to favorites and closes the tab menu.
            if (tabManager.getTabs().size() > 0) {
                tabManager.closeAllTabs();
                tabManager.showFavoritesFragment();
                tabManager.setTabMenuOpen(false);
            } else {
                tabManager.showErrorDialog("Error", "Can not delete the last remaining tab");
            }
        }
    }

    private void showDeleteBookmarksDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirm_bookmarks_delete_title);
        builder.setMessage(R.string.dialog_confirm_bookmarks_delete_message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final Handler handler = new Handler();
                        // The database work runs off the main thread. The Handler was created in
                        // the click callback on the main thread, so the follow-up runs there.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                BookmarksDatabase bookmarks = new BookmarksDatabase(appContext);
                                bookmarks.open();
                                bookmarks.deleteAll();
                                bookmarks.close();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rechecked when the delete finishes, because the user may
                                        // have moved to another screen in the meantime.
                                        if (tabManager.getCurrentFragment() instanceof BookmarksFragment) {
                                            ((BookmarksFragment) tabManager.getCurrentFragment()).clearBookmarks();
                                        }
                                    }
                                });
                            }
                        });
                        t.start();
                    }

                });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void showDeleteFavoritesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirm_favorite_delete_title);
        builder.setMessage(R.string.dialog_confirm_favorite_delete_message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final Handler handler = new Handler();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FavoriteDatabase favorites = new FavoriteDatabase(appContext);
                                favorites.open();
                                favorites.deleteAll();
                                favorites.close();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (tabManager.getCurrentFragment() instanceof FavoritesFragment) {
                                            ((FavoritesFragment) tabManager.getCurrentFragment()).clearFavorites();
                                        }
                                    }
                                });
                            }
                        });
                        t.start();
                        // This runs right away on the main thread, without waiting for the
                        // database delete to finish.
                        BrowserUtils.clearFbmCache(appContext);
                    }

                });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void showDeleteHistoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirm_history_delete_title);
        builder.setMessage(R.string.dialog_confirm_history_delete_message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final Handler handler = new Handler();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the controller's context, whereas bookmarks and favorites
                                // use the activity.
                                HistoryDatabase history = new HistoryDatabase(tabManager.getActivity());
                                history.open();
                                history.deleteAll();
                                history.close();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Both the history screen and the favorites screen show
                                        // history and are refreshed.
                                        if (tabManager.getCurrentFragment() instanceof HistoryFragment) {
                                            ((HistoryFragment) tabManager.getCurrentFragment()).clearEntries();
                                        }
                                        if (tabManager.getCurrentFragment() instanceof FavoritesFragment) {
                                            ((FavoritesFragment) tabManager.getCurrentFragment()).clearRecentHistory();
                                        }
                                    }
                                });


                            }
                        });
                        t.start();
                    }

                });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void showDeleteFormDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirm_form_data_delete_title);
        builder.setMessage(R.string.dialog_confirm_form_data_delete_message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only clears when there is form data to clear.
                        if (WebViewDatabase.getInstance(appContext).hasFormData()) {
                            WebViewDatabase.getInstance(appContext).clearFormData();
                        }
                    }

                });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void showDeletePasswordsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirm_passwords_delete_title);
        builder.setMessage(R.string.dialog_confirm_passwords_delete_message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only clears when saved credentials exist.
                        if (WebViewDatabase.getInstance(appContext).hasUsernamePassword()) {
                            WebViewDatabase.getInstance(appContext).clearUsernamePassword();
                        }
                    }

                });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void showClearCookiesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirm_cookies_delete_title);
        builder.setMessage(R.string.dialog_confirm_cookies_delete_message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The cookie sync manager is created first, as in onResume, before the
                        // cookie manager is used.
                        CookieSyncManager.createInstance(appContext);
                        CookieManager cookieManager = CookieManager.getInstance();
                        if (cookieManager.hasCookies()) {
                            cookieManager.removeAllCookie();
                        }
                    }

                });
        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {

                    }

                });
        builder.show();
    }

    private void applySettings() {
        // Applies to the current web view only, and reloads it so the new settings take effect on
        // the open page.
        tabManager.getWebView().configure(tabManager);
        tabManager.getWebView().reload();
    }

    private void setFullscreen(boolean enabled) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Each branch sets one flag and clears the other, because FLAG_FORCE_NOT_FULLSCREEN
        // overrides FLAG_FULLSCREEN while it is set.
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            tabManager.setPageVisible(true);
        }
        else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            tabManager.setPageVisible(false);
        }
        // The toolbar is refreshed only from API 11 on, matching the layout chosen in onCreate.
        if (Build.VERSION.SDK_INT >= 11) {
            tabManager.refreshToolbar();
        }
    }

    private void setupPageTracker() {
        // locationReporting alternates between the two events. A URL is recorded only after the
        // previous visit was cleared by a title change, so further URL changes before the next
        // title are not recorded.
        pageTrackerListener = new UrlNotifier.Listener() {
            @Override
            public void onUrlChanged(String url) {
                if(!locationReporting) {
                    locationReporting = true;
                    UrlNotifier.recordVisit(url);
                }
            }

            @Override
            public void onTitleChanged(String title) {
                if(locationReporting) {
                    locationReporting = false;
                    UrlNotifier.clearVisit(title, appContext);
                }
            }
        };

        UrlNotifier.getInstance();
        UrlNotifier.addListener(pageTrackerListener);
    }
}
