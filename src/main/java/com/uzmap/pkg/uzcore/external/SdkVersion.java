/*
 * Holds the running device's API level as one constant for version checks.
 */
package com.uzmap.pkg.uzcore.external;

import android.os.Build;

public class SdkVersion {

	public static final int SDK_INT = Build.VERSION.SDK_INT;
}
