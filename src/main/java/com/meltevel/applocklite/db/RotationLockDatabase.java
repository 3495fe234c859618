package com.meltevel.applocklite.db;

import android.content.Context;

/**
 * Apps whose screen rotation is locked.
 */
public class RotationLockDatabase extends PackageTable {

	public RotationLockDatabase(Context context) {
		super(context, DatabaseHelper.TABLE_ROTATION_LOCK);
	}
}
