package com.meltevel.applocklite.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class StringUtils {
	// labels cached in the current language; cleared when the locale changes
	public static HashMap localeCache = null;
	public static String[] localeLabels = null;

	public static boolean isEmpty(String text) {
		return text == null || "".equals(text);
	}

	public static String nullToEmpty(String text) {
		return text == null ? "" : text;
	}

	public static String trim(String text) {
		return text == null ? "" : text.trim();
	}

	// white space, line breaks included, removed from a server reply
	public static String normalize(String text) {
		return nullToEmpty(text).replaceAll("\\s", "");
	}

	// 0 for text that is not a whole number
	public static int toInt(String text) {
		try {
			return Integer.parseInt(trim(text));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String padLeft(String text, int length, char pad) {
		StringBuilder builder = new StringBuilder(text);
		while (builder.length() < length) {
			builder.insert(0, pad);
		}
		return builder.toString();
	}

	// "All (12)"
	public static String formatWithCount(String label, String count) {
		return label + " (" + count + ")";
	}

	// the first "%s" of the text gives way to the parameter
	public static String replaceParam(String text, String param) {
		int index = text.indexOf("%s");
		if (index == -1) {
			return text;
		}
		return text.substring(0, index) + param + text.substring(index + 2);
	}

	public static String formatResString(Context context, int resId, String param) {
		return replaceParam(context.getText(resId).toString(), param);
	}

	// a name that is also safe as a file name, e.g. "20261216_143000"
	public static String formatDateTime(long millis) {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(millis));
	}

	// Calendar.DAY_OF_WEEK: 1 for Sunday to 7 for Saturday
	public static int getDayOfWeek() {
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}
}
