/*
 * WebView base class that installs a LegacyController as its WebViewClient and holds a
 * DownloadHandler. It also declares a destroyed flag that subclasses keep.
 */
package com.uzmap.pkg.uzcore.external.layout;

import android.content.Context;
import android.webkit.WebView;

import com.uzmap.pkg.uzcore.DownloadHandler;
import com.uzmap.pkg.uzcore.LegacyController;

public class WebViewBase extends WebView {

	protected boolean destroyed;

	private DownloadHandler downloadHandler;

	public WebViewBase(Context context) {
		super(context);
	}

	public void setPageController(LegacyController controller) {
		setWebViewClient(controller);
	}

	public void setDownloadHandler(DownloadHandler handler) {
		this.downloadHandler = handler;
	}
}
