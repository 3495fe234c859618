package com.meltevel.applocklite.util;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CursorUtils {

	/**
	 * Each row whose keyColumn value is a key of filter, as a map of column name to text.
	 */
	public static List<HashMap> toMapList(Context context, Cursor c, String keyColumn, Map filter) {
		List<HashMap> result = new ArrayList<HashMap>();
		while (c.moveToNext()) {
			if (!filter.containsKey(c.getString(c.getColumnIndex(keyColumn)))) {
				continue;
			}
			HashMap row = new HashMap();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.put(c.getColumnName(i), c.getString(i));
			}
			result.add(row);
		}
		return result;
	}
}
