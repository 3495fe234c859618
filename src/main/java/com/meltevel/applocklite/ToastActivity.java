package com.meltevel.applocklite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.meltevel.applocklite.service.AppLockService;
import com.meltevel.applocklite.util.AppLockPrefs;
import com.meltevel.applocklite.util.AppUtils;

/**
 * Puts the screen filter over the app in front: a window that does not take touches, dimmed to
 * the filter level (100 leaves the screen as it is), keeping the screen on and the orientation
 * fixed when asked. AppUtils.removeToastView takes it away.
 */
public class ToastActivity extends Activity
{
	public static View toastView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String packageName = intent.getStringExtra("currentPkgName");
		int filterLevel = intent.getIntExtra("filterLevel", 100);
		AppLockPrefs prefs = new AppLockPrefs(this);
		// the settings' screen filter strength: a level above it gets no filter
		if (filterLevel > prefs.getScreenFilterStrength())
		{
			filterLevel = 100;
		}
		boolean keepScreenOn = intent.getBooleanExtra("keep_screen_on", false);
		boolean rotationLock = intent.getBooleanExtra("rotation_lock", false);

		AppUtils.removeToastView(this);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
				Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| (keepScreenOn ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0),
				PixelFormat.TRANSLUCENT);
		if (rotationLock)
		{
			params.screenOrientation = AppUtils.isLandscape(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		View view = new View(getApplicationContext());
		view.setBackgroundColor(Color.argb((100 - Math.max(0, Math.min(100, filterLevel))) * 255 / 100, 0, 0, 0));
		((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
		toastView = view;

		// the service stops applying the filter to this app until it is left
		prefs.setLastUnlockPkgForScreenFilter(packageName);
		if (rotationLock)
		{
			Intent serviceIntent = new Intent(this, AppLockService.class);
			serviceIntent.putExtra("action", 12);
			startService(serviceIntent);
		}
		finish();
	}
}
