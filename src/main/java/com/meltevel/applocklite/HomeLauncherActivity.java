/*
 * Routes a launch based on the static AppLockService.lockFlag. When the flag is clear, onStart
 * closes any open lock activity and shows the plain password screen in the current lock mode. When
 * it is set, the user is sent to the home screen. Either way the activity finishes at once. The
 * static helpers set the flag, and clear it only when lockHomeScreenWhenBoot is false.
 */
package com.meltevel.applocklite;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.meltevel.applocklite.service.AppLockService;
import com.meltevel.applocklite.util.AppLockPrefs;
import com.meltevel.applocklite.util.AppUtils;

public class HomeLauncherActivity extends Activity
{
    private static AppLockPrefs prefs;	

	
	public static void clearServiceFlag()
	{
		// While lockHomeScreenWhenBoot is true, the flag is left as it is.
		if (!AppLockService.lockHomeScreenWhenBoot)
		{
			AppLockService.lockFlag = false;
		}
	}
	
	public static void setServiceFlag()
	{
		AppLockService.lockFlag = true;
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 			
		prefs = new AppLockPrefs(this);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{   
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// A clear flag means the password screen must be shown; a set flag skips it.
		if (!AppLockService.lockFlag)
		{			
			BaseActivity.finishLockActivity();
			
			// show password screen to user
			AppUtils.startPasswordScreenPlain(this, "", BaseActivity.lockMode);
			finish();
		}
		else
		{
	        // exit to home launcher
			AppUtils.returnToHome(this);
			finish();
			
		}
	}
}
