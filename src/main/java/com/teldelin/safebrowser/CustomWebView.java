package com.teldelin.safebrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.UUID;

/**
 * Takes its settings from the "safe_browser_prefs_key" preferences in configure(), which must run
 * before loadUrl because loadUrl calls host.
 */
public class CustomWebView extends WebView {

	private boolean singleColumn = false;
	private boolean keepScreenOn = false;
	private boolean useWideViewPort = true;
	private boolean loadWithOverviewMode = true;
	private BrowserController host;
	private boolean jsBridgeAdded = false;

	public class JsBridge {
	}

	private void addJsBridge() {
		if (getSettings().getJavaScriptEnabled()) {
			// The interface is added at most once per view, and only once JavaScript is enabled.
			if (!jsBridgeAdded) {
				addJavascriptInterface(new JsBridge(), "_CustomWebView");
				jsBridgeAdded = true;
			}
		}
	}

	@Override
	public void loadUrl(String url) {
		addJsBridge();
		host.showStopIcon();
		super.loadUrl(url);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void configure(BrowserController view) {

		host = view;

		SharedPreferences sp = view.getActivity().getSharedPreferences("safe_browser_prefs_key", 0);

		if (keepScreenOn) {

			setKeepScreenOn(true);
		}
		else {
			setKeepScreenOn(false);
		}

		WebSettings ws = getSettings();

		ws.setGeolocationEnabled(sp.getBoolean("safe_browser_prefs_allow_location", false));
		ws.setSaveFormData(sp.getBoolean("safe_browser_prefs_save_form_data", true));

		// setSavePassword is only called below API 18.
		if (android.os.Build.VERSION.SDK_INT < 18) 
			ws.setSavePassword(sp.getBoolean("safe_browser_prefs_save_passwords", false));

		// On older releases CookieSyncManager must exist before CookieManager is used.
		CookieSyncManager.createInstance(host.getActivity());
		CookieManager.getInstance().setAcceptCookie(sp.getBoolean("safe_browser_prefs_allow_cookies", true));
		ws.setLoadsImagesAutomatically(sp.getBoolean("safe_browser_prefs_show_images", true));
		ws.setJavaScriptEnabled(sp.getBoolean("safe_browser_prefs_enable_javascript", true));

		// Both pop-up settings come from one preference: blocking, the default, disables multiple
		// windows and script-opened windows.
		ws.setSupportMultipleWindows(!sp.getBoolean("safe_browser_prefs_block_popups", true));
		ws.setJavaScriptCanOpenWindowsAutomatically(!sp.getBoolean("safe_browser_prefs_block_popups", true));


		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		// setDisplayZoomControls exists from API 11; pinch zoom stays while the on-screen buttons
		// are hidden.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			ws.setDisplayZoomControls(false);
		}


		ws.setUseWideViewPort(useWideViewPort);
		ws.setLoadWithOverviewMode(loadWithOverviewMode);

		setInitialScale(0); 

		if (singleColumn) {
			ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		}
		else {

			ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		}

		ws.setDomStorageEnabled(true);

		// With HTML5 off, the DOM storage enabled just above is turned off again.
		if (sp.getBoolean("safe_browser_prefs_enable_html5", true)) {
			ws.setAppCacheEnabled(true);
			ws.setDatabaseEnabled(true);
			ws.setDomStorageEnabled(true);
			ws.setDatabasePath(host.getActivity().getDir("html5data", Context.MODE_PRIVATE).getPath());
			ws.setAppCachePath(host.getActivity().getDir("html5cache", Context.MODE_PRIVATE).getPath());
			// 2 * 1024 * 1024 = 2,097,152 bytes of app cache.
			ws.setAppCacheMaxSize((long)(2f * 1024f * 1024f));
		}
		else {
			ws.setAppCacheEnabled(false);
			ws.setDatabaseEnabled(false);
			ws.setDomStorageEnabled(false);
		}

		// Flash Plugin
		ws.setPluginState(WebSettings.PluginState.OFF);

		// Smooth Transition
		if (android.os.Build.VERSION.SDK_INT >= 11) 
			ws.enableSmoothTransition();

		// User Agent
		if (sp.getBoolean("safe_browser_prefs_requesst_desktop", false)) {

			ws.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.34 Safari/534.24");
		}
		else {

			// getDefaultUserAgent exists from API 17; below that, null restores the WebView's own
			// default.
			if (android.os.Build.VERSION.SDK_INT >= 17) {
				ws.setUserAgentString(android.webkit.WebSettings.getDefaultUserAgent(host.getActivity()));
			}
			else {
				ws.setUserAgentString(null);
			}
		}
	}

	public void setSessionId(UUID sessionId) {
	}


	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
	}

	public CustomWebView(Context context) {

		super(context);
	}
}
