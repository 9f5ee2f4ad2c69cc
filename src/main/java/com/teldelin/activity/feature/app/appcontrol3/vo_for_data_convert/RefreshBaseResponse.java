package com.teldelin.activity.feature.app.appcontrol3.vo_for_data_convert;

/** The common part of the server's answers: responseCode "0" is success. */
public class RefreshBaseResponse {
	private String responseCode;

	public String getResponseCode() {
		return responseCode;
	}
}
