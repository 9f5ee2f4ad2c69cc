package com.teldelin.safebrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.webkit.WebView;

import com.teldelin.TestBackend;
import com.teldelin.activity.billing.PurchaseServer;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.DeviceIdUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import stubs.backend.BackendServer;
import stubs.urlcategory.UrlCategoryServer;

/** Starts the safe browser the way the system does and plays what a real WebView would report. */
final class BrowserRun {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static UrlCategoryServer categories;

    private BrowserRun() {
    }

    /**
     * The billing check the app makes at start (SplashNew), against the backend stand-in:
     * paid when the test set the device paid there, else the device's trial, expired when told so.
     */
    static void billing(boolean paid, boolean trialExpired) throws Exception {
        BackendServer server = TestBackend.start();
        try {
            Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "tablet-1");
            String deviceId = DeviceIdUtils.getTabletId(app());
            if (paid) {
                server.setPaid(deviceId, true);
            }
            if (trialExpired) {
                server.setTrialStart(deviceId, System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
            }
            JSONObject result = new PurchaseServer(app()).billingCheck();
            if (result != null && result.has("isSub")) {
                app().getSharedPreferences("billing", 0).edit().putString("billingStatus", result.toString()).commit();
            }
        } finally {
            server.stop();
        }
    }

    /** A paid device with the web filter on, whose category lookups go to the URL-category stand-in. */
    static ActivityController<SafeBrowserActivity> startLicensed(Intent intent) throws Exception {
        billing(true, false);
        webFilter(true);
        if (categories == null) {
            categories = UrlCategoryServer.start(0);
        }
        app().getSharedPreferences("safe_browser_prefs_key", 0).edit()
                .putString("safe_browser_prefs_url_category_server", categories.baseUrl()).commit();
        return start(intent);
    }

    /** The parent's web filter switch. */
    static void webFilter(boolean on) {
        app().getSharedPreferences("monitor", 0).edit().putBoolean("webFilterSearchAllowed", on).commit();
    }

    static ActivityController<SafeBrowserActivity> start(Intent intent) {
        ActivityController<SafeBrowserActivity> controller = Robolectric.buildActivity(SafeBrowserActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads post their results there). */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /** The user's pick of item on row position of a list's context menu. */
    static MenuItem contextItem(int item, final AdapterView<?> list, final int position) {
        return new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, list.getItemIdAtPosition(position));
            }
        };
    }

    /** Picks item of the browser's menu, as the menu button opens it. */
    static void menu(SafeBrowserActivity activity, int item) {
        activity.findViewById(R.id.menuButton).performClick();
        activity.onMenuItemClick(activity.getTabManager().popupMenu.getMenu().findItem(item));
        idle();
    }

    /** Types into the URL bar and presses Go, then plays the page's load. */
    static void open(SafeBrowserActivity activity, String address, String url, String title) {
        EditText urlEntry = activity.findViewById(R.id.urlEntry);
        urlEntry.setText(address);
        urlEntry.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        page(activity, url, title);
    }

    static WebView webView(SafeBrowserActivity activity) {
        return activity.getTabManager().getWebView();
    }

    /** What a WebView reports while it loads url and its title arrives. */
    static void page(SafeBrowserActivity activity, String url, String title) {
        WebView view = webView(activity);
        ShadowWebView shadow = shadowOf(view);
        shadow.getWebViewClient().onPageStarted(view, url, null);
        shadow.pushEntryToHistory(url);
        shadow.getWebViewClient().doUpdateVisitedHistory(view, url, false);
        if (title != null) {
            shadow.getWebChromeClient().onReceivedTitle(view, title);
        }
        shadow.getWebChromeClient().onProgressChanged(view, 100);
        shadow.getWebViewClient().onPageFinished(view, url);
        idle();
        // Robolectric's WebView measures as 0x0; a real one fills its area.
        view.setRight(320);
        view.setBottom(400);
    }
}
