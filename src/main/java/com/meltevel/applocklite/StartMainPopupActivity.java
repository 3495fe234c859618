package com.meltevel.applocklite;

import android.app.Activity;
import android.os.Bundle;

import com.meltevel.applocklite.util.AppUtils;

/**
 * The app's start and the target of its notification: the lock screen of the password type in
 * use, for the app itself; the right password opens MainActivity.
 */
public class StartMainPopupActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppUtils.startPasswordScreen(this, getPackageName(), "");
		finish();
	}
}
