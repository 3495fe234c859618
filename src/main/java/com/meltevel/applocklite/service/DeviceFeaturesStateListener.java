package com.meltevel.applocklite.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.meltevel.applocklite.BaseActivity;
import com.meltevel.applocklite.util.AppLockPrefs;
import com.meltevel.applocklite.util.AppUtils;
import com.meltevel.applocklite.util.DeviceToggles;

/**
 * From the service's alarm every few seconds: when a locked device feature (mobile data, Wi-Fi,
 * Bluetooth, sync) has been switched since the last look, the password is asked for. The states
 * are kept in AppLockService's fields as refreshSystemStates keeps them; a state not read yet (-1)
 * is only recorded.
 */
public class DeviceFeaturesStateListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLockPrefs prefs = new AppLockPrefs(context);
		if (!AppLockService.lockActive) {
			return;
		}
		boolean changed = false;
		int state;
		if (prefs.isLockMobileData()) {
			try {
				state = DeviceToggles.isMobileDataEnabled(context).booleanValue() ? 1 : 2;
				changed |= AppLockService.mobileDataState != -1 && AppLockService.mobileDataState != state;
				AppLockService.mobileDataState = state;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (prefs.isLockWifi()) {
			state = DeviceToggles.isWifiEnabled(context) ? 1 : 2;
			changed |= AppLockService.wifiState != -1 && AppLockService.wifiState != state;
			AppLockService.wifiState = state;
		}
		if (prefs.isLockBluetooth() && BluetoothAdapter.getDefaultAdapter() != null) {
			state = BluetoothAdapter.getDefaultAdapter().isEnabled() ? 1 : 2;
			changed |= AppLockService.bluetoothState != -1 && AppLockService.bluetoothState != state;
			AppLockService.bluetoothState = state;
		}
		if (prefs.isLockSyncData()) {
			state = ContentResolver.getMasterSyncAutomatically() ? 1 : 2;
			changed |= AppLockService.syncState != -1 && AppLockService.syncState != state;
			AppLockService.syncState = state;
		}
		if (changed) {
			AppUtils.startPasswordScreen(context, "", BaseActivity.appLockAction);
		}
	}
}
