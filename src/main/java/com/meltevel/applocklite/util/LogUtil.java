/*
 * Sends debug messages to logcat under one tag and can also write them, with an optional
 * timestamp, to a named file under the app's data root.
 */
package com.meltevel.applocklite.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Debug logging; files are written only in a debug build.
 */
public class LogUtil {
	private static final String TAG = "AppLock";

	public static void log(Context context, String message) {
		Log.d(TAG, message);
	}

	public static void writeLog(String fileName, String message, boolean append, boolean withTime) {
		Log.d(TAG, message);
		// Logcat always receives the message; only the file step depends on the debug flag.
		if (!AppConstants.debugMode) {
			return;
		}
		File dir = new File(AppConstants.dataRoot + "/data/log");
		dir.mkdirs();
		try {
			// When append is false, the file holds just this line afterwards. A failed write is
			// printed and swallowed, so logging never throws.
			FileWriter out = new FileWriter(new File(dir, fileName), append);
			out.write((withTime ? new Date() + " " : "") + message + "\n");
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
