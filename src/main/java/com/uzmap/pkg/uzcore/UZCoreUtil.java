/*
 * Converts pixels to density-independent pixels, rounding to the nearest whole number; 301 px at
 * density 2 gives 151.
 */
package com.uzmap.pkg.uzcore;

public class UZCoreUtil {

	public static int pixToDip(int px) {
		return Math.round(px / DeviceInfo.getInstance().density);
	}
}
