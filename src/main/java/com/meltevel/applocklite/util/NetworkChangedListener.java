package com.meltevel.applocklite.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltevel.applocklite.service.AppLockService;

/**
 * Network changes, relayed by AppLockService. Drives the Wi-Fi based lock: connecting to an access
 * point of the unlock list turns locking off, one of the lock list turns it on, and leaving an
 * unlocking access point turns it back on.
 */
public class NetworkChangedListener extends BroadcastReceiver {
	private static String unlockedBySsid = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		checkNetworkState(context);
	}

	public static void checkNetworkState(Context context) {
		AppLockPrefs prefs = new AppLockPrefs(context);
		if (!DeviceToggles.isWifiConnected(context)) {
			AppUtils.sendWifiDisconnectedBroadcast(context);
			if (AppLockService.disabledByWifi && unlockedBySsid != null) {
				AppUtils.disconnectWifiAction(context, unlockedBySsid);
				unlockedBySsid = null;
			}
			return;
		}
		String ssid = DeviceToggles.getConnectedWifiName(context);
		AppUtils.sendWifiConnectedBroadcast(context, ssid);
		if (prefs.isWifiBaseUnlockEnabled() && isListed(prefs.getWifiBaseUnlockAps(), ssid)) {
			if (!AppLockService.disabledByWifi) {
				unlockedBySsid = ssid;
				AppUtils.disableLockStateAndNotify(context);
			}
		} else if (prefs.isWifiBaseLockEnabled() && isListed(prefs.getWifiBaseLockAps(), ssid)) {
			AppUtils.disconnectWifiAction(context, null);
		}
	}

	// aps holds comma-separated access point names
	private static boolean isListed(String aps, String ssid) {
		for (String ap : aps.split(",")) {
			if (ap.equals(ssid) && !"".equals(ssid)) {
				return true;
			}
		}
		return false;
	}
}
