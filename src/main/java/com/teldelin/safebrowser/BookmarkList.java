package com.teldelin.safebrowser;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable wrapper of the tab list, stored as JSON under "bookmarks". The list is null until
 * set, and the getter returns the stored list itself.
 */
public class BookmarkList implements Serializable {
	private List<TabState> bookmarks;

	public List<TabState> getTabs() {
		return bookmarks;
	}

	public void setTabs(List<TabState> bookmarks) {
		this.bookmarks = bookmarks;
	}
}
