package com.meltevel.applocklite.model;

import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.Comparator;

/**
 * One installed app as the lock list shows it.
 */
public class AppEntry {
	public String packageName;
	public String name;
	private Drawable icon;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// the label is the name the package manager gives the app
	public void setLabel(String label) {
		this.name = label;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	/**
	 * Orders entries by name in the current locale, case and accents aside.
	 */
	public static class NameComparator implements Comparator<AppEntry> {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(AppEntry a, AppEntry b) {
			return collator.compare(a.name == null ? "" : a.name, b.name == null ? "" : b.name);
		}
	}
}
