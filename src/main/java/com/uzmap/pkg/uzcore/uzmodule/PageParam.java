package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * The parameters a window's page was opened with.
 */
public class PageParam {

	public final JSONObject value;

	public PageParam(JSONObject value) {
		this.value = value == null ? new JSONObject() : value;
	}
}
