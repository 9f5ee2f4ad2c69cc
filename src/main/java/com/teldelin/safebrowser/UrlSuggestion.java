/*
 * Holds one stored favorite entry. Its database row id is fixed when it is created; title, URL,
 * subtitle, visit count, icon path, timestamp and list index are set afterwards through setters.
 */
package com.teldelin.safebrowser;

public class UrlSuggestion {

	// Row in DB
	private Long rowId;
	private int index;
	private String title;
	private String url;
	private String subtitle;
	private int visitCount;
	private String iconPath;
	private Long timestamp;

	/**
	 * The row id is the only value set at construction; UrlHistoryLoader passes it to deleteById
	 * to remove the stored row.
	 */
	public UrlSuggestion(Long rowId) {
		this.rowId = rowId;
	}

	public Long getRowId() {
		return rowId;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getTitle() {
		return title;
	}
	
	public String getUrl() {
		return url;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public int getVisitCount() {
		return visitCount;
	}
	
	public int getIndex() {
		return index;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setVisitCount(int visitCount) {
		this.visitCount = visitCount;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}
}
