package com.teldelin.bo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The app groups as stored in monitor/appControlGroupListBOString. The list's JSON name is the one the
 * server's app control answer uses, so that answer maps onto this class directly.
 */
public class AppControlGroupListBO {
	@SerializedName("allAppControlGroups")
	private List<AppControlGroupBO> appControlGroupBOList;

	public List<AppControlGroupBO> getAppControlGroupBOList() {
		return appControlGroupBOList;
	}

	public void setAppControlGroupBOList(List<AppControlGroupBO> appControlGroupBOList) {
		this.appControlGroupBOList = appControlGroupBOList;
	}
}
