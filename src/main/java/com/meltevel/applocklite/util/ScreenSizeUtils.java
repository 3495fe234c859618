/*
 * Reads the display configuration to sort the screen into a size bucket and to report its density.
 */
package com.meltevel.applocklite.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

public class ScreenSizeUtils {

	// "NORMAL", "NORMAL_360DP" (normal, at least 360dp wide), "LARGE", "XLARGE", or "SMALL"
	public static String getScreenSizeType(Activity activity) {
		Configuration configuration = activity.getResources().getConfiguration();
		// The mask keeps only the size bits of screenLayout. Undefined and small sizes both fall
		// to the default and report "SMALL".
		switch (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				// A normal screen whose smallest width is 360dp or more gets its own bucket, so
				// one of 411dp reports "NORMAL_360DP".
				return configuration.smallestScreenWidthDp >= 360 ? "NORMAL_360DP" : "NORMAL";
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return "LARGE";
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return "XLARGE";
			default:
				return "SMALL";
		}
	}

	// dots per inch, 160 for mdpi
	public static int getDensity(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}
}
