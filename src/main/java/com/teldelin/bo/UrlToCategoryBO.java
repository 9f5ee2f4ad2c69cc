package com.teldelin.bo;

import java.io.Serializable;

/**
 * A category reading kept for a web address: the comma list of category IDs, when it was read, and
 * whether it holds for the whole host or for the one address.
 */
public class UrlToCategoryBO implements Serializable {
	private String url;
	private String category;
	private long time;
	private boolean host;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isHost() {
		return host;
	}

	public void setHost(boolean host) {
		this.host = host;
	}
}
