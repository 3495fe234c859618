package com.meltevel.applocklite.util;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the licence server of PayPal purchases, which cannot be reached from this build:
 * every check is refused, and the refusal goes to the app's own callback.
 */
public class PaypalLicenseChecker {

	public static void check(Context context, Handler handler) {
		new LicenseCheckCallback(context, handler).dontAllow(GoogleLicenseChecker.NOT_LICENSED);
	}
}
