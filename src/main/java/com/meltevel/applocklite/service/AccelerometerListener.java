package com.meltevel.applocklite.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.View;
import android.view.WindowManager;

import com.meltevel.applocklite.ToastActivity;

/**
 * Registered while a rotation-locked screen filter shows (service actions 12 and 13): when the
 * device is turned, the filter window's layout, which holds the fixed orientation, is applied
 * again.
 */
public class AccelerometerListener implements SensorEventListener {
	private final Context context;
	private boolean landscape = false;

	public AccelerometerListener(Context context) {
		this.context = context;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// held sideways when gravity pulls more along x than along y
		boolean turned = Math.abs(event.values[0]) > Math.abs(event.values[1]);
		if (turned == landscape) {
			return;
		}
		landscape = turned;
		View view = ToastActivity.toastView;
		if (view != null && view.getParent() != null) {
			WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			windowManager.updateViewLayout(view, view.getLayoutParams());
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
