package com.uzmap.pkg.uzkit.data;

/**
 * The app's widget: its pages are packed in the assets under widget/.
 */
public class UZWidgetInfo {

	public boolean res = true;
	public boolean smartUpdate = true;

	public String getDomain() {
		return "file:///android_asset/widget/";
	}
}
