package com.meltevel.applocklite.util;

import android.content.Context;

import java.util.List;

/**
 * The packages the lock service watches: the lockable ones (apps with a launcher entry) and the
 * excluded ones (home screens), read once and again after a package is added or removed.
 */
public class PackageLists {
	private static PackageLists instance;
	private final List<String> lockablePackages;
	private final List<String> excludedPackages;

	private PackageLists(Context context) {
		lockablePackages = AppUtils.getLauncherPackages(context);
		excludedPackages = AppUtils.getHomeLauncherPackages(context);
	}

	public static synchronized PackageLists getInstance(Context context) {
		if (instance == null) {
			instance = new PackageLists(context.getApplicationContext());
		}
		return instance;
	}

	// the lists are read again on the next getInstance
	static synchronized void reset() {
		instance = null;
	}

	public List<String> getLockablePackages() {
		return lockablePackages;
	}

	public List<String> getExcludedPackages() {
		return excludedPackages;
	}
}
