package com.teldelin.safebrowser;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable wrapper. The list is null until set, and the getter returns the stored list itself.
 */
public class BookmarkList implements Serializable {
	private List<Bookmark> bookmarks;

	public List<Bookmark> getBookmarks() {
		return bookmarks;
	}

	public void setBookmarks(List<Bookmark> bookmarks) {
		this.bookmarks = bookmarks;
	}
}
