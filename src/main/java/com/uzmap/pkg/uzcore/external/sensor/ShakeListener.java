/*
 * Callback that ShakeDetector invokes for each shake it reports.
 */
package com.uzmap.pkg.uzcore.external.sensor;

public interface ShakeListener {

	void onShake();
}
