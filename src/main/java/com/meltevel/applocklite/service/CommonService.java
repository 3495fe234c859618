package com.meltevel.applocklite.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.meltevel.applocklite.R;
import com.meltevel.applocklite.util.StringUtils;

/**
 * Short jobs sent by intent. Action 1 is the lock alert of AppUtils.notifyLockEvent: a notification
 * that an unlock attempt was refused, with param1 the password kind, param2 the count of refused
 * attempts and param3 the locked app's label.
 */
public class CommonService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getIntExtra("action", 0) == 1) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= 26) {
				manager.createNotificationChannel(new NotificationChannel("noti_channel_high", getString(R.string.app_name),
						NotificationManager.IMPORTANCE_HIGH));
			}
			String text = StringUtils.formatResString(this, R.string.msg_lock_alert, intent.getStringExtra("param3"))
					+ " (" + intent.getStringExtra("param1") + " x" + intent.getStringExtra("param2") + ")";
			manager.notify(3, new NotificationCompat.Builder(this, "noti_channel_high")
					.setSmallIcon(R.drawable.ic_lock1_small)
					.setContentTitle(getText(R.string.app_name))
					.setContentText(text)
					.setAutoCancel(true)
					.build());
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
