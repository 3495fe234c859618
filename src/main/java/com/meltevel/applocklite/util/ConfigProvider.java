package com.meltevel.applocklite.util;

import android.app.Activity;

/**
 * Gate before the user changes the lock lists: while the service configuration requires a newer
 * version, the update notice is shown instead.
 */
public class ConfigProvider {

	public static boolean checkAccess(Activity activity) {
		if (new AppLockPrefs(activity).isUpdateRequired(activity)) {
			AppUtils.createNoticeDialog(activity).show();
			return false;
		}
		return true;
	}
}
