package com.meltevel.applocklite.util;

/**
 * Whether the licence check has allowed this app in this process; a refusal leaves it unset, so
 * the next check reads the stored refusal again.
 */
public class LicenseStatus {
	public static boolean checked = false;
}
