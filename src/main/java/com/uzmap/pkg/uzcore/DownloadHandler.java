/*
 * Turns a page's download into a DownloadManager request that saves under the app's external
 * Downloads folder and shows a notification on completion. attachActivity must run before
 * download, because download enqueues on the manager it fetches.
 */
package com.uzmap.pkg.uzcore;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

/**
 * Downloads what a page links to through the DownloadManager.
 */
public class DownloadHandler {

	private DownloadManager manager;

	public void attachActivity(UZAppActivity activity) {
		this.manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	public void download(Context context, String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.addRequestHeader("User-Agent", userAgent);
		request.setMimeType(mimetype);
		// The file name is guessed from the URL, Content-Disposition and MIME type; for example, a
		// URL ending in /a.pdf with no disposition gives a.pdf.
		request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		manager.enqueue(request);
	}
}
