package com.teldelin.activity.feature.app.appcontrol3.vo_for_data_convert;

/** An app of the server's inventory: its label and the id of the group it was put in. */
public class KidsApplication {
	private String label;
	private String controlGroupId;

	public String getLabel() {
		return label;
	}

	public String getControlGroupId() {
		return controlGroupId;
	}
}
