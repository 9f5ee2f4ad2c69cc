/*
 * Shows a popup list of stored favorites below the title bar, filters it by the text given to
 * updateFilter, and opens the chosen entry in a tab. attach stores the controller and loads every
 * entry from FavoriteDatabase. showPopup builds the popup, then after a post to the title bar
 * shows it and registers a keyboard listener. Each filter rebuilds the shared filtered list and,
 * 50 ms later, installs a fresh adapter and click handler. hideSuggestions, or a keyboard hide
 * more than 100 ms after showing, closes the popup and restores the URL text and recent history
 * area; setPaused only closes it.
 */
package com.teldelin.safebrowser;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

import java.util.ArrayList;
import java.util.UUID;

public class URLSuggestionManager {

	/**
	 * Every favorite, replaced on each attach; filtering reads from it but never changes it.
	 */
	private ArrayList<UrlSuggestion> allSuggestions;
	/**
	 * One list reused across filters; adapters built from it hold the same list, so clearing it
	 * changes what they show.
	 */
	private ArrayList<UrlSuggestion> filteredSuggestions;
	private BrowserController browser;
	private PopupWindow popupWindow;
	private ListView suggestionList;

	private static URLSuggestionManager instance = new URLSuggestionManager();

	/**
	 * Set on the first keyboard show after the popup appears, so the popup is resized once;
	 * cleared when the keyboard hides or the popup is closed.
	 */
	private boolean keyboardShown = false;

	private KeyboardVisibilityWatcher.KeyboardListener keyboardListener;
	private boolean recentHistoryHidden;
	/**
	 * Time the popup was shown, null once it is closed. A keyboard hide is acted on only when more
	 * than 100 ms have passed. Example: a hide after 80 ms is ignored, while one after 150 ms
	 * closes the popup.
	 */
	private Long hideTime;
	/**
	 * Set before the deferred show, so repeated showPopup calls return early; cleared only when
	 * closePopup dismisses the window.
	 */
	private boolean visible;

	private void clearKeyboardState() {
		if (keyboardShown) {
			browser.hideKeyboard();
			keyboardShown = false;
		}
	}

	/**
	 * The empty list created first is replaced by the list that getAll returns.
	 */
	private void loadSuggestions() {
		allSuggestions = new ArrayList<UrlSuggestion>();
		FavoriteDatabase db = new FavoriteDatabase(browser.getActivity());
		db.open();
		allSuggestions = db.getAll();
		db.close();
	}

	private static String LOG_TAG = "SafeBrowser::URLSuggestionManager";

	/**
	 * A new listener is created on each show; closePopup removes only the most recent one. On
	 * show, the popup takes the content view's width and the keyboard height minus the last
	 * measured title bar height. Example: keyboard 800 and title bar 100 give a height of 700.
	 */
	private void registerKeyboardListener() {
		KeyboardVisibilityWatcher.attach(browser.getActivity(), browser);
		keyboardListener = new KeyboardVisibilityWatcher.KeyboardListener() {
			@Override
			public void onKeyboardShown(int keyboardHeight) {
				Log.d(LOG_TAG, "IK LISTENER ON SHOWN");
				if (!keyboardShown) {
					keyboardShown = true;
					View decorView = browser.getActivity().getWindow()
							.getDecorView();
					View parentLayout = decorView
							.findViewById(android.R.id.content);
					int width = parentLayout.getWidth();
					int height = keyboardHeight - titlebarHeight;
					popupWindow.update(width, height);
				}
			}

			@Override
			public void onKeyboardHidden() {
				Log.d(LOG_TAG, "IK LISTENER ON HIDE");
				if (hideTime != null
						&& System.currentTimeMillis() - hideTime > 100
						&& keyboardShown) {
					keyboardShown = false;
					Log.d(LOG_TAG, "FILTERED LISTENER ON HIDE");
					onPopupDismissed();
				}
			}
		};
		KeyboardVisibilityWatcher.addListener(keyboardListener);
	}

	/**
	 * Same cleanup as hideSuggestions(true), except that the keyboard is not hidden, since it is
	 * already gone.
	 */
	private void onPopupDismissed() {
		closePopup();
		hideTime = null;
		browser.clearUrlFocus();
		restoreBrowseState(true);
	}

	/**
	 * The keyboard watcher is detached, and the listener removed, even when no popup is visible.
	 */
	private void closePopup() {
		if (visible) {
			popupWindow.dismiss();
			suggestionList = null;
			visible = false;
			popupWindow = null;
		}
		KeyboardVisibilityWatcher.detach();
		KeyboardVisibilityWatcher.removeListener(keyboardListener);
		UiUtils.getInstance().hidePopup();
	}

	public static URLSuggestionManager getInstance() {
		if (instance == null) {
			instance = new URLSuggestionManager();
		}
		return instance;
	}

	private boolean isRecentHistoryHidden() {
		return recentHistoryHidden;
	}

	public boolean isPopupShowing() {
		if (visible) {
			return true;
		}
		return false;
	}

	/**
	 * On the favorites fragment the recent history area is hidden and marked for restoring. A
	 * missing area resets visible and aborts without showing anything. The window is built only
	 * when none exists.
	 */
	public void showPopup() {
		if (isPopupShowing()) {
			return;
		}
		visible = true;
		if (browser.getCurrentFragment() instanceof FavoritesFragment) {
			LinearLayout recentHistoryArea = (LinearLayout) browser
					.getActivity().findViewById(R.id.recentHistoryArea);
			if (recentHistoryArea == null) {
				visible = false;
				return;
			}
			if (recentHistoryArea.getVisibility() == View.VISIBLE) {
				setRecentHistoryHidden(true);
				recentHistoryArea.setVisibility(View.GONE);
			}
		}

		if (popupWindow == null) {
			LayoutInflater inflater = browser.getActivity()
					.getLayoutInflater();
			View view = inflater.inflate(
					R.layout.safe_browser_url_popup_overlay, null);
			suggestionList = (ListView) view
					.findViewById(R.id.listViewURLSuggestions);
			suggestionList.setVisibility(View.VISIBLE);
			TextView emptyText = (TextView) view.findViewById(R.id.emptyText);
			suggestionList.setEmptyView(emptyText);
			popupWindow = new PopupWindow(view);

			View titlebarLayout = browser.getActivity().findViewById(
					R.id.titlebarLayout);
			// Showing is deferred by a post to the title bar so that getLocationOnScreen and
			// getHeight report laid-out values. The keyboard listener is registered only after the
			// popup is on screen; a popup closed before then is not shown.
			titlebarLayout.post(new Runnable() {
				@Override
				public void run() {
					if (popupWindow == null) {
						return;
					}
					View titlebarLayout = browser.getActivity().findViewById(
							R.id.titlebarLayout);
					// Measured inside the post, so the keyboard listener's height calculation uses
					// the bounds of this showing.
					Rect titlebarRect = getTitlebarRect(titlebarLayout);
					UiUtils.getInstance().showPopup(titlebarRect.bottom);
					if (titlebarLayout != null
							&& !browser.getActivity().isFinishing()) {
						popupWindow.showAtLocation(titlebarLayout,
								Gravity.TOP, titlebarRect.left,
								titlebarRect.bottom);
					}
					// Starts the 100 ms window during which keyboard hides are ignored.
					hideTime = System.currentTimeMillis();
					registerKeyboardListener();
				}
			});
		}
	}

	/**
	 * Written by getTitlebarRect; titlebarHeight is read by the keyboard listener to size the
	 * popup.
	 */
	private static int titlebarHeight;
	private static Rect titlebarRect;

	/**
	 * Builds the title bar's bounds in screen coordinates from its on-screen position and size.
	 * Returns null when the view is null or when getLocationOnScreen throws a
	 * NullPointerException.
	 */
	private static Rect getTitlebarRect(View titlebarLayout) {
		int[] location = new int[2];
		if (titlebarLayout == null) {
			return null;
		}
		try {
			titlebarLayout.getLocationOnScreen(location);
		} catch (java.lang.NullPointerException ex) {
			return null;
		}
		titlebarRect = new Rect();
		titlebarRect.left = location[0];
		titlebarRect.top = location[1];
		titlebarRect.right = titlebarRect.left + titlebarLayout.getWidth();
		titlebarRect.bottom = titlebarRect.top + titlebarLayout.getHeight();
		titlebarHeight = titlebarLayout.getHeight();
		return titlebarRect;
	}

	/**
	 * Must be called before the other instance methods, which all use the stored controller; it
	 * also reloads the favorites from the database.
	 */
	public void attach(BrowserController browser) {
		if (instance == null) {
			instance = new URLSuggestionManager();
		}
		this.browser = browser;
		loadSuggestions();
	}

	/**
	 * Hides the keyboard first, then closes the popup and clears URL focus, then restores the page
	 * state.
	 */
	public void hideSuggestions(boolean restoreTitle) {
		clearKeyboardState();
		closePopup();
		hideTime = null;
		browser.clearUrlFocus();
		restoreBrowseState(restoreTitle);
	}

	/**
	 * On the favorites fragment, the URL text is cleared when restoreTitle is set, and the recent
	 * history area is shown again only if this manager hid it. On the browser fragment, the last
	 * URL is put back while a page is loading.
	 */
	private void restoreBrowseState(boolean restoreTitle) {

		if (browser.getCurrentFragment() instanceof FavoritesFragment) {
			if (restoreTitle && browser.getUrlText().length() > 0) {
				browser.setUrlText("");
			}
			LinearLayout recentHistoryArea = (LinearLayout) browser
					.getActivity().findViewById(R.id.recentHistoryArea);
			if (recentHistoryArea != null && recentHistoryArea.getVisibility() == View.GONE) {
				if (isRecentHistoryHidden()) {
					recentHistoryArea.setVisibility(View.VISIBLE);
				}
			}
		} else if (browser.getCurrentFragment() instanceof BrowserFragment) {
			if (browser.getLoadingFlag()) {
				browser.setUrlText(browser.getLastUrl());
			}
		}
	}

	/**
	 * A pause closes the popup, whose window must not outlive the activity.
	 */
	public void setPaused(boolean paused) {
		if (paused && isPopupShowing()) {
			closePopup();
		}
	}

	public void updateFilter(CharSequence s) {
		filterSuggestions(s);
	}

	public void clearAdapter() {
		if (suggestionList != null) {
			suggestionList.setAdapter(null);
		}
	}

	/**
	 * Binds rows of the list it is given, which is the shared filtered list.
	 */
	private class SuggestionAdapter extends BaseAdapter {

		private Activity context;
		private ArrayList<UrlSuggestion> suggestions;

		public SuggestionAdapter(Activity context,
				ArrayList<UrlSuggestion> suggestions) {
			this.context = context;
			this.suggestions = suggestions;
		}

		/**
		 * Rows are recycled through a ViewHolder kept in the view tag. Each bind sets a click
		 * listener that forwards to the list's item-click listener with the row position, so row
		 * clicks reach openSuggestion.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.safe_browser_url_list_item,
						null);
				holder = new ViewHolder();
				holder.siteNameView = (TextView) view
						.findViewById(R.id.siteName);
				holder.siteUrlView = (TextView) view.findViewById(R.id.siteURL);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.siteNameView.setText(suggestions.get(position).getTitle());
			holder.siteUrlView.setText(suggestions.get(position).getUrl());
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					suggestionList.getOnItemClickListener().onItemClick(
							suggestionList, v, position,
							SuggestionAdapter.this.getItemId(position));
				}
			});
			return view;
		}

		@Override
		public int getCount() {
			return suggestions.size();
		}

		@Override
		public Object getItem(int position) {
			return suggestions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			TextView siteNameView, siteUrlView;
		}
	}

	/**
	 * The URL is read before hideSuggestions runs. A new tab is created and shown when the
	 * favorites fragment is current or the previous fragment was the block fragment; otherwise
	 * createNewTab is false.
	 */
	private void openSuggestion(int position) {
		String url = filteredSuggestions.get(position).getUrl();
		hideSuggestions(true);
		boolean switchToNewTab = false;
		boolean createNewTab = false;
		if (browser.getCurrentFragment() instanceof FavoritesFragment
				|| browser.getPreviousFragment() instanceof BrowserBlockFragment) {
			switchToNewTab = true;
			createNewTab = true;
		}
		int currentPosition = browser.getTabIndex();
		TabState currentTab = browser.getTabs().get(currentPosition);
		UUID currentTabId = currentTab.getUuid();
		browser.loadUrlInTab(url, switchToNewTab, currentTabId, createNewTab,
				false);
	}

	private void setRecentHistoryHidden(boolean b) {
		recentHistoryHidden = b;
	}

	private void filterSuggestions(CharSequence s) {
		if (s == null) {
			return;
		}
		String term = s.toString().toLowerCase();
		if (filteredSuggestions == null) {
			filteredSuggestions = new ArrayList<UrlSuggestion>();
		} else {
			// The list is reused, so an adapter already showing it is told of the change below,
			// before the new adapter is set.
			filteredSuggestions.clear();
		}
		if (allSuggestions != null) {
			for (UrlSuggestion suggestion : allSuggestions) {
				if (suggestion.getUrl().toLowerCase().contains(term)
						|| suggestion.getTitle().toLowerCase().contains(term)) {
					filteredSuggestions.add(suggestion);
				}
			}
		}
		if (suggestionList != null && suggestionList.getAdapter() != null) {
			((BaseAdapter) suggestionList.getAdapter()).notifyDataSetChanged();
		}
		// After 50 ms a new adapter and item-click handler are installed, but only if the popup's
		// list still exists.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (suggestionList != null) {
					suggestionList.setAdapter(new SuggestionAdapter(browser
							.getActivity(), filteredSuggestions));
					suggestionList
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(
										AdapterView<?> baseAdapter, View view,
										int position, long id) {
									openSuggestion(position);
								}
							});
				}
			}
		}, 50);
	}
}
