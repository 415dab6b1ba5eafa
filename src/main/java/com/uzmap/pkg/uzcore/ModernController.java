/*
 * Intercepts requests under the widget domain when both the resource flag and the smart-update
 * flag are set. It answers them from the same relative path under the app's files/widget/ folder.
 */
package com.uzmap.pkg.uzcore;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * From API 11: serves a page's updated copy under files/widget/ in place of the packed one.
 */
public class ModernController extends LegacyController {

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		if (!res || !smartUpdate || !url.startsWith(domain)) {
			return null;
		}
		File file = new File(activity.getFilesDir(), "widget/" + url.substring(domain.length()));
		try {
			return new WebResourceResponse(URLConnection.guessContentTypeFromName(file.getName()), null, new FileInputStream(file));
		} catch (FileNotFoundException e) {
			// When there is no updated copy, returning null lets the WebView load the packed
			// asset.
			return null;
		}
	}
}
