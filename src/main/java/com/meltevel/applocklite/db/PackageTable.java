package com.meltevel.applocklite.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A table of package names. open() before fetchAll, insert and deleteAll; delete opens and closes
 * the database itself when it is not open.
 */
public class PackageTable {
	private final Context context;
	private final String table;
	protected SQLiteDatabase db;

	PackageTable(Context context, String table) {
		this.context = context;
		this.table = table;
	}

	public void open() {
		db = new DatabaseHelper(context).getWritableDatabase();
	}

	public void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	public Cursor fetchAll() {
		return db.query(table, null, null, null, null, null, null);
	}

	public long insert(String packageName) {
		ContentValues values = new ContentValues();
		values.put("package_name", packageName);
		return replace(values);
	}

	// a package already in the table gets the new row
	protected long replace(ContentValues values) {
		return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void delete(String packageName) {
		boolean opened = db == null;
		if (opened) {
			open();
		}
		db.delete(table, "package_name = ?", new String[] { packageName });
		if (opened) {
			close();
		}
	}

	public void deleteAll() {
		db.delete(table, null, null);
	}
}
