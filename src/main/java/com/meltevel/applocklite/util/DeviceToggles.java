/*
 * Reads whether the lockable features are on, supported or connected, straight from the system
 * services on each call, with nothing cached. DeviceFeaturesStateListener turns these readings
 * into its 1 (on) and 2 (off) states.
 */
package com.meltevel.applocklite.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * States of the device features that can be locked.
 */
public class DeviceToggles {

	/**
	 * Returns a boxed Boolean; DeviceFeaturesStateListener unboxes it inside a try block and skips
	 * mobile data when the read throws.
	 */
	public static Boolean isMobileDataEnabled(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.isDataEnabled();
	}

	public static boolean isWifiEnabled(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A missing WifiManager counts as Wi-Fi off rather than failing.
		return wifiManager != null && wifiManager.isWifiEnabled();
	}

	public static boolean isWifiSupported(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
	}

	public static boolean isBluetoothSupported(Context context) {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// There is no Wi-Fi network info, or it is not connected: both give false.
		return info != null && info.isConnected();
	}

	// the SSID of the connected access point without its quotes, or ""
	public static String getConnectedWifiName(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null || wifiManager.getConnectionInfo() == null || wifiManager.getConnectionInfo().getSSID() == null) {
			return "";
		}
		String ssid = wifiManager.getConnectionInfo().getSSID();
		// The length check keeps a lone quote, which both starts and ends with a quote, from
		// reaching substring(1, 0). For example "\"Home\"" becomes "Home", while an unquoted name
		// is returned unchanged.
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}
}
