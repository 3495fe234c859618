package com.meltevel.applocklite.pattern;

import android.content.ContentResolver;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Loads the stored pattern hash into a static cache; constructed before each lock screen so
 * that PatternLockStore.checkPattern does not read storage.
 */
public class PatternLoader
{
	// null when no pattern is stored or nothing was loaded yet; PatternLockStore.savePattern keeps it current
	static volatile String patternHash;

	public PatternLoader(ContentResolver resolver, Context context)
	{
		patternHash = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PatternLockStore.KEY_PATTERN_HASH, null);
	}
}
