/*
 * Registers itself for accelerometer readings at UI rate as soon as it is built, and stays
 * registered until close is called. Each reading is turned into its magnitude in g and drives a
 * two-state machine. A reading above the threshold refreshes lastShake and reports a start only on
 * the first such reading. A later quiet reading reports the stop if more than gap milliseconds
 * have passed since lastShake.
 */
package com.belretia.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Listens to the accelerometer. A reading whose force (in g) passes the threshold starts a shake;
 * once no such reading has come for gap milliseconds, the shake stops.
 */
public class Shaker implements SensorEventListener {

	public interface Callback {
		void shakingStarted();

		void shakingStopped();
	}

	private final SensorManager sensorManager;
	private final float threshold;
	private final long gap;
	private final Callback callback;
	private long lastShake = 0;
	private boolean shaking = false;

	public Shaker(Context context, float threshold, long gap, Callback callback) {
		this.threshold = threshold;
		this.gap = gap;
		this.callback = callback;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	public void close() {
		sensorManager.unregisterListener(this);
	}

	public void onSensorChanged(SensorEvent event) {
		// Dividing by earth gravity makes a device at rest read about 1 g, so a threshold at or
		// below 1 would treat rest as shaking; a reading of (0, 2g, 0) has magnitude 2.
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		long now = SystemClock.uptimeMillis();

		if (Math.sqrt(x * x + y * y + z * z) > threshold) {
			lastShake = now;
			if (!shaking) {
				shaking = true;
				callback.shakingStarted();
			}
		} else if (shaking && now - lastShake > gap) {
			shaking = false;
			callback.shakingStopped();
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
