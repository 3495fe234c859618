package com.meltevel.applocklite;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.meltevel.applocklite.util.AppLockPrefs;
import com.meltevel.applocklite.util.AppUtils;

/**
 * The main window, opened after the app's own lock screen: the lock list first, the settings and
 * the info screen in its place, back returning to the list.
 */
public class MainActivity extends Activity
{
	public static boolean reviewPending;
	public static boolean shareInProgress;
	public static boolean buyFlowActive;

	private static MainActivity current = null;
	private AppLockPrefs prefs;

	// the home key: the main window closes, so the app asks for its password again
	public static void onSystemDialogsClosed()
	{
		if (current != null)
		{
			current.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prefs = new AppLockPrefs(this);
		setTheme(prefs.getThemeId() == 2 ? R.style.AppTheme_Dark : R.style.AppTheme);
		AppUtils.updateLocaleIfNeeded(this);
		setContentView(R.layout.main);
		current = this;
		prefs.incrementMainRunCount();
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction().add(R.id.fragment_container, new LockMgrFragment()).commit();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// apps opened from this app's screens are trusted only until the user is back
		prefs.setRunFromPassword(false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// the main window is left: the apps opened from its info screen are trusted no longer
		prefs.setRunFromPassword(false);
		if (current == this)
		{
			current = null;
		}
	}

	public void switchFragment(Class fragmentClass)
	{
		findViewById(R.id.btn_info).setVisibility(View.GONE);
		try
		{
			getFragmentManager().beginTransaction().replace(R.id.fragment_container, (Fragment) fragmentClass.newInstance())
					.addToBackStack(null).commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void showInfo(View view)
	{
		switchFragment(InfoActivity.class);
	}

	// the info button belongs to the lock list; back on it, apps opened from the info screen are
	// trusted no longer
	public void onLockListStarted()
	{
		findViewById(R.id.btn_info).setVisibility(View.VISIBLE);
		prefs.setRunFromPassword(false);
		refreshMainState();
	}

	// the lock service runs while the lock is on
	public void refreshMainState()
	{
		if (prefs.isEnabled() && !AppUtils.isLockServiceRunning(this))
		{
			AppUtils.enableServiceState(this, false, false);
		}
	}
}
