package com.meltevel.applocklite;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.meltevel.applocklite.util.AppLockPrefs;
import com.meltevel.applocklite.util.AppUtils;
import com.meltevel.applocklite.util.StringUtils;

/**
 * Base of the lock screens. The extras are those AppUtils.launchPasswordActivity puts: the locked
 * package_name (empty or this app's own package for the app itself) and the action, which says
 * what the lock guards when it is not an app.
 */
public class BaseActivity extends Activity
{
	// values of the "action" extra
	public static String usbAction = "usb";
	public static String installAction = "install";
	public static String uninstallAction = "uninstall";
	// the lock screen shown from the settings: an unlock only closes it
	public static String appLockAction = "applock";
	// the home screen lock (HomeLauncherActivity)
	public static String lockMode = "home";

	// the wallpaper behind the lock screens, loaded once; cleared when a new one is chosen
	public static Bitmap portraitBackground = null;
	public static Bitmap landscapeBackground = null;

	private static BaseActivity current = null;

	protected AppLockPrefs prefs;
	protected String packageName;
	protected String action;
	private int failedCount = 0;

	public static void finishLockActivity()
	{
		if (current != null)
		{
			current.finish();
			current = null;
		}
	}

	public static boolean isLockScreenShowing()
	{
		return current != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finishLockActivity();
		current = this;
		prefs = new AppLockPrefs(this);
		packageName = StringUtils.nullToEmpty(getIntent().getStringExtra("package_name"));
		action = StringUtils.nullToEmpty(getIntent().getStringExtra("action"));

		if (getIntent().getBooleanExtra("keep_screen_on", false))
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		applyBackground();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (current == this)
		{
			current = null;
		}
	}

	// back leaves the locked app for the home screen
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			AppUtils.goHomeLauncher(this);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void applyBackground()
	{
		try
		{
			boolean landscape = AppUtils.isLandscape(this);
			if (landscape && landscapeBackground == null)
			{
				landscapeBackground = AppUtils.getWallpaperBitmap(this, Configuration.ORIENTATION_LANDSCAPE);
			}
			else if (!landscape && portraitBackground == null)
			{
				portraitBackground = AppUtils.getWallpaperBitmap(this, Configuration.ORIENTATION_PORTRAIT);
			}
			Bitmap background = landscape ? landscapeBackground : portraitBackground;
			if (background != null)
			{
				getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), background));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The unlock succeeded: go on to what was locked.
	 */
	protected void finishWithAction()
	{
		prefs.resetFailedAttempts();
		if (lockMode.equals(action))
		{
			HomeLauncherActivity.setServiceFlag();
			AppUtils.startOwnHomeActivity(this);
		}
		else if (!"".equals(action))
		{
			// usb, install, uninstall and the settings' preview: the screen below goes on
		}
		else if ("".equals(packageName) || getPackageName().equals(packageName))
		{
			AppUtils.openMainActivity(this);
		}
		else
		{
			// the app stays unlocked until the screen goes off or the delay runs out
			prefs.setLastUnlockPkg(packageName);
			prefs.setLastUnlockTime(System.currentTimeMillis());
		}
		finish();
	}

	/**
	 * A refused attempt: it is counted, and the lock alert and the photo follow when they are on.
	 */
	protected void onUnlockAttempt(String type, String label)
	{
		failedCount++;
		prefs.incrementFailedAttempts();
		String message = getString(R.string.msg_password_wrong);
		String question = prefs.getQuestion(this);
		// from the third refusal in a row on, the hint question set in the settings
		if (prefs.hasMinFailedAttempts3() && !question.equals(getString(R.string.pref_password_find_hint_dialog_summary)))
		{
			message += "\n" + getString(R.string.msg_hint_question) + ": " + question;
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		if (prefs.isUseVibra())
		{
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(300);
		}
		// the alert names the home screen lock "HSL"
		AppUtils.notifyLockEvent(this, label, "" + failedCount, lockMode.equals(action) ? "HSL" : packageName);
		AppUtils.captureFrontBackPhotos(this, packageName, type, "" + failedCount);
	}
}
