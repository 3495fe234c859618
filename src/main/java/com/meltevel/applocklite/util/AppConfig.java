package com.meltevel.applocklite.util;

/**
 * The store this build is made for.
 */
public class AppConfig {
	public static final String store = "GOOGLE";
	public static final String marketName = "GOOGLE";
	public static final String marketType = "GOOGLE";
}
