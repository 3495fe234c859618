/*
 * Drives the lock service through Robolectric to check what it starts and switches. startService
 * builds the service from the start intent AppUtils queues, then idles the main looper so the
 * monitor thread begins. Tests feed foreground usage events through bringToFront, poll for the
 * started activity with awaitActivity, and hand receiver-sent service intents back to the service
 * with deliverServiceAction. Schedules, Wi-Fi state, the licence timestamp and device alarms are
 * set through prefs and shadows. Static flags on AppLockService and LicenseStatus outlive a test,
 * so tearDown resets them after stopping the service and its monitor threads.
 */
package com.meltevel.applocklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import com.meltevel.applocklite.db.ScreenFilterDatabase;
import com.meltevel.applocklite.service.AppLockService;
import com.meltevel.applocklite.service.DeviceFeaturesStateListener;
import com.meltevel.applocklite.service.ServiceCheckAndStartListener;
import com.meltevel.applocklite.util.AppLockPrefs;
import com.meltevel.applocklite.util.AppUtils;
import com.meltevel.applocklite.util.LicenseStatus;
import com.meltevel.applocklite.util.PackageReceiver;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * AppLockService started as AppUtils starts it, its monitor thread fed with usage events, and the
 * receivers that turn locking on and off.
 */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
	private static final String LOCKED = "com.example.locked";
	private static final String OTHER = "com.example.other";
	/**
	 * One day in milliseconds, 86,400,000; tests move a stored timestamp back by one or eight of
	 * these.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private Application app;
	private AppLockPrefs prefs;
	/**
	 * Kept so tearDown can destroy the service and deliverServiceAction can send it further start
	 * commands; null when no service is running.
	 */
	private ServiceController<AppLockService> controller;

	@Before
	public void setUp() {
		app = TestSupport.app();
		prefs = new AppLockPrefs(app);
		// Grants the usage-stats app op to this app's uid, so the service may read the usage
		// events that bringToFront adds.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		TestSupport.installApp(LOCKED, "Locked");
		TestSupport.installApp(OTHER, "Other");
		// the lockable list is cached from an earlier test: read it again, as after an install
		new PackageReceiver().onReceive(app, new Intent());
		// Cleared after the receiver call so no pending package event carries into the test;
		// appInstalledWhileRunning... clears it again when done.
		PackageReceiver.packageEventPending = false;
	}

	@After
	public void tearDown() throws InterruptedException {
		if (controller != null) {
			// The service is destroyed before the monitor threads are stopped and the statics
			// reset, so it cannot set them again afterwards.
			controller.destroy();
		}
		TestSupport.stopMonitorThreads();
		// These are static fields, so their values would otherwise carry over to the next test run
		// in the same JVM.
		AppLockService.lockActive = false;
		AppLockService.lockPaused = false;
		AppLockService.disabledByTimebase = false;
		AppLockService.disabledByWifi = false;
		LicenseStatus.checked = false;
	}

	@Test
	public void lockedAppInFrontGetsItsLockScreenWithExtras_otherAppDoesNot() throws Exception {
		// LOCKED gets a lock row plus every per-app extra, so each one can be checked on the
		// single lock intent.
		AppUtils.saveLockRecord(app, LOCKED, "Locked", false);
		AppUtils.saveFakePopupRecord(app, LOCKED);
		AppUtils.saveFingerPopupRecord(app, LOCKED);
		AppUtils.saveRotationLockRecord(app, LOCKED);
		saveScreenFilter(LOCKED, "40");
		startService();

		bringToFront(OTHER);
		// Gives the monitor thread time to see OTHER in front, then flushes main-looper work, so a
		// null here means no activity was started for it.
		Thread.sleep(600);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());

		bringToFront(LOCKED);
		Intent lock = awaitActivity();
		assertEquals(PasswordActivity.class.getName(), lock.getComponent().getClassName());
		assertEquals(LOCKED, lock.getStringExtra("package_name"));
		assertTrue(lock.getBooleanExtra("fake_popup", false));
		assertTrue(lock.getBooleanExtra("finger_popup", false));
		assertTrue(lock.getBooleanExtra("screen_filter", false));
		assertEquals(40, lock.getIntExtra("filterLevel", -1));
		assertTrue(lock.getBooleanExtra("rotation_lock", false));
	}

	@Test
	public void appUnlockedAMomentAgoStaysOpenUntilScreenOff() throws Exception {
		AppUtils.saveLockRecord(app, LOCKED, "Locked", false);
		startService();
		// Marks LOCKED as the app unlocked last, so bringing it to front must not start the lock
		// screen until the screen goes off.
		prefs.setLastUnlockPkg(LOCKED);

		bringToFront(LOCKED);
		Thread.sleep(600);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		// The screen-off broadcast makes a receiver queue a service intent with action 7;
		// delivering it is what lets the lock show again.
		deliverServiceAction(7);
		Intent lock = awaitActivity();
		assertEquals(PasswordActivity.class.getName(), lock.getComponent().getClassName());
		assertEquals(LOCKED, lock.getStringExtra("package_name"));
	}

	@Test
	public void backOnTheListOrHomeAfterTheInfoScreenTheNextLockedAppAsksForItsPassword() throws Exception {
		AppUtils.saveLockRecord(app, LOCKED, "Locked", false);
		startService();
		// Runs the same check twice: once leaving the info screen by back, once by Home, each time
		// on a fresh MainActivity.
		for (boolean backToList : new boolean[] { true, false }) {
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			main.get().findViewById(R.id.btn_info).performClick();
			TestSupport.settle();
			// Drops the activities the main window and info button started, so awaitActivity
			// returns only the lock screen.
			shadowOf(app).clearNextStartedActivities();
			if (backToList) {
				// what back does (Robolectric's Activity.onBackPressed only finishes)
				main.get().getFragmentManager().popBackStackImmediate();
			} else {
				// Home: the service closes the main window
				app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
				ShadowLooper.idleMainLooper();
				assertTrue(main.get().isFinishing());
				main.pause().stop().destroy();
			}
			bringToFront(LOCKED);
			assertEquals(LOCKED, awaitActivity().getStringExtra("package_name"));
		}
	}

	@Test
	public void filteredAppGetsTheScreenFilterWithItsLevel() throws Exception {
		// Only a screen filter row is saved for OTHER and no lock row, so the activity expected is
		// ToastActivity rather than PasswordActivity.
		saveScreenFilter(OTHER, "30");
		startService();

		bringToFront(OTHER);
		Intent filter = awaitActivity();
		assertEquals(ToastActivity.class.getName(), filter.getComponent().getClassName());
		assertEquals(OTHER, filter.getStringExtra("currentPkgName"));
		assertEquals(30, filter.getIntExtra("filterLevel", -1));

		// once shown, the filter is not applied again while the app stays in front
		Robolectric.buildActivity(ToastActivity.class, filter).create();
		Thread.sleep(250);
		// Drains every activity start queued so far, so the later null check sees only starts made
		// after the filter was shown.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		Thread.sleep(600);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void appWithAFilterLevelAboveTheScreenFilterStrengthGetsNoFilter() throws Exception {
		// The strength of 70 is below the app's level of 80, and the filter view then ends up
		// transparent rather than tinted.
		prefs.setScreenFilterStrength(70);
		saveScreenFilter(OTHER, "80");
		startService();

		bringToFront(OTHER);
		Robolectric.buildActivity(ToastActivity.class, awaitActivity()).create();
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) ToastActivity.toastView.getBackground()).getColor());
	}

	@Test
	public void scheduleTurnsLockingOffOutsideItsWindowAndOnInside() throws Exception {
		AppLockService service = startService();
		// Sets a window that ended before the current minute, so locking must switch off with the
		// schedule message.
		scheduleWindowBeforeNow();
		assertFalse(AppLockService.lockActive);
		assertEquals(app.getString(R.string.msg_noti_disabled_by_timebase), notificationText(service));

		// a window from 00:00 cannot hold the first minute of the day
		while (minuteOfDay() == 0) {
			Thread.sleep(1000);
		}
		// A window from one minute before now to 23:59 covers the current minute; at 10:05 it
		// reads Y,10:04,23:59 for each of the seven days.
		prefs.setTimeBase(everyDay("Y," + hhmm(minuteOfDay() - 1) + ",23:59"));
		app.sendBroadcast(new Intent("com.meltevel.applocklite.timebase.UPDATE"));
		ShadowLooper.idleMainLooper();
		assertTrue(AppLockService.lockActive);
		assertEquals(app.getString(R.string.msg_noti_enabled_by_timebase), notificationText(service));
	}

	@Test
	public void bootStartsTheServiceOnlyWithAutoStart() {
		// auto_start has not been written yet, and the service is still started on boot; writing
		// false then stops that.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(AppLockService.class.getName(), started.getComponent().getClassName());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_start", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void wifiOfTheUnlockListTurnsLockingOff() {
		AppLockService service = startService();
		// HomeAP is on the unlock list and connectWifi reports it as the current network before
		// the connectivity broadcast arrives.
		prefs.setWifiBaseUnlockEnabled(true);
		prefs.setWifiBaseUnlockAps("HomeAP");
		connectWifi("HomeAP");

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertFalse(AppLockService.lockActive);
		// Besides lockActive, the stored enabled setting is turned off as well.
		assertFalse(prefs.isEnabled());
		assertEquals(app.getString(R.string.msg_noti_disabled_by_wifi), notificationText(service));
	}

	@Test
	public void licenceRefusalTurnsLockingOff() throws Exception {
		// A tmp_tobedelete2 timestamp eight days old makes the licence check run at start; one day
		// old, as in storedLicenceRefusal..., does not.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("tmp_tobedelete2", System.currentTimeMillis() - 8 * DAY).commit();
		AppLockService service = startService();

		// the refusal comes from a thread and is handled on the main looper
		long end = System.currentTimeMillis() + 5000;
		// Polls for up to 5 s, idling the main looper each round, because the refusal is posted
		// from a worker thread.
		while (prefs.isEnabled() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// the notification broadcast sent by that handling
		ShadowLooper.idleMainLooper();
		assertFalse(prefs.isEnabled());
		assertFalse(prefs.isLicenseValid());
		assertEquals(app.getString(R.string.msg_err_license), ShadowToast.getTextOfLatestToast());
		assertFalse(AppLockService.lockActive);
		assertEquals(app.getString(R.string.noti_msg_lock_service_disabled), notificationText(service));
	}

	@Test
	public void lockTickedAgainAfterALicenceRefusalIsTurnedOffAgain() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("tmp_tobedelete2", System.currentTimeMillis() - 8 * DAY).commit();
		startService();
		long end = System.currentTimeMillis() + 5000;
		while (prefs.isEnabled() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertFalse(prefs.isEnabled());

		// "Lock apps" ticked again in the settings
		AppUtils.enableServiceState(app, true, false);
		// The start intent from enableServiceState carries no action extra, and
		// deliverServiceAction reads a missing extra as 0.
		deliverServiceAction(0);
		ShadowLooper.idleMainLooper();
		assertFalse(prefs.isEnabled());
		assertFalse(AppLockService.lockActive);
	}

	@Test
	public void appInstalledWhileRunningIsLockedOnceThePackageEventIsRelayed() throws Exception {
		String added = "com.example.added";
		AppUtils.saveLockRecord(app, added, "Added", false);
		startService();
		// The app is installed only after the service started, so the service does not lock it
		// until the package broadcast arrives.
		TestSupport.installApp(added, "Added");

		bringToFront(added);
		Thread.sleep(600);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());

		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + added)));
		Intent lock = awaitActivity();
		assertEquals(added, lock.getStringExtra("package_name"));
		// The receiver leaves this static set; clearing it keeps later tests from seeing a pending
		// event.
		PackageReceiver.packageEventPending = false;
	}

	@Test
	public void outsideTheScheduleNoLockScreen_scheduleSwitchedOffLocksAgain() throws Exception {
		AppUtils.saveLockRecord(app, LOCKED, "Locked", false);
		AppLockService service = startService();
		scheduleWindowBeforeNow();

		bringToFront(LOCKED);
		Thread.sleep(600);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());

		// Switching the schedule off and sending the update broadcast brings back the normal
		// notification text and locks LOCKED again.
		prefs.setTimeBaseEnabled(false);
		app.sendBroadcast(new Intent("com.meltevel.applocklite.timebase.UPDATE"));
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.noti_msg_1), notificationText(service));
		assertEquals(LOCKED, awaitActivity().getStringExtra("package_name"));
	}

	@Test
	public void leavingTheUnlockingWifiOrJoiningOneOfTheLockListTurnsLockingOn() {
		AppLockService service = startService();
		prefs.setWifiBaseUnlockEnabled(true);
		prefs.setWifiBaseUnlockAps("HomeAP");
		prefs.setWifiBaseLockEnabled(true);
		prefs.setWifiBaseLockAps("OfficeAP");
		connectWifi("HomeAP");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertFalse(AppLockService.lockActive);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports Wi-Fi as disconnected, which leaves the network on the unlock list.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// Action 32 is the service intent the connectivity receiver queues; delivering it is what
		// sets lockActive back to true.
		deliverServiceAction(32);
		assertTrue(AppLockService.lockActive);
		assertTrue(prefs.isEnabled());
		assertTrue(notificationText(service).startsWith(app.getString(R.string.noti_msg_1) + "(AP"));

		// Cleared by hand so the next assertion proves that joining OfficeAP, from the lock list,
		// sets it again.
		AppLockService.lockActive = false;
		connectWifi("OfficeAP");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		deliverServiceAction(32);
		assertTrue(AppLockService.lockActive);
		assertEquals(app.getString(R.string.msg_noti_enabled_by_wifi), notificationText(service));
	}

	@Test
	public void storedLicenceRefusalTurnsLockingOffOnlyOnceTheCheckIsDue() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		// A stored refusal with a check only a day old leaves locking on; only once the timestamp
		// is eight days old does the refusal apply.
		sp.edit().putBoolean("license_valid", false).putLong("tmp_tobedelete2", System.currentTimeMillis() - DAY).commit();
		startService();
		ShadowLooper.idleMainLooper();
		assertTrue(prefs.isEnabled());
		assertTrue(AppLockService.lockActive);
		// The first service is destroyed before startService builds a new one and replaces
		// controller.
		controller.destroy();

		sp.edit().putLong("tmp_tobedelete2", System.currentTimeMillis() - 8 * DAY).commit();
		AppLockService service = startService();
		ShadowLooper.idleMainLooper();
		assertFalse(prefs.isEnabled());
		assertEquals(app.getString(R.string.msg_err_license), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.noti_msg_lock_service_disabled), notificationText(service));
	}

	@Test
	public void alarmRestartsADeadServiceUnlessItWasStopped() throws Exception {
		startService();
		PendingIntent check = null;
		// Picks, among all scheduled alarms, the one whose saved intent targets
		// ServiceCheckAndStartListener.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (ServiceCheckAndStartListener.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				check = alarm.operation;
			}
		}
		assertNotNull(check);
		controller.destroy();
		// Set to null so tearDown does not destroy the same service a second time.
		controller = null;

		check.send();
		ShadowLooper.idleMainLooper();
		assertEquals(AppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// After an explicit stop, the same alarm must not start the service again.
		AppUtils.stopLockService(app);
		check.send();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void lockedDeviceFeatureSwitchedAsksForThePasswordOnTheAlarm() throws Exception {
		// lock_sync_data guards the sync switch; the first alarm finds sync unchanged and starts
		// nothing, while turning sync off starts PasswordActivity.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lock_sync_data", true).commit();
		ContentResolver.setMasterSyncAutomatically(true);
		startService();
		PendingIntent check = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (DeviceFeaturesStateListener.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				check = alarm.operation;
			}
		}
		check.send();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());

		ContentResolver.setMasterSyncAutomatically(false);
		check.send();
		ShadowLooper.idleMainLooper();
		Intent lock = shadowOf(app).getNextStartedActivity();
		assertEquals(PasswordActivity.class.getName(), lock.getComponent().getClassName());
		assertEquals(BaseActivity.appLockAction, lock.getStringExtra("action"));
		// syncState is static and was changed by this alarm, so it is reset to -1 for later tests.
		AppLockService.syncState = -1;
	}

	// every day's window ends before the current minute
	private void scheduleWindowBeforeNow() {
		prefs.setTimeBaseEnabled(true);
		int now = minuteOfDay();
		// At 10:05 (minute 605) this gives Y,00:00,10:04; at minute 0 or 1 the 23:00 to 23:59
		// window is used instead, which also lies outside the current minute.
		prefs.setTimeBase(everyDay(now >= 2 ? "Y,00:00," + hhmm(now - 1) : "Y,23:00,23:59"));
		app.sendBroadcast(new Intent("com.meltevel.applocklite.timebase.UPDATE"));
		ShadowLooper.idleMainLooper();
	}

	private AppLockService startService() {
		AppUtils.enableServiceState(app, true, false);
		Intent start = shadowOf(app).getNextStartedService();
		// Creates the service from the queued start intent and starts it with start id 1;
		// deliverServiceAction later uses id 2.
		controller = Robolectric.buildService(AppLockService.class, start).create().startCommand(0, 1);
		// the monitor thread starts 300 ms later on the main looper
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return controller.get();
	}

	private void bringToFront(String packageName) {
		UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		// Adds one move-to-foreground event stamped now; the monitor thread reads it from the
		// usage stats shadow.
		shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName)
				.setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
	}

	// the first activity the monitor thread starts, within 5 s
	private Intent awaitActivity() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			// Idles the main looper on every round, since the activity start can be posted there;
			// after 5 s with no start the test fails.
			ShadowLooper.idleMainLooper();
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no activity started");
	}

	// the service intent with the given action that a receiver sent, delivered to the service
	private void deliverServiceAction(int action) {
		Intent intent;
		// Queued starts with other actions are consumed and dropped on the way, so later calls see
		// only intents queued after the match.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getIntExtra("action", 0) == action) {
				controller.withIntent(intent).startCommand(0, 2);
				return;
			}
		}
		throw new AssertionError("action " + action + " not sent");
	}

	private void saveScreenFilter(String packageName, String level) {
		ScreenFilterDatabase db = new ScreenFilterDatabase(app);
		db.open();
		db.insert(packageName, level, false, false);
		db.close();
	}

	private void connectWifi(String ssid) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		// the system reports it in quotes, as a device does
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	private static String notificationText(AppLockService service) {
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// Takes the text of the service's last foreground notification; String.valueOf turns a
		// missing text into "null" rather than throwing.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static int minuteOfDay() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
	}

	private static String hhmm(int minuteOfDay) {
		// Minute 605 becomes 10:05: 605 / 60 = 10 hours and 605 % 60 = 5 minutes.
		return String.format("%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
	}

	// the same entry for all seven days, Sunday first
	private static String everyDay(String entry) {
		String timeBase = entry;
		// Adds six more copies after the first, each after a '#', so the result holds seven
		// entries.
		for (int i = 1; i < 7; i++) {
			timeBase += "#" + entry;
		}
		return timeBase;
	}
}
