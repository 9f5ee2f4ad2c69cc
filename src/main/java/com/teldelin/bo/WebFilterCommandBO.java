package com.teldelin.bo;

import java.util.List;

/**
 * The web filter's settings as the server sends them and as the device records its own changes:
 * one category list per age range (category0 up to five years ... category4 eighteen and over) and
 * the browsers, as comma lists of packages and activities, that are left alone or also blocked.
 */
public class WebFilterCommandBO {
	private List<WebFilterCommandCategoryBO> category0;
	private List<WebFilterCommandCategoryBO> category1;
	private List<WebFilterCommandCategoryBO> category2;
	private List<WebFilterCommandCategoryBO> category3;
	private List<WebFilterCommandCategoryBO> category4;
	private String excludedBrowserPackages;
	private String excludedBrowserActivities;
	private String includedBrowserPackages;
	private String includedBrowserActivities;

	public List<WebFilterCommandCategoryBO> getCategory0() {
		return category0;
	}

	public void setCategory0(List<WebFilterCommandCategoryBO> category0) {
		this.category0 = category0;
	}

	public List<WebFilterCommandCategoryBO> getCategory1() {
		return category1;
	}

	public void setCategory1(List<WebFilterCommandCategoryBO> category1) {
		this.category1 = category1;
	}

	public List<WebFilterCommandCategoryBO> getCategory2() {
		return category2;
	}

	public void setCategory2(List<WebFilterCommandCategoryBO> category2) {
		this.category2 = category2;
	}

	public List<WebFilterCommandCategoryBO> getCategory3() {
		return category3;
	}

	public void setCategory3(List<WebFilterCommandCategoryBO> category3) {
		this.category3 = category3;
	}

	public List<WebFilterCommandCategoryBO> getCategory4() {
		return category4;
	}

	public void setCategory4(List<WebFilterCommandCategoryBO> category4) {
		this.category4 = category4;
	}

	public String getExcludedBrowserPackages() {
		return excludedBrowserPackages;
	}

	public String getExcludedBrowserActivities() {
		return excludedBrowserActivities;
	}

	public String getIncludedBrowserPackages() {
		return includedBrowserPackages;
	}

	public String getIncludedBrowserActivities() {
		return includedBrowserActivities;
	}
}
