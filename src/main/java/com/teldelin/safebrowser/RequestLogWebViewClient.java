/*
 * WebView client that logs every url offered for override and always lets the WebView load it
 * itself. When one specific page finishes loading, it loads the value from getRedirectTarget
 * instead of running the default completion handling.
 */
package com.teldelin.safebrowser;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RequestLogWebViewClient extends WebViewClient {
    
    @Override
    public void onPageFinished(WebView view, String url) {
        if (url.startsWith("http://www.facebook.com/connect/connect_to_external_page_widget_loggedin.php")) {
            String redirectTarget = getRedirectTarget();
            view.loadUrl(redirectTarget);
        } else {
        	super.onPageFinished(view, url);
        }
    }
    
    private String getRedirectTarget() {
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading (WebView view, String url) {
        Log.i("REQUEST URL", url);
        return false;
    }

}
