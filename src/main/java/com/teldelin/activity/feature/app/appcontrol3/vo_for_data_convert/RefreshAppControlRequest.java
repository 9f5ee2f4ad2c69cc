package com.teldelin.activity.feature.app.appcontrol3.vo_for_data_convert;

/** The body of /rest/parent/appcontrol (code "180"), written with Gson. */
public class RefreshAppControlRequest {
	private String code;
	private boolean autoConvertData;
	private String phoneId;
	private String userID;
	private Long parentPhoneId;
	private String phoneNumber;

	public void setCode(String code) {
		this.code = code;
	}

	public void setAutoConvertData(boolean autoConvertData) {
		this.autoConvertData = autoConvertData;
	}

	public void setPhoneId(String phoneId) {
		this.phoneId = phoneId;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setParentPhoneId(Long parentPhoneId) {
		this.parentPhoneId = parentPhoneId;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
