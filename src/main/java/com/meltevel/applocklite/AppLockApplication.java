package com.meltevel.applocklite;

import android.app.Application;
import android.os.Build;
import android.preference.PreferenceManager;

public class AppLockApplication extends Application
{
	// the lock service reads the app in front from usage events (API 22 and later)
	public static boolean usageStatsEnabled = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		usageStatsEnabled = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP;
		// the settings' defaults hold before the settings screen is first opened
		PreferenceManager.setDefaultValues(this, R.xml.setting, false);
	}
}
