package com.meltevel.applocklite.db;

import android.content.Context;

/**
 * Apps whose lock screen hides behind the fake crash popup.
 */
public class FakePopupDatabase extends PackageTable {

	public FakePopupDatabase(Context context) {
		super(context, DatabaseHelper.TABLE_FAKE_POPUP);
	}
}
