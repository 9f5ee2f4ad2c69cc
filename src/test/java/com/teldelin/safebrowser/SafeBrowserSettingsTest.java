package com.teldelin.safebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SafeBrowserSettingsTest {
    private final SharedPreferences prefs = BrowserRun.app().getSharedPreferences("safe_browser_prefs_key", 0);

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BrowserRun.idle();
    }

    @Test
    public void theSettingsMenuChangesThePageAndClearsWhatTheBrowserKept() throws Exception {
        SafeBrowserActivity activity = BrowserRun.startLicensed(new Intent()).get();
        BrowserRun.open(activity, "news.example", "http://news.example/", "Daily News");
        WebView view = BrowserRun.webView(activity);
        String desktopAgent = view.getSettings().getUserAgentString();

        BrowserRun.menu(activity, R.id.menu_request_desktop);
        assertFalse(prefs.getBoolean("safe_browser_prefs_requesst_desktop", true));
        assertFalse(desktopAgent.equals(view.getSettings().getUserAgentString()));
        assertEquals(1, shadowOf(view).getReloadInvocations());
        BrowserRun.menu(activity, R.id.menu_show_images);
        BrowserRun.menu(activity, R.id.menu_enable_javascript);
        BrowserRun.menu(activity, R.id.menu_allow_cookies);
        BrowserRun.menu(activity, R.id.menu_block_popups);
        assertFalse(view.getSettings().getLoadsImagesAutomatically());
        assertFalse(view.getSettings().getJavaScriptEnabled());
        assertFalse(CookieManager.getInstance().acceptCookie());
        assertTrue(view.getSettings().supportMultipleWindows());
        BrowserRun.menu(activity, R.id.menu_fullscreen);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        prefs.edit().putBoolean("safe_browser_prefs_parent_disabled_location", true).commit();
        BrowserRun.menu(activity, R.id.menu_allow_location);
        assertFalse(prefs.getBoolean("safe_browser_prefs_allow_location", false));
        assertEquals(activity.getString(R.string.dialog_location_parent_disabled_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        prefs.edit().putBoolean("safe_browser_prefs_parent_disabled_location", false).commit();
        BrowserRun.menu(activity, R.id.menu_allow_location);
        assertTrue(((RoboWebSettings) view.getSettings()).getGeolocationEnabled());

        BrowserRun.menu(activity, R.id.menu_clear_cache);
        confirm();
        assertTrue(shadowOf(view).wasClearCacheCalled());
        CookieManager.getInstance().setCookie("http://news.example/", "seen=1");
        BrowserRun.menu(activity, R.id.menu_clear_cookies);
        confirm();
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void downloadsFollowTheParentsChoiceAndHelpAndAboutShow() throws Exception {
        SafeBrowserActivity activity = BrowserRun.startLicensed(new Intent()).get();
        BrowserRun.open(activity, "news.example", "http://news.example/", "Daily News");
        WebView view = BrowserRun.webView(activity);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://news.example/report.zip"));
        assertEquals(activity.getString(R.string.dialog_download_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        prefs.edit().putBoolean("safe_browser_prefs_parent_allow_downloads", true)
                .putBoolean("safe_browser_prefs_parent_allow_download_pdf", true).commit();
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://news.example/report.pdf"));
        assertEquals(activity.getString(R.string.dialog_download_allow_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        confirm();
        assertEquals(1, shadowOf(downloads).getRequestCount());

        BrowserRun.menu(activity, R.id.menu_legal_notices);
        BrowserRun.until(() -> "License Information".equals(((TextView) activity.findViewById(R.id.menu_item_text_to_display)).getText().toString()));
        activity.onBackPressed();
        BrowserRun.idle();
        BrowserRun.menu(activity, R.id.menu_help);
        WebView help = (WebView) ((ViewGroup) activity.findViewById(R.id.helpContainer)).getChildAt(0);
        assertEquals("file:///android_asset/sbhelp/SafeBrowserHelpMain.html", shadowOf(help).getLastLoadedUrl());
        assertTrue(activity.getAssets().open("sbhelp/SafeBrowserHelpMain.html").read() > 0);
    }
}
