package com.meltevel.applocklite.db;

import android.content.Context;

/**
 * Apps whose lock screen starts with the fake fingerprint screen.
 */
public class FingerPopupDatabase extends PackageTable {

	public FingerPopupDatabase(Context context) {
		super(context, DatabaseHelper.TABLE_FINGER_POPUP);
	}
}
