package com.meltevel.applocklite.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltevel.applocklite.util.AppLockPrefs;
import com.meltevel.applocklite.util.AppUtils;

/**
 * Starts the lock service at boot when auto-start and the lock are on, and, from the service's
 * repeating alarm, starts it again when it has died while the lock is on.
 */
public class ServiceCheckAndStartListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLockPrefs prefs = new AppLockPrefs(context);
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			if (prefs.isAutoStart() && prefs.isEnabled()) {
				AppUtils.enableServiceState(context, false, false);
			}
		} else if (!prefs.isStopAlarm() && prefs.isEnabled() && !AppUtils.isLockServiceRunning(context)) {
			AppUtils.enableServiceState(context, false, false);
		}
	}
}
