/*
 * Lazily creates one shared DeviceInfo that holds the screen density, read once from system
 * resources when first requested.
 */
package com.uzmap.pkg.uzcore;

import android.content.res.Resources;

public class DeviceInfo {

	private static DeviceInfo instance;

	public final float density = Resources.getSystem().getDisplayMetrics().density;

	public static synchronized DeviceInfo getInstance() {
		if (instance == null) {
			instance = new DeviceInfo();
		}
		return instance;
	}
}
