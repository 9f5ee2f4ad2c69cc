package com.teldelin.safebrowser;

import java.util.ArrayList;

public class BlockedUrlChecker {

	private String url;
	private BrowserController host;
	
	public BlockedUrlChecker(BrowserController host, String url, int siteWasBlocked) {
		
		this.host = host;
		this.url = url;
	
		checkUrl();
	}
	
	private void checkUrl() {

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// The restore flag stays true for the whole database read and update.
				host.setRestoreFlag(true);
				

				HistoryDatabase db = new HistoryDatabase(host.getActivity());
				db.open();
				

				ArrayList<HistoryItem> topItems = db.getTop(1);
				// Only the newest history entry is marked, and only when its URL matches ignoring
				// case.
				if (topItems != null && topItems.size() == 1) {

					HistoryItem item = topItems.get(0);

					if (item.getUrl().toUpperCase().equals(url.toUpperCase())) {

						item.setSiteWasBlocked(1);
						db.update(item);
					}
				}
				
				db.close();
				
				host.setRestoreFlag(false);
			}
		}).start();

	}
}
