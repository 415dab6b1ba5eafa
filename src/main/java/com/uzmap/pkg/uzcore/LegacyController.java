/*
 * WebViewClient that casts each WebView to UZWebView and forwards page start and finish to it.
 * Load errors become an error WebEvent that carries the code and the message. The fields filled by
 * attachActivity, setResource and setSmartUpdate are what the subclass reads when it serves
 * updated pages.
 */
package com.uzmap.pkg.uzcore;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.uzmap.pkg.uzcore.UZWebView.WebEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the WebView's page events on to the UZWebView.
 */
public class LegacyController extends WebViewClient {

	UZAppActivity activity;
	boolean res;
	String domain;
	boolean smartUpdate;

	public void attachActivity(UZAppActivity activity) {
		this.activity = activity;
	}

	public void setResource(boolean isRes, String domain) {
		this.res = isRes;
		this.domain = domain;
	}

	public void setSmartUpdate(boolean smartUpdate) {
		this.smartUpdate = smartUpdate;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		UZWebView webView = (UZWebView) view;
		webView.setPageUrl(url);
		webView.onPageStarted(webView, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		UZWebView webView = (UZWebView) view;
		webView.onPageFinished(webView, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// For example, code -2 with description host lookup reaches the page as
		// {"code":-2,"msg":"host lookup"}.
		JSONObject json = new JSONObject();
		try {
			json.put("code", errorCode);
			json.put("msg", description);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((UZWebView) view).fireEvent(WebEvent.error, json, failingUrl);
	}
}
