/*
 * Saves a bookmark off the calling thread: constructing the task starts a thread that opens the
 * bookmarks database, adds the url and title, and closes it, reporting nothing back.
 */
package com.teldelin.safebrowser;

//initiates the saving of a site, adds to database.
public class SiteSaveTask 
{
	private BrowserController browser;
	private String url;
	private String title;
	
	public SiteSaveTask(BrowserController browser, String url, String title)
	{
		this.browser = browser;
		this.url = url;
		this.title = title;
		startSave();
	}
	
	private void startSave()
	{
		new Thread(new Runnable(){

			@Override
			public void run() {
				BookmarksDatabase db = new BookmarksDatabase(browser.getActivity());
				db.open();
				db.addBookmark(url, title);
				db.close();
			}
			
		}).start();
	}

}
