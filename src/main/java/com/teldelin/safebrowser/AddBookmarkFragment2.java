/*
 * Edits an existing bookmark. The Bookmark passed in the fragment arguments fills a name field and
 * a URL field in onStart. Either the save button or the keyboard's Go action on the URL field runs
 * saveBookmark. saveBookmark rejects a blank name or URL with an error dialog from the host
 * controller; otherwise it writes both values over the bookmark's row by its id and pops the
 * fragment off the back stack. setBrowserHost must be called before onStart, because onStart and
 * the error paths both use the host.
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

public class AddBookmarkFragment2 extends Fragment {

	private EditText siteNameEdit = null;
	private EditText siteUrlEdit = null;
	private Button saveButton = null;
	private BrowserController browserHost = null;
	private Bookmark bookmark = null;

	public AddBookmarkFragment2() {
		// Required empty
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		Bundle arguments = getArguments();
		// The fragment must be created with arguments holding a Bookmark under "bookmark".
		// onStart and saveBookmark both dereference it.
		this.bookmark = (Bookmark) arguments.getSerializable("bookmark");
		View view = inflater.inflate(R.layout.safe_browser_add_bookmark_fragment,
				container, false);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The host's URL entry bar is reused to show the add-bookmark title string instead of an
		// address.
		browserHost.setUrlEntryText(getResources().getString(
				R.string.browser_add_bookmark_title), true);
		siteNameEdit.setText(this.bookmark.getTitle());
		siteUrlEdit.setText(this.bookmark.getUrl());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Add button
		this.siteNameEdit = (EditText) view
				.findViewById(R.id.browser_bm_site_name);
		this.siteUrlEdit = (EditText) view
				.findViewById(R.id.browser_bm_site_url);
		this.saveButton = (Button) view.findViewById(R.id.button_save);

		this.saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AddBookmarkFragment2.this.saveBookmark();
			}
		});

		this.siteUrlEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
												  KeyEvent event) {

						// Only the Go action from the URL field saves. Any other action id returns
						// false, so the editor's default handling still runs.
						if (v.equals(AddBookmarkFragment2.this.siteUrlEdit)) {
							switch (actionId) {
								case EditorInfo.IME_ACTION_GO:
									AddBookmarkFragment2.this.saveBookmark();
									return true;
							}
						}
						return false;
					}
				});
	}

	/**
	 * Save a bookmark
	 */
	private void saveBookmark() {

		String siteName = this.siteNameEdit.getText().toString();
		String siteUrl = this.siteUrlEdit.getText().toString();

		// Name is validated before URL. With both fields blank only the missing-name dialog
		// appears, while a name such as News with a blank URL gets the missing-URL dialog.
		if (siteName != null && !siteName.equalsIgnoreCase("")) {
			if (siteUrl != null && !siteUrl.equalsIgnoreCase("")) {

				InputMethodManager imm = (InputMethodManager) AddBookmarkFragment2.this
						.getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);

				// The keyboard is hidden for both fields, since either one may hold focus when
				// save is triggered.
				imm.hideSoftInputFromWindow(siteNameEdit.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(siteUrlEdit.getWindowToken(), 0);

				BookmarksDatabase bookmarksdb = new BookmarksDatabase(
						AddBookmarkFragment2.this.getActivity());
				// The database is opened and closed around the single update. The row is addressed
				// by the id of the argument bookmark, so an existing entry is changed rather than
				// a new one added.
				bookmarksdb.open();
				bookmarksdb.updateBookmark(this.bookmark.getId(), siteName,
						siteUrl);
				bookmarksdb.close();

				// Popping the back stack returns to the fragment that was shown before this one.
				AddBookmarkFragment2.this.getActivity()
						.getSupportFragmentManager().popBackStack();
			} else {
				this.browserHost.showErrorDialog(
						this.getResources().getString(R.string.url_missing),
						this.getResources().getString(
								R.string.please_enter_an_url));
			}
		} else {
			this.browserHost.showErrorDialog(this.getResources().getString(
					R.string.name_missing), this.getResources().getString(
					R.string.please_enter_a_site_name));
		}
	}

	/**
	 * Update the controller to talk to
	 *
	 * @param browserFragment2
	 */
	public void setBrowserHost(BrowserController browserFragment2) {

		this.browserHost = browserFragment2;
	}
}
