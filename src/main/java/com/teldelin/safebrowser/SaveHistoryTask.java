/*
 * Records a page visit in HistoryDatabase on a new thread that the constructor starts immediately.
 * The thread inserts a row unless the latest stored row for the same url is no more than three
 * minutes old. A static counter guarded by the class monitor tracks overlapping saves, so the
 * browser's restore flag is set while any save runs and cleared only when the last one finishes.
 */
package com.teldelin.safebrowser;

import android.util.Log;

import java.util.ArrayList;

/**
 * 
 * Launches a worker task to save persist history parameters.
 *
 */
public class SaveHistoryTask {

	private BrowserController browser;
	private String title;
	private String url;
	private int taskId;
	/**
	 * Shared by every instance and only changed inside blocks synchronized on
	 * SaveHistoryTask.class.
	 */
	private static int activeSaves = 0;
	
	public SaveHistoryTask(BrowserController browser, String title, String url, int taskId) {
	    this.browser = browser;
	    this.title = title;
	    this.url = url;
	    this.taskId = taskId; 
	    
	    startSave();
    }

	private void startSave() {

		Thread saveHistoryThread = new Thread(new Runnable() {
            
			@Override
			public void run() {

				Log.d("SafeBrowser::SaveHistoryTask", "Background Save History for title: " + title + " url: " + url + " RandomTaskID " + taskId);

				Long currentTime = System.currentTimeMillis();
				
				// flag the browser during background processing
				synchronized (SaveHistoryTask.class) {
					activeSaves++;
					browser.setRestoreFlag(true);
				}
				
				HistoryItem historyItem = null;
				HistoryDatabase historyDatabase = new HistoryDatabase(browser.getActivity());
				historyDatabase.open();
				
				ArrayList<HistoryItem> historyRowIds = historyDatabase.getRecentByUrl(url, 1);
				if ((historyRowIds == null) || (historyRowIds.size() == 0)) {
					historyItem = historyDatabase.insert(title, url, currentTime, 0);
				}
				else {
					
					HistoryItem lastMatchingHistoryItem = historyRowIds.get(0);
					
					// For example, a visit 120000 ms after the stored one is not above 180000 ms,
					// so no row is added; after 200000 ms a new row is inserted.
					Long dateTime = lastMatchingHistoryItem.getDate();
					
					// throttle addition of obviously useless immediate repeats (grace
					// period currently 3 minutes)
					   
					// New data, save it
					if ((currentTime - dateTime) > 1000 * 60 * 3) {
						historyItem = historyDatabase.insert(title, url, currentTime, 0);	
					}
					
				}
				historyDatabase.close();
				
				// clear the background processing flag once no other save is running
				synchronized (SaveHistoryTask.class) {
					activeSaves--;
					// A save that started while another was running keeps the flag set; only the
					// decrement to zero clears it.
					if (activeSaves == 0) {
						browser.setRestoreFlag(false);
					}
				}
				
				if (historyItem != null) {
					Log.d("SafeBrowser::SaveHistoryTask", "savedHistory for " + title + " " + url + " ID " + taskId);
				}
				
			}
			
		});

        saveHistoryThread.start();
        
	}
	
	
}
