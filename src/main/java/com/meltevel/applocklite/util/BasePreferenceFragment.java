package com.meltevel.applocklite.util;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * A preference fragment built from the XML resource in the "xml" int of the bundle given to
 * onCreate. A subclass that is a PreferenceScreenListener hears when a nested screen opens.
 */
public class BasePreferenceFragment extends PreferenceFragment {

	public interface PreferenceScreenListener {
		void onPreferenceScreenChanged(PreferenceScreen prefScreen, int menuResId);
	}

	@Override
	public void onCreate(Bundle args) {
		super.onCreate(args);
		addPreferencesFromResource(args.getInt("xml"));
	}

	public Preference findPref(String key) {
		return findPreference(key);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (preference instanceof PreferenceScreen && this instanceof PreferenceScreenListener) {
			((PreferenceScreenListener) this).onPreferenceScreenChanged((PreferenceScreen) preference, 0);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
