package com.meltevel.applocklite.util;

import android.os.Environment;

import com.meltevel.applocklite.R;

/**
 * Fixed settings of this build and a few values shared at run time.
 */
public class AppConstants {
	public static final boolean debugMode = false;
	// the info screen offers the full version
	public static final boolean buyAppEnabled = true;
	public static final boolean familyAppEnabled = true;
	// statistics pings and the ad and update configuration fetches are off in this build
	public static final boolean networkCheckEnabled = false;

	public static final String mccUrl = "https://service.vendor.example/service/mcc.jsp";
	public static final String updateUrl = "https://service.vendor.example/service/update.jsp";

	// backups of the lock lists live in dataRoot + "/data/PL", beside the gesture file
	public static final String dataRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String gestureFile = dataRoot + "/data/PL/gestures";
	// photos taken on refused attempts
	public static final String noMediaDir = dataRoot + "/data/PL/.photos";

	// notification icons: the lock on, the lock off, locking paused
	public static final int[] notiIconResources = { R.drawable.ic_lock1_small };
	public static final int[] notiIconResourceP = { R.drawable.ic_lock1_small };
	public static final int[] notiIconResourceQ = { R.drawable.ic_lock1_small };

	// rows of the time-based lock dialog, in Calendar.DAY_OF_WEEK order
	public static final int[] timeBaseLabelIds = { R.string.col_sunday, R.string.col_monday, R.string.col_tuesday,
			R.string.col_wednesday, R.string.col_thursday, R.string.col_friday, R.string.col_saturday };

	public static int screenWidth = -1;
	public static int screenHeight = -1;

	public static boolean volumeMuted = false;
	public static int savedSystemVolume = -1;
	public static int savedMusicVolume = -1;
}
