/*
 * Marks the newest parent-history entry as blocked when its URL matches the given one, ignoring
 * case. The database work runs on a new thread that the constructor starts. The controller's
 * restore flag is set for the length of that work and cleared when it ends.
 */
package com.teldelin.safebrowser;

import java.util.ArrayList;

public class HistoryVisitUpdater {
	private BrowserController browser;
	private String url;

	public HistoryVisitUpdater(BrowserController sbActivity, String url, int visitTime) {
		this.browser = sbActivity;
		this.url = url;
		checkVisitAsync();
	}

	private void checkVisitAsync() {
		Runnable run = new Runnable() {
			public void run() {
				browser.setRestoreFlag(true);
				ParentHistoryDatabase parentDB = new ParentHistoryDatabase(browser.getActivity());
				parentDB.open();
				ArrayList<HistoryItem> parentEntries = parentDB.getRecent(1);
				if (null != parentEntries && parentEntries.size() == 1) {
					HistoryItem parentItem = parentEntries.get(0);
					if (parentItem.getUrl().toUpperCase().equals(url.toUpperCase())) {
						parentItem.setSiteWasBlocked(1);
						parentDB.update(parentItem);
					}
				}
				parentDB.close();
				browser.setRestoreFlag(false);
			}
		};
		new Thread(run).start();
	}
}
