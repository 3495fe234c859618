package com.meltevel.applocklite.util;

import android.content.Context;

/**
 * Checks an entered secret against the stored one of the given password type: the text password
 * for type "3", the numeric PIN for any other.
 */
public class PasswordChecker {
	private final AppLockPrefs prefs;

	public PasswordChecker(Context context) {
		prefs = new AppLockPrefs(context);
	}

	public boolean check(String action, String enteredPassword, String pwdType) {
		if (StringUtils.isEmpty(enteredPassword)) {
			return false;
		}
		if ("3".equals(pwdType)) {
			return enteredPassword.equals(prefs.getTextPwd());
		}
		return enteredPassword.equals(prefs.getPassword());
	}
}
