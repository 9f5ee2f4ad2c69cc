/*
 * Collects a site name and URL for a new favorite and passes them, with the value 1, to a
 * FavoriteThumbnailTask. Saving is started by the button or by the Go action on the URL field.
 * saveFavorite shows an error dialog for the first empty field; otherwise it hides the keyboard
 * and pops this fragment off the back stack. Unlike the bookmark form, it requests no list refresh
 * afterwards.
 */
package com.teldelin.safebrowser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
 * Like AddBookmarkFragment, but the fields are left blank when the current tab is a FavoritesFragment
 * and prefilled from the last and pending URLs otherwise. setBrowser must be called before start,
 * since there is no fallback.
 */
public class AddFavoriteFragment extends Fragment
{
	private BrowserController browser;
	private EditText siteNameField;
	private EditText siteUrlField;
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
		return inflater.inflate(R.layout.safe_browser_add_favorite_fragment, container, false);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// onViewCreated has already looked up siteNameField and siteUrlField, which the lines
		// below write.
		browser.setUrlEntryText(getResources().getString(R.string.browser_add_favorite), true);
		
		if (browser.getBrowserPreviousFragment() instanceof FavoritesFragment)
		{
			siteNameField.setText("");
			siteUrlField.setText("");
		}
		else
		{
			// The last URL goes into the name field and the pending URL into the URL field; a null
			// or empty value clears that field.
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
		
		siteNameField = (EditText) view.findViewById(R.id.browser_fav_site_name);
		siteUrlField = (EditText) view.findViewById(R.id.browser_fav_site_url);
		saveButton = (Button) view.findViewById(R.id.button_save);
		
		saveButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				
				saveFavorite();
			}
		});
		
		siteUrlField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) 
			{
				boolean handled = false;
				// Only Go on the URL field saves; any other action returns false and keeps the
				// editor's default handling.
				if (view.equals(siteUrlField))
				{
					if (actionId == EditorInfo.IME_ACTION_GO)
					{
						handled = true;
						saveFavorite();
					}
				}
				return handled;
			}
		});
	}
	
	private void saveFavorite()
	{
		String siteName = siteNameField.getText().toString();
		String siteUrl = siteUrlField.getText().toString();
		
		// The name is checked before the URL, so a form with both fields empty reports only the
		// missing name.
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
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(siteNameField.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(siteUrlField.getWindowToken(), 0);
			// The task is only constructed here; the fragment keeps no reference to it.
			new FavoriteThumbnailTask(browser, siteName, siteUrl, 1);
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}
}
