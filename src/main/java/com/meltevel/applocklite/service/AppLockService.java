/*
 * Runs a sticky foreground service that polls the foreground app on a background thread and
 * decides whether to show the lock screen, a screen-filter-only activity, or nothing.
 * onStartCommand dispatches integer action extras that reload package sets, restart or slow the
 * monitor thread, and reschedule repeating alarms. Runtime receivers react to minute ticks,
 * schedule updates, locale changes and notification requests. Lock state lives in public static
 * flags (lockActive, lockPaused, disabledByTimebase, disabledByWifi) that updateNotification,
 * checkTimebase, checkAndLock and the receivers all write, so the notification and the lock
 * decision follow the last writer. The package maps must be loaded before the monitor thread reads
 * them, which the default and restart paths do.
 */
package com.meltevel.applocklite.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.meltevel.applocklite.AppLockApplication;
import com.meltevel.applocklite.BaseActivity;
import com.meltevel.applocklite.MainActivity;
import com.meltevel.applocklite.R;
import com.meltevel.applocklite.model.TimeSchedule;
import com.meltevel.applocklite.pattern.PatternLoader;
import com.meltevel.applocklite.util.NetworkChangedListener;
import com.meltevel.applocklite.util.PackageReceiver;
import com.meltevel.applocklite.util.PaypalLicenseChecker;
import com.meltevel.applocklite.util.PackageLists;
import com.meltevel.applocklite.util.AppUtils;
import com.meltevel.applocklite.util.GoogleLicenseChecker;
import com.meltevel.applocklite.util.AppLockPrefs;
import com.meltevel.applocklite.util.TextCodec;
import com.meltevel.applocklite.util.StringUtils;
import com.meltevel.applocklite.util.LicenseCheckCallback;
import com.meltevel.applocklite.util.LicenseStatus;
import com.meltevel.applocklite.util.AppConfig;
import com.meltevel.applocklite.util.LogUtil;
import com.meltevel.applocklite.util.DeviceToggles;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AppLockService
extends Service {
    /**
     * Toggle states captured by refreshSystemStates: 1 means on, 2 means off, and -1 means not
     * read yet. A toggle whose lock setting is off keeps its previous value. They are public
     * static and readable by other components.
     */
    public static int mobileDataState = -1;
    public static int wifiState = -1;
    public static int bluetoothState = -1;
    public static int syncState = -1;
    /**
     * Shared lock flags. lockActive gates every lock in checkAndLock, while disabledByTimebase and
     * disabledByWifi record why locking went off. lockPaused marks the delay-lock pause set in
     * checkAndLock. onDestroy resets lockActive and both disabled flags to false.
     */
    public static boolean lockActive = false;
    public static boolean disabledByTimebase = false;
    public static boolean disabledByWifi = false;
    public static boolean lockPaused = false;
    /**
     * Both handlers are created when the service object is constructed, which happens on the main
     * thread, so posted toasts and delayed thread starts run there.
     */
    private Handler mainHandler = new Handler();
    private ActivityManager activityManager;
    /**
     * While true, checkTimebase returns at once, so a Wi-Fi driven state is not overridden by the
     * schedule. Notification types 5 and 6 and action 30 set it. Type 2, the timebase receiver and
     * the default start path clear it.
     */
    private static boolean wifiControlled = false;
    private String lastClassName = "";
    private AlarmManager alarmManager;
    private Thread protectThread;
    private List<String> excludedPackages;
    /**
     * Sleep between foreground polls, in milliseconds. Action 17 resets it to 200. Action 16
     * raises it to 9999999, about 2.8 hours, which idles the loop until the thread is interrupted.
     */
    private int pollIntervalMs = 200;
    public static boolean lockFlag = false;
    private NotificationManager notificationManager;
    /**
     * Type of the last notification shown, used by updateNotification to skip repeats. -1 means
     * none yet.
     */
    private int lastNotifyType = -1;
    private boolean pendingStop = false;
    private boolean pendingRestart = false;
    private ScreenOnOffListener screenReceiver = null;
    private SensorManager sensorManager;
    private AccelerometerListener sensorListener = null;
    private Sensor accelerometer;
    /**
     * Counts consecutive polls that found an excluded package in front. It resets to 1 whenever a
     * non-excluded package is seen.
     */
    private int consecutiveHits = 1;
    private BroadcastReceiver closeDialogsReceiver = null;
    private ArrayList<Thread> threads = new ArrayList<>();
    private Object[] placeholderArgs = new Object[2];
    private Object[] placeholderArgs2 = new Object[1];
    private AppLockPrefs settings;
    String startingLabel = "Starting";
    String startAction = "START";
    String startProcLabel = "Start proc";
    String launchingLabel = "Trying to launch";
    String surfaceLabel = "createSurface";
    String startingSuffix = ", Starting ";
    String launchAppLabel = "Trying to launch applicationName";
    String secondaryPackage = "";
    String specialPackage = "";
    /**
     * Maps keyed by package name, filled by the load methods from AppUtils and read by
     * checkAndLock on the monitor thread. lockedPackages is read there without a null check, so it
     * must be loaded before polling starts.
     */
    private HashMap lockedPackages;
    private HashMap appFilters;
    private HashMap forceLockedPackages;
    private HashMap blockedPackages;
    private HashMap screenOffPackages;
    public static boolean lockHomeScreenWhenBoot = false;
    private boolean monitorPaused = false;
    private boolean isSpecialApp = false;
    private boolean isSamsungDevice = false;
    private Handler timerHandler = new Handler();
    private boolean stopRequested = false;
    /**
     * One schedule per day slot, filled by loadSchedules starting at index 0. Slots that stay null
     * make checkTimebase return early.
     */
    private TimeSchedule[] dailySchedules = new TimeSchedule[7];
    /**
     * Package seen on the previous poll. It is reused when the usage query returns nothing, and
     * action 8 clears it.
     */
    private String lastForegroundPackage = "";
    private long lastCheckTime = 0L;
    private BroadcastReceiver localeReceiver = new BroadcastReceiver(){

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                StringUtils.localeCache = null;
                StringUtils.localeLabels = null;
            }
        }
    };
    /**
     * ACTION_TIME_TICK arrives once a minute and is delivered only to runtime-registered
     * receivers, so the schedule is re-evaluated on each minute boundary.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver(){

        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                AppLockService.this.checkTimebase();
            }
        }
    };
    /**
     * Relays package added, removed, restarted and replaced broadcasts to PackageReceiver as an
     * explicit broadcast. The broadcast carries the original action and the package name taken
     * from the intent's data URI. This receiver is registered only on API 26 and later, where
     * manifest receivers no longer get most implicit broadcasts.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver(){

        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getData().getSchemeSpecificPart();
            String action = intent.getAction();
            Intent pkgIntent = new Intent();
            pkgIntent.putExtra("action_origin", action);
            pkgIntent.putExtra("package_name", packageName);
            pkgIntent.setComponent(new ComponentName(context, PackageReceiver.class));
            context.sendBroadcast(pkgIntent);
        }
    };
    /**
     * Relays connectivity and Wi-Fi network state changes to NetworkChangedListener as an explicit
     * broadcast with the original action. Like the package relay, it is registered only on API 26
     * and later.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver(){

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Intent netIntent = new Intent();
            netIntent.putExtra("action_origin", action);
            netIntent.setComponent(new ComponentName(context, NetworkChangedListener.class));
            context.sendBroadcast(netIntent);
        }
    };
    /**
     * Handles the app's schedule-updated broadcast. Clearing wifiControlled first lets
     * checkTimebase run again. If scheduling was turned off, the timebase-disabled state is
     * dropped, and locking resumes with message 1 when the app is enabled and not paused. The
     * schedules are then reloaded and evaluated.
     */
    private BroadcastReceiver timebaseReceiver = new BroadcastReceiver(){

        public void onReceive(Context context, Intent intent) {
            wifiControlled = false;
            if (!AppLockService.this.settings.isTimeBaseEnabled()) {
                disabledByTimebase = false;
                if (!lockActive && !lockPaused && AppLockService.this.settings.isEnabled()) {
                    lockActive = true;
                    AppLockService.this.updateNotification(1);
                }
            }
            AppLockService.this.loadSchedules();
            AppLockService.this.checkTimebase();
        }
    };
    /**
     * Lets other components change the notification by broadcasting an int msgType extra, which is
     * passed straight to updateNotification.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver(){

        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            int msgType = extras.getInt("msgType");
            AppLockService.this.updateNotification(msgType);
        }
    };

    /**
     * Reads current toggle states only for toggles whose lock setting is on. The mobile data read
     * has its own try: an exception there is swallowed, leaves mobileDataState unchanged, and the
     * later reads still run.
     */
    private void refreshSystemStates() {
        try {
            if (this.settings.isLockMobileData()) {
                mobileDataState = DeviceToggles.isMobileDataEnabled(this.getApplicationContext()).booleanValue() ? 1 : 2;
            }
        }
        catch (Exception exception) {}
        if (this.settings.isLockWifi()) {
            wifiState = DeviceToggles.isWifiEnabled(this) ? 1 : 2;
        }
        if (this.settings.isLockBluetooth() && BluetoothAdapter.getDefaultAdapter() != null) {
            bluetoothState = BluetoothAdapter.getDefaultAdapter().isEnabled() ? 1 : 2;
        }
        if (this.settings.isLockSyncData()) {
            boolean isSyncEnabled = ContentResolver.getMasterSyncAutomatically();
            syncState = isSyncEnabled ? 1 : 2;
        }
    }

    /**
     * Parses the stored timebase string, with days separated by '#' and each day written as
     * 'flag,start,end', where flag 'Y' means enabled. For example, 'Y,09:00,17:00#N,08:00,12:00'
     * gives slot 0 enabled from 09:00 to 17:00 and slot 1 disabled from 08:00 to 12:00. An empty
     * string leaves the previous schedules in place.
     */
    private void loadSchedules() {
        int day;
        if ("".equals(this.settings.getTimeBase())) {
            return;
        }
        String[] scheduleParts = this.settings.getTimeBase().split("#");
        for (day = 0; day < scheduleParts.length; day += 1) {
            TimeSchedule schedule = new TimeSchedule();
            schedule.setDay(day);
            schedule.setEnabled("Y".equals(scheduleParts[day].split(",")[0]));
            schedule.setStartTime(scheduleParts[day].split(",")[1]);
            schedule.setEndTime(scheduleParts[day].split(",")[2]);
            this.dailySchedules[day] = schedule;
        }
    }

    /**
     * Maps a message type to text, icon and side effects on the shared lock flags, then replaces
     * the foreground notification. It is synchronized because checkAndLock calls it from the
     * monitor thread, while receivers and onStartCommand call it from the main thread.
     */
    private synchronized void updateNotification(int msgType) {
        String msg = "";
        int iconResId = this.settings.getNotiIconResourceP();
        // Repeats are skipped, except type 8, which re-derives its text from the current
        // lockActive.
        if (msgType == this.lastNotifyType && msgType != 8) {
            return;
        }
        // A plain enabled message (1) does not replace the more specific enabled-by-schedule (3),
        // enabled-by-Wi-Fi (5) or access-point-disconnected (11) text. For example, after type 5,
        // a later type 1 from checkAndLock returns here and the Wi-Fi text stays.
        if (msgType == 1 && (this.lastNotifyType == 5 || this.lastNotifyType == 3 || this.lastNotifyType == 11)) {
            return;
        }
        // Recorded before the switch, so a type that later returns on the hidden-icon path still
        // counts as shown for the repeat check.
        this.lastNotifyType = msgType;
        PendingIntent pendingIntent = null;
        // Types that report locking off (2, 4, 6 and 7) clear lockActive and switch to a disabled
        // icon, and type 7 uses its own icon. Types 3, 5 and 11 set lockActive to true.
        switch (msgType) {
            case 1: {
                msg = (String)this.getText(R.string.noti_msg_1);
                break;
            }
            case 2: {
                lockActive = false;
                wifiControlled = false;
                msg = (String)this.getText(R.string.noti_msg_lock_service_disabled);
                iconResId = this.settings.getNotiIconResource();
                break;
            }
            case 3: {
                lockActive = true;
                msg = (String)this.getText(R.string.msg_noti_enabled_by_timebase);
                break;
            }
            case 4: {
                lockActive = false;
                msg = (String)this.getText(R.string.msg_noti_disabled_by_timebase);
                iconResId = this.settings.getNotiIconResource();
                break;
            }
            case 5: {
                lockActive = true;
                wifiControlled = true;
                msg = (String)this.getText(R.string.msg_noti_enabled_by_wifi);
                break;
            }
            case 6: {
                lockActive = false;
                disabledByTimebase = false;
                disabledByWifi = true;
                wifiControlled = true;
                msg = (String)this.getText(R.string.msg_noti_disabled_by_wifi);
                iconResId = this.settings.getNotiIconResource();
                break;
            }
            case 7: {
                lockActive = false;
                msg = (String)this.getText(R.string.noti_msg_3);
                iconResId = this.settings.getNotiIconResourceQ();
                Intent permIntent = new Intent(this, AppLockService.class);
                permIntent.putExtra("action", 4);
                // Tapping re-sends this service action 4, which resets lock state and shows
                // message 1.
                pendingIntent = PendingIntent.getService(this, 0, permIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                break;
            }
            case 8: {
                msg = lockActive ? (String)this.getText(R.string.noti_msg_1) : (String)this.getText(R.string.noti_msg_lock_service_disabled);
                if (!lockActive) {
                    iconResId = this.settings.getNotiIconResource();
                }
                break;
            }
            case 10: {
                msg = (String)this.getText(R.string.noti_msg_1);
            }
            case 9: {
                this.stopForegroundNotification();
                break;
            }
            case 11: {
                lockActive = true;
                msg = (String)this.getText(R.string.noti_msg_1) + "(AP " + this.getText(R.string.msg_disconnected) + ")";
            }
        }
        // With the icon hidden, no foreground notification is posted. Only schedule and Wi-Fi
        // changes (types 3 to 6) surface, as a long toast.
        if (this.settings.isHideNotiIcon()) {
            if (msgType == 3 || msgType == 4 || msgType == 5 || msgType == 6) {
                Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // The old notification is removed before the new one starts with the chosen icon and text.
        // pendingIntent is non-null only for type 7.
        this.stopForegroundNotification();
        AppUtils.startForegroundNotification(this, this, pendingIntent, iconResId, msg);
    }

    /**
     * Used from onCreate on API 26 and later so a foreground notification is up right after
     * creation. This one shows the enabled text, and showDefaultNotification covers the disabled
     * case.
     */
    private void showStartupNotification() {
        AppUtils.startForegroundNotification(this, this, null, this.settings.getNotiIconResourceP(), this.getString(R.string.noti_msg_1));
    }

    private void showDefaultNotification() {
        AppUtils.startDisabledForeground(this, this);
    }

    /**
     * Reloads every package set, clears the unlock-in-progress flag, then interrupts any running
     * monitor thread. A fresh thread is created and started 300 ms later on timerHandler. The old
     * loop exits at its next interrupted check or when its sleep throws.
     */
    private void restartProtectThread() {
        this.loadLockedPackages();
        this.loadAppFilters();
        this.loadForceLockedPackages();
        this.loadBlockedPackages();
        this.loadScreenOffPackages();
        this.settings.setUnlockInProgress(false);
        this.updateStoredAndroidVersion();
        if (this.protectThread != null && this.protectThread.isAlive()) {
            Thread thread = this.protectThread;
            // notifyAll requires holding the thread's monitor, hence the synchronized block.
            // Exceptions from either call are ignored.
            synchronized (thread) {
                try {
                    this.protectThread.notifyAll();
                } catch (Exception exception) {}
                try {
                    this.protectThread.interrupt();
                } catch (Exception exception) {}
            }
        }
        this.timerHandler.postDelayed(new Runnable(){

            public void run() {
                AppLockService.this.protectThread = new Thread(new MonitorRunnable());
                AppLockService.this.protectThread.start();
            }
        }, 300L);
        this.threads.add(this.protectThread);
        AppUtils.updateWidget(this);
        AppUtils.updateTile(this);
    }

    /**
     * Each unregister has its own try, so a receiver that was never registered does not stop the
     * rest. The package and network receivers are attempted only on API 26 and later, matching
     * registerReceivers.
     */
    private void unregisterReceivers() {
        try {
            if (this.localeReceiver != null) {
                this.unregisterReceiver(this.localeReceiver);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (this.timeTickReceiver != null) {
                this.unregisterReceiver(this.timeTickReceiver);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (this.timebaseReceiver != null) {
                this.unregisterReceiver(this.timebaseReceiver);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (this.notificationReceiver != null) {
                this.unregisterReceiver(this.notificationReceiver);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= 26) {
            if (this.packageReceiver != null) {
                try {
                    this.unregisterReceiver(this.packageReceiver);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (this.networkReceiver != null) {
                try {
                    this.unregisterReceiver(this.networkReceiver);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Saves the current SDK level as a string when it differs from the stored one.
     */
    private void updateStoredAndroidVersion() {
        if (this.settings.isAndroidVersionChanged("" + Build.VERSION.SDK_INT)) {
            this.settings.setAndroidVersion("" + Build.VERSION.SDK_INT);
        }
    }

    private void refreshUsageAccess() {
        this.closeLockScreenIfShowing();
    }

    private void closeLockScreenIfShowing() {
        if (AppUtils.isLockScreenShowing(this)) {
            AppUtils.closeLockScreen(this);
        }
    }

    /**
     * Turns locking on or off from today's schedule. It does nothing when scheduling is off or
     * Wi-Fi control has taken over, and returns when today's slot is empty. Today's slot is nowDay
     * - 1, so a day value of 1 reads slot 0.
     */
    private void checkTimebase() {
        if (!this.settings.isTimeBaseEnabled() || wifiControlled) {
            return;
        }
        int nowDay = StringUtils.getDayOfWeek();
        TimeSchedule schedule = this.dailySchedules[nowDay - 1];
        if (schedule == null) {
            return;
        }
        // Both bounds use today's date with the schedule's hour and minute. For example, with
        // start 09:00 and end 17:00, a time of 12:30 is inside, so locking turns on with message 3
        // if it was off and not paused. At 18:00 the time is outside, so an active lock is turned
        // off, disabledByTimebase is set, and message 4 is shown.
        long now = System.currentTimeMillis();
        Calendar startCal = Calendar.getInstance();
        // Seconds and millis stay at "now", so both bounds carry the same sub-minute offset.
        startCal.set(Calendar.HOUR_OF_DAY, StringUtils.toInt(schedule.getStartTime().split(":")[0]));
        startCal.set(Calendar.MINUTE, StringUtils.toInt(schedule.getStartTime().split(":")[1]));
        long startMillis = startCal.getTimeInMillis();
        Calendar endCal = Calendar.getInstance();
        endCal.set(Calendar.HOUR_OF_DAY, StringUtils.toInt(schedule.getEndTime().split(":")[0]));
        endCal.set(Calendar.MINUTE, StringUtils.toInt(schedule.getEndTime().split(":")[1]));
        long endMillis = endCal.getTimeInMillis();
        if (startMillis <= now && now <= endMillis) {
            // Only the off-to-on edge acts, so minute ticks inside the window repeat nothing.
            if (!lockActive && !lockPaused) {
                disabledByTimebase = false;
                if (this.settings.isEnabled()) {
                    lockActive = true;
                }
                AppUtils.onTimebaseLockStarted(this);
                this.updateNotification(3);
            }
        } else if (lockActive) {
            lockActive = false;
            disabledByTimebase = true;
            this.updateNotification(4);
        }
        AppUtils.updateWidget(this);
    }

    /**
     * Notification channels exist only from API 26. A low-importance channel is used for the
     * persistent notification.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = this.buildNotificationChannel("PerfectAppLock", false);
            this.notificationManager.createNotificationChannel(channel);
        }
    }

    @SuppressLint(value={"WrongConstant"})
    private NotificationChannel buildNotificationChannel(String name, boolean highImportance) {
        NotificationChannel channel = new NotificationChannel(highImportance ? "noti_channel_high" : "noti_channel_low", name, highImportance ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(name + " Channel");
        if (highImportance) {
            channel.enableLights(true);
            channel.setLightColor(Color.WHITE);
        }
        // A null sound keeps the persistent notification silent.
        channel.setSound(null, null);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        return channel;
    }

    /**
     * Passing true also removes the notification itself, not just the foreground status.
     */
    private void stopForegroundNotification() {
        this.stopForeground(true);
    }

    /**
     * Null-safe membership test. excludedPackages is filled in onCreate.
     */
    private boolean isExcluded(String packageName) {
        if (this.excludedPackages != null) {
            return this.excludedPackages.contains(packageName);
        }
        return false;
    }

    // Decides whether the foreground app gets the lock screen or only the screen filter.
    private boolean checkAndLock(String packageName, String className, boolean checkSource) {
        // Returns true only when the password activity was launched. It first works out the screen
        // filter parameters (flag, level, keep-screen, rotation), then whether this package should
        // lock, then applies the USB and installer screen checks. Finally it launches the lock
        // screen, launches the filter-only activity, or closes the lock screen.
        boolean isBlocked;
        boolean isScreenOff;
        // isBlocked and isScreenOff are passed through to the lock screen unchanged.
        isBlocked = this.blockedPackages != null && this.blockedPackages.containsKey(packageName);
        isScreenOff = this.screenOffPackages != null && this.screenOffPackages.containsKey(packageName);
        boolean screenManagerEnabled = this.settings.isEnableScreenManager();
        int screenLevel = 100;
        boolean blockKeepScreenOff;
        boolean blockRotation;
        int flag;
        // Filter settings apply only when the screen manager is on, the app was not just opened
        // from the password screen, and the package is not this app. flag 1 means launch with
        // filter parameters, and flag 0 means launch without them.
        if (screenManagerEnabled && !this.settings.isRunFromPassword() && !packageName.contains(this.getPackageName())) {
            boolean noScreenSetting;
            // Per-app settings come from appFilters as strings. 'filter_level' is parsed as an
            // int, and 'enable_force_flag' or 'enable_block_screen_off' turn on when set to '1'.
            // For example, filter_level '60' with force flag '1' uses level 60 and keeps the
            // global forcing below from overriding it.
            if (this.appFilters != null && this.appFilters.containsKey(packageName) && !this.settings.isLastUnlockPkgForScreenFilter(packageName)) {
                screenLevel = Integer.parseInt((String)((HashMap)this.appFilters.get(packageName)).get("filter_level"));
                String forceFlag = (String)((HashMap)this.appFilters.get(packageName)).get("enable_force_flag");
                String blockScreenOff = (String)((HashMap)this.appFilters.get(packageName)).get("enable_block_screen_off");
                noScreenSetting = "1".equals(forceFlag);
                blockKeepScreenOff = "1".equals(blockScreenOff);
                flag = 1;
            } else {
                noScreenSetting = false;
                blockKeepScreenOff = false;
                flag = 0;
            }
            // Global force-to-all overrides the per-app values and sets flag 1 unless the package
            // is excluded. Force-to-some only supplies the global level, keep-screen and rotation
            // values, and leaves flag as the per-app check set it.
            if (!noScreenSetting && this.settings.isScreenFilterForceToAll() && !this.settings.isLastUnlockPkgForScreenFilter(packageName) && !this.isExcluded(packageName)) {
                screenLevel = this.settings.getScreenFilterLevel();
                blockKeepScreenOff = this.settings.isKeepScreenOn();
                blockRotation = this.settings.isBlockScreenRotation();
                flag = 1;
            } else if (!noScreenSetting && this.settings.isScreenFilterForceToSome() && !this.settings.isLastUnlockPkgForScreenFilter(packageName)) {
                screenLevel = this.settings.getScreenFilterLevel();
                blockKeepScreenOff = this.settings.isKeepScreenOn();
                blockRotation = this.settings.isBlockScreenRotation();
            } else {
                blockRotation = false;
            }
            // Packages in forceLockedPackages always get flag 1 and rotation blocking, on top of
            // whatever level was chosen.
            if (this.forceLockedPackages != null && this.forceLockedPackages.containsKey(packageName) && !this.settings.isLastUnlockPkgForScreenFilter(packageName)) {
                flag = 1;
                blockRotation = true;
            }
        } else {
            blockKeepScreenOff = false;
            flag = 0;
            blockRotation = false;
        }
        boolean locked;
        // Always-lock mode locks every package except the one last unlocked. It also resumes an
        // active lock unless a schedule or Wi-Fi has disabled it.
        if (this.settings.isAlwaysLock() && !this.settings.isLastUnlockPkg(packageName)) {
            AppLockService.lockPaused = false;
            if (!AppLockService.disabledByTimebase && !AppLockService.disabledByWifi && this.settings.isEnabled()) {
                AppLockService.lockActive = true;
            }
            locked = true;
        } else if (!this.settings.isAlwaysLock()) {
            // In delay-lock mode, while the delay has not expired, opening a locked package renews
            // the stored last unlock time.
            if (this.lockedPackages.containsKey(packageName) && !this.settings.isDelayLockExpired(System.currentTimeMillis())) {
                this.settings.setLastUnlockTime(System.currentTimeMillis());
            }
            // If delay lock is on and has expired, locking resumes with message 1 unless it is
            // disabled. If delay lock is off or has not expired, the service pauses: lockActive is
            // false, lockPaused is true, and message 7 is shown, whose tap sends action 4.
            if (this.settings.isDelayLock() && this.settings.isDelayLockExpired(System.currentTimeMillis())) {
                if (!AppLockService.disabledByTimebase && !AppLockService.disabledByWifi && this.settings.isEnabled()) {
                    AppLockService.lockActive = true;
                    AppLockService.lockPaused = false;
                    this.updateNotification(1);
                    locked = true;
                } else {
                    locked = false;
                }
            } else {
                AppLockService.lockActive = false;
                AppLockService.lockPaused = true;
                this.updateNotification(7);
                locked = false;
            }
        } else {
            locked = false;
        }
        // Launches started from the password screen never lock. When checkSource is true, the
        // package is also remembered as the last unlocked one.
        if (this.settings.isRunFromPassword() && checkSource) {
            this.settings.setLastUnlockPkg(packageName);
        }
        if (this.settings.isRunFromPassword()) {
            locked = false;
        }
        String fromName;
        boolean isUsb;
        boolean isInstall;
        boolean isUninstall;
        // Class names are set only below API 21, where the monitor reads the top activity, so on
        // later levels these screen checks never match. When several checks match, the later one
        // decides fromName.
        if (className.contains("UsbStorageActivity") && this.settings.isLockUsb() || className.contains("UsbSettings") && this.settings.isLockUsb()) {
            fromName = BaseActivity.usbAction;
            isUsb = true;
        } else {
            fromName = "";
            isUsb = false;
        }
        if (className.contains("PackageInstallerActivity") && this.settings.isLockInstall()) {
            fromName = BaseActivity.installAction;
            isInstall = true;
        } else {
            isInstall = false;
        }
        if (className.contains("UninstallerActivity") && this.settings.isLockUninstall()) {
            fromName = BaseActivity.uninstallAction;
            isUninstall = true;
        } else {
            isUninstall = false;
        }
        // Final gate: nothing locks while lockActive is false. Otherwise a package keeps locked
        // only if it is in lockedPackages, is a matched USB, install or uninstall screen, or is
        // the control panel package on a device where isSamsungDevice is true and that lock
        // setting is on.
        if (!AppLockService.lockActive || !this.lockedPackages.containsKey(packageName) && !isUsb && !isInstall && !isUninstall && (!this.isSamsungDevice || !packageName.contains("com.sec.android.app.controlpanel") || !this.settings.isLockControlPanel()) && !isUsb) {
            locked = false;
        }
        if (locked) {
            // Every 20 lock screen launches trigger a license verification and reset the counter.
            // For example, a count of 20 becomes 0 here, then 1 after the increment below.
            if (this.settings.getLicensePassCount() >= 20) {
                this.verifyLicense();
                this.settings.setLicensePassCount(0);
            }
            new PatternLoader(this.getContentResolver(), this.getApplicationContext());
            // isSpecialApp comes from an exact match with the decoded specialPackage string and is
            // passed to the lock screen.
            if (this.specialPackage.equals(packageName)) {
                this.isSpecialApp = true;
            } else {
                this.isSpecialApp = false;
            }
            // Without filter parameters, the lock screen gets level -1 and both screen options set
            // to false.
            if (flag != 0) {
                AppUtils.launchPasswordActivity(this, "", packageName, fromName, screenLevel, blockKeepScreenOff, blockRotation, isBlocked, isScreenOff, this.isSpecialApp, "");
            } else {
                AppUtils.launchPasswordActivity(this, "", packageName, fromName, -1, false, false, isBlocked, isScreenOff, this.isSpecialApp, "");
            }
            this.settings.setLicensePassCount(this.settings.getLicensePassCount() + 1);
            return true;
        }
        // When not locking, a filtered package gets the filter-only activity. Otherwise the lock
        // screen is closed, unless the package is the last unlocked one, an excluded one, or this
        // app itself.
        if (!locked && flag != 0) {
            AppUtils.startToastActivity(this, packageName, screenLevel, blockKeepScreenOff, blockRotation);
        } else if (!this.settings.isLastUnlockPkg(packageName) && !this.settings.isLastUnlockPkgForScreenFilter(packageName) && !this.isExcluded(packageName) && !this.getPackageName().equals(packageName)) {
            AppUtils.closeLockScreen(this);
        }
        return false;
    }

    private void resetMonitor() {
        AppUtils.closeLockScreen(this);
    }

    /**
     * Each registration has its own try so one failure does not skip the rest. The schedule-update
     * and notification actions are app-defined and go through registerAppReceiver, while system
     * broadcasts use plain registration.
     */
    private void registerReceivers() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            this.registerReceiver(this.localeReceiver, filter);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            this.registerReceiver(this.timeTickReceiver, filter);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            IntentFilter filter = new IntentFilter("com.meltevel.applocklite.timebase.UPDATE");
            this.registerAppReceiver(this.timebaseReceiver, filter);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            IntentFilter filter = new IntentFilter("com.meltevel.applocklite.update.notification");
            this.registerAppReceiver(this.notificationReceiver, filter);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                filter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
                filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                filter.addDataScheme("package");
                this.registerReceiver(this.packageReceiver, filter);
            }
            catch (Exception e) {}
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                this.registerReceiver(this.networkReceiver, filter);
            }
            catch (Exception e) {}
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            // Only broadcasts from this app are delivered.
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * SENSOR_DELAY_GAME requests a fast sampling rate. Actions 12 and 13 start and stop this
     * listener.
     */
    public void registerSensorListener() {
        if (this.accelerometer != null) {
            this.sensorManager.registerListener(this.sensorListener, this.accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Each load method replaces its map with a fresh one from AppUtils. onStartCommand calls them
     * one at a time when a single set changes: action 1 for locked, 10 for filters, 11 for
     * force-locked, 14 for blocked and 18 for screen-off packages.
     */
    public void loadBlockedPackages() {
        this.blockedPackages = AppUtils.getFakePopupPackages(this.getApplicationContext());
    }

    public void loadScreenOffPackages() {
        this.screenOffPackages = AppUtils.getFingerPopupPackages(this.getApplicationContext());
    }

    public void loadLockedPackages() {
        this.lockedPackages = AppUtils.getLockedPackages(this.getApplicationContext());
    }

    public void loadForceLockedPackages() {
        this.forceLockedPackages = AppUtils.getRotationLockPackages(this.getApplicationContext());
    }

    public void loadAppFilters() {
        this.appFilters = AppUtils.getScreenFilterSettings(this.getApplicationContext());
    }

    /**
     * Sets a repeating RTC alarm that broadcasts to DeviceFeaturesStateListener, first after
     * 'first' ms and then every 'interval' ms. setInexactRepeating lets the system batch
     * deliveries, and RTC does not wake a sleeping device.
     */
    public void scheduleDeviceFeaturesCheck(long first, long interval) {
        try {
            Intent i = new Intent(this, DeviceFeaturesStateListener.class);
            PendingIntent sender = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // The same target class with request code 0 yields the same PendingIntent, so the
            // matching cancel method can find it, and a new schedule replaces the old one.
            this.alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + first, interval, sender);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same pattern for ServiceCheckAndStartListener. A normal start and action 8 use 10 s
     * intervals, while actions 7 and 15 use 10 minutes (600000 ms), each first cancelling the
     * existing alarm.
     */
    public void scheduleServiceCheck(long first, long interval) {
        try {
            Intent i = new Intent(this, ServiceCheckAndStartListener.class);
            PendingIntent sender = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            this.alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + first, interval, sender);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelServiceCheck() {
        try {
            Intent i = new Intent(this, ServiceCheckAndStartListener.class);
            PendingIntent sender = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            this.alarmManager.cancel(sender);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelDeviceFeaturesCheck() {
        try {
            Intent i = new Intent(this, DeviceFeaturesStateListener.class);
            PendingIntent sender = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            this.alarmManager.cancel(sender);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once if LicenseStatus.checked is set or no check is due. The checker chosen by
     * AppConfig.marketType runs on a new thread and reports through timerHandler. One branch first
     * records a package as last unlocked so its screen is not locked during the check.
     */
    public void verifyLicense() {
        if (LicenseStatus.checked) {
            return;
        }
        if (!AppUtils.isLicenseCheckDue(this.getApplicationContext())) {
            return;
        }
        new Thread(new Runnable(){

            @Override
            public void run() {
                if ("PAYPAL".equals(AppConfig.marketType)) {
                    PaypalLicenseChecker.check((Context)AppLockService.this.getApplicationContext(), AppLockService.this.timerHandler);
                } else if ("GOOGLE".equals(AppConfig.marketType) && AppLockService.this.settings.isLicenseCheckNeeded()) {
                    AppLockService.this.settings.setLastUnlockPkg("com.android.vending");
                    new GoogleLicenseChecker().check(AppLockService.this.getContentResolver(), AppLockService.this.getApplicationContext(), "com.meltevel.applock", new LicenseCheckCallback(AppLockService.this.getApplicationContext(), AppLockService.this.timerHandler));
                }
            }
        }).start();
        // The stored validity flag is read right after the thread starts, so it reflects earlier
        // results. If it is invalid, an error toast is shown and the app is disabled.
        if (!this.settings.isLicenseValid()) {
            Toast.makeText((Context)this.getApplicationContext(), (CharSequence)this.getResources().getString(R.string.msg_err_license), (int)0).show();
            this.settings.setEnabled(false);
            AppUtils.onLicenseError((Context)this.getApplicationContext());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.updateWidget(this);
    }

    /**
     * Start-only service; returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates system service handles and listeners, and on API 26 and later posts the foreground
     * notification promptly, as a service started in the foreground must. It then decodes two
     * package strings and registers the screen, close-dialogs and other receivers. The monitor
     * thread is not started here; that happens in onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.writeLog("pthread.log", "Screen State:" + ScreenOnOffListener.screenState + ", Service Created", true, true);
        this.settings = new AppLockPrefs(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        this.screenReceiver = new ScreenOnOffListener();
        this.sensorListener = new AccelerometerListener(this);
        this.activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        this.alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
        this.sensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer may be null on devices without one, which registerSensorListener
        // checks.
        this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.isSamsungDevice = AppUtils.isSamsungDevice();
        lockHomeScreenWhenBoot = this.settings.isLockHomeScreenWhenBoot();
        this.excludedPackages = PackageLists.getInstance(this.getApplicationContext()).getExcludedPackages();
        this.createNotificationChannel();
        if (Build.VERSION.SDK_INT >= 26) {
            if (this.settings.isEnabled()) {
                this.showStartupNotification();
            } else {
                this.showDefaultNotification();
            }
        }
        // Decoded once at creation. specialPackage is compared in checkAndLock, and
        // secondaryPackage is only stored.
        this.secondaryPackage = TextCodec.decode("LCBSZWNlbnRzUGFuZWw=");
        this.specialPackage = TextCodec.decode("Y29tLnNlYy5hbmRyb2lkLmdhbGxlcnkzZA==");
        this.registerScreenReceiver();
        this.registerCloseDialogsReceiver();
        this.registerReceivers();
    }

    /**
     * Removes the notification and interrupts the monitor thread so its loop exits. It then
     * unregisters receivers and the sensor listener, cancels the feature alarm, and closes any
     * lock screen. It resets the shared flags so the widget and tile show locking off.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.stopForegroundNotification();
        if (this.protectThread != null) {
            this.protectThread.interrupt();
        }
        this.threads.clear();
        this.unregisterReceiver(this.screenReceiver);
        this.unregisterReceivers();
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this.sensorListener);
        }
        try {
            if (this.closeDialogsReceiver != null) {
                this.unregisterReceiver(this.closeDialogsReceiver);
            }
        }
        catch (Exception e) {}
        // The service-check alarm is cancelled only when isStopAlarm is set; otherwise it keeps
        // firing after the service stops.
        if (this.settings.isStopAlarm()) {
            this.cancelServiceCheck();
        }
        this.cancelDeviceFeaturesCheck();
        AppUtils.closeLockScreen(this);
        this.resetMonitor();
        lockActive = false;
        disabledByTimebase = false;
        disabledByWifi = false;
        AppUtils.updateWidget(this);
        AppUtils.updateTile(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        super.onStartCommand(intent, startFlags, startId);
        // A null intent means the system restarted this sticky service. Nothing is redone here.
        if (intent == null) {
            return START_STICKY;
        }
        Bundle args = intent.getExtras();
        if (args == null) {
            args = new Bundle();
        }
        int action = args.getInt("action");
        switch (action) {
            case 1: {
                this.loadLockedPackages();
                break;
            }
            case 2: {
                this.clearTemporaryUnlockIfNeeded();
                break;
            }
            // Action 21 marks an unlock in progress. Action 22 ends it and forgets the last
            // unlocked package.
            case 21: {
                this.settings.setUnlockInProgress(true);
                break;
            }
            case 22: {
                this.settings.setUnlockInProgress(false);
                this.settings.setLastUnlockPkg("");
                break;
            }
            case 4: {
                this.resetLockState();
                this.updateNotification(1);
                break;
            }
            // Pauses monitoring, then stops this service, which leads to onDestroy.
            case 99: {
                this.monitorPaused = true;
                this.stopService(new Intent(this, AppLockService.class));
                break;
            }
            // Restarts the monitor thread at once, with no 300 ms delay and no reload of package
            // sets, at the normal 200 ms interval. Setting monitorPaused to true suppresses the
            // start toast.
            case 17: {
                this.monitorPaused = true;
                if (this.protectThread != null && this.protectThread.isAlive()) {
                    Thread thread = this.protectThread;
                    synchronized (thread) {
                        try {
                            this.protectThread.notifyAll();
                        } catch (Exception exception) {}
                        try {
                            this.protectThread.interrupt();
                        } catch (Exception exception) {}
                    }
                }
                this.pollIntervalMs = 200;
                this.protectThread = new Thread(new MonitorRunnable());
                this.protectThread.start();
                break;
            }
            // Action 32 is a Wi-Fi enable event: it shows message 5, or 11 when 'disconn_ap' is
            // non-empty. It then falls into the default branch, which for this action skips
            // message 1 and the schedule check and keeps monitorPaused true.
            case 32: {
                if ("".equals(StringUtils.nullToEmpty(args.getString("disconn_ap")))) {
                    this.updateNotification(5);
                } else {
                    this.updateNotification(11);
                }
            }
            // Full start: clears the Wi-Fi and disabled flags, sets lockActive, and restarts the
            // monitor. It then reads toggle states and schedules the 3 s feature alarm and the 10
            // s service-check alarm. It stamps the second timestamp if it is still 0, and verifies
            // the license if not yet checked.
            default: {
                if (action != 32) {
                    this.updateNotification(1);
                    this.loadSchedules();
                    this.checkTimebase();
                }
                if (action != 32) {
                    this.monitorPaused = false;
                } else {
                    this.monitorPaused = true;
                }
                lockActive = true;
                wifiControlled = false;
                disabledByTimebase = false;
                disabledByWifi = false;
                this.restartProtectThread();
                this.refreshSystemStates();
                this.scheduleDeviceFeaturesCheck(1000L, 3000L);
                if (this.settings.getTempTimestamp2() == 0L) {
                    this.settings.setTempTimestamp2Now();
                }
                if (!LicenseStatus.checked) {
                    this.verifyLicense();
                }
                this.scheduleServiceCheck(10000L, 10000L);
                break;
            }
            case 18: {
                this.loadScreenOffPackages();
                break;
            }
            // Action 6 is a health check. If the monitor thread is missing or dead, it is logged
            // and restarted and the notification is refreshed. Widget and tile update after 1 s,
            // and schedules and network state are rechecked after 2 s. An open lock screen is
            // closed either way.
            case 6: {
                if (this.protectThread == null || !this.protectThread.isAlive()) {
                    LogUtil.writeLog("pthread.log", "Screen State:" + ScreenOnOffListener.screenState + ",protectThread:" + this.protectThread + ",protectThread.alive:" + (this.protectThread != null ? Boolean.valueOf(this.protectThread.isAlive()) : ""), true, true);
                    if (this.protectThread != null) {
                        LogUtil.log(this, "-thread alive? " + this.protectThread.isAlive());
                    }
                    this.monitorPaused = true;
                    this.restartProtectThread();
                    this.updateNotification(1);
                    this.timerHandler.postDelayed(new Runnable(){

                        public void run() {
                            AppUtils.updateWidget(AppLockService.this.getApplicationContext());
                            AppUtils.updateTile(AppLockService.this.getApplicationContext());
                        }
                    }, 1000L);
                    this.refreshSystemStates();
                    this.timerHandler.postDelayed(new Runnable(){

                        public void run() {
                            AppLockService.this.loadSchedules();
                            AppLockService.this.checkTimebase();
                            NetworkChangedListener.checkNetworkState(AppLockService.this.getApplicationContext());
                        }
                    }, 2000L);
                }
                this.closeLockScreenIfShowing();
                this.refreshUsageAccess();
                break;
            }
            // Action 7 clears the temporary unlock unless unlock state should be kept, and slows
            // the service-check alarm to 10 minutes.
            case 7: {
                if (!this.settings.isKeepUnlockState()) {
                    this.clearTemporaryUnlockIfNeeded();
                }
                this.cancelServiceCheck();
                this.scheduleServiceCheck(1000L, 600000L);
                break;
            }
            case 34: {
                this.scheduleDeviceFeaturesCheck(1000L, 3000L);
                break;
            }
            // Action 8 drops the remembered foreground package when usage stats are in use and
            // returns the service-check alarm to 10 s.
            case 8: {
                if (AppLockApplication.usageStatsEnabled) {
                    this.lastForegroundPackage = "";
                }
                this.cancelServiceCheck();
                this.scheduleServiceCheck(1000L, 10000L);
                break;
            }
            case 35: {
                this.cancelDeviceFeaturesCheck();
                break;
            }
            case 36: {
                this.refreshSystemStates();
                break;
            }
            case 10: {
                this.loadAppFilters();
                break;
            }
            case 11: {
                this.loadForceLockedPackages();
                break;
            }
            case 12: {
                this.registerSensorListener();
                break;
            }
            case 13: {
                if (this.sensorManager == null) break;
                this.sensorManager.unregisterListener(this.sensorListener);
                break;
            }
            case 14: {
                this.loadBlockedPackages();
                break;
            }
            // Action 30 puts locking under Wi-Fi control, so checkTimebase skips until
            // wifiControlled is cleared.
            case 30: {
                wifiControlled = true;
                lockActive = true;
                disabledByTimebase = false;
                this.updateNotification(1);
                AppUtils.updateWidget(this);
                break;
            }
            case 15: {
                this.cancelServiceCheck();
                this.scheduleServiceCheck(1000L, 600000L);
                break;
            }
            // Action 16 idles the monitor by lengthening its sleep. The new interval takes effect
            // only when the current sleep ends.
            case 16: {
                this.monitorPaused = true;
                this.pollIntervalMs = 9999999;
            }
        }
        return START_STICKY;
    }

    public void resetLockState() {
        AppUtils.clearLockState(this);
    }

    /**
     * Clears the lock state only when the screen-off option is on. Action 2 calls it, and so does
     * action 7 unless keep-unlock is set.
     */
    public void clearTemporaryUnlockIfNeeded() {
        if (this.settings.isUseScreenOff()) {
            this.resetLockState();
        }
    }

    /**
     * Polling loop for the monitor thread. It exits when the thread is interrupted, either at the
     * top check or when sleep throws. Each pass reads the foreground package, runs checkAndLock
     * for lockable packages, handles excluded packages, then sleeps pollIntervalMs.
     */
    public void monitorForegroundApp() {
        int loop = 0;
        int sdk = Build.VERSION.SDK_INT;
        while (true) {
            if (Thread.interrupted()) {
                return;
            }
            String packageName = "";
            String className = "";
            // Below API 21, the top task gives both package and class name. At API 21, the first
            // running process name is used. Above 21, a package comes only from usage stats and
            // stays empty when they are off.
            if (sdk >= 21) {
                if (sdk != 21) {
                    if (AppLockApplication.usageStatsEnabled) {
                        packageName = AppUtils.getForegroundPackageFromUsage(this.getApplicationContext());
                        // An empty usage result while permission is granted means no new event, so
                        // the previous package is kept.
                        if (StringUtils.isEmpty(packageName) && AppUtils.hasUsageStatsPermission(this)) {
                            packageName = this.lastForegroundPackage;
                        }
                    }
                } else {
                    ActivityManager.RunningAppProcessInfo processInfo = this.activityManager.getRunningAppProcesses().get(0);
                    packageName = processInfo.processName;
                }
            } else {
                ComponentName topActivity = this.activityManager.getRunningTasks(1).get(0).topActivity;
                packageName = topActivity.getPackageName();
                className = topActivity.getClassName();
            }
            int tick = loop % 10;
            // isSystemOrCameraApp supplies checkSource, so only such packages are recorded as last
            // unlocked when launched from the password screen.
            if (!StringUtils.isEmpty(packageName) && PackageLists.getInstance(this).getLockablePackages().contains(packageName)) {
                this.checkAndLock(packageName, className, this.settings.isSystemOrCameraApp(packageName, ""));
            }
            // When an excluded package is in front, the last unlocked packages and the in-progress
            // flag are cleared and any lock screen is closed. While a package event is pending on
            // API 19 and later, this waits for consecutive hits. With hits starting at 1, the
            // first two polls only count up to 3, and the third consecutive poll clears.
            if (!this.excludedPackages.contains(packageName)) {
                this.consecutiveHits = 1;
            } else {
                if (sdk > 18 && PackageReceiver.packageEventPending) {
                    if (this.consecutiveHits > 2) {
                        this.settings.setLastUnlockPkg("");
                        this.settings.setLastUnlockPkgForScreenFilter("");
                        this.settings.setUnlockInProgress(false);
                        AppUtils.closeLockScreen(this);
                        this.settings.setUnlockInProgress(false);
                    }
                } else {
                    this.settings.setLastUnlockPkg("");
                    this.settings.setLastUnlockPkgForScreenFilter("");
                    this.settings.setUnlockInProgress(false);
                    AppUtils.closeLockScreen(this);
                    this.settings.setUnlockInProgress(false);
                }
                ++this.consecutiveHits;
            }
            try {
                Thread.sleep(this.pollIntervalMs);
                // The counter is reset before it can reach Integer.MAX_VALUE.
                if (loop == 999999998) {
                    loop = 0;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return;
            }
            ++loop;
            // Stored only after a completed sleep, so the usage fallback on the next pass reads
            // this pass's package.
            this.lastForegroundPackage = packageName;
        }
    }

    /**
     * On ACTION_CLOSE_SYSTEM_DIALOGS, such as after the home or recents key, MainActivity is
     * notified at once. One second later, unlock-in-progress and the last unlocked package are
     * cleared.
     */
    public void registerCloseDialogsReceiver() {
        closeDialogsReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                AppLockService.this.timerHandler.postDelayed(new Runnable(){

                    public void run() {
                        AppLockService.this.settings.setUnlockInProgress(false);
                        AppLockService.this.settings.setLastUnlockPkg("");
                    }
                }, 1000L);
                MainActivity.onSystemDialogsClosed();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        this.registerReceiver(closeDialogsReceiver, filter);
    }

    /**
     * Screen on and off broadcasts are delivered only to runtime-registered receivers, so
     * ScreenOnOffListener is registered here rather than in the manifest.
     */
    public void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(this.screenReceiver, filter);
    }

    /**
     * Body of the monitor thread. A start toast is posted to the main thread unless monitoring is
     * paused, the app is disabled or stealth mode is on, with monitorPaused checked again when the
     * toast runs. It then runs the polling loop. An exception escaping the loop ends the thread
     * and posts an error toast unless monitoring is paused.
     */
    public class MonitorRunnable
    implements Runnable {

        public void run() {
            try {
                if (!Thread.currentThread().isInterrupted() && !AppLockService.this.monitorPaused) {
                    AppLockService.this.mainHandler.post(new Runnable(){

                        @Override
                        public void run() {
                            if (!AppLockService.this.monitorPaused && AppLockService.this.settings.isEnabled() && !AppLockService.this.settings.isStealthMode()) {
                                Toast.makeText(AppLockService.this.getApplicationContext(), AppLockService.this.getResources().getString(R.string.msg_service_start), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                AppLockService.this.monitorForegroundApp();
            }
            catch (Exception e) {
                AppLockService.this.mainHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        if (!AppLockService.this.monitorPaused) {
                            Toast.makeText(AppLockService.this.getApplicationContext(), AppLockService.this.getResources().getString(R.string.msg_service_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                e.printStackTrace();
            }
        }
    }

}
