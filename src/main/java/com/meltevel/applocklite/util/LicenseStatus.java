package com.meltevel.applocklite.util;

/**
 * Whether the licence check has answered in this process.
 */
public class LicenseStatus {
	public static boolean checked = false;
}
