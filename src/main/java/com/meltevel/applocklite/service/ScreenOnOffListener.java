package com.meltevel.applocklite.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltevel.applocklite.HomeLauncherActivity;

/**
 * Screen on and off, registered by AppLockService. Off: the unlocked apps and the home screen are
 * locked again (service action 7) and the service's alarm slows down; on: the alarm speeds up
 * again (action 8) and the monitor is checked (action 6).
 */
public class ScreenOnOffListener extends BroadcastReceiver {
	public static String screenState = "on";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			screenState = "off";
			HomeLauncherActivity.clearServiceFlag();
			sendAction(context, 7);
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			screenState = "on";
			sendAction(context, 8);
			sendAction(context, 6);
		}
	}

	private void sendAction(Context context, int action) {
		Intent intent = new Intent(context, AppLockService.class);
		intent.putExtra("action", action);
		context.startService(intent);
	}
}
