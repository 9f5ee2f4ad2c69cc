package com.teldelin.bo;

/**
 * The server's web filter command as stored on the device: its settings sit under "data".
 */
public class WebFilterCommandWrapperBO {
	private WebFilterCommandBO data;

	public WebFilterCommandBO getData() {
		return data;
	}
}
