/*
 * FrameLayout window that hosts one UZWebView and implements its WindowHandler callbacks. The web
 * view is built with this window as its handler, added as the first child, and then initialised,
 * so child views are layered above it. The window holds at most one progress dialog at a time,
 * hidden when a page finishes, when a child notifies, or when showProgress replaces it. The
 * activity reads the back-key flag, and each page start clears it.
 */
package com.uzmap.pkg.uzcore;

import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.uzmap.pkg.uzcore.uzmodule.PageParam;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A window: one UZWebView, with the child views placed over its page.
 */
public class WindowView extends FrameLayout implements WindowHandler {

	private final String name;
	private final PageParam pageParam;
	private final UZWidgetInfo widgetInfo;
	private final UZWebView webView;
	private ProgressDialog progressDialog;
	private boolean listenKeyBack;

	public WindowView(UZAppActivity activity, int type, String name, PageParam pageParam, UZWidgetInfo widgetInfo) {
		super(activity);
		this.name = name;
		this.pageParam = pageParam;
		this.widgetInfo = widgetInfo;
		this.webView = new UZWebView(type, activity, this);
		addView(webView);
		webView.initWebView();
	}

	public UZWebView getWebView() {
		return webView;
	}

	public void showProgress(int progress, String title, String text, boolean modal) {
		// Dismisses any current dialog first, so only one is ever held.
		hideProgress();
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setTitle(title);
		progressDialog.setMessage(text);
		// A negative progress such as -1 shows an indeterminate spinner, and a modal dialog cannot
		// be cancelled by the user.
		progressDialog.setIndeterminate(progress < 0);
		progressDialog.setProgress(progress);
		progressDialog.setCancelable(!modal);
		progressDialog.show();
	}

	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void onPageStarted(UZWebView webView, String url) {
		// The page's listeners were just dropped, the back key's among them.
		setListenKeyBack(false);
	}

	public void onPageFinished(UZWebView webView, String url) {
		webView.setLoading(false);
		hideProgress();
	}

	public void setListenKeyBack(boolean listen) {
		this.listenKeyBack = listen;
	}

	public boolean isListenKeyBack() {
		return listenKeyBack;
	}

	public void addChildView(View child, ViewGroup.LayoutParams params, String fixedOn) {
		addView(child, params);
	}

	public void removeChildView(View child) {
		removeView(child);
	}

	public String getWindowName() {
		return name;
	}

	public PageParam getPageParam() {
		return pageParam;
	}

	public UZWidgetInfo getWidgetInfo() {
		return widgetInfo;
	}

	/**
	 * Answers the child's call with this window's name and page parameters, for example
	 * {"name":"root","pageParam":{}}, and passes delete true so the context answers only once.
	 */
	public void callFromChild(UZModuleContext args) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("name", name);
			ret.put("pageParam", pageParam.value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		args.success(ret, true);
	}

	public void notifyFromChild() {
		hideProgress();
	}
}
