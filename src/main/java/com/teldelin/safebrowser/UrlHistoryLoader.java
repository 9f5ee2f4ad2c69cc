/*
 * Deletes the favorite stored for one URL on a background thread started by the constructor. It
 * then reloads the favorites list if that fragment is current, running on the thread that created
 * the loader. The controller's auto-login flag is true while the database work runs.
 */
package com.teldelin.safebrowser;

import android.os.Handler;

public class UrlHistoryLoader {

	private BrowserController browser;
	private String url;

	public UrlHistoryLoader(BrowserController browser, String url) {
		this.browser = browser;
		this.url = url;
		loadHistoryAsync();
	}

	private void loadHistoryAsync() {
		// A Handler built with no arguments uses the current thread's Looper, so the constructor
		// must run on a Looper thread such as the UI thread.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				browser.setAutoLoginFlag(true);
				FavoriteDatabase db = new FavoriteDatabase(browser.getActivity());
				db.open();
				UrlSuggestion suggestion = db.getByUrl(url);
				if (suggestion != null) {
					db.deleteById(suggestion.getRowId());
				}
				db.close();
				browser.setAutoLoginFlag(false);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (browser.getCurrentFragment() instanceof FavoritesFragment) {
							((FavoritesFragment)(browser.getCurrentFragment())).reloadFavorites();
						}

					}
				});
			}
		}).start();
	}
}
