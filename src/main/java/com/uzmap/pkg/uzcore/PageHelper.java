/*
 * Applies page settings to one UZWebView: init turns on JavaScript, and the bounce switch maps to
 * always overscrolling or never overscrolling.
 */
package com.uzmap.pkg.uzcore;

import android.view.View;

public class PageHelper {

	private final UZWebView webView;

	public PageHelper(UZWebView webView) {
		this.webView = webView;
	}

	public void init() {
		webView.getSettings().setJavaScriptEnabled(true);
	}

	public void setBounceEnabled(boolean enabled) {
		webView.setOverScrollMode(enabled ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
	}
}
