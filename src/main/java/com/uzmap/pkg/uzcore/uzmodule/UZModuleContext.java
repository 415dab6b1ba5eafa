package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;

/**
 * The answer to a page's call: runs the page's callback function with the result.
 */
public class UZModuleContext {

	private final UZWebView webView;
	private final String callback;
	private boolean deleted;

	public UZModuleContext(UZWebView webView, String callback) {
		this.webView = webView;
		this.callback = callback;
	}

	public void success(JSONObject ret, boolean delete) {
		success(ret.toString(), true, delete);
	}

	/**
	 * After a success with delete true, later ones do nothing.
	 */
	public void success(String ret, boolean isJson, boolean delete) {
		if (deleted) {
			return;
		}
		this.deleted = delete;
		webView.evaluateScript(callback + "(" + (isJson ? ret : JSONObject.quote(ret)) + ");");
	}
}
