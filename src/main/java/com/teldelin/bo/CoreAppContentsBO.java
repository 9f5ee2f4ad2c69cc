/*
 * Serializable holder for a command's numeric identifier, type code and JSON payload.
 */
package com.teldelin.bo;

import java.io.Serializable;

import org.json.JSONObject;

public class CoreAppContentsBO implements Serializable {
	private long commandID;
	private int commandType;
	private JSONObject data;
}
