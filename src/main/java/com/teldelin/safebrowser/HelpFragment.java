package com.teldelin.safebrowser;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.teldelin.tabletsecurity.R;

/**
 * setHost must be called before onStart and onResume, since both use host.
 */
public class HelpFragment extends Fragment {

	private WebView webView;
	private LinearLayout helpContainer;
	private BrowserController host;
	private HelpWebViewClient client;
	private ImageButton backButton;
	private ImageButton forwardButton;

	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.safe_browser_help_fragment, container, false);
	}

	
	@Override
	public void onPause() {

		super.onPause();

		// The WebView is rebuilt on every resume and destroyed here, so webView and client are
		// only valid between onResume and onPause.
		helpContainer.removeView(webView);
		webView.clearCache(true);
		webView.clearHistory(); 
		webView.destroy();
		client = null;
	}



	
	@Override
	public void onResume() {

		super.onResume();

		// Both buttons start disabled; HelpWebViewClient updates them after each page finishes.
		backButton.setEnabled(false);
		forwardButton.setEnabled(false);
			
		webView = new WebView(host.getActivity());
		webView.setVerticalScrollbarOverlay(true);
		client = new HelpWebViewClient();
		webView.setWebViewClient(client);

		WebSettings s = webView.getSettings();
		s.setSupportZoom(true);
		s.setBuiltInZoomControls(true);
		if (android.os.Build.VERSION.SDK_INT >= 11) {

			s.setDisplayZoomControls(false);
		}
		// Wide viewport and overview mode are off, so the help pages lay out at the view's own
		// width.
		s.setUseWideViewPort(false);
		s.setLoadWithOverviewMode(false);
		webView.setInitialScale(0);

		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Added here and removed in onPause; adding a view that already has a parent would throw.
		helpContainer.addView(webView, p);

		webView.loadUrl("file:///android_asset/sbhelp/SafeBrowserHelpMain.html");        
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
        host.setUrlEntryText(getResources().getString(R.string.browser_help_title),true);
	}

	@Override
	public void onStop() {
		
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		helpContainer = (LinearLayout)view.findViewById(R.id.helpContainer);
		
		backButton = (ImageButton)view.findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// The listener reads the webView field at click time, so it follows whichever
				// instance the last resume built.
				if (webView.canGoBack()) {

					webView.goBack();
				}
			}
		});
		
		forwardButton = (ImageButton)view.findViewById(R.id.forwaard);
		forwardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if (webView.canGoForward()) {
					
					webView.goForward();
				}
			}
		});
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	private class HelpWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			
			super.onPageFinished(view, url);
			
			if (webView.canGoBack()) {
				
				backButton.setEnabled(true);
			}
			else {
				
				backButton.setEnabled(false);
			}
			
			if (webView.canGoForward()) {
				
				forwardButton.setEnabled(true);
			}
			else {
				
				forwardButton.setEnabled(false);
			}

		}
	}
		

	public void setHost(BrowserController host) {
		
		this.host = host;
	}

}
