/*
 * Plain holder for one history row: the id is fixed at construction, and title, url, viewing date
 * and the blocked marker are set afterwards by the database readers and insert.
 */
package com.teldelin.safebrowser;

public class HistoryItem {
	
	private Long id;
	
	private String title;
	
	private String url;
		
	private Long date;
	
	/**
	 * Copied to and from the site_was_blocked integer column without being interpreted here.
	 */
	private int siteWasBlocked;
	
	public HistoryItem(Long id) {
		
	    this.id = id;
	    
    }
	
	public void setSiteWasBlocked(int siteWasBlocked) {
		
		this.siteWasBlocked = siteWasBlocked;
		
	}
	
	public String getTitle() {
    	return this.title;
    }

	public String getUrl() {
    	return this.url;
    }

	public Long getDate() {
    	return this.date;
    }
	
	public int getSiteWasBlocked() {
		return this.siteWasBlocked;
	}
	
	public Long getId() {
    	return this.id;
    }

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDate(Long date) {
		this.date = date;
	}
	
}
