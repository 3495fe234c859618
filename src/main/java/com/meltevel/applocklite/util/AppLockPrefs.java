/*
 * Wraps the app's default SharedPreferences behind typed getters and setters. Each getter reads
 * one key with a fixed fallback, and each setter writes one key and commits it synchronously. Many
 * getters instead read one comma-separated config string, stored under "tmp_tobedelete8", by
 * splitting it on each call and taking a field by index; a short or malformed string drops them
 * into their fallback. Timer checks add an interval to a stored epoch-millisecond timestamp and
 * compare the sum with System.currentTimeMillis(), and several return true outright when
 * AppConstants.debugMode is set. pickAdType combines the stored ad-type weight strings with a
 * random roll.
 */
package com.meltevel.applocklite.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.meltevel.applocklite.R;

import java.util.List;
import java.util.Random;

/**
 * Centralized SharedPreferences access for the AppLock application.
 */
public class AppLockPrefs {

    /**
     * Backing store for every accessor, assigned once in the constructor; nothing is cached beside
     * it, so each call sees the latest committed value.
     */
    SharedPreferences prefs;

    /**
     * Any Context works, because getDefaultSharedPreferences resolves the package-wide default
     * file, so separate instances read and write the same keys.
     */
    public AppLockPrefs(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // ========== Raw config string ==========

    public String getConfigString() {
        // Source string for every config getter below, which splits it on commas and indexes the
        // result; a string with fewer fields than an index asks for makes that lookup throw, and
        // the getter returns its fallback.
        return prefs.getString("tmp_tobedelete8", "");
    }

    // ========== Password & Auth ==========

    public String getPassword() {
        // The "7777" fallback applies while no password has been stored; resetPassword and
        // restoreDefaultSettings write the same literal, so all three must change together.
        return prefs.getString("pwd", "7777");
    }

    public void setPassword(String password) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("pwd", password);
        // commit() writes synchronously and returns a success flag that is ignored here; every
        // setter in this class follows the same put-then-commit pattern.
        edit.commit();
    }

    /**
     * Restores the default numeric password and then deletes the gesture key file from app-private
     * storage; the preference commit comes first, so the password is reset even if the file is
     * absent and deleteFile returns false.
     */
    public void resetPassword(Context context) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("pwd", "7777");
        edit.commit();
        context.deleteFile("perfect_applock_gesture.key");
    }

    /**
     * Batches every default into one editor so a single commit applies them together; unlike
     * resetPassword it leaves the gesture key file in place.
     */
    public void restoreDefaultSettings() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("enable", true);
        edit.putBoolean("enable_screen_manager", true);
        // auto_login reads as true when absent, so this write happens only when it was explicitly
        // stored as false.
        if (!isAutoLogin()) {
            edit.putBoolean("auto_login", true);
        }
        // always_lock is turned on when delay_lock is off
        if (!isDelayLock()) {
            edit.putBoolean("always_lock", true);
        }
        // The password is written only when it differs from the default, so an unchanged password
        // adds nothing to the batch.
        if (!"7777".equals(getPassword())) {
            edit.putString("pwd", "7777");
        }
        // Stored as a string because isDelayLockExpired parses it with Integer.parseInt; "5"
        // yields a five-minute window.
        edit.putString("delay_locktime", "5");
        edit.commit();
    }

    public String getQuestion(Context context) {
        // The fallback is a string resource, so an unset question shows hint text in the current
        // locale rather than an empty string.
        return prefs.getString("question", context.getResources().getString(R.string.pref_password_find_hint_dialog_summary));
    }

    public void setQuestion(String question) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("question", question);
        edit.commit();
    }

    public String getAnswer(Context context) {
        return prefs.getString("answer", "");
    }

    public void setAnswer(String answer) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("answer", answer);
        edit.commit();
    }

    /**
     * When pwd_type was never stored, the type is derived from use_pattern: "2" when it is true,
     * otherwise "1". The derived value is not written back, so a later change to use_pattern still
     * changes the result until setPwdType stores one.
     */
    public String getPwdType() {
        String pwdType = prefs.getString("pwd_type", "");
        if ("".equals(pwdType)) {
            if (isUsePattern()) {
                pwdType = "2";
            } else {
                pwdType = "1";
            }
        }
        return pwdType;
    }

    public void setPwdType(String pwdType) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("pwd_type", pwdType);
        edit.commit();
    }

    // ========== Face/Hide ==========

    public boolean isPwdFaceHideMsg() {
        // The hide-message, hide-icon and hide-button flags default to false, while the
        // transparency flag below defaults to true.
        return prefs.getBoolean("pwd_face_hide_msg", false);
    }

    public void setPwdFaceHideMsg(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("pwd_face_hide_msg", value);
        edit.commit();
    }

    public boolean isPwdFaceHideIcon() {
        return prefs.getBoolean("pwd_face_hide_icon", false);
    }

    public void setPwdFaceHideIcon(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("pwd_face_hide_icon", value);
        edit.commit();
    }

    public boolean isPwdFaceHideButton() {
        return prefs.getBoolean("pwd_face_hide_btn", false);
    }

    public void setPwdFaceHideButton(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("pwd_face_hide_btn", value);
        edit.commit();
    }

    public boolean isPwdFaceTransparent() {
        return prefs.getBoolean("pwd_face_transparent", true);
    }

    public void setPwdFaceTransparent(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("pwd_face_transparent", value);
        edit.commit();
    }

    /**
     * getPwdFaceMsg and getPwdFaceMsgPattern read the same "pwd_face_msg" key and differ only in
     * the resource used as fallback; once setPwdFaceMsg stores a text, both return that text.
     */
    public String getPwdFaceMsg(Context context) {
        return prefs.getString("pwd_face_msg", context.getResources().getString(R.string.msg_password_hint));
    }

    public String getPwdFaceMsgPattern(Context context) {
        return prefs.getString("pwd_face_msg", context.getResources().getString(R.string.msg_pattern_password_hint));
    }

    public void setPwdFaceMsg(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("pwd_face_msg", value);
        edit.commit();
    }

    public boolean isUsePattern() {
        // Also decides the fallback type in getPwdType.
        return prefs.getBoolean("use_pattern", false);
    }

    // ========== General Settings ==========

    public boolean isPwdIncorrectDelay() {
        return prefs.getBoolean("pwd_incorrect_delay", false);
    }

    public boolean isDelayLock() {
        return prefs.getBoolean("delay_lock", false);
    }

    public boolean isDelayLockExpired(long systemCurrentMillis) {
        // The window is delay_locktime minutes times 60L times 1000L, kept in long arithmetic.
        // With "5" it is 300,000 ms: an unlock stored at 1,000,000 and a current time of 1,300,001
        // give 300,001 > 300,000, so the lock has expired, while exactly 300,000 later it has not.
        // With no unlock stored, the base is 0. A non-numeric delay_locktime throws
        // NumberFormatException to the caller.
        return systemCurrentMillis - prefs.getLong("last_unlock_time", 0) > Integer.parseInt(prefs.getString("delay_locktime", "5")) * 60L * 1000L;
    }

    /**
     * The caller passes the time, so it can hand the same clock reading to isDelayLockExpired.
     */
    public void setLastUnlockTime(long currentTimeMillis) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("last_unlock_time", currentTimeMillis);
        edit.commit();
    }

    public void setAutoLogin(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("auto_login", value);
        edit.commit();
    }

    public boolean isAutoLogin() {
        // Defaults to true when never set; restoreDefaultSettings relies on that when it decides
        // whether to write.
        return prefs.getBoolean("auto_login", true);
    }

    public boolean isRunFromPassword() {
        return prefs.getBoolean("runFromPassword", false);
    }

    public void setRunFromPassword(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("runFromPassword", value);
        edit.commit();
    }

    public boolean isKeepScreenOn() {
        return prefs.getBoolean("keep_screen_on", false);
    }

    public void setKeepScreenOn(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("keep_screen_on", value);
        edit.commit();
    }

    public boolean isUseScreenOff() {
        // Defaults to true when never set, unlike most of the flags around it.
        return prefs.getBoolean("use_screen_off", true);
    }

    public boolean isEnabled() {
        // Reads false until something writes it; restoreDefaultSettings writes true.
        return prefs.getBoolean("enable", false);
    }

    public void setEnabled(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("enable", value);
        edit.commit();
    }

    public boolean isEnableScreenManager() {
        return prefs.getBoolean("enable_screen_manager", true);
    }

    public void setEnableScreenManager(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("enable_screen_manager", value);
        edit.commit();
    }

    public boolean isAlwaysLock() {
        return prefs.getBoolean("always_lock", false);
    }

    public boolean isFirstStart() {
        // Reads true until markNotFirstStart commits false, and no method here writes it back to
        // true.
        return prefs.getBoolean("firstStart", true);
    }

    public void markNotFirstStart() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("firstStart", false);
        edit.commit();
    }

    public boolean isUseVibra() {
        return prefs.getBoolean("use_vibra", false);
    }

    // ========== Feature Flags ==========

    public boolean isLockSyncData() {
        return prefs.getBoolean("lock_sync_data", false);
    }

    public boolean isLockInstall() {
        return prefs.getBoolean("lock_install", false);
    }

    public boolean isLockUninstall() {
        return prefs.getBoolean("lock_uninstall", false);
    }

    public boolean isLockControlPanel() {
        return prefs.getBoolean("lock_control_panel", false);
    }

    public boolean isLockIncoming() {
        // The stored key is "lock_incomming" and is spelled that way in both this getter and the
        // incoming-number flag below; any code writing these flags must use the same spelling.
        return prefs.getBoolean("lock_incomming", false);
    }

    public boolean isShowIncomingNumber() {
        return prefs.getBoolean("show_incomming_number", false);
    }

    public boolean isLockBluetooth() {
        return prefs.getBoolean("lock_bluetooth", false);
    }

    public boolean isLockMobileData() {
        return prefs.getBoolean("lock_mobile_data", false);
    }

    public boolean isLockWifi() {
        return prefs.getBoolean("lock_wifi", false);
    }

    public boolean isLockUsb() {
        return prefs.getBoolean("lock_usb", false);
    }

    public boolean isLockHomeScreenWhenBoot() {
        return prefs.getBoolean("lock_home_screen_when_boot", false);
    }

    public boolean isLockHomeScreen() {
        return prefs.getBoolean("lock_home_screen", false);
    }

    public void setLockHomeScreen(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("lock_home_screen", value);
        edit.commit();
    }

    public boolean isStealthMode() {
        return prefs.getBoolean("stealth_mode", false);
    }

    // ========== Android / Version ==========

    public String getAndroidVersion() {
        return prefs.getString("android_version", "");
    }

    public void setAndroidVersion(String version) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("android_version", version);
        edit.commit();
    }

    public boolean isAndroidVersionChanged(String version) {
        // An empty stored value differs from any non-empty version, so the first call reports a
        // change; a null argument also returns true, because String.equals(null) is false.
        return !getAndroidVersion().equals(version);
    }

    public void setVersion(String version) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("version", version);
        edit.commit();
    }

    public int getVersionCodeInt() {
        // -1 marks a code that was never stored, and isConfigVersionBelowLimit skips its
        // comparison in that case.
        return prefs.getInt("versionCode", -1);
    }

    public void setVersionCode(int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("versionCode", value);
        edit.commit();
    }

    public boolean isAutoStart() {
        return prefs.getBoolean("auto_start", true);
    }

    // ========== Keypad ==========

    public int getKeypadType(Context context) {
        return prefs.getInt("keypad_type", 0);
    }

    public void setKeypadType(int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("keypad_type", value);
        edit.commit();
    }

    public String getKeypadPosition() {
        // The fallback is the literal "Middle" until setKeypadPosition stores another value.
        return prefs.getString("keypad_position", "Middle");
    }

    public void setKeypadPosition(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("keypad_position", value);
        edit.commit();
    }

    public boolean isUseKeypadHaptic() {
        return prefs.getBoolean("use_keypad_haptic", true);
    }

    public boolean isUseRandomKeypad() {
        return prefs.getBoolean("use_random_keypad", false);
    }

    public boolean isGalleryLockNeverShown() {
        return prefs.getBoolean("galleryLockNeverShown", false);
    }

    public void markGalleryLockShown() {
        SharedPreferences.Editor edit = prefs.edit();
        // Writes true under the same key isGalleryLockNeverShown reads, so after this call that
        // getter returns true.
        edit.putBoolean("galleryLockNeverShown", true);
        edit.commit();
    }

    public boolean isFingerLockNeverShown(Context context) {
        return prefs.getBoolean("fingerLockNeverShown", false);
    }

    public void setFingerLockNeverShown(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("fingerLockNeverShown", value);
        edit.commit();
    }

    // ========== Theme & Locale ==========

    public int getThemeId() {
        // my_theme is stored as a string and converted by StringUtils.toInt, with "1" as the
        // fallback text.
        return StringUtils.toInt(prefs.getString("my_theme", "1"));
    }

    public boolean isUseEnLocale() {
        return prefs.getBoolean("use_en_locale", false);
    }

    public String getLockIcon() {
        return prefs.getString("lockicon", "");
    }

    public void setLockIcon(String iconPath) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("lockicon", iconPath);
        edit.commit();
    }

    public void saveOriginLocale(Context context) {
        SharedPreferences.Editor edit = prefs.edit();
        // Only the language part of the current configuration locale is stored, for example "en"
        // for an en_US locale, so the country is lost.
        edit.putString("origin_locale", context.getResources().getConfiguration().locale.getLanguage());
        edit.commit();
    }

    // ========== Wallpaper ==========

    public int wallpaperChoiceValue() {
        // choose_wallpaper must hold digits; a non-numeric stored value throws
        // NumberFormatException to the caller.
        return Integer.parseInt(prefs.getString("choose_wallpaper", "1"));
    }

    public void setChooseWallpaper(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("choose_wallpaper", value);
        edit.commit();
    }

    // ========== Notification Icon ==========

    public String getNotiIcon() {
        return prefs.getString("noti_icon", "1");
    }

    public void setNotiIcon(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("noti_icon", value);
        edit.commit();
    }

    public boolean isHideNotiIcon() {
        return prefs.getBoolean("hide_noti_icon", false);
    }

    public void setHideNotiIcon(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("hide_noti_icon", value);
        edit.commit();
    }

    public boolean isNotiIcon2NotTwo() {
        // True when noti_icon2 is unset, "1" or any other text; only the exact string "2" gives
        // false.
        return !"2".equals(prefs.getString("noti_icon2", ""));
    }

    public void setNotiIcon2ToTwo() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("noti_icon2", "2");
        edit.commit();
    }

    public void setNotiIcon2ToOne() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("noti_icon2", "1");
        edit.commit();
    }

    public int getNotiIconResource() {
        // noti_icon must hold digits, because this parse sits outside the try and its
        // NumberFormatException reaches the caller.
        int notiIcon = Integer.parseInt(prefs.getString("noti_icon", "1"));
        try {
            // Converts the 1-based choice to an array index: "1" reads index 0. A choice of "0",
            // or one past the array length, throws ArrayIndexOutOfBoundsException, which the catch
            // turns into 0.
            return AppConstants.notiIconResources[notiIcon - 1];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the first entry of AppConstants.notiIconResourceP whatever icon is chosen, and 0 if
     * that array is empty; a non-numeric noti_icon still throws from the parse above the try.
     */
    public int getNotiIconResourceP() {
        Integer.parseInt(prefs.getString("noti_icon", "1"));
        try {
            return AppConstants.notiIconResourceP[0];
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same behaviour as the P variant, but over AppConstants.notiIconResourceQ and without
     * printing the stack trace.
     */
    public int getNotiIconResourceQ() {
        Integer.parseInt(prefs.getString("noti_icon", "1"));
        try {
            return AppConstants.notiIconResourceQ[0];
        } catch (Exception e) {
            return 0;
        }
    }

    // ========== main run count ==========

    public int getMainRunCount() {
        return prefs.getInt("mainRunCnt", 0);
    }

    public void incrementMainRunCount() {
        SharedPreferences.Editor edit = prefs.edit();
        // Read and write happen in two steps, each adding one to the last committed count,
        // starting from 0.
        edit.putInt("mainRunCnt", getMainRunCount() + 1);
        edit.commit();
    }

    // ========== Trial Check ==========

    public boolean isTrialExpired() {
        // The checks run in order. If config field 31 is anything but "Y" the trial counts as
        // expired, but isConfigFlag31 returns true when the field is missing, so a short config
        // string does not end the trial by itself.
        if (!isConfigFlag31()) {
            return true;
        }
        long lastUse = prefs.getLong("tmp_tobedelete12", 0);
        // A timestamp never written, or set to 0 through setTempTimestamp12, counts as expired.
        if (lastUse == 0) {
            return true;
        }
        // The window is 864,000,000 ms after the stored timestamp. The strict > below means a
        // current time exactly at the limit is not yet expired.
        long trialLimit = lastUse + 10L * 24 * 60 * 60 * 1000; // 10 days
        if (AppConstants.debugMode) {
            return true;
        }
        return System.currentTimeMillis() > trialLimit;
    }

    public boolean isTimestamp2Expired() {
        // The 7-day window is 604,800,000 ms, and <= marks the exact limit as expired. An unset
        // timestamp of 0 puts the limit in January 1970, so the result is true until
        // setTempTimestamp2Now stores a time.
        long baseTime = prefs.getLong("tmp_tobedelete2", 0);
        long trialLimit = baseTime + 1L * 7 * 24 * 60 * 60 * 1000; // 7 days
        return trialLimit <= System.currentTimeMillis();
    }

    public boolean isTempTimestamp48Expired() {
        // Same pattern over a 10-day window of 864,000,000 ms, with setTempTimestamp48Now as the
        // only writer shown.
        long baseTime = prefs.getLong("tmp_tobedelete48", 0);
        long trialLimit = baseTime + 10L * 24 * 60 * 60 * 1000; // 10 days
        return trialLimit <= System.currentTimeMillis();
    }

    public void setTempTimestamp48Now() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("tmp_tobedelete48", System.currentTimeMillis());
        edit.commit();
    }

    public void setTempTimestampPlus5Days() {
        // Stores a future time, now plus 432,000,000 ms, under "tmp_tobedelete", a key separate
        // from the numbered ones.
        long baseTime = System.currentTimeMillis() + 5L * 24 * 60 * 60 * 1000;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("tmp_tobedelete", baseTime);
        edit.commit();
    }

    // ========== Temp flags ==========

    public boolean isUsePkgAddPopup() {
        return prefs.getBoolean("use_pkg_add_popup", true);
    }

    public void setUsePkgAddPopup(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("use_pkg_add_popup", value);
        edit.commit();
    }

    public boolean isUseDrawPath() {
        return prefs.getBoolean("use_draw_path", true);
    }

    public boolean isUseGesturePath() {
        return prefs.getBoolean("use_gesture_path", true);
    }

    public boolean isTempFlag29Default() {
        // Reads true while the key is unset, unlike the other numbered flags, which default to
        // false.
        return prefs.getBoolean("tmp_tobedelete29", true);
    }

    public void setTempFlag29(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("tmp_tobedelete29", value);
        edit.commit();
    }

    public long getTempTimestamp2() {
        return prefs.getLong("tmp_tobedelete2", 0);
    }

    public void setTempTimestamp2Now() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("tmp_tobedelete2", System.currentTimeMillis());
        edit.commit();
    }

    public int getTempInt34() {
        // The fallbacks 50, 3 and 160 for these three ints apply only while their keys have never
        // been written.
        return prefs.getInt("tmp_tobedelete34", 50);
    }

    public void setTempInt34(int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("tmp_tobedelete34", value);
        edit.commit();
    }

    public int getTempInt35() {
        return prefs.getInt("tmp_tobedelete35", 3);
    }

    public void setTempInt35(int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("tmp_tobedelete35", value);
        edit.commit();
    }

    public int getTempInt27() {
        return prefs.getInt("tmp_tobedelete27", 160);
    }

    public void setTempInt27(int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("tmp_tobedelete27", value);
        edit.commit();
    }

    public boolean isTempFlag25() {
        return prefs.getBoolean("tmp_tobedelete25", false);
    }

    public void setTempFlag25(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("tmp_tobedelete25", value);
        edit.commit();
    }

    public boolean isTempFlag26() {
        return prefs.getBoolean("tmp_tobedelete26", false);
    }

    public void setTempFlag26(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("tmp_tobedelete26", value);
        edit.commit();
    }

    public String getTempString23() {
        return prefs.getString("tmp_tobedelete23", "");
    }

    public void setTempString23(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("tmp_tobedelete23", value);
        edit.commit();
    }

    public boolean isTempFlag30() {
        return prefs.getBoolean("tmp_tobedelete30", false);
    }

    public void setTempFlag30(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("tmp_tobedelete30", value);
        edit.commit();
    }

    public boolean isTempFlag31() {
        return prefs.getBoolean("tmp_tobedelete31", false);
    }

    public void setTempFlag31(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("tmp_tobedelete31", value);
        edit.commit();
    }

    public boolean isTempFlag33() {
        return prefs.getBoolean("tmp_tobedelete33", false);
    }

    public void setTempFlag33(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("tmp_tobedelete33", value);
        edit.commit();
    }

    public String getTempString32(Context context) {
        // Reads the package that rememberLastPackage stores.
        return prefs.getString("tmp_tobedelete32", "");
    }

    public void setTempFlag37(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("tmp_tobedelete37", value);
        edit.commit();
    }

    /**
     * Reads the key that setTempFlag37 writes; the getter and setter have different names.
     */
    public boolean isTempFlag37Alt() {
        return prefs.getBoolean("tmp_tobedelete37", false);
    }

    public boolean isTempFlag36() {
        return prefs.getBoolean("tmp_tobedelete36", false);
    }

    public void setTempFlag36(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("tmp_tobedelete36", value);
        edit.commit();
    }

    public boolean isTempFlag43() {
        return prefs.getBoolean("tmp_tobedelete43", false);
    }

    public void setTempFlag43(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("tmp_tobedelete43", value);
        edit.commit();
    }

    public boolean isTempFlag44() {
        return prefs.getBoolean("tmp_tobedelete44", false);
    }

    public void setTempFlag44(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("tmp_tobedelete44", value);
        edit.commit();
    }

    public boolean isTempFlag45() {
        return prefs.getBoolean("tmp_tobedelete45", false);
    }

    public void setTempFlag45(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("tmp_tobedelete45", value);
        edit.commit();
    }

    public boolean isTempFlag41() {
        return prefs.getBoolean("tmp_tobedelete41", false);
    }

    public void setTempFlag41(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("tmp_tobedelete41", value);
        edit.commit();
    }

    public void setTempFlag11(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("tmp_tobedelete11", value);
        edit.commit();
    }

    /**
     * Both thresholds read the same counter. After four calls to incrementFailedAttempts,
     * hasMinFailedAttempts3 is true and hasFailedAttempts5 is false; the counter only returns to 0
     * through resetFailedAttempts.
     */
    public boolean hasFailedAttempts5() {
        return prefs.getInt("tmp_tobedelete24", 0) >= 5;
    }

    public boolean hasMinFailedAttempts3() {
        return prefs.getInt("tmp_tobedelete24", 0) >= 3;
    }

    public void resetFailedAttempts() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("tmp_tobedelete24", 0);
        edit.commit();
    }

    public void incrementFailedAttempts() {
        SharedPreferences.Editor edit = prefs.edit();
        // Reads the current count and writes it plus one, so a never-set counter becomes 1.
        edit.putInt("tmp_tobedelete24", prefs.getInt("tmp_tobedelete24", 0) + 1);
        edit.commit();
    }

    public void resetTempCounter13() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("tmp_tobedelete13", 0);
        edit.commit();
    }

    public void incrementTempCounter13() {
        SharedPreferences.Editor edit = prefs.edit();
        // Same read-then-write increment as the failed-attempt counter, going through
        // getTempCounter13.
        edit.putInt("tmp_tobedelete13", getTempCounter13() + 1);
        edit.commit();
    }

    public int getTempCounter13() {
        return prefs.getInt("tmp_tobedelete13", 0);
    }

    public void setUpdateCheckTimestampNow() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("tmp_tobedelete6", System.currentTimeMillis());
        edit.commit();
    }

    public boolean isUpdateCheckExpired(Context context) {
        // The interval in minutes comes from config field 25 when isKoreanMcc is true and field 26
        // otherwise, with 40 as the fallback for both.
        boolean isKorean = AppUtils.isKoreanMcc(context);
        int limit = (isKorean) ? getConfigInt25() : getConfigInt26();

        // limit * 60 * 1000 is computed in int before it is added to the long, so the limit must
        // stay below 35,792 minutes for the product to stay positive. The default 40 gives
        // 2,400,000 ms, and an unset timestamp of 0 makes the check expired.
        long ts = prefs.getLong("tmp_tobedelete6", 0) + limit * 60 * 1000;
        if (AppConstants.debugMode) {
            return true;
        }
        return ts <= System.currentTimeMillis();
    }

    public void setTempTimestamp12Now() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("tmp_tobedelete12", System.currentTimeMillis());
        edit.commit();
    }

    public boolean isTempFlag44Part2() {
        String configString = getConfigString();
        try {
            // Field 44 is colon-separated, and this reads its third part: a field of "120:abc:Y"
            // gives true. A field with fewer than three parts, a short string or a missing config
            // gives false. Part 0 of the same field is a version code for
            // isConfigVersionBelowLimit.
            return "Y".equals(configString.split(",")[44].split(":")[2]);
        } catch (Exception e) {
            return false;
        }
    }

    public void setAdTypeTimestampNow() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("tmp_tobedelete5", System.currentTimeMillis());
        edit.commit();
    }

    public boolean isPopupExpiredByTimer(Context context) {
        long ts = prefs.getLong("tmp_tobedelete5", 0);
        // Debug mode returns before anything else is read; otherwise the interval is config field
        // 23 or 24, depending on isKoreanMcc, with a fallback of 20 minutes, or 1,200,000 ms. The
        // minutes are multiplied in int here as well.
        if (AppConstants.debugMode) {
            return true;
        }
        boolean isKorean = AppUtils.isKoreanMcc(context);
        int intervalMinutes = isKorean ? getConfigInt23() : getConfigInt24();
        return ts + intervalMinutes * 60 * 1000 <= System.currentTimeMillis();
    }

    public void setTempTimestamp17Now() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("tmp_tobedelete17", System.currentTimeMillis());
        edit.commit();
    }

    public boolean isTimestamp17Expired(Context context) {
        // One day is 86,400,000 ms, and a never-set timestamp counts as expired.
        long ts = prefs.getLong("tmp_tobedelete17", 0) + 1L * 1 * 24 * 60 * 60 * 1000;
        if (AppConstants.debugMode) {
            return true;
        }
        return ts <= System.currentTimeMillis();
    }

    public boolean isScreenFilterNeverShown(Context context) {
        return prefs.getBoolean("screenFilterNeverShown", false);
    }

    public void setScreenFilterNeverShown(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("screenFilterNeverShown", value);
        edit.commit();
    }

    public boolean isRotationLockNeverShown(Context context) {
        return prefs.getBoolean("rotationLockNeverShown", false);
    }

    public void setRotationLockNeverShown(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("rotationLockNeverShown", value);
        edit.commit();
    }

    public boolean isFakeNeverShown(Context context) {
        return prefs.getBoolean("fakeNeverShown", false);
    }

    public void setFakeNeverShown(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("fakeNeverShown", value);
        edit.commit();
    }

    public boolean isLastUnlockPkg(String packageName) {
        // Prefix match: a stored "com.foo.bar" matches a query of "com.foo", and an empty query
        // matches anything, including an unset value.
        String lastPackage = prefs.getString("lastUnlockPkg", "");
        return lastPackage.startsWith(packageName);
    }

    public void setLastUnlockPkg(String packageName) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("lastUnlockPkg", packageName);
        edit.commit();
    }

    public boolean isLastUnlockPkgForScreenFilter(String packageName) {
        // Same prefix matching as isLastUnlockPkg, over a separate key, so the two records can
        // hold different packages.
        String lastPackage = prefs.getString("lastUnlockPkgForScreenFilter", "");
        return lastPackage.startsWith(packageName);
    }

    public void setLastUnlockPkgForScreenFilter(String packageName) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("lastUnlockPkgForScreenFilter", packageName);
        edit.commit();
    }

    public void rememberLastPackage(Context context, String topPackageName) {
        // This app's own package and the system "android" package are never recorded, so the
        // stored value stays the last other app in front.
        if (topPackageName.equals(context.getPackageName())) {
            return;
        }
        if ("android".equals(topPackageName)) {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("tmp_tobedelete32", topPackageName);
        edit.commit();
    }

    public boolean isSystemOrCameraApp(String packageName, String packageAction) {
        // Package names are matched by prefix, and the action by substring anywhere in the text;
        // both arguments must be non-null.
        if (packageName.startsWith("com.android.vending") // Google Play
                || packageName.startsWith("com.android.browser") // Browser
                || packageName.startsWith("com.android.chrome") // Chrome Browser
                || packageName.startsWith("com.google.android.gallery3d") // Gallery
                || packageAction.indexOf("android.media.action.IMAGE_CAPTURE") != -1 // camera
                || packageAction.indexOf("android.media.action.VIDEO_CAPTURE") != -1 // video
        ) {
            return true;
        }
        return false;
    }

    /**
     * Counter for checkAndConsumePopupQuota, which increments it and resets it to 0 when its quota
     * is reached.
     */
    public void incrementTempCounter47() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("tmp_tobedelete47", getTempCounter47() + 1);
        edit.commit();
    }

    public int getTempCounter47() {
        return prefs.getInt("tmp_tobedelete47", 0);
    }

    public void resetTempCounter47() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("tmp_tobedelete47", 0);
        edit.commit();
    }

    public int getLicensePassCount() {
        // Stored under "licensePassCnt", a key separate from license_valid.
        return prefs.getInt("licensePassCnt", 0);
    }

    public void setLicensePassCount(int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("licensePassCnt", value);
        edit.commit();
    }

    public int getFingerPopupCount() {
        return prefs.getInt("FingerPopupCnt", 0);
    }

    public void incrementFingerPopupCount() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("FingerPopupCnt", prefs.getInt("FingerPopupCnt", 0) + 1);
        edit.commit();
    }

    public String getAdType() {
        // The fallback "24:26=5:5" is in the "types=weights" form that pickAdType parses.
        return prefs.getString("ad_type", "24:26=5:5");
    }

    public void setAdType(String adType) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("ad_type", adType);
        edit.commit();
    }

    public String getAdTypeEng() {
        return prefs.getString("ad_type_eng", "24:26=5:5");
    }

    public void setAdTypeEng(String adType) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("ad_type_eng", adType);
        edit.commit();
    }

    /**
     * Picks an ad type from a "types=weights" setting (e.g. "24:26=5:5"),
     * weighted against a random number in 0..9.
     */
    public String pickAdType(Context context) {
        String adType = "1";
        boolean isKorean = AppUtils.isKoreanMcc(context);
        String defaultAdType = "24:26=5:5";
        // Chooses which stored setting to use: ad_type when isKoreanMcc is true, ad_type_eng
        // otherwise.
        String adTypeFromPrefs = isKorean ? this.getAdType() : this.getAdTypeEng();
        try {
            // A format check: with ':' and '=' removed, the text must parse as a float, so
            // "24:26=5:5" becomes "242655" and passes. Anything else is replaced by the default
            // string.
            Float.parseFloat(adTypeFromPrefs.replaceAll(":", "").replaceAll("=", ""));
        } catch (Exception e) {
            adTypeFromPrefs = defaultAdType;
        }

        try {
            // Without '=', the stored value is taken as one type: a stored "12" returns "12".
            if (adTypeFromPrefs.indexOf("=") == -1) {
                if (isKorean) {
                    adType = prefs.getString("ad_type", "1");
                } else {
                    adType = prefs.getString("ad_type_eng", "6");
                }
            } else {
                Random r = new Random();
                // The part before '=' lists the types, and the part after it lists their weights,
                // each colon-separated and matched by position.
                String[] types = adTypeFromPrefs.split("=")[0].split(":");
                String[] weights = adTypeFromPrefs.split("=")[1].split(":");
                // roll is uniform over 0 to 9, so weights are read as tenths.
                int roll = r.nextInt(10);
                int weight = 0;
                int weightSum = 0;
                // Reset to empty so that a roll matching no weight leaves "", which the checks
                // below replace with the default.
                adType = "";
                for (int j = 0; j < weights.length; j++) {
                    weight = Integer.parseInt(weights[j]);
                    // Walks cumulative weight ranges. With "24:26=5:5", rolls 0 to 4 pick "24" and
                    // 5 to 9 pick "26". With "24:26=3:3", rolls 6 to 9 match nothing.
                    if (roll < (weight + weightSum)) {
                        adType = types[j];
                        break;
                    } else {
                        weightSum = weightSum + weight;
                    }
                }
            }
        } catch (Exception e) {
            // Reached when a weight is not an int or there are more weights than types; the result
            // falls back to "1" or "6".
            e.printStackTrace();
            if (isKorean) {
                adType = "1";
            } else {
                adType = "6";
            }
        }

        // A last check on the result: with ':' and '=' removed it must parse as an int and must
        // not be empty, otherwise the same default, "1" or "6", is used.
        if (isKorean) {
            try {
                Integer.parseInt(adType.replaceAll("=", "").replaceAll(":", ""));
            } catch (Exception e) {
                adType = "1";
            }
            if ("".equals(adType)) {
                adType = "1";
            }
        } else {
            try {
                Integer.parseInt(adType.replaceAll("=", "").replaceAll(":", ""));
            } catch (Exception e) {
                adType = "6";
            }
            if ("".equals(adType)) {
                adType = "6";
            }
        }

        return adType;
    }

    public String getOriginLocale() {
        return prefs.getString("origin_locale", "");
    }

    public void clearOriginLocale(Context context) {
        SharedPreferences.Editor edit = prefs.edit();
        // Writes "", which matches getOriginLocale's fallback, so a cleared locale reads the same
        // as one never saved.
        edit.putString("origin_locale", "");
        edit.commit();
    }

    public boolean isConfigFlag31() {
        String configString = getConfigString();
        try {
            // Only an exact "Y" in field 31 gives true. The fallback is true, unlike
            // isConfigFlag58 and isConfigFlag48, which fall back to false.
            return "Y".equals(configString.split(",")[31]);
        } catch (Exception e) {
            return true;
        }
    }

    public boolean isConfigFlag58() {
        String configString = getConfigString();
        try {
            return "Y".equals(configString.split(",")[58]);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isConfigVersionBelowLimit() {
        String configString = getConfigString();
        try {
            // Compares the stored version code with part 0 of field 44. For example, a stored code
            // of 100 against a field starting "120:" gives true. An unknown code of -1 or an
            // unparsable field gives false.
            int limitVersionCode = Integer.parseInt(configString.split(",")[44].split(":")[0]);
            if (this.getVersionCodeInt() != -1 && this.getVersionCodeInt() < limitVersionCode) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean isConfigFlag48() {
        String configString = getConfigString();
        try {
            return "Y".equals(configString.split(",")[48]);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isUpdateRequired(Context context) {
        String[] configValues = getConfigString().split(",");
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // Field 0 has the form "code:flag". With "150:true", an installed versionCode of 140
            // needs an update; with "150:false", or with the package info lookup failing, the
            // result is false.
            if ("true".equals(configValues[0].split(":")[1]) && versionCode < Integer.parseInt(configValues[0].split(":")[0])) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean isUpdateVersionCurrent() {
        String newUpdateVersionCode = prefs.getString("new_update_v_code", "0");
        // Compares as text with part 0 of field 44. When config is missing, that part is "", which
        // never equals the "0" fallback until saveNewUpdateVersionCode stores "".
        return newUpdateVersionCode.equals(getConfigSegment44Part0());
    }

    public void saveNewUpdateVersionCode() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("new_update_v_code", getConfigSegment44Part0());
        edit.commit();
    }

    public int getConfigInt3() {
        String configString = getConfigString();
        try {
            // Each config getter splits the whole string again on every call; a field that is
            // missing or not an int yields 20 here.
            return Integer.parseInt(configString.split(",")[3]);
        } catch (Exception e) {

        }
        return 20;
    }

    public int getConfigInt7() {
        String configString = getConfigString();
        try {
            return Integer.parseInt(configString.split(",")[7]);
        } catch (Exception e) {

        }
        // Falls back to 40, where the fields 3 and 15 getters fall back to 20.
        return 40;
    }

    public int getConfigInt15() {
        String configString = getConfigString();
        try {
            return Integer.parseInt(configString.split(",")[15]);
        } catch (Exception e) {

        }
        return 20;
    }

    public String getConfigItem21() {
        String configString = getConfigString();
        String result = "5";
        try {
            // The field is returned as raw text. String.split drops trailing empty fields, so an
            // empty field at the end falls back to the default, while an empty field between two
            // commas returns "".
            result = configString.split(",")[21];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem28() {
        String configString = getConfigString();
        String result = "18";
        try {
            // Same raw-text lookup with its own fallback; the getters from field 28 to field 78
            // differ only in index and default.
            result = configString.split(",")[28];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem41() {
        String configString = getConfigString();
        String result = "11";
        try {
            result = configString.split(",")[41];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem49() {
        String configString = getConfigString();
        String result = "9";
        try {
            result = configString.split(",")[49];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem50() {
        String configString = getConfigString();
        String result = "9";
        try {
            result = configString.split(",")[50];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem51() {
        String configString = getConfigString();
        String result = "9";
        try {
            result = configString.split(",")[51];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem52() {
        String configString = getConfigString();
        String result = "9";
        try {
            result = configString.split(",")[52];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem53() {
        String configString = getConfigString();
        String result = "5";
        try {
            result = configString.split(",")[53];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem54() {
        String configString = getConfigString();
        String result = "5";
        try {
            result = configString.split(",")[54];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem55() {
        String configString = getConfigString();
        String result = "5";
        try {
            result = configString.split(",")[55];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem56() {
        String configString = getConfigString();
        String result = "5";
        try {
            result = configString.split(",")[56];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem57() {
        String configString = getConfigString();
        String result = "9";
        try {
            result = configString.split(",")[57];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem62() {
        String configString = getConfigString();
        String result = "5";
        try {
            result = configString.split(",")[62];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem65() {
        String configString = getConfigString();
        String result = "2";
        try {
            result = configString.split(",")[65];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem66() {
        String configString = getConfigString();
        String result = "11";
        try {
            result = configString.split(",")[66];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem67() {
        String configString = getConfigString();
        String result = "9";
        try {
            result = configString.split(",")[67];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem68() {
        String configString = getConfigString();
        String result = "5";
        try {
            result = configString.split(",")[68];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem70() {
        String configString = getConfigString();
        String result = "51";
        try {
            result = configString.split(",")[70];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem71() {
        String configString = getConfigString();
        String result = "52";
        try {
            result = configString.split(",")[71];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem73() {
        String configString = getConfigString();
        String result = "52";
        try {
            result = configString.split(",")[73];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem76() {
        String configString = getConfigString();
        String result = "26";
        try {
            result = configString.split(",")[76];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem33() {
        String configString = getConfigString();
        String result = "2";
        try {
            result = configString.split(",")[33];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigItem78() {
        String configString = getConfigString();
        String result = "52";
        try {
            result = configString.split(",")[78];
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigSegment45() {
        String configString = getConfigString();

        try {
            // Missing field 45 yields an empty string rather than a default value.
            return configString.split(",")[45];
        } catch (Exception e) {

        }

        return "";
    }

    public int getConfigInt23() {
        String configString = getConfigString();
        // Fields 23 and 24 set the popup interval in minutes for isPopupExpiredByTimer; both fall
        // back to 20.
        int result = 20;
        try {
            result = Integer.parseInt(configString.split(",")[23]);
        } catch (Exception e) {
        }

        return result;
    }

    public int getConfigInt24() {
        String configString = getConfigString();
        int result = 20;
        try {
            result = Integer.parseInt(configString.split(",")[24]);
        } catch (Exception e) {
        }

        return result;
    }

    public int getConfigInt25() {
        String configString = getConfigString();
        // Fields 25 and 26 set the update-check interval in minutes for isUpdateCheckExpired; both
        // fall back to 40.
        int result = 40;
        try {
            result = Integer.parseInt(configString.split(",")[25]);
        } catch (Exception e) {
        }

        return result;
    }

    public int getConfigInt26() {
        String configString = getConfigString();
        int result = 40;
        try {
            result = Integer.parseInt(configString.split(",")[26]);
        } catch (Exception e) {
        }

        return result;
    }

    public String getConfigSegment44Part0() {
        String configString = getConfigString();

        try {
            // Part 0 of field 44, read as a version code; isUpdateVersionCurrent and
            // saveNewUpdateVersionCode compare and store it as text.
            return configString.split(",")[44].split(":")[0];
        } catch (Exception e) {

        }

        return "";
    }

    public String getConfigSegment44Part1() {
        String configString = getConfigString();

        try {
            // Part 1 of field 44 as raw text, or "" when the field has fewer than two parts.
            return configString.split(",")[44].split(":")[1];
        } catch (Exception e) {

        }

        return "";
    }

    public void disableStealthMode() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("stealth_mode", false);
        edit.commit();
    }

    public int getConfigInt32() {
        String configString = getConfigString();
        try {
            return Integer.parseInt(configString.split(",")[32]);
        } catch (Exception e) {

        }
        // Falls back to 20 when field 32 is missing or not an int.
        return 20;
    }

    public boolean checkAndConsumePopupQuota(Activity activity) {
        // n is config field 69, 0 when missing. With 0 the popup is never allowed, and with 1 it
        // is always allowed without touching the counter.
        int n = getConfigInt69();
        if (n == 0) return false;
        if (n == 1) return true;

        // For n of 2 or more, every nth call returns true. With n = 3 the counter reaches 1 and 2
        // (false), then 3 (true, reset to 0). With a negative n, every call returns true and
        // resets the counter.
        incrementTempCounter47();
        if (n <= getTempCounter47()) {
            resetTempCounter47();
            return true;
        }
        return false;
    }

    public int getConfigInt69() {
        String configString = getConfigString();
        int n = 0;
        try {
            n = Integer.parseInt(configString.split(",")[69]);
        } catch (Exception e) {

        }

        return n;
    }

    public boolean isTrialLimitReached() {
        // The limit is off while the counter is still at its -1 fallback or field 64 is 0.
        // Otherwise a counter of 5 against a limit of 5 is reached, and 4 is not.
        return getTempCounter46() != -1
                && getMainConfigInt64() != 0
                && getTempCounter46() >= getMainConfigInt64();
    }

    public int getTempCounter46() {
        return prefs.getInt("tmp_tobedelete46", -1);
    }

    public int getMainConfigInt64() {
        String configString = getConfigString();

        try {
            return Integer.parseInt(configString.split(",")[64]);
        } catch (Exception e) {
            // A missing or non-int field 64 prints a stack trace on every call and returns 0,
            // which switches the limit off.
            e.printStackTrace();
        }
        return 0;
    }

    public void setTempCounter46(int n) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("tmp_tobedelete46", n);
        edit.commit();
    }

    public String getTempString16() {
        return prefs.getString("tmp_tobedelete16", "");
    }

    public void setTempString16(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("tmp_tobedelete16", value);
        edit.commit();
    }

    public void setTempTimestamp12(long value) {
        SharedPreferences.Editor edit = prefs.edit();
        // Stores an explicit value in the timestamp that isTrialExpired reads; storing 0 makes
        // that check return true.
        edit.putLong("tmp_tobedelete12", value);
        edit.commit();
    }

    public String getTempString39() {
        return prefs.getString("tmp_tobedelete39", "");
    }

    public void setTempString39(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("tmp_tobedelete39", value);
        edit.commit();
    }

    public String getTempString38() {
        return prefs.getString("tmp_tobedelete38", "");
    }

    public void setTempString38(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("tmp_tobedelete38", value);
        edit.commit();
    }

    public String getTempString40() {
        return prefs.getString("tmp_tobedelete40", "");
    }

    public void setTempString40(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("tmp_tobedelete40", value);
        edit.commit();
    }

    public void markPollShown() {
        SharedPreferences.Editor edit = prefs.edit();
        // Writes true under the "NeverShown" key, the same pattern as markGalleryLockShown; no
        // getter for this key appears here.
        edit.putBoolean("pollNeverShown", true);
        edit.commit();
    }

    public void markShareWithFriendsShown() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("shareWithFriendsNeverShown", true);
        edit.commit();
    }

    public String getTextPwd() {
        return prefs.getString("text_pwd", "");
    }

    public void setTextPwd(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("text_pwd", value);
        edit.commit();
    }

    public void setConfigString(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        // Every config getter reads this string on each call, so replacing it changes all of their
        // results at once.
        edit.putString("tmp_tobedelete8", value);
        edit.commit();
    }

    public boolean isScreenFilterForceToSome() {
        return prefs.getBoolean("screenFilterForceToSome", false);
    }

    public void setScreenFilterForceToSome(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("screenFilterForceToSome", value);
        edit.commit();
    }

    public boolean isScreenFilterForceToAll() {
        return prefs.getBoolean("screenFilterForceToAll", false);
    }

    public void setScreenFilterForceToAll(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("screenFilterForceToAll", value);
        edit.commit();
    }

    public int getScreenFilterLevel() {
        // Defaults to 40 and is stored apart from screenFilterStrength, which defaults to 50.
        return prefs.getInt("screenFilterLevel", 40);
    }

    public void setScreenFilterLevel(int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("screenFilterLevel", value);
        edit.commit();
    }

    public boolean isStopAlarm() {
        return prefs.getBoolean("isStopAlarm", false);
    }

    public void setStopAlarm(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("isStopAlarm", value);
        edit.commit();
    }

    public void incrementShowFilterCount() {
        SharedPreferences.Editor edit = prefs.edit();
        // Read-then-write increment starting from 0; the fake-popup and finger-popup counters work
        // the same way.
        edit.putInt("showFilterCnt", prefs.getInt("showFilterCnt", 0) + 1);
        edit.commit();
    }

    public int getShowFilterCount() {
        return prefs.getInt("showFilterCnt", 0);
    }

    public void incrementFakePopupCount() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("FakePopupCnt", prefs.getInt("FakePopupCnt", 0) + 1);
        edit.commit();
    }

    public boolean isBlockScreenRotation() {
        return prefs.getBoolean("block_screen_rotation", false);
    }

    public void setBlockScreenRotation(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("block_screen_rotation", value);
        edit.commit();
    }

    // ========== Gesture ==========

    // lowest recognition score that unlocks, 1 to 9
    public int getGestureAccuracy() {
        return prefs.getInt("gesture_accuracy", 3);
    }

    public void setGestureAccuracy(int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("gesture_accuracy", value);
        edit.commit();
    }

    // ========== Time & Wi-Fi based lock ==========

    public boolean isTimeBaseEnabled() {
        // Defaults to false; getTimeBase holds the schedule this flag switches on.
        return prefs.getBoolean("time_base_enabled", false);
    }

    public void setTimeBaseEnabled(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("time_base_enabled", value);
        edit.commit();
    }

    // one "Y|N,HH:mm,HH:mm" entry per day from Sunday, joined by '#'
    public String getTimeBase() {
        return prefs.getString("time_base", "");
    }

    public void setTimeBase(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("time_base", value);
        edit.commit();
    }

    public boolean isWifiBaseUnlockEnabled() {
        // The unlock and lock Wi-Fi flags are separate keys and can both be true; each has its own
        // access point list.
        return prefs.getBoolean("wifi_base_unlock", false);
    }

    public void setWifiBaseUnlockEnabled(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("wifi_base_unlock", value);
        edit.commit();
    }

    public boolean isWifiBaseLockEnabled() {
        return prefs.getBoolean("wifi_base_lock", false);
    }

    public void setWifiBaseLockEnabled(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("wifi_base_lock", value);
        edit.commit();
    }

    // comma-separated access point names
    public String getWifiBaseUnlockAps() {
        return prefs.getString("wifi_base_unlock_aps", "");
    }

    public void setWifiBaseUnlockAps(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("wifi_base_unlock_aps", value);
        edit.commit();
    }

    public String getWifiBaseLockAps() {
        // Empty until setWifiBaseLockAps stores a list.
        return prefs.getString("wifi_base_lock_aps", "");
    }

    public void setWifiBaseLockAps(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("wifi_base_lock_aps", value);
        edit.commit();
    }

    // ========== Screen filter, recovery, state ==========

    public int getScreenFilterStrength() {
        return prefs.getInt("screenFilterStrength", 50);
    }

    public void setScreenFilterStrength(int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("screenFilterStrength", value);
        edit.commit();
    }

    public String getFindEmail() {
        // Empty until setFindEmail stores an address.
        return prefs.getString("find_email", "");
    }

    public void setFindEmail(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("find_email", value);
        edit.commit();
    }

    public boolean isSettingsOpened() {
        return prefs.getBoolean("settings_opened", false);
    }

    public void setSettingsOpened(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("settings_opened", value);
        edit.commit();
    }

    public void setUnlockInProgress(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        // Written only here among the shown methods; no getter for "unlock_in_progress" appears in
        // this class.
        edit.putBoolean("unlock_in_progress", value);
        edit.commit();
    }

    public boolean isKeepUnlockState() {
        return prefs.getBoolean("keep_unlock_state", false);
    }

    public boolean isLockAlertEnabled() {
        return prefs.getBoolean("lock_alert", false);
    }

    public boolean isUseCamera() {
        return prefs.getBoolean("use_camera", false);
    }

    // a single process holds the preferences, so they are always current
    public void reload() {
    }

    // an icon choice out of range goes back to the first icon
    public void loadNotificationSetting() {
        // getNotiIconResource returns 0 both for an out-of-range choice and for an array entry
        // that holds 0, and both cases rewrite "1". A non-numeric noti_icon throws before the
        // check.
        if (getNotiIconResource() == 0) {
            setNotiIcon("1");
        }
    }

    // the home screen app to go back to, other than this app
    public String getHomePackage(Context context) {
        List<String> homes = AppUtils.getHomeLauncherPackages(context);
        // Takes the first package in the list AppUtils returns, and "" when the list is empty.
        return homes.isEmpty() ? "" : homes.get(0);
    }

    // ========== License ==========

    // valid until a licence check has refused it
    public boolean isLicenseValid() {
        return prefs.getBoolean("license_valid", true);
    }

    public void setLicenseValid(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("license_valid", value);
        edit.commit();
    }

    // until a check has answered
    public boolean isLicenseCheckNeeded() {
        // True only while the key is absent. Any call to setLicenseValid, with true or false,
        // makes it false, and nothing here removes the key.
        return !prefs.contains("license_valid");
    }

    // ========== Server command ==========

    public String getCommandKey() {
        // No setter for command_key appears here, so this returns "" unless another writer stores
        // the key.
        return prefs.getString("command_key", "");
    }

    public String getCommandLine() {
        return prefs.getString("command_line", "");
    }

    public void setCommandLine(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("command_line", value);
        edit.commit();
    }

    public void setCommandTimestampNow() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("command_timestamp", System.currentTimeMillis());
        edit.commit();
    }

    // once a day
    public boolean isCommandCheckExpired(Context context) {
        // An unset timestamp of 0 counts as expired, and <= makes exactly 86,400,000 ms after the
        // last check count as well.
        return prefs.getLong("command_timestamp", 0) + 24L * 60 * 60 * 1000 <= System.currentTimeMillis();
    }

    // ========== Notices ==========

    public boolean shouldRequestReview() {
        // True until setReviewCompleted commits, and no method here clears that flag.
        return !prefs.getBoolean("review_completed", false);
    }

    public void setReviewCompleted() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("review_completed", true);
        edit.commit();
    }

    public boolean isServiceNoticeDisabled() {
        // Defaults to false, so the notice stays enabled until setServiceNoticeDisabled stores
        // true.
        return prefs.getBoolean("service_notice_disabled", false);
    }

    public void setServiceNoticeDisabled(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("service_notice_disabled", value);
        edit.commit();
    }

    public boolean isFilterHintShown() {
        // Defaults to false until setFilterHintShown stores true.
        return prefs.getBoolean("filter_hint_shown", false);
    }

    public void setFilterHintShown(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("filter_hint_shown", value);
        edit.commit();
    }

}
