package com.meltevel.applocklite.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.meltevel.applocklite.R;

/**
 * Receives the licence server's answer. A refusal is stored and turns the lock off, on the
 * handler's thread, as AppLockService.verifyLicense does for a stored refusal.
 */
public class LicenseCheckCallback {
	private final Context context;
	private final Handler handler;

	public LicenseCheckCallback(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void dontAllow(int reason) {
		final AppLockPrefs prefs = new AppLockPrefs(context);
		prefs.setLicenseValid(false);
		handler.post(new Runnable() {
			public void run() {
				// verifyLicense may have read the stored refusal first and turned the lock off
				if (!prefs.isEnabled()) {
					return;
				}
				Toast.makeText(context, context.getResources().getString(R.string.msg_err_license), Toast.LENGTH_SHORT).show();
				prefs.setEnabled(false);
				AppUtils.onLicenseError(context);
			}
		});
	}
}
