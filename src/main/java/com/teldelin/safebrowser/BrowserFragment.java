/*
 * Shows a browser tab's WebView inside a fragment and drives its loading through the fragment
 * lifecycle. The BrowserController comes from setBrowser, or from the hosting activity in onStart.
 * onStart lays out the web view area, installs fresh chrome and web view clients through
 * setUpWebViews, and then runs any load that loadUrl2 deferred while the fragment was stopped.
 * onStop clears the started and restoring flags, stops loading and detaches the WebView.
 * handleBackPressed sends the back key to a popup, to fullscreen, to history, or back to its
 * caller.
 */
package com.teldelin.safebrowser;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teldelin.tabletsecurity.R;

/**
 * Hosts the WebView owned by BrowserController. The WebView is attached to this fragment's area in
 * onStart (and by BrowserController.onFragmentShown when it changes while showing) and removed in
 * onStop, so it can move between fragments.
 */
public class BrowserFragment extends Fragment{
	
	private BrowserController browser;
	private SafeBrowserWebViewClient webViewClient;
	private SafeBrowserChromeClient chromeClient;	
	/**
	 * True only between onStart and onStop; loadUrl2 loads at once only while it is set, and
	 * otherwise defers to onStart.
	 */
	private boolean started = false;
	/**
	 * loadPending, restoring and pendingUrl carry a load requested while stopped over to the next
	 * onStart.
	 */
	private boolean loadPending = false;
	private boolean restoring = false;
	private String pendingUrl = null;
	/**
	 * The same listener instance is passed both when focus is requested and when it is abandoned,
	 * so the request can be matched. Focus changes themselves are ignored.
	 */
	private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
			new AudioManager.OnAudioFocusChangeListener() {
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			
		}
	};

	public void setBrowser(BrowserController browser, Boolean isFirstLaunch) {
		this.browser = browser;
	}

	/**
	 * Each call installs new client instances on the shared WebView and hands them to the
	 * controller. The WebView is added only to an empty area, so a repeated onStart does not add
	 * it twice.
	 */
	private void setUpWebViews() {
		chromeClient = new SafeBrowserChromeClient(browser);
		browser.getWebView().setWebChromeClient(chromeClient);
		browser.setupFullscreenListener(chromeClient);
		
		webViewClient = new SafeBrowserWebViewClient(browser);		
		browser.getWebView().setWebViewClient(webViewClient);
		browser.setWebViewClient(webViewClient);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		browser.getWebView().setLayoutParams(layoutParams);
		if (browser.getWebViewArea().getChildCount() == 0) {
			browser.getWebViewArea().addView(browser.getWebView());
		}
	}

	public void loadUrl2(String url, boolean isRestore) {
		this.restoring = isRestore;
		if (started) {
			if (!isRestore) {
				browser.getWebView().loadUrl(BrowserUtils.normalizeUrl(url));
			} else {
				// A WebView with a URL still holds the restored page, so only the progress bar is
				// reset instead of reloading.
				if (browser.getWebView().getUrl() == null) {
					browser.getWebView()
							.loadUrl(BrowserUtils.normalizeUrl(url));
				} else {
					browser.hideProgressBar();
				}
			}
		} else {
			loadPending = true;
			if (url != null) {
				pendingUrl = BrowserUtils.normalizeUrl(url);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.safe_browser_fragment, container,
				false);

		return view;
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();
		
	}

	@Override
	public void onPause() {		
		super.onPause();	
		// Transient focus is requested while paused and released again in onResume.
		AudioManager am = (AudioManager)browser.getActivity().getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus (audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	@Override
	public void onResume() {		
		super.onResume();
		AudioManager am = (AudioManager)browser.getActivity().getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(audioFocusListener);
		if (browser.getLoadingFlag()) {
			browser.setFullscreenFlag(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart needs either a prior setBrowser call or a SafeBrowserActivity host, whose tab
		// manager becomes the controller.
		if (browser == null) {
			FragmentActivity activity = this.getActivity();
			if (activity != null && activity instanceof SafeBrowserActivity) {
				browser = ((SafeBrowserActivity) activity).getTabManager();
			}
		}

		View view = this.getView();
		if (view != null) {
			// The layout's webViewArea is handed to the controller before setUpWebViews attaches
			// the WebView to that area.
			browser.setupLayout((LinearLayout) view
					.findViewById(R.id.webViewArea));
		}
		
		browser.restoreTitleBar();
		UiUtils.showTabNumber(browser, browser.getTabIndex());
		setUpWebViews();
		browser.onFragmentShown(this);

		// Set before the pending load so that loadUrl2 calls made from here on load directly.
		started = true;
		// pendingUrl is not cleared after loading, only loadPending.
		if (loadPending && !restoring && pendingUrl != null) {
			browser.getWebView().loadUrl(pendingUrl);
			browser.setUrlText(pendingUrl);
			loadPending = false;
		} else if (restoring) {
			loadPending = false;
			if (browser.getWebView().getUrl() == null && pendingUrl != null) {
				browser.getWebView().loadUrl(pendingUrl);
				browser.setUrlText(browser.getTabs().get(browser.getTabIndex()).getUrl());
			} else {
				browser.hideProgressBar();
				browser.refreshNavigation();
				browser.setUrlText(browser.getWebView().getTitle());
			}
		}
		// A stored title for the current URL overrides whatever URL text was set above.
		if (browser.getTitleMap().containsKey(browser.getWebView().getUrl()) ) {
			browser.setUrlText(browser.getTitleMap().get(browser.getWebView().getUrl()));
		}
		if (browser.getLastUrl() != null) {
			String url = browser.getWebView().getUrl();
			UrlNotifier.getInstance().updateUrl(url, browser.getActivity(), this.getTag());
			browser.refreshNavigation();
		}
	}

	@Override
	public void onStop() {
		// Clearing started first makes any loadUrl2 call after this point defer to the next
		// onStart.
		started = false;
		restoring = false;
		String url = "";
		if (browser.getWebView() != null) {
			browser.getWebView().stopLoading();
			url = browser.getWebView().getUrl();
		} else {
			url = browser.getPendingUrl();
		}
		// The WebView is removed from this fragment's area so another fragment can attach it in
		// its own onStart.
		browser.getWebViewArea().removeView(browser.getWebView());
		browser.setupLayout(null);
		browser.setProgress(0);
		browser.hideProgressBar();
		UrlNotifier.clearVisit(url, browser.getActivity());
		super.onStop();
	}

	/**
	 * Returns false only when nothing consumed the key: no popup, no fullscreen to leave and no
	 * history to go back to. In that case loading is stopped and the caller handles the key.
	 */
	public boolean handleBackPressed() {
		boolean handled = true;
		// The popup branch runs only when the chrome client holds a popup and the area has exactly
		// two children, the main WebView and the popup. It then removes the last child and shows
		// the main WebView again.
		if (chromeClient.getPopupWebView() == null || browser.getWebViewArea().getChildCount() != 2) {
			if (!chromeClient.exitFullscreen()) {
				if (!isNavigationLocked()) {
					if (browser.getWebView().canGoBack()) {
						browser.getWebView().goBack();
					} else {
						browser.getWebView().stopLoading();
						handled = false;
					}
				}
			}
		} else {
			chromeClient.getPopupWebView().stopLoading();
			browser.getWebViewArea().removeViewAt(browser.getWebViewArea().getChildCount() - 1);
			if (browser.getWebView().getVisibility() == View.GONE) {
				browser.getWebView().setVisibility(View.VISIBLE);
			}
		}
		return handled;
	}

	/**
	 * Always false, so back navigation is never blocked here.
	 */
	private boolean isNavigationLocked() {
		return false;
	}

	/**
	 * Replaces the chrome and web view clients with new instances on the current WebView.
	 */
	public void reinitializeWebViews() {
		setUpWebViews();
		
	}	
}
