package com.meltevel.applocklite.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Package events, relayed by AppLockService with the extras action_origin and package_name. The
 * lockable and excluded package lists are read again after each.
 */
public class PackageReceiver extends BroadcastReceiver {
	// set for a few seconds after an install or removal; the monitor then waits before resetting
	public static boolean packageEventPending = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		packageEventPending = true;
		PackageLists.reset();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				packageEventPending = false;
			}
		}, 3000);
	}
}
