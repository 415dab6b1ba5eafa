/*
 * Callbacks a UZWebView makes on its window. They cover progress dialog control, page start and
 * finish, back-key listening, placing child views over the page, and reading the window's name,
 * page parameters and widget info.
 */
package com.uzmap.pkg.uzcore;

import android.view.View;
import android.view.ViewGroup;

import com.uzmap.pkg.uzcore.uzmodule.PageParam;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

/**
 * The window that holds a UZWebView.
 */
public interface WindowHandler {

	void showProgress(int progress, String title, String text, boolean modal);

	void hideProgress();

	void onPageStarted(UZWebView webView, String url);

	void onPageFinished(UZWebView webView, String url);

	void setListenKeyBack(boolean listen);

	void addChildView(View child, ViewGroup.LayoutParams params, String fixedOn);

	void removeChildView(View child);

	String getWindowName();

	PageParam getPageParam();

	UZWidgetInfo getWidgetInfo();
}
