package com.meltevel.applocklite.db;

import android.content.ContentValues;
import android.content.Context;

/**
 * The locked apps, with their labels.
 */
public class LockDatabase extends PackageTable {

	public LockDatabase(Context context) {
		super(context, DatabaseHelper.TABLE_LOCK);
	}

	public long insert(String packageName, String label) {
		ContentValues values = new ContentValues();
		values.put("package_name", packageName);
		values.put("label", label);
		return replace(values);
	}
}
