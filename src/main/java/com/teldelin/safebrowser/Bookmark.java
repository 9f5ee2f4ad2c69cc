/*
 * Holds one bookmark's row id, title and URL as a serializable value; the id is fixed at
 * construction, while title and URL are set afterwards.
 */
package com.teldelin.safebrowser;

import java.io.Serializable;

public class Bookmark implements Serializable {
	private Long id;
	private String title;
	private String url;

	public Bookmark(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
