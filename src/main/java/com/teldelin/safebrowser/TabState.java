/*
 * Serializable record of one saved site, holding a name, folder, UUID and URL. Each field is null
 * until its setter is called and is stored as given without checks.
 */
package com.teldelin.safebrowser;

import java.io.Serializable;
import java.util.UUID;

public class TabState implements Serializable {
	private String name;
	private String folder;
	private UUID uuid;
	private String url;
	
	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}
	public String getName() {
		return name;
	}
	public String getFolder() {
		return folder;
	}
	public UUID getUuid() {
		return uuid;
	}
	public String getUrl() {
		return url;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setFolder(String folder) {
		this.folder = folder;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
