package com.meltevel.applocklite.util;

/**
 * Stands where the app encodes and decodes the hidden parts of its service addresses; this build
 * does neither and hands its argument back.
 */
public class CodecUtils {

	public static String decode(String text) {
		return text;
	}

	public static String encode(String text) {
		return text;
	}
}
