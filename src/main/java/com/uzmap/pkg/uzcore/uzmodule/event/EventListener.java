package com.uzmap.pkg.uzcore.uzmodule.event;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.UZWebView.WebEvent;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

/**
 * A page's listener for one WebEvent, named as the page names it.
 */
public class EventListener extends UZModuleContext {

	public final WebEvent event;

	public EventListener(UZWebView webView, String name, String callback) {
		super(webView, callback);
		WebEvent named = WebEvent.empty;
		try {
			named = WebEvent.valueOf(name);
		} catch (RuntimeException e) {
			// an unknown or null name stays empty
		}
		this.event = named;
	}

	public boolean isValid() {
		return event != WebEvent.empty;
	}
}
