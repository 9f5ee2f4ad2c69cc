package com.teldelin.safebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.teldelin.tabletsecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SafeBrowserBrowsingTest {

    @Test
    public void aTypedAddressOpensInTheTabWithItsTitleProgressBackAndErrors() throws Exception {
        SafeBrowserActivity activity = BrowserRun.startLicensed(new Intent()).get();
        BrowserController browser = activity.getTabManager();
        EditText urlEntry = activity.findViewById(R.id.urlEntry);

        urlEntry.setText("news.example");
        urlEntry.onEditorAction(EditorInfo.IME_ACTION_GO);
        BrowserRun.idle();
        WebView view = BrowserRun.webView(activity);
        assertTrue(browser.getCurrentFragment() instanceof BrowserFragment);
        assertEquals("http://news.example", shadowOf(view).getLastLoadedUrl());

        BrowserRun.page(activity, "http://news.example/", "Daily News");
        assertEquals("Daily News", urlEntry.getText().toString());

        urlEntry.setText("kittens");
        urlEntry.onEditorAction(EditorInfo.IME_ACTION_GO);
        BrowserRun.idle();
        assertEquals("https://google.com/search?q=kittens", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://google.com/search?q=kittens", null);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        ProgressBar progress = browser.progressBar;
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        BrowserRun.page(activity, "https://google.com/search?q=kittens", "kittens - Search");
        assertEquals(View.INVISIBLE, progress.getVisibility());

        assertTrue(browser.getBackButton().isEnabled());
        activity.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals("http://news.example/", view.getUrl());

        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "http://nowhere.example/");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("net::ERR_NAME_NOT_RESOLVED"));
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    }
}
