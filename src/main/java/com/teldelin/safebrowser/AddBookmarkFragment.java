/*
 * Collects a site name and URL for a new bookmark. On start it finds the browser controller, sets
 * the address bar title and prefills or clears the two fields. The save button and the keyboard's
 * Go action on the URL field both run saveBookmark. It checks the fields, hides the keyboard and
 * hands the name and URL to a SiteSaveTask. It then pops this fragment off the back stack and asks
 * the browser to refresh its bookmarks.
 */
package com.teldelin.safebrowser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

/**
 * Fragment for displaying the save bookmark dialog.
 */
public class AddBookmarkFragment extends Fragment
{
	private BrowserController browser;
	private EditText siteNameField = null;
	private EditText siteUrlField = null;
	private Button saveButton;
	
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
		return inflater.inflate(R.layout.safe_browser_add_bookmark_fragment, container, false);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// When setBrowser was not called, the controller is taken from a hosting
		// SafeBrowserActivity, so the fragment must either be given a controller or be hosted by
		// that activity before it starts.
		if (browser == null)
		{
			FragmentActivity activity = getActivity();
			if (activity != null && activity instanceof SafeBrowserActivity)
			{
				browser = ((SafeBrowserActivity) activity).getTabManager();
			}
		}
		browser.setUrlEntryText(getResources().getString(R.string.browser_add_bookmark_title), true);
		
		// Fields are prefilled only for a BrowserFragment: the last URL goes in the name field and the
		// pending URL in the URL field. An empty or null value gives a blank field.
		if (browser.getBrowserPreviousFragment() instanceof BrowserFragment)
		{
			if (browser.getLastUrl() != null && !browser.getLastUrl().equalsIgnoreCase(""))
			{
				siteNameField.setText(browser.getLastUrl());
			}
			else siteNameField.setText("");
			if (browser.getPendingUrl() != null && !browser.getPendingUrl().equalsIgnoreCase(""))
			{
				siteUrlField.setText(browser.getPendingUrl());
			}
			else siteUrlField.setText("");
		}
		else
		{
			siteNameField.setText("");
			siteUrlField.setText("");
		}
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
		
		// The fields are looked up here, before onStart writes the prefilled values into them.
		siteNameField = (EditText) view.findViewById(R.id.browser_bm_site_name);
		siteUrlField = (EditText) view.findViewById(R.id.browser_bm_site_url);
		saveButton = (Button) view.findViewById(R.id.button_save);

		saveButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				
				saveBookmark();
			}
		});
		
		siteUrlField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) 
			{
				boolean handled = false;
				// Only the Go action on the URL field saves; any other action or view returns
				// false, so the editor handles it as usual.
				if (view.equals(siteUrlField))
				{
					if (actionId == EditorInfo.IME_ACTION_GO)
					{
						handled = true;
						saveBookmark();
					}
				}
				return handled;
			}
		});
	}
	
	private void saveBookmark()
	{
		String siteName = siteNameField.getText().toString();
		String siteUrl = siteUrlField.getText().toString();
		
		// getText().toString() yields a string, so these checks catch empty fields; the name is
		// checked first, so only one error dialog shows even when both are empty.
		if (siteName == null || siteName.equalsIgnoreCase(""))
		{
			browser.showErrorDialog(getResources().getString(R.string.name_missing), getResources().getString(R.string.please_enter_a_site_name));
		}
		else if (siteUrl == null || siteUrl.equalsIgnoreCase(""))
		{
			browser.showErrorDialog(getResources().getString(R.string.url_missing), getResources().getString(R.string.please_enter_an_url));
		}
		else
		{
			// The keyboard is hidden for both fields before the fragment is popped, so it does not
			// stay up over the previous screen.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(siteNameField.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(siteUrlField.getWindowToken(), 0);
			new SiteSaveTask(browser, siteName, siteUrl);
			getActivity().getSupportFragmentManager().popBackStack();
			browser.refreshBookmarks();
		}
	}
}
