package com.teldelin.activity.feature.app.appcontrol3.vo_for_data_convert;

import java.util.List;

/** The answer of /rest/parent/appcontrol: the phone's app groups and which app is in which group. */
public class RefreshAppControlResponse extends RefreshBaseResponse {
	private List<AppControlAppGroup> allAppControlGroups;
	private Data data;

	public List<AppControlAppGroup> getAllAppControlGroups() {
		return allAppControlGroups;
	}

	public Data getData() {
		return data;
	}

	public static class Data {
		private List<KidsApplication> appInventories;

		public List<KidsApplication> getAppInventories() {
			return appInventories;
		}
	}
}
