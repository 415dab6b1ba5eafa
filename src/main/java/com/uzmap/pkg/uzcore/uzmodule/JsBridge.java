/*
 * Exposes itself to the page as the uzmap JavaScript object, so the page can add and remove event
 * listeners on the attached UZWebView. attach must run before any call reaches it.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.webkit.JavascriptInterface;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.UZWebView.WebEvent;
import com.uzmap.pkg.uzcore.uzmodule.event.EventListener;

/**
 * The page's uzmap object.
 */
public class JsBridge {

	private UZWebView view;

	public void attach(UZWebView view, boolean isRes, String domain) {
		this.view = view;
		view.addJavascriptInterface(this, "uzmap");
	}

	public void detach(UZWebView view) {
		view.removeJavascriptInterface("uzmap");
	}

	@JavascriptInterface
	public void addEventListener(final String name, final String callback) {
		// JavaScript interface calls arrive off the UI thread, so the registration is posted to
		// the view.
		view.post(new Runnable() {
			@Override
			public void run() {
				view.registerEvent(new EventListener(view, name, callback));
			}
		});
	}

	@JavascriptInterface
	public void removeEventListener(final String name) {
		view.post(new Runnable() {
			@Override
			public void run() {
				// A throwaway listener maps the name to its WebEvent, and an unknown name maps to
				// empty.
				view.unregisterEvent(new EventListener(view, name, null).event);
			}
		});
	}

	/**
	 * Stops everything the previous page registered.
	 */
	public void reset() {
		for (WebEvent event : WebEvent.values()) {
			view.unregisterEvent(event);
		}
	}
}
