/*
 * Listens to the accelerometer and calls the ShakeListener when the total acceleration exceeds 2
 * g, then ignores shakes for 1000 ms. init must run before start, because the sensor manager comes
 * from the static application context. A listener must be set before events arrive.
 */
package com.uzmap.pkg.uzcore.external.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Reports a shake, an acceleration over 2 g, at most once a second.
 */
public class ShakeDetector implements SensorEventListener {

	private static Context context;

	private ShakeListener listener;
	private long nextShakeTime;

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public void setShakeListener(ShakeListener listener) {
		this.listener = listener;
	}

	private SensorManager getSensorManager() {
		return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void start() {
		SensorManager manager = getSensorManager();
		manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	public void stop() {
		getSensorManager().unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// For example, (30,0,0) is about 3.06 g and fires, while (9,9,9) is about 1.59 g and does
		// not.
		double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		long now = SystemClock.uptimeMillis();
		if (g > 2 && now >= nextShakeTime) {
			// nextShakeTime starts at 0, so the first strong reading always fires.
			nextShakeTime = now + 1000;
			listener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
