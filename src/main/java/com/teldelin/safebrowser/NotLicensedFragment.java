package com.teldelin.safebrowser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

/**
 * The browser's screen without a subscription or a live trial. BrowserController shows it in
 * place of the browser, and the activity finishes once it stops.
 */
public class NotLicensedFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.safe_browser_hello_fragment, container, false);
		((TextView) view.findViewById(R.id.browser_hello_title)).setText(R.string.browser_hello_title_not_licensed);
		((TextView) view.findViewById(R.id.browser_hello_text)).setText(R.string.browser_webfilter_app_not_licenced);
		return view;
	}
}
