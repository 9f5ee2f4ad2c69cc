/*
 * Shows an HTML help page from the app's assets in a zoomable WebView, picked by the featureName
 * extra of the starting intent.
 */
package com.teldelin.activity.feature;

import android.os.Bundle;
import android.webkit.WebView;

import com.teldelin.activity.FontActivity;
import com.teldelin.tabletsecurity.R;

public class HelpFeatureActivity extends FontActivity {
	
	private String featureName;
	
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithFont(R.layout.featurehelp);
		
		Bundle arguments = getIntent().getExtras();
		featureName  = arguments.getString("featureName");
		
		webView = (WebView) findViewById(R.id.discp);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setVerticalScrollbarOverlay(true);	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reloads help/ plus the feature name each time the activity starts.
		webView.loadUrl("file:///android_asset/help/" + this.featureName);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop means the screen never returns from the background; showing it again
		// needs a new intent.
		finish();
	}

}
