package com.meltevel.applocklite.util;

import android.content.ContentResolver;
import android.content.Context;

/**
 * Stand-in for the store's licence server, which cannot be reached from this build: every check
 * is refused, and the refusal goes to the app's own callback.
 */
public class GoogleLicenseChecker {
	public static final int NOT_LICENSED = 0x0231;

	public void check(ContentResolver resolver, Context context, String packageName, LicenseCheckCallback callback) {
		callback.dontAllow(NOT_LICENSED);
	}
}
