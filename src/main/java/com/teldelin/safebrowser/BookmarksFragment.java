/*
 * Shows the saved bookmarks in a list and turns taps and context-menu choices into browser
 * actions: a tap loads the URL in the current tab, and the menu can open it in a new tab, edit,
 * view or delete it. onStart reads all rows from BookmarksDatabase on a worker thread and installs
 * a fresh BookmarkAdapter on the UI thread. It also marks a pending refresh, which refreshIfNeeded
 * later runs once, synchronously. The bookmarks field is the same list the adapter shows, so
 * delete and clear edit it in place and then notify the adapter.
 */
package com.teldelin.safebrowser;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

import java.util.ArrayList;

/**
 * Lists bookmarks from BookmarksDatabase. setBrowser must be called before onStart.
 */
public class BookmarksFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Shared with the adapter, so list positions index it directly; it stays null until a load
	 * completes.
	 */
	private ArrayList<Bookmark> bookmarks;
	private ListView listView;
	private BookmarkAdapter adapter;
	private BookmarksDatabase bookmarkDb;
	private BrowserController browser;
	private Button addBookmarkButton;
	/**
	 * Set on each onStart and cleared by refreshIfNeeded, so each start allows at most one
	 * synchronous reload.
	 */
	private boolean pendingRefresh;

	private void loadBookmarksAsync() {
		// Bound to the calling thread (onStart, the UI thread), so the posted runnable can touch
		// listView safely.
		final Handler handler = new Handler();
		// Captured before the thread starts, so the worker and the posted runnable use the
		// activity attached at this point.
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			public void run() {
				BookmarksDatabase bookmarkDb = new BookmarksDatabase(activity);
				bookmarkDb.open();
				// The field is replaced from the worker thread; only the adapter swap is posted
				// back.
				bookmarks = bookmarkDb.getAll();
				bookmarkDb.close();

				handler.post(new Runnable() {
					public void run() {
						adapter = new BookmarkAdapter(activity, bookmarks);
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	/**
	 * Same read as loadBookmarksAsync but on the calling thread, keeping the database in the
	 * bookmarkDb field.
	 */
	private void loadBookmarks() {
		bookmarkDb = new BookmarksDatabase(getActivity());
		bookmarkDb.open();
		bookmarks = bookmarkDb.getAll();
		bookmarkDb.close();
		adapter = new BookmarkAdapter(getActivity(), bookmarks);
		listView.setAdapter(adapter);
	}

	/**
	 * Empties only the in-memory list and its rows; database entries stay. It needs a finished
	 * load, since bookmarks and adapter are null before one.
	 */
	public void clearBookmarks() {
		bookmarks.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.menu_open_in_new_tab:
			String openInTabURL = bookmarks.get(info.position).getUrl();
			browser.openUrlInNewTab(openInTabURL);
			return true;
		// This case breaks instead of returning, so after showing the editor control reaches
		// super.onContextItemSelected, and that result is returned.
		case R.id.menu_edit_site:
			editBookmark(info.position);
			break;
		case R.id.menu_view_site:
			// Need to check where this was called from first.
			boolean viewSiteOverlayFromHandler = false;
			boolean viewSiteSafeBrowserBlockPage = false;
			// Both flags become true together when the controller's current fragment is a
			// FavoritesFragment or its previous one is a BrowserBlockFragment.
			if ((browser.getCurrentFragment() instanceof FavoritesFragment)
					|| (browser.getPreviousFragment() instanceof BrowserBlockFragment)) {
				viewSiteOverlayFromHandler = true;
				viewSiteSafeBrowserBlockPage = true;
			}
			// Loads into the tab at the controller's current index, found by its UUID, rather than
			// opening a new tab.
			browser.loadUrlInTab(bookmarks.get(info.position).getUrl(),
					viewSiteOverlayFromHandler,
					browser.getTabs().get(browser.getTabIndex()).getUuid(),
					viewSiteSafeBrowserBlockPage, false);
			return true;
		case R.id.menu_delete:
			deleteBookmark(info.position);
			return true;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.safe_browser_menu_bookmarks_context, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.safe_browser_bookmarks_fragment,
				container, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String url = bookmarks.get(position).getUrl();

		boolean viewSiteFromHandler = false;
		boolean viewSiteSafeBrowserBlockPage = false;
		// Same caller check as the context-menu view case; the two should stay in step.
		if ((browser.getCurrentFragment() instanceof FavoritesFragment)
				|| (browser.getPreviousFragment() instanceof BrowserBlockFragment)) { // Fragment
																						// caller
			viewSiteFromHandler = true;
			viewSiteSafeBrowserBlockPage = true;

		}
		browser.loadUrlInTab(url, viewSiteFromHandler, browser.getTabs()
				.get(browser.getTabIndex()).getUuid(),
				viewSiteSafeBrowserBlockPage, false);

	}

	@Override
	public void onStart() {
		super.onStart();
		browser.setUrlEntryText(
				browser.getActivity().getResources()
						.getString(R.string.browser_menu_bookmarks), true);
		// Records that a synchronous reload is still owed, even though the async load below also
		// fills the list.
		pendingRefresh = true;
		loadBookmarksAsync();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.list_view_history);
		listView.setOnItemClickListener(this);
		
		addBookmarkButton = (Button) view.findViewById(R.id.button_add_bookmark);
		addBookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				browser.showAddBookmarkFragment();
			}
		});
		// Show the empty text when there are no bookmarks.
		TextView emptyText = ((TextView) view.findViewById(R.id.emptyText));
		listView.setEmptyView(emptyText);

		// Lets a long-press on a row open the menu from onCreateContextMenu; the chosen item
		// arrives in onContextItemSelected.
		registerForContextMenu(listView);
	}

	private void editBookmark(int position) {
		Bookmark bookmark = bookmarks.get(position);
		BookmarksDatabase bookmarkDb = new BookmarksDatabase(getActivity());
		browser.showEditBookmarkFragment(bookmark);
	}

	public void refreshIfNeeded() {
		if (pendingRefresh) {
			pendingRefresh = false;
			loadBookmarks();
			adapter.notifyDataSetChanged();
		}
	}

	public void setBrowser(BrowserController tabManager) {
		browser = tabManager;
	}

	/**
	 * Deletes the row by id, then removes the entry at position whether or not the database
	 * reported success; only the return value carries that result.
	 */
	private boolean deleteBookmark(int position) {

		Bookmark bookmark = bookmarks.get(position);
		BookmarksDatabase bookmarkDb = new BookmarksDatabase(getActivity());
		bookmarkDb.open();
		boolean wasBookmarkDeleted = bookmarkDb.deleteBookmark(bookmark.getId());
		bookmarkDb.close();

		bookmarks.remove(position);
		adapter.notifyDataSetChanged();
		return wasBookmarkDeleted;

	}
}
