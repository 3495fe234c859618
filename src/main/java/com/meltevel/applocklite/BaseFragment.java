package com.meltevel.applocklite;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import com.meltevel.applocklite.util.AppLockPrefs;

/**
 * Base of the fragments MainActivity shows. activity and config are set on attach, before onCreate.
 */
public class BaseFragment extends Fragment
{
	protected Activity activity;
	protected AppLockPrefs config;
	// blinks a control the user has not tried yet
	protected Animation highlightAnimation;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = activity;
		config = new AppLockPrefs(activity);
		highlightAnimation = new AlphaAnimation(1.0f, 0.3f);
		highlightAnimation.setDuration(500);
		highlightAnimation.setRepeatMode(Animation.REVERSE);
		highlightAnimation.setRepeatCount(5);
	}

	protected void switchFragment(Class fragmentClass)
	{
		((MainActivity) activity).switchFragment(fragmentClass);
	}

	// the soft keyboard of the search field goes away before a row or dialog takes over
	protected void beforeUserAction()
	{
		View focus = activity.getCurrentFocus();
		if (focus != null)
		{
			((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
}
