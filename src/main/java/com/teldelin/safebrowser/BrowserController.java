/*
 * Drives the browser screen of a SafeBrowserActivity: it owns the title bar views, the tab list
 * with one CustomWebView per tab UUID, and the switching of content fragments inside
 * fragmentFrame. WebView callbacks enter through onPageStarted, shouldOverrideUrl,
 * onProgressChanged, onPageTitleReceived and onPageFinished. These drive the URL field, progress
 * bar and action icon, stop download-like URLs unless parent preferences allow them, pass each URL
 * to UrlClassifier and record visits to history tasks and the monitor database. onClassified stops
 * the page, shows the block screen and logs a blocked entry. Screen changes go through the show
 * methods, which replace fragmentFrame's content and then call onFragmentShown. setTabs has to run
 * before setupViews or any tab method, since the constructor leaves the tab list null, and the
 * static ignoreTextChanges flag mutes the URL watcher while the code itself writes the field.
 */
package com.teldelin.safebrowser;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelin.bo.BrowserLogBO;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class BrowserController {
   
   /**
    * The single watcher addUrlWatcher installs on the URL field; it is null while none is
    * attached, which lets addUrlWatcher avoid adding a second one and removeUrlWatcher avoid
    * removing nothing.
    */
   protected TextWatcher urlWatcher;
   /**
    * Passed by onPageFinishedFlagged to saveTabState and from there to applyFullscreenPrefs as its
    * preserveState argument.
    */
   public boolean enabled = true;
   protected SafeBrowserActivity activity;
   private List<TabState> tabs;
   /**
    * Always this controller; inner listeners and the helper tasks reach the controller through it.
    */
   protected BrowserController browser;
   private UUID currentTabId;
   /**
    * One WebView per tab UUID; createWebView adds entries, and closeTab and closeAllTabs destroy
    * each view before removing its entry.
    */
   private HashMap<UUID, CustomWebView> webViewsById;
   /**
    * Written only through setCurrentFragment and read through getPreviousFragment; handleUrlEntry
    * and loadUrlInTab use it to tell whether a load comes from the favorites or block screen.
    */
   protected Fragment previousFragment;
   /**
    * Chooses the progress bar's vertical offset in setupProgressBar's second layout listener.
    */
   protected boolean pageVisible;
   /**
    * Last URL handed to UrlClassifier; when a page finishes under a different URL, that URL is
    * classified again.
    */
   private String lastLoadedUrl;
   private ImageLoader tabPagerHelper;
   private URLSuggestionManager tabHelper;
   protected ImageView actionIcon;
   protected RelativeLayout tabButton;
   protected TextView tabNumber;
   protected ProgressBar progressBar;
   /**
    * Title bar height from the first layout pass after setupProgressBar; the overlay progress bar
    * is made twice this tall.
    */
   protected int toolbarHeight;
   protected RelativeLayout actionButton;
   protected RelativeLayout addTabButton;
   protected ImageView clearButton;
   protected RelativeLayout menuButton;
   /**
    * Set from onClassified's result and cleared at each page start; while true, a finished page
    * gets no reload icon, thumbnail or tab-state save.
    */
   protected boolean downloadBlocked = false;
   protected EditText urlEntry;
   protected LinearLayout urlEntryArea;
   protected LinearLayout fragmentFrame;
   protected LinearLayout titleBar;
   protected BrowserFragment browserFragment;
   protected AboutFragment aboutFragment;
   protected HelpFragment helpFragment;
   protected BrowserBlockFragment blockFragment;
   protected HistoryFragment historyFragment;
   protected AddBookmarkFragment addBookmarkFragment;
   protected AddBookmarkFragment2 editBookmarkFragment;
   protected BookmarksFragment bookmarksFragment;
   protected HelloFragment helloFragment;
   protected AddFavoriteFragment addFavoriteFragment;
   protected FavoritesFragment favoritesFragment;
   protected NotLicensedFragment notLicensedFragment;
   protected SafeBrowserTabsFragment tabsFragment;
   protected RelativeLayout fullscreenLayout;
   /**
    * True from onPageStarted until onPageFinishedFlagged; isHidingKeyboard reports it.
    */
   protected boolean blockFlag = false;
   /**
    * Lets the URL watcher record the frame's fragment only once after each load: the watcher sets
    * it, loadUrlInTab clears it, and the history and bookmarks screens set it when they record the
    * fragment themselves.
    */
   protected boolean fragmentSwitched = false;
   /**
    * Set by setPreviousFragment to the screen that was showing before the latest switch.
    */
   protected Fragment browserPreviousFragment;
   protected String lastUrl = null;
   /**
    * Set when the user stops a load from the action button and cleared at each page start; while
    * set, WebViewCaptureTask draws no bitmap and saveTabState schedules no thumbnail.
    */
   boolean historyFlag;
   private int loadState;
   /**
    * URL of the page now loading; onPageStarted compares it with the next one to move the
    * UrlNotifier visit.
    */
   protected String pendingUrl = null;
   protected CustomWebView webView;
   /**
    * Page URL to title, filled by onPageTitleReceived; onPageStarted shows the cached title in the
    * URL field instead of the raw URL.
    */
   private HashMap<String, String> titleMap;
   /**
    * Decides whether the tab button opens the tabs screen or goes back from it.
    */
   private boolean tabMenuOpen;
   /**
    * Index into tabs of the current tab; handleUrlEntry and createWebView clamp it to the list
    * before use, while closeTab and closeAllTabs leave it unchanged.
    */
   private int tabIndex = 0;
   /**
    * The geolocation prompt last shown; dismissGeoDialog closes its dialog and clears this.
    */
   private GeolocationDialog geolocationDialog;
   /**
    * While true, applyFullscreenPrefs schedules the favorites-grid thumbnail once and then clears
    * it; setBookmarkFlag sets it again, and isAllowingCookies reports it.
    */
   private boolean bookmarkFlag = true;
   /**
    * When true, focusing the URL field does not open the soft keyboard; clearUrlFocus resets it.
    */
   private boolean suppressKeyboard = false;
   /**
    * Folder value meaning a tab has no image folder of its own; tabs whose folder equals it keep
    * their folder when closed. Loaded from and saved to prefs.
    */
   private String defaultImagePath = "DEFAULT";
   /**
    * The safe_browser_prefs_key store, holding the parent download switches, the default image
    * path and the product type.
    */
   private SharedPreferences prefs;
   /**
    * When set, SaveHistoryTask starts 500 ms late and BlockedUrlChecker starts 3.5 s instead of 3
    * s after classification.
    */
   private boolean restoreFlag = false;
   /**
    * When set, onClassified starts UrlHistoryLoader after 3 s instead of at once.
    */
   private boolean autoLoginFlag = false;
   protected PopupMenu popupMenu;
   /**
    * Whether onPageTitleReceived ran since the last page start; it picks the site name used when
    * the page finishes.
    */
   private boolean titleReceived = false;
   private int pendingLoads = 0;
   /**
    * Starts true and is cleared by every page start and URL override, so onPageFinished runs its
    * extra pass only before the first of those.
    */
   boolean shouldCheckRedirect = true;
   /**
    * Set by shouldOverrideUrl when an override arrives after shouldCheckRedirect is already false,
    * and cleared by the next onPageFinished.
    */
   boolean redirectPending = false;
   /**
    * Read through getLoadingFlag and written through setFullscreenFlag: false from page start,
    * true once the page finishes; the action button reloads when it is true and stops the load
    * otherwise.
    */
   protected Boolean loadingFlag = false;

   static {
      new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
   }

   /**
    * Looks up the title bar views from the activity, so the activity's content view must be set
    * before this runs; the tab list stays null until setTabs.
    */
   public BrowserController(SafeBrowserActivity activity) {
      this.activity = activity;
      this.browser = this;
      this.urlEntry = (EditText)activity.findViewById(R.id.urlEntry);
      this.actionButton = (RelativeLayout)activity.findViewById(R.id.actionButton);
      this.actionIcon = (ImageView)activity.findViewById(R.id.action);
      ImageView menuIcon = (ImageView)activity.findViewById(R.id.menu);
      this.menuButton = (RelativeLayout)activity.findViewById(R.id.menuButton);
      this.clearButton = (ImageView)activity.findViewById(R.id.text_delete);
      this.tabButton = (RelativeLayout)activity.findViewById(R.id.tabButton);
      this.addTabButton = (RelativeLayout)activity.findViewById(R.id.addTabButton);
      this.tabNumber = (TextView)activity.findViewById(R.id.tabNumber);
      this.urlEntryArea = (LinearLayout)activity.findViewById(R.id.urlEntryArea);
      TextView urlDisplay = (TextView)activity.findViewById(R.id.urlDisplay);
      this.fullscreenLayout = (RelativeLayout)activity.findViewById(R.id.fullscreen);
      this.fragmentFrame = (LinearLayout)activity.findViewById(R.id.fragmentFrame);
      this.titleBar = (LinearLayout)activity.findViewById(R.id.titlebarLayout);
      this.titleMap = new HashMap<>(200);
      UiUtils.getInstance();
      UiUtils.setBrowser(this);
      this.tabHelper = URLSuggestionManager.getInstance();
      // Binds the suggestion popup helper to this controller so its choices can load pages here.
      this.tabHelper.attach(this);
      this.webViewsById = new HashMap<>(10);
      this.tabPagerHelper = new ImageLoader(this.getActivity());
      this.prefs = activity.getSharedPreferences("safe_browser_prefs_key", 0);
      // Falls back to DEFAULT, the same folder value new tabs get, so fresh tabs match the default
      // path and their folder is not deleted on close.
      this.defaultImagePath = this.prefs.getString("safe_browser_prefs_default_image_path", "DEFAULT");
   }

   /**
    * Holds the geolocation prompt; the AlertDialog it extends serves only as a holder, and the
    * dialog actually on screen is shownDialog, which dismissGeoDialog closes.
    */
   private class GeolocationDialog extends AlertDialog {
      private AlertDialog shownDialog;

      public GeolocationDialog(Context context) {
         super(context);
      }

      /**
       * Builds and shows a separate AlertDialog; the GeolocationDialog instance holds this call and
       * keeps the shown dialog. The permission is answered with retain false, so the choice covers this request
       * only. Cancelling the dialog invokes neither button.
       */
      private void confirmLocation(final String origin, final GeolocationPermissions.Callback callback) {
         AlertDialog.Builder builder = new AlertDialog.Builder(BrowserController.this.getActivity());
         builder.setTitle(BrowserController.this.getActivity().getResources().getString(R.string.dialog_confirm_geolocate_title));
         builder.setMessage(BrowserController.this.getActivity().getResources().getString(R.string.dialog_confirm_geolocate_message) + origin);
         builder.setCancelable(true);
         builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               if (callback != null) {
                  callback.invoke(origin, true, false);
               }
            }
         });
         builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               if (callback != null) {
                  callback.invoke(origin, false, false);
               }
            }
         });
         this.shownDialog = builder.show();
      }
   }

   /**
    * Runs the Go action: non-empty text loads in the current tab and returns true so the key is
    * consumed; empty text closes the suggestions, shows an error and returns false.
    */
   private boolean handleUrlEntry(String text) {
      boolean handled = false;
      if (text.length() > 0) {
         boolean isFavorites = false;
         boolean isBlock = false;
         // From the favorites screen, or after the block screen, both flags go on, which makes
         // openBrowserTab build a fresh WebView with cleared history.
         if (this.getCurrentFragment() instanceof FavoritesFragment || this.getPreviousFragment() instanceof BrowserBlockFragment) {
            isFavorites = true;
            isBlock = true;
         }

         int tabIndex;
         // Clamps a stale index: with 3 tabs and tabIndex 5 the last tab, index 2, is used; a
         // negative result is raised to 0.
         if (this.getTabIndex() <= this.tabs.size() - 1 && this.getTabIndex() >= 0) {
            tabIndex = this.getTabIndex();
         } else {
            tabIndex = this.tabs.size() - 1;
            if (tabIndex < 0) {
               tabIndex = 0;
            }
         }

         this.loadUrlInTab(text, isFavorites, this.tabs.get(tabIndex).getUuid(), isBlock, false);
         this.tabHelper.hideSuggestions(false);
         handled = true;
      } else {
         this.tabHelper.hideSuggestions(true);
         String errorTitle = this.activity.getResources().getString(R.string.entry_invalid);
         String errorMsg = this.activity.getResources().getString(R.string.please_enter_an_url_or_search_term);
         this.showErrorDialog(errorTitle, errorMsg);
      }

      return handled;
   }

   /**
    * Opens the market details page for pkg; an empty or null pkg, or no app to handle the URI,
    * does nothing.
    */
   private void openMarketPage(String pkg) {
      if(pkg != null && pkg.length() > 0) {
         try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + pkg));
            this.getActivity().startActivity(intent);
         } catch (ActivityNotFoundException e) {
         }
      }

   }

   /**
    * Appends a blank tab without switching to it; returns its new UUID, or null after showing the
    * limit dialog when nine tabs already exist.
    */
   public UUID addNewTab() {
      UUID tabId = null;
      // size + 1 <= 9: with 8 tabs a ninth is added, with 9 the dialog shows instead.
      if (this.getTabs().size() + 1 <= 9) {
         TabState ts = new TabState();
         // Empty url and name mark the tab as blank, so switchTab shows the favorites screen for
         // it.
         ts.setUrl("");
         ts.setName("");
         tabId = BrowserUtils.randomUuid();
         ts.setUuid(tabId);
         ts.setFolder("DEFAULT");
         this.tabs.add(ts);
         this.setTabCount(String.valueOf(this.tabs.size()));
      } else {
         String errorTitle = this.getActivity().getResources().getString(R.string.tab_can_not_be_added);
         String errorMessage = this.getActivity().getResources().getString(R.string.max_tabs_reachd);
         this.showErrorDialog(errorTitle, errorMessage);
      }

      return tabId;
   }

   /**
    * Like addNewTab, but switches to the new tab at once; since its URL is empty, switchTab shows
    * the favorites screen.
    */
   public void addTab() {
      if (this.getTabs().size() + 1 <= 9) {
         TabState ts = new TabState();
         ts.setUrl("");
         ts.setName("");
         ts.setUuid(BrowserUtils.randomUuid());
         ts.setFolder("DEFAULT");
         this.tabs.add(ts);
         this.setTabCount(String.valueOf(this.tabs.size()));
         this.switchTab(this.tabs.size() - 1, ts.getUuid());
         // The switch leaves the tabs screen, so the next press of the tab button opens it again.
         this.tabMenuOpen = false;
      } else {
         String errorTitle = this.getActivity().getResources().getString(R.string.tab_can_not_be_added);
         String errorMessage = this.getActivity().getResources().getString(R.string.max_tabs_reachd);
         this.showErrorDialog(errorTitle, errorMessage);
      }
   }

   /**
    * Shows a cancelable message whose OK button only closes it.
    */
   public void showErrorDialog(final String title, final String message) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      builder.setTitle(title);
      builder.setMessage(message);
      builder.setCancelable(true);
      builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
         }
      });
      builder.show();
   }

   /**
    * Returns true when the URL looks like a download, whether the download is then offered or
    * refused, so the caller stops the page or skips loading it. The four checks are not exclusive:
    * a URL ending in .zip that also contains .png shows two dialogs.
    */
   private boolean handleDownloadLink(String url) {
      boolean allowed = false;
      if(url.endsWith(".pdf")) {
         // PDF, MP3 and ZIP need both the general download switch and their own switch; both
         // default to false, so these downloads are refused until a parent turns them on.
         if(this.prefs.getBoolean("safe_browser_prefs_parent_allow_downloads", false) && this.prefs.getBoolean("safe_browser_prefs_parent_allow_download_pdf", false)) {
            this.confirmDownload(url);
         } else {
            this.showErrorDialog(this.getActivity().getResources().getString(R.string.dialog_download_error_title), this.getActivity().getResources().getString(R.string.dialog_download_error_message_pdf));
         }

         allowed = true;
      }

      if(url.endsWith(".mp3")) {
         if(this.prefs.getBoolean("safe_browser_prefs_parent_allow_downloads", false) && this.prefs.getBoolean("safe_browser_prefs_parent_allow_download_mp3", false)) {
            this.confirmDownload(url);
         } else {
            this.showErrorDialog(this.getActivity().getResources().getString(R.string.dialog_download_error_title), this.getActivity().getResources().getString(R.string.dialog_download_error_message_mp3));
         }

         allowed = true;
      }

      if(url.endsWith(".zip")) {
         if(this.prefs.getBoolean("safe_browser_prefs_parent_allow_downloads", false) && this.prefs.getBoolean("safe_browser_prefs_parent_allow_download_zip", false)) {
            this.confirmDownload(url);
         } else {
            this.showErrorDialog(this.getActivity().getResources().getString(R.string.dialog_download_error_title), this.getActivity().getResources().getString(R.string.dialog_download_error_message_zip));
         }

         allowed = true;
      }

      // Images match anywhere in the URL, e.g. photo.jpg?w=200, and need only the general switch.
      if(url.contains(".jpg") || url.contains(".png")) {
         if(this.prefs.getBoolean("safe_browser_prefs_parent_allow_downloads", false)) {
            this.confirmDownload(url);
         } else {
            this.showErrorDialog(this.getActivity().getResources().getString(R.string.dialog_download_error_title), this.getActivity().getResources().getString(R.string.dialog_download_error_message_images));
         }

         allowed = true;
      }

      return allowed;
   }

   /**
    * Asks before downloading; Yes queues the file with the system DownloadManager into the public
    * Downloads folder under the URL's last path segment and logs it as a browsed site, No does
    * nothing.
    */
   private void confirmDownload(final String url) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      builder.setTitle(this.getActivity().getResources().getString(R.string.dialog_download_allow_title));
      builder.setMessage(this.getActivity().getResources().getString(R.string.dialog_download_allow_message) + "\n\n" + url);
      builder.setCancelable(true);
      builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            Uri source = Uri.parse(url);
            DownloadManager downloadManager = (DownloadManager)BrowserController.this.browser.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(source);
            request.setTitle(source.getLastPathSegment());
            request.setDescription(BrowserController.this.browser.getActivity().getResources().getString(R.string.teldelin_browser_downlaod));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, source.getLastPathSegment());
            // Media scanning and the completion notification are requested only on API 11 and
            // above.
            if(Build.VERSION.SDK_INT >= 11) {
               request.allowScanningByMediaScanner();
               request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            downloadManager.enqueue(request);
            // The dialog title serves as the logged site name.
            BrowserController.this.logBrowsedSite(BrowserController.this.activity.getResources().getString(R.string.dialog_download_allow_title), url);
         }
      });
      builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
         }
      });
      builder.show();
   }

   /**
    * Focus on the URL field opens the suggestions and keyboard through showBrowserHint.
    */
   private void onUrlFocused() {
      this.showBrowserHint();
   }

   /**
    * Losing focus brings back the menu and tab buttons; on the page screen the action button
    * returns as reload, elsewhere the field shows the short hello hint.
    */
   private void onUrlUnfocused() {
      this.menuButton.setVisibility(View.VISIBLE);
      this.tabButton.setVisibility(View.VISIBLE);
      if(this.getCurrentFragment() instanceof BrowserFragment) {
         this.showReloadIcon();
      } else {
         this.getUrlEntry().setHint(R.string.browser_hello_title_short);
      }

   }

   public ImageView getClearButton() {
      return this.clearButton;
   }

   public LinearLayout getTitleBar() {
      return (LinearLayout)this.getActivity().findViewById(R.id.titlebarLayout);
   }

   public LinearLayout getUrlEntryArea() {
      return this.urlEntryArea;
   }

   public EditText getUrlEntry() {
      return (EditText)this.activity.findViewById(R.id.urlEntry);
   }

   public String getUrlText() {
      return this.getUrlEntry().getText().toString();
   }

   public SafeBrowserActivity getActivity() {
      return this.activity;
   }

   public HashMap<String, String> getTitleMap() {
      return this.titleMap;
   }

   public LinearLayout getWebViewArea() {
      return (LinearLayout)this.getActivity().findViewById(R.id.webViewArea);
   }

   public void hideAddTabButton() {
      RelativeLayout buttonLayout = (RelativeLayout)this.getActivity().findViewById(R.id.addTabButton);
      buttonLayout.setVisibility(View.GONE);
   }

   /**
    * Destroys every tab's WebView, deletes each tab's image folder unless it equals the default
    * path, then empties the list and sets the counter to 0; webView and tabIndex keep their
    * values.
    */
   public void closeAllTabs() {
      int count = this.tabs.size();
      if(count > 0) {
         for(int i = 0; i <= count - 1; ++i) {
            WebView view = this.getWebViewById(this.tabs.get(i).getUuid());
            if(view != null) {
               view.destroy();
               this.webViewsById.remove(this.tabs.get(i).getUuid());
            }

            String file = this.tabs.get(i).getFolder();
            String folder = this.getDefaultImagePath();
            // A null default path or a null folder keeps the file.
            if(folder != null && file != null && !file.equalsIgnoreCase(folder)) {
               BrowserUtils.deleteFile(file);
            }
         }
      }

      this.tabs.clear();
      this.setTabCount(String.valueOf(this.tabs.size()));
   }

   /**
    * Hides the soft keyboard for the window holding the URL field.
    */
   public void hideKeyboard() {
      InputMethodManager imm = (InputMethodManager)this.activity.getSystemService("input_method");
      imm.hideSoftInputFromWindow(this.getUrlEntry().getWindowToken(), 0);
   }

   /**
    * Resets the per-page state, checks for a download, shows the cached title and the loading UI,
    * sends the URL to classification and moves the UrlNotifier visit when the URL changed.
    */
   public void onPageStarted(WebView view, String url, Bitmap favicon) {
      this.titleReceived = false;
      this.setDownloadBlocked(false);
      this.shouldCheckRedirect = false;
      this.pendingLoads = 1;
      this.loadState = 1;
      // A download-like URL stops the current WebView; the dialog handleDownloadLink showed
      // decides what happens to the file.
      boolean invoked = this.handleDownloadLink(url);
      if(invoked) {
         this.getWebView().stopLoading();
      }

      // Kept before pendingUrl is overwritten so the visit change below can be detected.
      String previousPendingUrl = this.getPendingUrl();
      this.setPendingUrlText(url);
      // A title seen earlier for this URL is shown in place of the URL itself.
      if(this.titleMap.containsKey(url)) {
         this.setLastUrl(this.titleMap.get(url));
         this.setUrlText(this.titleMap.get(url));
      }

      // The field stays disabled, with its watcher removed, until a finished page on the page
      // screen turns it back on.
      this.setUrlEntryEnabled(false);
      // loadingFlag goes false, so the action button now stops the load and onProgressChanged
      // moves the bar.
      this.setFullscreenFlag(false);
      this.setBlockFlag(true);
      // Starts the bar at 5 so it shows before the first progress callback.
      this.setProgress(5);
      this.showStopIcon();
      this.setLoadingMessage("Loading Page");
      this.onPageLoadedUrl(view, url);
      BrowserUtils.noop(url);
      this.historyFlag = false;
      // On the first page previousPendingUrl is null and nothing moves; after that, a URL that
      // differs ignoring case clears the old visit and records the new one.
      if (previousPendingUrl != null && !previousPendingUrl.equalsIgnoreCase(this.pendingUrl)) {
         UrlNotifier.clearVisit(previousPendingUrl, this.getActivity());
         UrlNotifier.recordVisit(this.pendingUrl);
      }

   }

   /**
    * Records the URL through recordVisit and writes a non-blocked monitor entry of 3 seconds; used
    * after a confirmed download or picture save.
    */
   public void logBrowsedSite(String title, String url) {
      this.recordVisit(title, url);
      // Single quotes are doubled, so it's becomes it''s, as in an SQL string literal; the domain
      // is taken from the escaped URL.
      String escapedUrl = url.replaceAll("'", "''");
      BrowserLogBO browserLog = new BrowserLogBO();
      browserLog.setAccessUrl(escapedUrl);
      browserLog.setBeginAt(System.currentTimeMillis());
      browserLog.setTotalTime(3);
      browserLog.setSiteName(title);
      browserLog.setDomainName(MonitorState.extractDomain(escapedUrl));
      browserLog.setBlockedUrl(false);
      Calendar start = Calendar.getInstance();
      start.setTimeInMillis(System.currentTimeMillis());
      int startHour = start.get(Calendar.HOUR_OF_DAY);
      int startMinute = start.get(Calendar.MINUTE);
      int startSecond = start.get(Calendar.SECOND);
      Calendar end = Calendar.getInstance();
      start.setTimeInMillis(System.currentTimeMillis() + 3000L);
      int endHour = end.get(Calendar.HOUR_OF_DAY);
      int endMinute = end.get(Calendar.MINUTE);
      int endSecond = end.get(Calendar.SECOND);
      // The try covers only the per-hour fill; any exception in it is swallowed and the entry is
      // still saved below.
      try {
         Class logClass = Class.forName(browserLog.getClass().getName());
         int nextHour;
         for (int hour = startHour; hour <= endHour; hour = nextHour) {
            nextHour = hour + 1;
            Method setter = logClass.getDeclaredMethod("setH " + Integer.toString(nextHour), int.class);
            setter.setAccessible(true);
            int seconds = 3600;
            if (hour < endHour) {
               if (hour <= startHour) {
                  seconds = 3600 - (startMinute * 60 + startSecond);
               }
            } else {
               seconds = hour > startHour && hour == endHour ? endMinute * 60 + endSecond : 3;
            }
            setter.invoke(browserLog, seconds);
         }
      } catch (Exception e) {
      }
      // A new adapter is opened for each entry.
      MonitorDatabaseAdapter adapter = new MonitorDatabaseAdapter(this.activity);
      adapter.open();
      adapter.saveBrowserLog(browserLog);
      adapter.noOp();
   }

   /**
    * Disables the field, stores the URL as pending and as lastLoadedUrl, and hands it to
    * UrlClassifier with the activity.
    */
   public void onPageLoadedUrl(WebView webView, final String originalURL) {
      this.setUrlEntryEnabled(false);
      this.setPendingUrlText(originalURL);
      UrlClassifier.getInstance().classify(originalURL, this.getActivity());
      this.lastLoadedUrl = originalURL;
   }

   /**
    * Handles a classification result: stops the page, shows the block screen when the page screen
    * is showing, writes a blocked entry and starts the follow-up tasks. Each Handler here binds to
    * the calling thread's Looper, so this must run on a thread that has one.
    */
   public void onClassified(final String url, boolean allowed, String[] categories, boolean categoryResponse) {
      // downloadBlocked mirrors the result, which keeps onPageFinishedFlagged from re-enabling the
      // page UI for a blocked URL.
      boolean blocked = !allowed;
      this.setDownloadBlocked(blocked);
      this.browser.getWebView().stopLoading();
      if(this.browser.getCurrentFragment() instanceof BrowserFragment) {
         this.browser.showBlockFragment(url, categories, categoryResponse);
      }

      // BlockedUrlChecker starts 3.5 s later while restoring tabs, 3 s otherwise.
      if(this.restoreFlag) {
         (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
               new BlockedUrlChecker(BrowserController.this.browser, url, 1);
            }
         }, 3500L);
      } else {
         (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
               new BlockedUrlChecker(BrowserController.this.browser, url, 1);
            }
         }, 3000L);
      }

      BrowserLogBO browserLog = new BrowserLogBO();
      browserLog.setAccessUrl(url);
      browserLog.setBeginAt(System.currentTimeMillis());
      Context context = this.browser.getActivity().getApplicationContext();
      // With a category response the site name is the category names, each followed by a space,
      // e.g. two categories give "Name1 Name2 "; otherwise the URL itself is used.
      if(categoryResponse) {
         StringBuilder builder = new StringBuilder();
         for (String category : categories) {
            builder.append(MonitorHelper.getWebCategoryName(context, category));
            builder.append(" ");
         }

         browserLog.setSiteName(builder.toString());
      } else {
         browserLog.setSiteName(url);
      }

      // The raw URL is stored here, whereas logBrowsedSite stores the quote-escaped one.
      browserLog.setDomainName(MonitorState.extractDomain(url));
      browserLog.setBlockedUrl(true);
      MonitorDatabaseAdapter adapter = new MonitorDatabaseAdapter(context);
      adapter.open();
      adapter.saveBrowserLog(browserLog);
      adapter.noOp();
      Logger.log("browser22", " saved a blocked URL to DB: " + url);
      (new Handler()).postDelayed(new Runnable() {
         @Override
         public void run() {
            new HistoryVisitUpdater(BrowserController.this.browser, url, 1);
         }
      }, 1000L);
      // UrlHistoryLoader starts after 3 s when auto-login is set, otherwise at once.
      if(this.autoLoginFlag) {
         (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
               new UrlHistoryLoader(BrowserController.this.browser, url);
            }
         }, 3000L);
      } else {
         new UrlHistoryLoader(this, url);
      }

   }

   /**
    * Finishes a load: while shouldCheckRedirect is still true and no redirect is pending, the
    * finish steps run one extra time; otherwise any pending-redirect mark is cleared. The finish
    * steps then run once in every case.
    */
   public void onPageFinished(WebView view, String url) {
      --this.pendingLoads;
      boolean thisRedirect = this.redirectPending;
      if(this.shouldCheckRedirect && !thisRedirect) {
         this.onPageFinishedFlagged(view, url, "boolean");
      } else {
         this.redirectPending = false;
      }

      this.onPageFinishedFlagged(view, url, "none");
   }

   /**
    * Common finish steps for onPageFinished.
    */
   private void onPageFinishedFlagged(WebView view, String url, String params) {
      // A URL at finish that differs from the one at start, as after a redirect, is classified
      // again.
      if(this.lastLoadedUrl != null && !this.lastLoadedUrl.equalsIgnoreCase(url)) {
         this.onPageLoadedUrl(view, url);
      }

      // Ends the load state: blockFlag off, loadingFlag on, so the action button will reload.
      this.setBlockFlag(false);
      this.setFullscreenFlag(true);
      this.hideProgressBar();
      // Only an unblocked page on the page screen re-enables the field, schedules a thumbnail and
      // saves the tab.
      if(!this.isDownloadBlocked() && this.getCurrentFragment() instanceof BrowserFragment) {
         this.showReloadIcon();
         this.setUrlEntryEnabled(true);
         this.scheduleCapture(view, view.getTitle(), url);
         this.saveTabState(this.enabled);
      }

      if(!(this.getCurrentFragment() instanceof BrowserFragment)) {
         this.hideActionButton();
      }

      if(this.titleReceived) {
         this.recordVisit(view.getTitle(), url);
      } else {
         String host;
         String alt;
         if(url.toUpperCase().contains("://")) {
            alt = url.substring(url.indexOf("://") + 3);
         } else {
            alt = url;
         }

         if(alt.toUpperCase().contains("/")) {
            host = alt.substring(0, alt.indexOf("/"));
         } else {
            host = alt;
         }

         this.recordVisit(host, url);
      }

      // Cookies are synced only when the allow-cookies preference, default true, is on and
      // CookieManager accepts cookies.
      SharedPreferences prefs = this.getActivity().getSharedPreferences("safe_browser_prefs_key", 0);
      if(prefs.getBoolean("safe_browser_prefs_allow_cookies", true)) {
         CookieManager cookieManager = CookieManager.getInstance();
         if(cookieManager.acceptCookie()) {
            CookieSyncManager.getInstance().sync();
         }
      }

   }

   /**
    * Only http or https pages with a non-empty title get a thumbnail; the capture runs 1.5 s later
    * on the WebView's thread and is dropped if the view has moved to another URL by then.
    */
   private void scheduleCapture(WebView webView, String title, String url) {
      if (url != null && url.length() != 0) {
         if (title != null && title.length() != 0) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
               BrowserUtils.identity(url);
               webView.postDelayed(
                       new WebViewCaptureTask(this, webView, url, title, url),
                       1500L);
            }
         }
      }
   }

   /**
    * update true on the favorites screen schedules one favorites-grid thumbnail (index -1) until
    * setBookmarkFlag sets the flag again; update false on the page screen schedules a thumbnail of
    * the current tab. Any other case does nothing.
    */
   public void applyFullscreenPrefs(boolean update, boolean preserveState) {
      if(this.getCurrentFragment() instanceof FavoritesFragment && update) {
         if(this.bookmarkFlag) {
            UiUtils.scheduleThumbnail(this, -1, this.getActivity().findViewById(R.id.favoritesGridView), preserveState);
            this.bookmarkFlag = false;
         }
      } else if(this.getCurrentFragment() instanceof BrowserFragment && !update) {
         UiUtils.scheduleThumbnail(this, this.getTabIndex(), this.getFragmentFrame(), preserveState);
      }

   }

   /**
    * Destroys the tab's WebView, deletes its image folder unless it is the default path, and
    * removes the tab; an index past the end or an empty list does nothing. tabIndex is left as it
    * is.
    */
   public void closeTab(int tabNum) {
      if (this.tabs != null && this.tabs.size() > 0) {
         if (tabNum >= this.tabs.size()) {
            return;
         }

         WebView view = this.getWebViewById(this.tabs.get(tabNum).getUuid());
         if (view != null) {
            view.destroy();
            this.webViewsById.remove(this.tabs.get(tabNum).getUuid());
         }

         String file = this.tabs.get(tabNum).getFolder();
         if (file != null && !file.equalsIgnoreCase(this.getDefaultImagePath())) {
            BrowserUtils.deleteFile(file);
         }

         this.tabs.remove(tabNum);
         this.setTabCount(String.valueOf(this.tabs.size()));
         if (this.getCurrentFragment() instanceof SafeBrowserTabsFragment) {
            this.tabsFragment.doNothing();
         }
      }

   }

   /**
    * Starts history saving for http and https URLs with a non-empty title. Both tasks get the same
    * random number from 0 to 99; only SaveHistoryTask is delayed, by 500 ms, while restoring.
    */
   private void recordVisit(final String title, final String url) {
      final int random = (new Random()).nextInt(100);
      if(url != null && url.length() != 0) {
         if(title != null && title.length() != 0) {
            if(url.startsWith("http://") || url.startsWith("https://")) {
               BrowserUtils.identity(url);
               if(this.restoreFlag) {
                  (new Handler()).postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        new SaveHistoryTask(BrowserController.this.browser, title, url, random);
                     }
                  }, 500L);
               } else {
                  new SaveHistoryTask(this, title, url, random);
               }

               new SaveParentHistoryTask(this, title, url, random);
            }
         }
      }

   }

   public String getPendingUrl() {
      return this.pendingUrl;
   }

   public void setPendingUrlText(String url) {
      this.pendingUrl = url;
   }

   /**
    * Turns the action button into a visible, enabled stop button.
    */
   public void showStopIcon() {
      this.setActionIcon(R.drawable.stop);
      this.enableActionButton();
   }

   /**
    * The bar moves only while loadingFlag is false, between page start and finish, and the page
    * screen is showing.
    */
   public void onProgressChanged(WebView view, int newProgress) {
      if(!this.getLoadingFlag() && this.getCurrentFragment() instanceof BrowserFragment) {
         this.showProgressBar();
         this.setProgress(newProgress);
      }

   }

   /**
    * Called before the WebView follows a link; true means the WebView does not load it. The two
    * intent links matched below go to their apps or, when missing, to the app's market page; any
    * other URL is refused only if handleDownloadLink treats it as a download.
    */
   public boolean shouldOverrideUrl(WebView view, String url) {
      // An override after the start has already cleared shouldCheckRedirect marks a redirect,
      // which the next onPageFinished consumes.
      if(!this.shouldCheckRedirect) {
         this.redirectPending = true;
      }

      this.shouldCheckRedirect = false;
      ++this.pendingLoads;
      this.loadState = 2;
      // The field follows the new URL; setUrlText writes it only on screens that show URLs, and
      // without waking the watcher.
      if(!this.getUrlText().equalsIgnoreCase(url)) {
         this.setUrlText(url);
      }

      if(url.contains("intent://maps.google.com")) {
         try {
            // Clearing the component and selector leaves the system to pick the receiving app from
            // the intent's other fields, limited to browsable ones.
            Intent intent = Intent.parseUri(url, 1);
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setComponent(null);
            if(Build.VERSION.SDK_INT >= 15) {
               intent.setSelector(null);
            }
            this.getActivity().startActivity(intent);
         } catch (URISyntaxException e) {
         } catch (ActivityNotFoundException e) {
            this.openMarketPage("com.google.android.apps.maps");
         }

         // True is returned even when the intent could not be parsed or launched, so the WebView
         // never loads the intent URL itself.
         return true;
      } else if(url.contains("intent://play/?&product=iplayer")) {
         try {
            Intent intent = Intent.parseUri(url, 1);
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setComponent(null);
            if(Build.VERSION.SDK_INT >= 15) {
               intent.setSelector(null);
            }
            this.getActivity().startActivity(intent);
         } catch (URISyntaxException e) {
         } catch (ActivityNotFoundException e) {
            this.openMarketPage("air.uk.co.bbc.android.mediaplayer");
         }

         return true;
      } else {
         return this.handleDownloadLink(url);
      }
   }

   /**
    * Applies page-requested fullscreen: entering sets two window flags and changes the system UI
    * visibility; leaving undoes them only when the user's own fullscreen preference is off, so
    * that mode stays on.
    */
   public void setupFullscreenListener(SafeBrowserChromeClient chromeClient) {
      chromeClient.setFullscreenListener(new SafeBrowserChromeClient.FullscreenListener() {
         @Override
         public void onFullscreenChanged(boolean fullscreen) {
            if(fullscreen) {
               WindowManager.LayoutParams attrs = BrowserController.this.getActivity().getWindow().getAttributes();
               attrs.flags |= 1024;
               attrs.flags |= 128;
               BrowserController.this.getActivity().getWindow().setAttributes(attrs);
               if(Build.VERSION.SDK_INT >= 14) {
                  BrowserController.this.getActivity().getWindow().getDecorView().setSystemUiVisibility(1);
               }
            } else {
               SharedPreferences prefs = BrowserController.this.getActivity().getSharedPreferences("safe_browser_prefs_key", 0);
               if(!prefs.getBoolean("safe_browser_prefs_fullscreen", false)) {
                  WindowManager.LayoutParams attrs = BrowserController.this.getActivity().getWindow().getAttributes();
                  // -1025 is ~1024 and -129 is ~128, so these clear exactly the flags set above.
                  attrs.flags &= -1025;
                  attrs.flags &= -129;
                  BrowserController.this.getActivity().getWindow().setAttributes(attrs);
                  if(Build.VERSION.SDK_INT >= 14) {
                     BrowserController.this.getActivity().getWindow().getDecorView().setSystemUiVisibility(0);
                  }
               }
            }

         }
      });
   }

   /**
    * On API 11 and above, places a horizontal progress bar over the decor view, sized and
    * positioned from the title bar once layout has run; older versions use the bar already in the
    * layout. The bar is created once and reused on later calls.
    */
   @TargetApi(11)
   public void setupProgressBar() {
      if(Build.VERSION.SDK_INT >= 11) {
         final FrameLayout decor = (FrameLayout)this.activity.getWindow().getDecorView();
         if(this.progressBar == null) {
            this.progressBar = new ProgressBar(this.activity, null, 16842872);

            //noinspection deprecation
            this.progressBar.setProgressDrawable(this.activity.getResources().getDrawable(R.drawable.progress_horizontal_holo_no_background_light));
         }

         // Runs after the next layout: measures the title bar, sizes the bar to the parent's width
         // and twice the bar's height (56 px gives 112 px), and adds it to the decor again.
         ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener1 = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
               BrowserController.this.toolbarHeight = BrowserController.this.titleBar.getHeight();
               if(BrowserController.this.progressBar != null) {
                  BrowserController.this.progressBar.setLayoutParams(new ViewGroup.LayoutParams(-1, BrowserController.this.toolbarHeight * 2));
                  if(Build.VERSION.SDK_INT >= 19) {
                     // A view may have only one parent, so the bar is removed before being added;
                     // from API 19 only when it is attached.
                     if(BrowserController.this.progressBar.isAttachedToWindow()) {
                        decor.removeView(BrowserController.this.progressBar);
                     }
                  } else {
                     decor.removeView(BrowserController.this.progressBar);
                  }

                  decor.addView(BrowserController.this.progressBar);
               }

               // The listener removes itself, so each setupProgressBar call measures only once.
               ViewTreeObserver obs = BrowserController.this.titleBar.getViewTreeObserver();
               if(Build.VERSION.SDK_INT >= 16) {
                  obs.removeOnGlobalLayoutListener(this);
               } else {
                  //noinspection deprecation
                  obs.removeGlobalOnLayoutListener(this);
               }

            }
         };
         this.titleBar.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener1);
         // Positions the bar once: half the toolbar height below the content's top while the page
         // is not visible (28 px for a 56 px toolbar), at the content's top otherwise.
         ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener2 = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
               int defaultY = 0;
               View contentView = decor.findViewById(android.R.id.content);
               if(!BrowserController.this.pageVisible) {
                  defaultY = BrowserController.this.toolbarHeight / 2;
                  BrowserController.this.progressBar.setY(contentView.getY() + (float)defaultY);
               } else {
                  defaultY = 0;
                  BrowserController.this.progressBar.setY(contentView.getY() - (float)defaultY);
               }

               ViewTreeObserver obs = BrowserController.this.progressBar.getViewTreeObserver();
               if(Build.VERSION.SDK_INT >= 16) {
                  obs.removeOnGlobalLayoutListener(this);
               } else {
                  //noinspection deprecation
                  obs.removeGlobalOnLayoutListener(this);
               }

            }
         };
         this.progressBar.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener2);
      } else {
         this.progressBar = (ProgressBar)this.getActivity().findViewById(R.id.progress_bar_legacy);
      }

   }

   public void hideProgressBar() {
      if(this.progressBar != null) {
         this.progressBar.setVisibility(View.INVISIBLE);
      }

   }

   public void showProgressBar() {
      if(this.progressBar != null) {
         this.progressBar.setVisibility(View.VISIBLE);
      }

   }

   /**
    * A hidden bar is made visible before the value is set, so progress after hideProgressBar shows
    * the bar again.
    */
   public void setProgress(int progress) {
      if(this.progressBar != null) {
         if(this.progressBar.getVisibility() == View.INVISIBLE) {
            this.showProgressBar();
         }

         this.progressBar.setProgress(progress);
      }

   }

   /**
    * Puts the title bar into edit mode: suggestions open, action, menu and tab buttons hidden,
    * text selected and used as the filter, and the keyboard shown unless suppressKeyboard is set.
    */
   private void showBrowserHint() {
      if(!this.tabHelper.isPopupShowing()) {
         this.tabHelper.showPopup();
      }

      this.getUrlEntry().setHint(R.string.enter_website_address);
      this.hideActionButton();
      this.menuButton.setVisibility(8);
      this.tabButton.setVisibility(8);
      this.getUrlEntryArea().setBackgroundResource(R.color.white);
      this.getUrlEntry().setCursorVisible(true);
      this.getUrlEntry().selectAll();
      if(!this.getUrlText().equals("")) {
         this.tabHelper.updateFilter(this.getUrlText());
      }

      if(!this.suppressKeyboard) {
         InputMethodManager imm = (InputMethodManager)this.activity.getSystemService("input_method");
         View v = this.getUrlEntry();
         imm.showSoftInput(v, 0);
      }

   }

   /**
    * Shows the app's title bar and hides the support action bar, so only one bar shows.
    */
   public void restoreTitleBar() {
      if(this.getTitleBar().getVisibility() == View.INVISIBLE || this.titleBar.getVisibility() == View.GONE) {
         this.getTitleBar().setVisibility(View.VISIBLE);
      }

      ActionBar actionBar = this.getActivity().getSupportActionBar();
      if(actionBar.isShowing()) {
         actionBar.hide();
      }

   }

   /**
    * Routes the keyboard's action key on the URL field to handleUrlEntry; its return value tells
    * the input method whether the action was consumed.
    */
   public void setupEditorAction() {
      this.getUrlEntry().setImeOptions(33554434);
      this.getUrlEntry().setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView view, int id, KeyEvent event) {
            // Compared with the field the constructor cached.
            if(view.equals(BrowserController.this.urlEntry)) {
               Log.d("SafeBrowser::UIManager", "Editor Action Id: " + id);
               return BrowserController.this.handleUrlEntry(view.getText().toString());
            } else {
               return false;
            }
         }
      });
   }

   /**
    * Once the page screen is the one showing, the controller's WebView (a fresh one when
    * openBrowserTab made it while the page was already showing) goes into its area with the app's
    * clients, and the address bar that the other screens turned off is turned back on.
    */
   public void onFragmentShown(Fragment fragment) {
      if(fragment instanceof BrowserFragment && fragment == this.getCurrentFragment()) {
         // The previous tab's view is removed first so only one WebView sits in the area.
         if(this.getWebView().getParent() == null) {
            this.getWebViewArea().removeAllViews();
            ((BrowserFragment)fragment).reinitializeWebViews();
         }

         this.setUrlEntryEnabled(true);
      }
   }

   public void showAddFavoriteButton() {
      RelativeLayout buttonLayout = (RelativeLayout)this.getActivity().findViewById(R.id.addTabButton);
      buttonLayout.setVisibility(0);
   }

   /**
    * Sets the title bar's initial state and wires its buttons and the URL field's focus and tap
    * handling. Reads tabs.size(), so setTabs must already have run.
    */
   public void setupListeners() {
      this.getUrlEntryArea().setBackgroundColor(this.activity.getResources().getColor(17170445));
      this.getTitleBar().setVisibility(0);
      this.clearButton.setVisibility(8);
      this.menuButton.setVisibility(0);
      this.tabButton.setVisibility(0);
      this.addTabButton.setVisibility(8);
      this.hideActionButton();
      this.setFullscreenFlag(false);
      this.urlEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {
               BrowserController.this.onUrlFocused();
            } else {
               BrowserController.this.onUrlUnfocused();
            }

         }
      });
      // Below API 11 a touch-down asks for focus; newer versions use a click.
      if(Build.VERSION.SDK_INT < 11) {
         this.urlEntry.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
               if(event.getAction() == 0) {
                  BrowserController.this.requestUrlFocus();
               }

               return false;
            }
         });
      } else {
         this.urlEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               BrowserController.this.focusUrlEntry(view);
            }
         });
      }

      this.actionButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // After a finished load the button reloads and turns into stop; with an empty field it
            // hides itself; during a load it stops it, sets historyFlag so no thumbnail is taken,
            // and turns into reload.
            if(BrowserController.this.getLoadingFlag()) {
               BrowserController.this.setFullscreenFlag(false);
               if(BrowserController.this.getWebView() != null) {
                  BrowserController.this.getWebView().reload();
               }

               BrowserController.this.showStopIcon();
            } else if(BrowserController.this.getUrlEntry().length() == 0) {
               BrowserController.this.getActionButton().setVisibility(4);
            } else {
               BrowserController.this.getWebView().stopLoading();
               BrowserController.this.historyFlag = true;
               BrowserController.this.showReloadIcon();
            }

            BrowserController.this.hideKeyboard();
         }
      });
      this.menuButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            BrowserController.this.showPopupMenu(view);
            BrowserController.this.hideKeyboard();
         }
      });
      this.clearButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            BrowserController.this.getUrlEntry().setText("");
         }
      });
      this.tabButton.setVisibility(View.VISIBLE);
      this.tabNumber.setText(String.valueOf(this.tabs.size()));
      this.tabButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // The tab button toggles: the first press opens the tabs screen, the second goes back.
            if(!BrowserController.this.tabMenuOpen) {
               BrowserController.this.showTabsFragment();
               BrowserController.this.tabMenuOpen = true;
               BrowserController.this.hideKeyboard();
            } else {
               BrowserController.this.getActivity().onBackPressed();
               BrowserController.this.tabMenuOpen = false;
            }

         }
      });
      this.addTabButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            BrowserController.this.addTab();
         }
      });
   }

   /**
    * Shows the hello screen without a back-stack entry: added when the frame is empty, replaced
    * otherwise, left alone if it already shows. The title bar is then hidden and the field shows
    * the hello title with the menu button gone.
    */
   public void showHelloFragment(boolean loadingDisabled) {
      if(this.getCurrentFragment() != null) {
         this.setPreviousFragment(this.getCurrentFragment());
         // A favorites screen being left receives loadingDisabled.
         if(this.getCurrentFragment() instanceof FavoritesFragment) {
            ((FavoritesFragment)this.getCurrentFragment()).setLoadingDisabled(loadingDisabled);
         }
      }

      if(this.helloFragment == null) {
         this.helloFragment = new HelloFragment();
      }

      FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
      if(this.getCurrentFragment() == null) {
         ft.add(R.id.fragmentFrame, this.helloFragment, "fragment_tag_hello");
      } else if(!(this.getCurrentFragment() instanceof HelloFragment)) {
         ft.replace(R.id.fragmentFrame, this.helloFragment, "fragment_tag_hello");
      }

      ft.commitAllowingStateLoss();
      this.browser.setUrlEntryText(this.activity.getResources().getString(R.string.browser_hello_title), false);
      this.browser.getTitleBar().setVisibility(View.GONE);
      this.browser.onFragmentShown(this.helloFragment);
   }

   /**
    * Same steps as showHelloFragment for the not-licensed screen, with the same title text.
    */
   public void showNotLicensedFragment(boolean loadingDisabled) {
      if(this.getCurrentFragment() != null) {
         this.setPreviousFragment(this.getCurrentFragment());
         if(this.getCurrentFragment() instanceof FavoritesFragment) {
            ((FavoritesFragment)this.getCurrentFragment()).setLoadingDisabled(loadingDisabled);
         }
      }

      if(this.notLicensedFragment == null) {
         this.notLicensedFragment = new NotLicensedFragment();
      }

      FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
      if(this.getCurrentFragment() == null) {
         ft.add(R.id.fragmentFrame, this.notLicensedFragment, "fragment_tag_not_licensed");
      } else if(!(this.getCurrentFragment() instanceof NotLicensedFragment)) {
         ft.replace(R.id.fragmentFrame, this.notLicensedFragment, "fragment_tag_not_licensed");
      }

      ft.commitAllowingStateLoss();
      this.browser.setUrlEntryText(this.activity.getResources().getString(R.string.browser_hello_title), false);
      this.browser.getTitleBar().setVisibility(View.GONE);
      this.browser.onFragmentShown(this.notLicensedFragment);
   }

   /**
    * Lets a showing bookmarks screen reload its list.
    */
   public void refreshBookmarks() {
      if(this.getCurrentFragment() instanceof BookmarksFragment) {
         ((BookmarksFragment)this.getCurrentFragment()).refreshIfNeeded();
      }

   }

   /**
    * Does nothing to the screen when no prompt is showing, and drops the reference in every case.
    */
   public void dismissGeoDialog() {
      if(this.geolocationDialog != null && this.geolocationDialog.shownDialog != null) {
         this.geolocationDialog.shownDialog.dismiss();
      }

      this.geolocationDialog = null;
   }

   /**
    * A new holder is made for each request; its buttons answer the WebView's callback.
    */
   public void showGeolocationDialog(String origin, GeolocationPermissions.Callback callback) {
      this.geolocationDialog = new GeolocationDialog(this.getActivity());
      this.geolocationDialog.confirmLocation(origin, callback);
   }

   /**
    * The controller adds and removes tabs directly on this list, so the caller's list sees every
    * change.
    */
   public void setTabs(List<TabState> tabs) {
      this.tabs = tabs;
   }

   public List<TabState> getTabs() {
      return this.tabs;
   }

   /**
    * Pushes the help screen on the back stack unless it already shows; the fragment is made once
    * and reused, and when it is already added the transaction carries only the back-stack entry.
    */
   public void showHelpFragment() {
      if(this.getCurrentFragment() != null) {
         this.setPreviousFragment(this.getCurrentFragment());
      }

      if(this.helpFragment == null) {
         this.helpFragment = new HelpFragment();
         this.helpFragment.setHost(this);
      }

      if(!(this.getCurrentFragment() instanceof HelpFragment)) {
         FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
         ft.addToBackStack("fragment_tag_help");
         if(!this.helpFragment.isAdded()) {
            ft.replace(this.fragmentFrame.getId(), this.helpFragment, "fragment_tag_help");
         }

         ft.commitAllowingStateLoss();
         this.onFragmentShown(this.helpFragment);
      }

   }

   /**
    * Ends editing: drops focus, allows the keyboard again next time, hides the clear button and
    * resets the field background.
    */
   public void clearUrlFocus() {
      this.suppressKeyboard = false;
      this.getUrlEntry().clearFocus();
      this.getClearButton().setVisibility(8);
      this.getUrlEntryArea().setBackgroundColor(this.activity.getResources().getColor(17170445));
   }

   public LinearLayout getFragmentFrame() {
      return this.fragmentFrame;
   }

   public RelativeLayout getFullscreenLayout() {
      return this.fullscreenLayout;
   }

   /**
    * Nulling the field lets a later addUrlWatcher attach a new watcher.
    */
   public void removeUrlWatcher() {
      if(this.urlWatcher != null) {
         this.getUrlEntry().removeTextChangedListener(this.urlWatcher);
         this.urlWatcher = null;
      }

   }

   public boolean isDownloadBlocked() {
      return this.downloadBlocked;
   }

   /**
    * Like showHelpFragment, but also records the frame's fragment through setCurrentFragment and
    * sets fragmentSwitched, so the URL watcher does not overwrite that record.
    */
   public void showHistoryFragment() {
      if(this.getCurrentFragment() != null) {
         this.setPreviousFragment(this.getCurrentFragment());
      }

      FragmentManager fm = this.getActivity().getSupportFragmentManager();
      this.setCurrentFragment(fm.findFragmentById(R.id.fragmentFrame));
      this.fragmentSwitched = true;
      if(this.historyFragment == null) {
         this.historyFragment = new HistoryFragment();
         this.historyFragment.setBrowser(this);
      }

      if(!(this.getCurrentFragment() instanceof HistoryFragment)) {
         FragmentTransaction ft = fm.beginTransaction();
         ft.addToBackStack("fragment_tag_history");
         if(!this.historyFragment.isAdded()) {
            ft.replace(this.fragmentFrame.getId(), this.historyFragment, "fragment_tag_history");
         }

         ft.commitAllowingStateLoss();
         this.onFragmentShown(this.historyFragment);
      }

   }

   /**
    * A new tabs screen is built on each call so it lists the current tabs, then pushed on the back
    * stack unless the tabs screen already shows.
    */
   public void showTabsFragment() {
      if(this.getCurrentFragment() != null) {
         this.setPreviousFragment(this.getCurrentFragment());
      }

      if(this.tabsFragment != null) {
         this.tabsFragment = null;
      }

      this.tabsFragment = new SafeBrowserTabsFragment();
      this.tabsFragment.setController(this);
      if(!(this.getCurrentFragment() instanceof SafeBrowserTabsFragment)) {
         FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
         ft.addToBackStack("fragment_tag_show_tabs");
         if(!this.tabsFragment.isAdded()) {
            ft.replace(this.fragmentFrame.getId(), this.tabsFragment, "fragment_tag_show_tabs");
         }

         ft.commitAllowingStateLoss();
         this.onFragmentShown(this.tabsFragment);
      }

   }

   /**
    * Same flow as showHistoryFragment, for bookmarks.
    */
   public void showBookmarksFragment() {
      if(this.getCurrentFragment() != null) {
         this.setPreviousFragment(this.getCurrentFragment());
      }

      FragmentManager fm = this.getActivity().getSupportFragmentManager();
      this.setCurrentFragment(fm.findFragmentById(R.id.fragmentFrame));
      this.fragmentSwitched = true;
      if(this.bookmarksFragment == null) {
         this.bookmarksFragment = new BookmarksFragment();
         this.bookmarksFragment.setBrowser(this);
      }

      if(!(this.getCurrentFragment() instanceof BookmarksFragment)) {
         FragmentTransaction ft = fm.beginTransaction();
         ft.addToBackStack("fragment_tag_bookmarks");
         if(!this.bookmarksFragment.isAdded()) {
            ft.replace(this.fragmentFrame.getId(), this.bookmarksFragment, "fragment_tag_bookmarks");
         }

         ft.commitAllowingStateLoss();
         this.onFragmentShown(this.bookmarksFragment);
      }

   }

   /**
    * Shows the block screen without a back-stack entry. The first call passes the URL and
    * categories as arguments; later calls update the reused fragment through setMessage, and a
    * block screen already showing is only updated.
    */
   public void showBlockFragment(final String originalUrl, String[] categories, boolean categoryResponse) {
      if(this.getCurrentFragment() != null) {
         this.setPreviousFragment(this.getCurrentFragment());
      }

      if(!(this.getCurrentFragment() instanceof BrowserBlockFragment)) {
         if(this.blockFragment == null) {
            this.blockFragment = new BrowserBlockFragment();
            this.blockFragment.setBrowser(this, Boolean.valueOf(false));
            Bundle args = new Bundle();
            args.putStringArray("categories", categories);
            args.putBoolean("categoryResponse", categoryResponse);
            args.putString("originalURL", originalUrl);
            this.blockFragment.setArguments(args);
         } else {
            this.blockFragment.setMessage(originalUrl, categories, categoryResponse);
         }

         FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
         ft.replace(this.fragmentFrame.getId(), this.blockFragment, "fragment_tag_block");
         ft.commitAllowingStateLoss();
         this.onFragmentShown(this.blockFragment);
      } else {
         ((BrowserBlockFragment)this.getCurrentFragment()).setMessage(originalUrl, categories, categoryResponse);
      }

   }

   public void showEditBookmarkFragment(Bookmark bookmark) {
      if(this.getCurrentFragment() != null) {
         this.setPreviousFragment(this.getCurrentFragment());
      }

      if(this.editBookmarkFragment == null) {
         this.editBookmarkFragment = new AddBookmarkFragment2();
         this.editBookmarkFragment.setBrowserHost(this);
      }

      // Each edit hands the reused fragment the bookmark it edits.
      Bundle args = new Bundle();
      args.putSerializable("bookmark", bookmark);
      this.editBookmarkFragment.setArguments(args);

      // Shares its back-stack name and tag with the add-bookmark screen.
      if(!(this.getCurrentFragment() instanceof AddBookmarkFragment2)) {
         FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
         ft.addToBackStack("fragment_tag_add_bookmark");
         if(!this.editBookmarkFragment.isAdded()) {
            ft.replace(this.fragmentFrame.getId(), this.editBookmarkFragment, "fragment_tag_add_bookmark");
         }

         ft.commitAllowingStateLoss();
         this.onFragmentShown(this.editBookmarkFragment);
      }

   }

   /**
    * The about screen is reused; its subject goes to an added instance through setAboutWhat, or
    * otherwise into its arguments, merged into any existing bundle, before it is added.
    */
   public void showAboutFragment(int whatAbout) {
      if(this.getCurrentFragment() != null) {
         this.setPreviousFragment(this.getCurrentFragment());
      }

      if(this.aboutFragment == null) {
         this.aboutFragment = new AboutFragment();
         this.aboutFragment.setBrowser(this);
      }

      if(!(this.getCurrentFragment() instanceof AboutFragment)) {
         FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
         ft.addToBackStack("fragment_tag_about");
         if(this.aboutFragment.isAdded()) {
            this.aboutFragment.setAboutWhat(whatAbout);
         } else {
            Bundle args = new Bundle();
            args.putInt("AboutWhat", whatAbout);
            if(this.aboutFragment.getArguments() == null) {
               this.aboutFragment.setArguments(args);
            } else {
               this.aboutFragment.getArguments().putAll(args);
            }

            ft.replace(this.fragmentFrame.getId(), this.aboutFragment, "fragment_tag_about");
         }

         ft.commitAllowingStateLoss();
         this.onFragmentShown(this.aboutFragment);
      }

   }

   /**
    * Replaces the frame with favorites on every call, even when it already shows, and without a
    * back-stack entry. The product type is read only when the fragment is first made.
    */
   public void showFavoritesFragment() {
      if(this.getCurrentFragment() != null) {
         this.setPreviousFragment(this.getCurrentFragment());
      }

      if(this.favoritesFragment == null) {
         this.favoritesFragment = new FavoritesFragment();
         this.favoritesFragment.setBrowserHost(this);
         Bundle bundle = new Bundle();
         bundle.putInt("DEVICE_TYPE", this.prefs.getInt("safe_browser_prefs_product_type", 0));
         this.favoritesFragment.setArguments(bundle);
      }

      FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
      ft.replace(this.fragmentFrame.getId(), this.favoritesFragment, "fragment_tag_favorites");
      ft.commitAllowingStateLoss();
      this.onFragmentShown(this.favoritesFragment);
   }

   /**
    * Attaches one watcher to the URL field; calling again while one is attached does nothing.
    */
   public void addUrlWatcher() {
      if(this.urlWatcher == null) {
         this.urlWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence str, int start, int before, int count) {
               // On the first typed change after a load, the frame's fragment is recorded through
               // setCurrentFragment; later changes skip this until loadUrlInTab clears
               // fragmentSwitched.
               if(!BrowserController.ignoreTextChanges && !BrowserController.this.fragmentSwitched) {
                  Fragment currentFragment = BrowserController.this.getActivity().getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
                  BrowserController.this.setCurrentFragment(currentFragment);
                  BrowserController.this.fragmentSwitched = true;
               }

               // Changes the code makes itself, under ignoreTextChanges, do not refresh
               // suggestions.
               if(!BrowserController.ignoreTextChanges) {
                  BrowserController.this.updateUrlSuggestions(str);
               }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
         };
         this.getUrlEntry().addTextChangedListener(this.urlWatcher);
      }


   }

   /**
    * Non-empty text shows the clear button and filters suggestions; empty text empties the
    * suggestion list and leaves the clear button as it was.
    */
   public void updateUrlSuggestions(CharSequence str) {
      if(str.length() > 0) {
         this.clearButton.setVisibility(View.VISIBLE);
         this.tabHelper.updateFilter(str);
      } else {
         this.tabHelper.clearAdapter();
      }

   }

   public RelativeLayout getActionButton() {
      return (RelativeLayout)this.activity.findViewById(R.id.actionButton);
   }

   public void hideActionButton() {
      this.getActionButton().setVisibility(8);
   }

   public void showReloadIcon() {
      this.setActionIcon(R.drawable.reload);
      this.enableActionButton();
   }

   public void disableActionButton() {
      this.getActionButton().setVisibility(4);
      this.getActionButton().setEnabled(false);
   }

   public void enableActionButton() {
      this.getActionButton().setVisibility(0);
      this.getActionButton().setEnabled(true);
   }

   /**
    * Builds and configures a WebView for tabId, makes it current, stores it in webViewsById and
    * ties the UUID to the current tab. An index past the end is first moved to the last tab, e.g.
    * 3 tabs and index 4 give index 2; an empty list gets a new blank tab. The tab's earlier UUID,
    * and any WebView stored under it, stay in the map.
    */
   public CustomWebView createWebView(UUID tabId) {
      CustomWebView newWebView = new CustomWebView(this.getActivity());
      newWebView.setSessionId(tabId);
      newWebView.configure(this.browser);
      this.setWebView(newWebView);
      this.webViewsById.put(tabId, newWebView);
      if(this.tabs.size() > 0) {
         if(this.getTabIndex() >= this.tabs.size()) {
            this.setTabIndex(this.tabs.size() - 1);
            this.tabs.get(this.tabs.size() - 1).setUuid(tabId);
         } else {
            this.tabs.get(this.getTabIndex()).setUuid(tabId);
         }
      } else {
         TabState ts = new TabState();
         ts.setUuid(tabId);
         ts.setUrl("");
         ts.setName("");
         ts.setFolder("DEFAULT");
         this.tabs.add(ts);
         this.browser.setTabCount(String.valueOf(this.tabs.size()));
      }

      // Long presses on the page open the activity's context menu.
      this.getActivity().registerForContextMenu(newWebView);
      return newWebView;
   }

   /**
    * Returns null for a UUID with no WebView.
    */
   public CustomWebView getWebViewById(UUID tabId) {
      return this.webViewsById.containsKey(tabId) ? this.webViewsById.get(tabId) : null;
   }

   public CustomWebView getWebView() {
      return this.webView;
   }

   /**
    * Picks the menu for the current screen: history and bookmarks have their own; about, help,
    * add-favorite, add-bookmark and block screens get the home menu; the page and tabs screens get
    * theirs, and any other screen the main menu. The page and main menus take check marks from
    * preferences, with the fullscreen item at 5 and 3.
    */
   public void showPopupMenu(View v) {
      this.popupMenu = new PopupMenu(this.getActivity(), v);
      MenuInflater inflater = this.popupMenu.getMenuInflater();
      if(this.getCurrentFragment() instanceof HistoryFragment) {
         inflater.inflate(R.menu.safe_browser_menu_history, this.popupMenu.getMenu());
      } else if(this.getCurrentFragment() instanceof BookmarksFragment) {
         inflater.inflate(R.menu.safe_browser_menu_bookmarks, this.popupMenu.getMenu());
      } else if(!(this.getCurrentFragment() instanceof AboutFragment) && !(this.getCurrentFragment() instanceof HelpFragment) && !(this.getCurrentFragment() instanceof AddFavoriteFragment) && !(this.getCurrentFragment() instanceof AddBookmarkFragment) && !(this.getCurrentFragment() instanceof BrowserBlockFragment)) {
         if(this.getCurrentFragment() instanceof BrowserFragment) {
            inflater.inflate(R.menu.safe_browser_menu_webview, this.popupMenu.getMenu());
            this.setMenuChecks(this.popupMenu, 5);
         } else if(this.getCurrentFragment() instanceof SafeBrowserTabsFragment) {
            inflater.inflate(R.menu.safe_browser_menu_tabs, this.popupMenu.getMenu());
         } else {
            inflater.inflate(R.menu.safe_browser_menu_main, this.popupMenu.getMenu());
            this.setMenuChecks(this.popupMenu, 3);
         }
      } else {
         inflater.inflate(R.menu.safe_browser_menu_home, this.popupMenu.getMenu());
      }

      // Item clicks go to the activity.
      this.popupMenu.setOnMenuItemClickListener(this.getActivity());
      this.popupMenu.show();
   }

   public void setActionIcon(int resourceId) {
      this.actionIcon.setImageResource(resourceId);
   }

   public void onTabIndexChanged(int newIndex) {}

   /**
    * Sets check marks from preferences, relying on the menu layout: fullscreen at fullscreenIndex,
    * the next item a submenu of seven settings in the order below, the one after a submenu with
    * form data at 0 and passwords at 2. A different layout throws or checks the wrong items.
    */
   private void setMenuChecks(PopupMenu popupMenu, int fullscreenIndex) {
      SharedPreferences prefs = this.getActivity().getSharedPreferences("safe_browser_prefs_key", 0);
      popupMenu.getMenu().getItem(fullscreenIndex).setChecked(prefs.getBoolean("safe_browser_prefs_fullscreen", false));
      popupMenu.getMenu().getItem(fullscreenIndex + 1).getSubMenu().getItem(0).setChecked(prefs.getBoolean("safe_browser_prefs_requesst_desktop", false));
      popupMenu.getMenu().getItem(fullscreenIndex + 1).getSubMenu().getItem(1).setChecked(prefs.getBoolean("safe_browser_prefs_allow_location", false));
      popupMenu.getMenu().getItem(fullscreenIndex + 1).getSubMenu().getItem(2).setChecked(prefs.getBoolean("safe_browser_prefs_show_images", true));
      popupMenu.getMenu().getItem(fullscreenIndex + 1).getSubMenu().getItem(3).setChecked(prefs.getBoolean("safe_browser_prefs_enable_javascript", true));
      popupMenu.getMenu().getItem(fullscreenIndex + 1).getSubMenu().getItem(4).setChecked(prefs.getBoolean("safe_browser_prefs_allow_cookies", true));
      popupMenu.getMenu().getItem(fullscreenIndex + 1).getSubMenu().getItem(5).setChecked(prefs.getBoolean("safe_browser_prefs_block_popups", true));
      popupMenu.getMenu().getItem(fullscreenIndex + 1).getSubMenu().getItem(6).setChecked(prefs.getBoolean("safe_browser_prefs_enable_html5", true));
      popupMenu.getMenu().getItem(fullscreenIndex + 2).getSubMenu().getItem(0).setChecked(prefs.getBoolean("safe_browser_prefs_save_form_data", false));
      popupMenu.getMenu().getItem(fullscreenIndex + 2).getSubMenu().getItem(2).setChecked(prefs.getBoolean("safe_browser_prefs_save_passwords", false));
      // From API 18 the group10 items and the delete-passwords item are removed from that last
      // submenu.
      if(Build.VERSION.SDK_INT >= 18) {
         popupMenu.getMenu().getItem(fullscreenIndex + 2).getSubMenu().removeGroup(R.id.group10);
         popupMenu.getMenu().getItem(fullscreenIndex + 2).getSubMenu().removeItem(R.id.menu_delete_passwords);
      }

   }

   public Boolean getLoadingFlag() {
      return this.loadingFlag;
   }

   /**
    * Writes loadingFlag: false at page start, true once a page finishes.
    */
   public void setFullscreenFlag(boolean fullScreenFlag) {
      this.loadingFlag = fullScreenFlag;
   }

   /**
    * Reports blockFlag, which is true while a page loads.
    */
   public boolean isHidingKeyboard() {
      return this.blockFlag;
   }

   @Deprecated
   public void setLoadingMessage(String message) {}

   public Fragment getPreviousFragment() {
      return this.previousFragment;
   }

   public Fragment getBrowserPreviousFragment() {
      return this.browserPreviousFragment;
   }

   private void requestUrlFocus() {
      if(!this.getUrlEntry().hasFocus()) {
         this.getUrlEntry().requestFocus();
      }

   }

   public BrowserFragment getBrowserFragment() {
      return this.browserFragment;
   }

   public void setBrowserFragment(BrowserFragment fragment) {
      this.browserFragment = fragment;
   }

   public URLSuggestionManager getTabHelper() {
      return this.tabHelper;
   }

   public ImageLoader getTabPagerHelper() {
      return this.tabPagerHelper;
   }

   /**
    * Picture saves need only the general download preference; the rest matches confirmDownload.
    */
   public void saveImage(String url) {
      if(this.prefs.getBoolean("safe_browser_prefs_parent_allow_downloads", false)) {
         this.confirmSavePicture(url);
      } else {
         this.showErrorDialog(this.getActivity().getResources().getString(R.string.dialog_download_error_title), this.getActivity().getResources().getString(R.string.dialog_download_error_message_images));
      }

   }

   /**
    * Enabled: the field takes text, selects all on focus, gets its watcher back and text changes
    * count again. Disabled: no input, no watcher, changes ignored, cursor hidden.
    * ignoreTextChanges is static, so this affects every controller.
    */
   public void setUrlEntryEnabled(boolean isEnabled) {
      if(isEnabled) {
         this.getUrlEntry().setEnabled(true);
         this.getUrlEntry().setInputType(17);
         this.getUrlEntry().setSelectAllOnFocus(true);
         this.addUrlWatcher();
         ignoreTextChanges = false;
      } else {
         this.getUrlEntry().setEnabled(false);
         this.getUrlEntry().setInputType(0);
         this.removeUrlWatcher();
         ignoreTextChanges = true;
         this.getUrlEntry().setCursorVisible(false);
      }

   }

   /**
    * The clear is done under ignoreTextChanges so it neither refreshes suggestions nor records the
    * fragment.
    */
   public void clearUrlEntry() {
      ignoreTextChanges = true;
      this.urlEntry.setText("");
      ignoreTextChanges = false;
      this.hideActionButton();
   }

   /**
    * Writes the field only on the page, favorites, history and bookmarks screens; elsewhere the
    * screen's own title stays. The watcher sees the change but ignores it.
    */
   public void setUrlText(String text) {
      if(this.getCurrentFragment() instanceof BrowserFragment || this.getCurrentFragment() instanceof FavoritesFragment || this.getCurrentFragment() instanceof HistoryFragment || this.getCurrentFragment() instanceof BookmarksFragment) {
         if(this.urlEntry != null) {
            ignoreTextChanges = true;
            this.urlEntry.setText(text);
            ignoreTextChanges = false;
         }
      }

   }

   /**
    * Puts a fixed title in the field for screens without a URL: watcher removed, field disabled,
    * action button and bar hidden, and the menu button hidden unless showMenu.
    * setUrlEntryEnabled(true) undoes the field part.
    */
   public void setUrlEntryText(String text, boolean showMenu) {
      this.removeUrlWatcher();
      ignoreTextChanges = true;
      this.urlEntry.setText(text);
      ignoreTextChanges = false;
      this.urlEntry.setEnabled(false);
      this.hideActionButton();
      this.hideProgressBar();
      if(!showMenu) {
         this.menuButton.setVisibility(8);
      }

   }

   /**
    * Updates the tab counter and notifies a tabs screen that is showing.
    */
   public void setTabCount(String count) {
      this.getActivity().findViewById(R.id.tabNumber);
      this.tabNumber.setText(count);
      if(this.getCurrentFragment() instanceof SafeBrowserTabsFragment) {
         this.tabsFragment.doNothing();
      }

   }

   /**
    * Same download flow as confirmDownload, titled as a picture save.
    */
   private void confirmSavePicture(final String url) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      builder.setTitle(this.getActivity().getResources().getString(R.string.dialog_save_picture_title));
      builder.setMessage(this.getActivity().getResources().getString(R.string.dialog_save_picture_message) + "\n\n" + url);
      builder.setCancelable(true);
      builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            Uri source = Uri.parse(url);
            DownloadManager downloadManager = (DownloadManager)BrowserController.this.browser.getActivity().getSystemService("download");
            DownloadManager.Request request = new DownloadManager.Request(source);
            request.setTitle(source.getLastPathSegment());
            request.setDescription(BrowserController.this.browser.getActivity().getResources().getString(R.string.teldelin_browser_downlaod));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, source.getLastPathSegment());
            if(Build.VERSION.SDK_INT >= 11) {
               request.allowScanningByMediaScanner();
               request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            downloadManager.enqueue(request);
            BrowserController.this.logBrowsedSite(BrowserController.this.activity.getResources().getString(R.string.dialog_save_picture_title), url);
         }
      });
      builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
         }
      });
      builder.show();
   }

   /**
    * Pushes the add-favorite screen unless it already shows; the fragment is made once and reused.
    */
   public void showAddFavoriteFragment() {
      if(this.getCurrentFragment() != null) {
         this.setPreviousFragment(this.getCurrentFragment());
      }

      if(this.addFavoriteFragment == null) {
         this.addFavoriteFragment = new AddFavoriteFragment();
         this.addFavoriteFragment.setBrowser(this);
      }

      if(!(this.getCurrentFragment() instanceof AddFavoriteFragment)) {
         FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
         ft.addToBackStack("fragment_tag_add_favorite");
         if(!this.addFavoriteFragment.isAdded()) {
            ft.replace(this.fragmentFrame.getId(), this.addFavoriteFragment, "fragment_tag_add_favorite");
         }

         ft.commitAllowingStateLoss();
         this.onFragmentShown(this.addFavoriteFragment);
      }

   }

   /**
    * Pushes the add-bookmark screen unless it already shows; the fragment is made once and reused.
    */
   public void showAddBookmarkFragment() {
      if(this.getCurrentFragment() != null) {
         this.setPreviousFragment(this.getCurrentFragment());
      }

      if(this.addBookmarkFragment == null) {
         this.addBookmarkFragment = new AddBookmarkFragment();
         this.addBookmarkFragment.setBrowser(this);
      }

      if(!(this.getCurrentFragment() instanceof AddBookmarkFragment)) {
         FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
         ft.addToBackStack("fragment_tag_add_bookmark");
         if(!this.addBookmarkFragment.isAdded()) {
            ft.replace(this.fragmentFrame.getId(), this.addBookmarkFragment, "fragment_tag_add_bookmark");
         }

         ft.commitAllowingStateLoss();
         this.onFragmentShown(this.addBookmarkFragment);
      }

   }

   /**
    * Stores into browserPreviousFragment, which openBrowserTab and switchTab read.
    */
   public void setPreviousFragment(Fragment fragment) {
      this.browserPreviousFragment = fragment;
   }

   /**
    * Read from the fragment manager on each call; setCurrentFragment does not change what it
    * returns.
    */
   public Fragment getCurrentFragment() {
      return this.getActivity().getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
   }

   /**
    * Stores into previousFragment, which getPreviousFragment returns.
    */
   public void setCurrentFragment(Fragment fragment) {
      this.previousFragment = fragment;
   }

   public void setDownloadBlocked(boolean blocked) {
      this.downloadBlocked = blocked;
   }

   public void setupLayout(LinearLayout layout) {}

   public void setBlockFlag(boolean flag) {
      this.blockFlag = flag;
   }

   /**
    * Keeps the back button in step with the WebView's history.
    */
   public void onPageUpdate(WebView view, String url, boolean isReload) {
      this.refreshNavigation();
   }

   public void setLastUrl(String lastUrl) {
      this.lastUrl = lastUrl;
   }

   public UUID getCurrentTabId() {
      return this.currentTabId;
   }

   public void setWebView(CustomWebView webView) {
      this.webView = webView;
   }

   public void setWebViewClient(SafeBrowserWebViewClient client) {}

   public void setHistoryFlag(boolean historyFlag) {
      this.historyFlag = historyFlag;
   }

   public void setBookmarkFlag(boolean bookmarkFlag) {
      this.bookmarkFlag = bookmarkFlag;
   }

   public String getLastUrl() {
      return this.lastUrl;
   }

   public void setTabMenuOpen(boolean tabMenuOpen) {
      this.tabMenuOpen = tabMenuOpen;
   }

   public String getDefaultImagePath() {
      return this.defaultImagePath;
   }

   /**
    * Saved at once with commit so the value is in prefs for the next constructor.
    */
   public void setDefaultImagePath(String defaultImagePath) {
      this.defaultImagePath = defaultImagePath;
      SharedPreferences.Editor editor = this.prefs.edit();
      editor.putString("safe_browser_prefs_default_image_path", defaultImagePath);
      editor.commit();
   }

   public boolean isAllowingCookies() {
      return this.bookmarkFlag;
   }

   public void setRestoreFlag(boolean restoreFlag) {
      this.restoreFlag = restoreFlag;
   }

   public void setAutoLoginFlag(boolean autoLoginFlag) {
      this.autoLoginFlag = autoLoginFlag;
   }

   /**
    * Shows the title in the field, caches it under the page URL for the next start of that URL,
    * marks the title as received for the finish step and reports it to MonitorState.
    */
   public void onPageTitleReceived(WebView view, String title) {
      this.setUrlText(title);
      this.setLastUrl(title);
      this.titleMap.put(view.getUrl(), title);
      this.titleReceived = true;
      MonitorState.getInstance().saveUrlToSiteName(view.getUrl(), title);
   }

   public void showInvalidImageDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      builder.setTitle(this.getActivity().getResources().getString(R.string.invalid_image_type_for_download));
      builder.setMessage(this.getActivity().getResources().getString(R.string.invalid_image_type_for_download));
      builder.setCancelable(true);
      builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      });
      builder.show();
   }

   public void dismissPopupMenu() {
      if(this.popupMenu != null) {
         this.popupMenu.dismiss();
      }

   }

   public void setPageVisible(boolean pageVisible) {
      this.pageVisible = pageVisible;
   }

   /**
    * Opens url in a new tab and selects it; stops if nine tabs already exist. On the page screen
    * the current WebView is taken out of the area first and the fragment attaches the new one.
    */
   public void openUrlInNewTab(String url) {
      UUID newId = this.addNewTab();
      if(newId == null) {
         return;
      }
      this.setTabIndex(this.getTabs().size() - 1);
      if(this.getCurrentFragment() instanceof BrowserFragment) {
         this.getWebViewArea().removeView(this.getWebView());
         this.createWebView(newId);
         ((BrowserFragment)this.getCurrentFragment()).reinitializeWebViews();
      } else {
         this.createWebView(newId);
      }

      // fromExternal true keeps the previous screen from forcing a second fresh WebView, so the
      // view made above is found by its UUID and reused.
      this.loadUrlInTab(url, false, newId, false, true);
   }

   /**
    * Loads a URL when a network is available; otherwise shows a dialog and clears the field.
    */
   public void loadUrlInTab(String tabUrl, boolean isFavorites, UUID uuid, boolean isBlock, boolean fromExternal) {
      if(BrowserUtils.isNetworkAvailable(this.getActivity())) {
         this.getUrlEntry().setEnabled(false);
         this.setUrlText(tabUrl);
         // Unless the load is external, coming from favorites or the block screen forces a fresh
         // WebView with cleared history.
         if(!fromExternal && (this.getPreviousFragment() instanceof FavoritesFragment || this.getPreviousFragment() instanceof BrowserBlockFragment)) {
            isFavorites = true;
            isBlock = true;
         }

         this.openBrowserTab(tabUrl, isFavorites, isBlock, uuid, false);
         // Lets the URL watcher record the screen again on the next typed change.
         this.fragmentSwitched = false;
      } else {
         String title = this.getActivity().getResources().getString(R.string.no_internet_connection);
         String msg = this.getActivity().getResources().getString(R.string.please_enable_data_or_wifi);
         this.showErrorDialog(title, msg);
         this.clearUrlEntry();
      }

   }

   /**
    * Picks or builds the WebView, shows the page screen and starts loading url. With create and
    * replace both false, the tab's WebView is reused by uuid or built under it, and a null uuid
    * gets a random one; otherwise a new WebView under a random UUID is built, which createWebView
    * assigns to the current tab.
    */
   public void openBrowserTab(String url, boolean create, boolean replace, UUID uuid, boolean restored) {
      if(this.getCurrentFragment() != null) {
         this.setPreviousFragment(this.getCurrentFragment());
      }

      CustomWebView webView;
      if(!create && !replace) {
         if(uuid != null) {
            webView = this.webViewsById.get(uuid);
            if(webView == null) {
               webView = this.createWebView(uuid);
            }
         } else {
            webView = this.createWebView(BrowserUtils.randomUuid());
         }
      } else {
         webView = this.createWebView(BrowserUtils.randomUuid());
      }

      this.setWebView(webView);
      // Clearing history keeps back navigation in this view from reaching pages before this load.
      if(replace) {
         this.getWebView().clearHistory();
      }

      if(!(this.getCurrentFragment() instanceof BrowserFragment)) {
         if(this.getBrowserFragment() == null) {
            this.browserFragment = new BrowserFragment();
            this.setBrowserFragment(this.browserFragment);
         }

         this.getBrowserFragment().setBrowser(this, Boolean.valueOf(false));
         FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
         Fragment cFragment = this.getCurrentFragment();
         if(cFragment != null) {
            this.browserPreviousFragment = cFragment;
         }

         // No back-stack entry is added when the page screen replaces the block screen.
         if(!(cFragment instanceof BrowserBlockFragment)) {
            ft.addToBackStack("fragment_tag_safe_browser");
         }

         ft.replace(this.fragmentFrame.getId(), this.getBrowserFragment(), "fragment_tag_safe_browser");
         ft.commitAllowingStateLoss();
         this.onFragmentShown(this.browserFragment);
      } else {
         this.onFragmentShown(this.getCurrentFragment());
      }

      // A null url shows the error dialog instead of loading; progress starts at 5 so the bar
      // shows at once.
      if(this.getBrowserFragment() != null && url != null) {
         this.setProgress(5);
         this.setLastUrl(url);
         this.getBrowserFragment().loadUrl2(url, restored);
      } else {
         this.showErrorDialog(this.getActivity().getResources().getString(R.string.browser_error), this.getActivity().getResources().getString(R.string.errorPleaseTryAgainContactDev));
      }

   }

   public void setTabIndex(int index) {
      this.tabIndex = index;
   }

   public int getTabIndex() {
      return this.tabIndex;
   }

   /**
    * Static, so shared by every controller; true while the code itself writes the URL field, which
    * makes the watcher skip the change.
    */
   private static boolean ignoreTextChanges;

   /**
    * Selects a tab by position. Its name field holds its page URL, as saveTabState writes it: a
    * blank URL shows favorites, any other reopens the page with restored true. Reselecting the
    * current tab follows the same rule.
    */
   public void switchTab(int tabPosition, UUID uuid) {
      this.tabMenuOpen = false;
      String url = this.tabs.get(tabPosition).getName();
      if(this.tabIndex == tabPosition) {
         this.setTabIndex(tabPosition);
         if(this.getWebView().getUrl() != null && url != null && this.getWebView().getUrl().equalsIgnoreCase(url)) {
            if(this.browserPreviousFragment instanceof BrowserFragment) {
               this.openBrowserTab(url, false, false, uuid, true);
            } else {
               this.openBrowserTab(url, false, false, uuid, true);
            }
         } else if(url != null && !url.equalsIgnoreCase("")) {
            this.openBrowserTab(url, false, false, uuid, true);
         } else {
            this.showFavoritesFragment();
         }
      } else if(url != null && url.equalsIgnoreCase("")) {
         this.setTabIndex(tabPosition);
         this.showFavoritesFragment();
      } else {
         this.setTabIndex(tabPosition);
         this.openBrowserTab(url, false, false, uuid, true);
      }

   }

   /**
    * On the page screen, stores the WebView's title in the tab's url field and its URL in the name
    * field, which switchTab reads back, then schedules a thumbnail unless historyFlag is set.
    * tabIndex must be a valid index.
    */
   public void saveTabState(boolean enabled) {
      if(this.getCurrentFragment() instanceof BrowserFragment) {
         this.tabs.get(this.tabIndex).setUrl(this.getWebView().getTitle());
         this.tabs.get(this.tabIndex).setName(this.getWebView().getUrl());
         if(!this.historyFlag) {
            this.applyFullscreenPrefs(false, enabled);
         }
      }

   }

   /**
    * Focus gained here triggers showBrowserHint through the focus listener.
    */
   public void focusUrlEntry(View view) {
      if(!this.getUrlEntry().hasFocus()) {
         this.getUrlEntry().requestFocus();
      }

   }

   /**
    * Sets up the title bar once the tab list is in place: its listeners, the URL field's Go action,
    * the progress bar and the back button.
    */
   public void setupViews() {
      this.setupListeners();
      this.setupEditorAction();
      this.setupProgressBar();
      // Back goes through the activity's back handling.
      this.getBackButton().setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            BrowserController.this.getActivity().onBackPressed();
         }
      });
   }

   public View getBackButton() {
      return this.activity.findViewById(R.id.backButton);
   }

   /**
    * The back button is enabled while the current WebView has a page to go back to.
    */
   public void refreshNavigation() {
      this.getBackButton().setEnabled(this.getWebView() != null && this.getWebView().canGoBack());
   }

   public boolean isNavigationBarVisible() {
      return this.getTitleBar().getVisibility() == View.VISIBLE;
   }

   /**
    * Showing also hides the support action bar, through restoreTitleBar.
    */
   public void setNavigationBarVisible(boolean visible) {
      if(visible) {
         this.restoreTitleBar();
      } else {
         this.getTitleBar().setVisibility(View.GONE);
      }
   }

   /**
    * Only the hello and not-licensed screens keep the title bar hidden.
    */
   public boolean isNavigationBarEnabled() {
      return !(this.getCurrentFragment() instanceof HelloFragment) && !(this.getCurrentFragment() instanceof NotLicensedFragment);
   }

   /**
    * The progress bar is placed from the title bar's height and the page visibility, so it is laid
    * out again.
    */
   public void refreshToolbar() {
      // The bar itself is kept; each call adds a new pair of one-shot layout listeners.
      this.setupProgressBar();
   }

   /**
    * A rotation can change the title bar height, so the bar is measured and placed again.
    */
   public void onConfigurationChanged() {
      this.refreshToolbar();
   }

   /**
    * Written for the favorites screen, which reads it once when first created.
    */
   public void setProductType(int productType) {
      this.prefs.edit().putInt("safe_browser_prefs_product_type", productType).commit();
   }

   /**
    * Creates the favorites database before the favorites screen and the URL suggestions read it.
    */
   public void initFavorites() {
      new FavoriteDatabase(this.activity).open().close();
   }

   /**
    * Brings the tab counter in line with the tab list.
    */
   public void initTabs() {
      this.setTabCount(String.valueOf(this.tabs.size()));
   }

   /**
    * A menu opened over the favorites screen does not outlive it.
    */
   public void pauseFavorites() {
      this.dismissPopupMenu();
   }
}
