/*
 * Records a page visit in ParentHistoryDatabase on a new thread that the constructor starts
 * immediately. Unlike the plain history task, it sets no browser flags. It inserts a row when the
 * url has no stored row, or when the newest one is more than three minutes old, then closes the
 * database.
 */
package com.teldelin.safebrowser;

import android.util.Log;

import java.util.ArrayList;

/**
 * 
 * Launches a worker task to save persist history parameters.
 *
 */
public class SaveParentHistoryTask {

	private BrowserController browser;
	private String title;
	private String url;
	private int taskId;
	
	public SaveParentHistoryTask(BrowserController browser, String title, String url, int taskId) {
	    this.browser = browser;
	    this.title = title;
	    this.url = url;
	    this.taskId = taskId; 
	    
	    startSave();
	    
    }

	private void startSave() {

		Thread saveParentHistoryThread = new Thread(new Runnable() {
            
			@Override
			public void run() {

				Log.d("SafeBrowser::SaveParentHistoryTask", "Background Save Parent History for title: " + title + " url: " + url + " RandomTaskID " + taskId);

				Long currentTime = System.currentTimeMillis();
				
				HistoryItem historyItem = null;
				ParentHistoryDatabase parentHistoryDatabase = new ParentHistoryDatabase(browser.getActivity());
				parentHistoryDatabase.open();
				
				// findByUrl sorts by date descending, so a limit of 1 returns only the most recent
				// visit to this url.
				ArrayList<HistoryItem> historyRowIds = parentHistoryDatabase.findByUrl(url, 1);
				if ((historyRowIds == null) || (historyRowIds.size() == 0)) {
					historyItem = parentHistoryDatabase.insert(title, url, currentTime, 0);
				}
				else {
					
					HistoryItem lastMatchingHistoryItem = historyRowIds.get(0);
					
					// For example, a stored visit 4 minutes ago gives 240000 ms, above the 180000
					// ms threshold, so a new row is inserted.
					Long dateTime = lastMatchingHistoryItem.getDate();
					
					// throttle addition of obviously useless immediate repeats (grace
					// period currently 3 minutes)
					   
					// New data, save it
					if ((currentTime - dateTime) > 1000 * 60 * 3) {
						historyItem = parentHistoryDatabase.insert(title, url, currentTime, 0);	
					}
					
				}
				// historyItem stays null when the visit was throttled or insert failed, so nothing
				// is logged below.
				parentHistoryDatabase.close();
				
				if (historyItem != null) {
					Log.d("SafeBrowser::SaveParentHistoryTask", "savedParentHistory for " + title + " " + url + " ID " + taskId);
				}
				
			}
			
		});

        saveParentHistoryThread.start();
        
	}
	
	
}
