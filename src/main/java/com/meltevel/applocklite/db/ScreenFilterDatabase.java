package com.meltevel.applocklite.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Per-app screen filter settings: the level and the two flags, stored as "1" or "0".
 */
public class ScreenFilterDatabase extends PackageTable {

	public ScreenFilterDatabase(Context context) {
		super(context, DatabaseHelper.TABLE_SCREEN_FILTER);
	}

	public long insert(String packageName, String filterLevel, boolean force, boolean blockScreenOff) {
		ContentValues values = new ContentValues();
		values.put("package_name", packageName);
		values.put("filter_level", filterLevel);
		values.put("enable_force_flag", force ? "1" : "0");
		values.put("enable_block_screen_off", blockScreenOff ? "1" : "0");
		return replace(values);
	}

	public long saveScreenFilter(String packageName, String filterLevel, boolean force, boolean blockScreenOff) {
		return insert(packageName, filterLevel, force, blockScreenOff);
	}

	public Cursor getScreenFilter(String packageName) {
		return db.query(DatabaseHelper.TABLE_SCREEN_FILTER, null, "package_name = ?", new String[] { packageName },
				null, null, null);
	}

	public void deleteScreenFilter(String packageName) {
		delete(packageName);
	}
}
