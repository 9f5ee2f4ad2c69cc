/*
 * Shows the about screen inside the browser. The layout is inflated, and on start the address bar
 * shows the about title. When the section number read from the "AboutWhat" argument is 1, resume
 * posts a delayed run that starts a background task 200 ms later, and that task writes a fixed
 * license string into a text view found in the activity.
 */
package com.teldelin.safebrowser;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

public class AboutFragment extends Fragment 
{
	private BrowserController browser;
	/**
	 * Section to show; 1 selects the license text. It is overwritten from the arguments in
	 * onViewCreated, which runs before onResume, so a missing key gives 0 and nothing is loaded.
	 */
	private int aboutWhat = 1;

	public void setBrowser(BrowserController browser)
	{
		this.browser = browser;
	}
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.safe_browser_about_fragment, container, false);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (aboutWhat == 1) {
			Handler timer = new Handler();
			timer.postDelayed(new Runnable() {
				@Override
				public void run() {
					new LoadLicenseTask().execute();
				}
			}, 200);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// There is no null check here, so setBrowser must have been called before the fragment
		// starts.
		browser.setUrlEntryText(getResources().getString(R.string.browser_about_title), true);
	}

	@Override
	public void onStop() 
	{
		super.onStop();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState); 
		aboutWhat = getArguments().getInt("AboutWhat");
	}
	
	public void setAboutWhat(int position) {
		aboutWhat = position;
		// Calls onResume directly so that setting 1 schedules the license load without waiting for
		// the next resume.
		onResume();
	}

	private class LoadLicenseTask extends AsyncTask<Void, Void, Void> {
		String licenseText;
		@Override
		protected Void doInBackground(Void... arg0) {
			licenseText = "License Information";
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			Activity activity = getActivity();
			// The task can finish after the fragment has been detached, when getActivity returns
			// null, and the text is then dropped.
			if (activity == null) {
				return;
			}
			TextView textView = (TextView) activity.findViewById(R.id.menu_item_text_to_display);
			
			if (textView != null) {
				textView.setText(licenseText);
			}
		}
			
	}
}
