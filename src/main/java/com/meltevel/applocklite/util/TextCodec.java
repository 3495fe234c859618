package com.meltevel.applocklite.util;

/**
 * Stands where the app decodes strings it keeps hidden from readers; this build decodes none and
 * hands its argument back.
 */
public class TextCodec {

	public static String decode(String text) {
		return text;
	}
}
