/*
 * Exercises the settings fragment reached from the main window's settings button: preference
 * listeners are called directly with new values or clicks, and each dialog is driven through its
 * text fields, checkboxes and buttons. Results are read back from AppLockPrefs, from shadowed
 * started or stopped services and activities, from the latest toast, and from the lock service's
 * foreground notification. Several tests also build AppLockService so that the broadcasts the
 * settings send are heard and the static lockActive flag can be checked. settle() follows each
 * click so that posted work finishes before any assertion.
 */
package com.meltevel.applocklite;

import static com.meltevel.applocklite.TestSupport.app;
import static com.meltevel.applocklite.TestSupport.findByText;
import static com.meltevel.applocklite.TestSupport.installApp;
import static com.meltevel.applocklite.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.meltevel.applocklite.service.AppLockService;
import com.meltevel.applocklite.util.AppConstants;
import com.meltevel.applocklite.util.AppLockPrefs;
import com.meltevel.applocklite.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The settings screen, opened from the main screen's settings button: each preference is changed
 * or clicked as the framework does, and each dialog is filled and confirmed through its views.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Built on the same application as the screens under test, so values the dialogs save are
	 * visible here and values set here are read by the screens.
	 */
	private final AppLockPrefs prefs = new AppLockPrefs(app());

	private SettingsFragment openSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs posted work so the main window is ready before its settings button is clicked; the
		// second settle lets the fragment transaction complete.
		settle();
		main.findViewById(R.id.btn_setting).performClick();
		settle();
		return (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static boolean change(Preference pref, Object value) {
		// Calls the listener directly rather than going through a view; its boolean result is
		// whether the framework would keep the new value.
		return pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
	}

	private static void click(Preference pref) {
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		settle();
	}

	// OK of a DialogUtils dialog, with the two fields of the password or hint dialog filled
	private static void confirm(AlertDialog dialog, int field1, String text1, int field2, String text2) {
		((EditText) dialog.findViewById(field1)).setText(text1);
		((EditText) dialog.findViewById(field2)).setText(text2);
		// The positive button runs the dialog's own check; on refusal the dialog stays open, which
		// is what the tests assert with isShowing().
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static String toast() {
		// Reads the latest toast only, so each check must directly follow the action that shows
		// it.
		return ShadowToast.getTextOfLatestToast();
	}

	// settings keep "enable" checked only while the system lists the service as running
	private static void serviceRunning() {
		// The shadowed activity manager reports one running service, the lock service, which the
		// fragment reads when it sets up the "enable" checkbox.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app(), AppLockService.class);
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(Collections.singletonList(running));
	}

	@Test
	public void enableStopsAndStartsTheService() {
		prefs.setPassword("1234");
		// Screen manager off, so turning the lock off leaves nothing that needs the service and it
		// must be stopped.
		prefs.setEnableScreenManager(false);
		serviceRunning();
		SettingsFragment settings = openSettings();
		CheckBoxPreference enable = (CheckBoxPreference) settings.findPref("enable");
		assertTrue(enable.isChecked());

		assertTrue(change(enable, false));
		assertEquals(AppLockService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertFalse(prefs.isEnabled());

		// Cleared so the next started service read is the one caused by turning the lock back on.
		shadowOf(app()).clearStartedServices();
		assertTrue(change(enable, true));
		assertEquals(AppLockService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertTrue(prefs.isEnabled());
	}

	@Test
	public void pinDialogRefusesEmptyAndMismatchAndSavesPinThatUnlocks() {
		// No PIN was set, so opening settings shows the PIN dialog on its own; the stored PIN
		// stays "7777" until a valid pair is confirmed.
		openSettings();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		confirm(dialog, R.id.pwd1, "", R.id.pwd2, "");
		assertEquals(app().getString(R.string.msg_required), toast());
		assertTrue(dialog.isShowing());

		confirm(dialog, R.id.pwd1, "1234", R.id.pwd2, "1235");
		assertEquals(app().getString(R.string.msg_password_notmatch), toast());
		assertTrue(dialog.isShowing());
		assertEquals("7777", prefs.getPassword());

		confirm(dialog, R.id.pwd1, "1234", R.id.pwd2, "1234");
		assertFalse(dialog.isShowing());
		assertEquals("1234", prefs.getPassword());

		// the lock screen of the app itself takes the new PIN
		AppUtils.startPasswordScreen(app(), "", "");
		Intent lock = shadowOf(app()).getNextStartedActivity();
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, lock).setup().visible().get();
		for (String digit : new String[] { "1", "2", "3" }) {
			// The three digits alone leave the screen open; the fourth completes the four-digit
			// PIN, closes it and starts the main window.
			findByText(screen.getWindow().getDecorView(), digit).performClick();
		}
		assertFalse(screen.isFinishing());
		findByText(screen.getWindow().getDecorView(), "4").performClick();
		assertTrue(screen.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void hintDialogSavesQuestionAndAnswer() {
		prefs.setPassword("1234");
		SettingsFragment settings = openSettings();
		click(settings.findPref("password_find_hint"));

		confirm(ShadowAlertDialog.getLatestAlertDialog(), R.id.hint_question, "First pet?", R.id.hint_answer, "Rex");
		assertEquals("First pet?", prefs.getQuestion(app()));
		assertEquals("Rex", prefs.getAnswer(app()));
	}

	@Test
	public void backupIsListedAndRestoreBringsBackTheLockList() {
		prefs.setPassword("1234");
		installApp("com.example.mail", "Mail");
		installApp("com.example.chat", "Chat");
		// Mail and the empty-labelled app are locked before the backup; mail is unlocked and chat
		// locked afterwards, so a restore must give back exactly mail and blank, replacing rather
		// than merging the list.
		AppUtils.saveLockRecord(app(), "com.example.mail", "Mail", false);
		// an app whose label is empty
		installApp("com.example.blank", "");
		AppUtils.saveLockRecord(app(), "com.example.blank", "", false);
		SettingsFragment settings = openSettings();
		click(settings.findPref("backup"));

		Dialog backup = ShadowDialog.getLatestDialog();
		((EditText) backup.findViewById(R.id.backup_name)).setText("before_chat");
		backup.findViewById(R.id.btn_ok).performClick();
		ListPreference restore = (ListPreference) settings.findPref("restore");
		// Saving the backup adds its name to the restore list's entries.
		assertTrue(Arrays.asList(restore.getEntries()).contains("before_chat"));

		AppUtils.deleteLockRecord(app(), "com.example.mail", "Mail", true);
		AppUtils.saveLockRecord(app(), "com.example.chat", "Chat", false);
		assertTrue(change(restore, "before_chat"));
		settle();
		// The restore asks for confirmation; its positive button performs the restore.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(new HashSet<String>(Arrays.asList("com.example.mail", "com.example.blank")), AppUtils.getLockedPackages(app()).keySet());
	}

	@Test
	public void timeBaseDialogSavesDaysAndTheServiceLocksInsideTheWindow() {
		prefs.setPassword("1234");
		// lockActive is static and outlives earlier tests, so it is reset before the service is
		// created.
		AppLockService.lockActive = false;
		ServiceController<AppLockService> service = Robolectric.buildService(AppLockService.class).create();
		SettingsFragment settings = openSettings();
		click(settings.findPref("time_base"));

		// master on; today's row from 00:00 to 23:59 through its time pickers
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.chk_time_base)).performClick();
		settle();
		// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday); minus one gives the row index 0 to 6 with
		// Sunday at 0.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		ListView days = (ListView) dialog.findViewById(R.id.days_list);
		assertEquals(7, days.getCount());
		// Scrolling to today's row makes sure it has a view; getChildAt then needs the index
		// relative to the first visible row.
		days.setSelection(today);
		settle();
		View row = days.getChildAt(today - days.getFirstVisiblePosition());
		// The checkbox toggles, so it is clicked only when today is not yet on.
		if (!((CheckBox) row.findViewById(R.id.chk_dayofweek)).isChecked()) {
			row.findViewById(R.id.chk_dayofweek).performClick();
			settle();
		}
		setTime(row.findViewById(R.id.txt_start_time), 0, 0);
		setTime(row.findViewById(R.id.txt_end_time), 23, 59);
		dialog.findViewById(R.id.btn_ok).performClick();
		settle();

		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			// Seven entries joined by "#", each "Y" or "N" then start and end; rows 0 and 6 keep
			// "N" and the rest "Y", all at 09:00–18:00, except today. On a Wednesday (3):
			// N,09:00,18:00#Y,09:00,18:00#Y,09:00,18:00#Y,00:00,23:59#Y,09:00,18:00#Y,09:00,18:00#N,09:00,18:00.
			expected.append(i == 0 ? "" : "#").append(i == today ? "Y,00:00,23:59" : (i == 0 || i == 6 ? "N" : "Y") + ",09:00,18:00");
		}
		assertEquals(expected.toString(), prefs.getTimeBase());
		assertTrue(prefs.isTimeBaseEnabled());

		// the service heard the update broadcast
		assertTrue(AppLockService.lockActive);
		// With today's window covering the whole day the service switches the lock on and shows
		// the time-base "enabled" text in its foreground notification.
		Notification note = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(app().getString(R.string.msg_noti_enabled_by_timebase), note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		service.destroy();
	}

	private static void setTime(View timeText, int hour, int minute) {
		// Clicking the time text opens a TimePickerDialog; its positive button writes the picked
		// time back into the row.
		timeText.performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void wifiDialogRefusesAnApInBothListsAndSavesOtherwise() {
		prefs.setPassword("1234");
		SettingsFragment settings = openSettings();
		click(settings.findPref("wifi_base"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText unlock = (EditText) dialog.findViewById(R.id.txt_wifi_base_set_unlock);
		EditText lock = (EditText) dialog.findViewById(R.id.txt_wifi_base_set_lock);

		// typing into an empty list checks its box
		unlock.setText("home,work");
		lock.setText("cafe,work");
		assertTrue(((CheckBox) dialog.findViewById(R.id.chk_wifi_base_unlock)).isChecked());
		dialog.findViewById(R.id.btn_ok).performClick();
		// "work" appears in both lists, so the save is refused, the dialog stays open and the
		// unlock list is still empty.
		assertEquals("work is in both lists", toast());
		assertTrue(dialog.isShowing());
		assertEquals("", prefs.getWifiBaseUnlockAps());

		// With the duplicate gone both lists are saved, and both modes are on because both boxes
		// were checked by typing into empty lists.
		lock.setText("cafe");
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("home,work", prefs.getWifiBaseUnlockAps());
		assertEquals("cafe", prefs.getWifiBaseLockAps());
		assertTrue(prefs.isWifiBaseUnlockEnabled());
		assertTrue(prefs.isWifiBaseLockEnabled());
	}

	@Test
	public void textTypeWithoutTextPasswordOpensItsDialog() {
		prefs.setPassword("1234");
		SettingsFragment settings = openSettings();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

		// No text password exists, so type "3" is refused, the stored type stays "1", and a new
		// password dialog with a masked first field opens.
		assertFalse(change(settings.findPref("pwd_type"), "3"));
		settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, dialog);
		assertEquals("1", prefs.getPwdType());
		assertTrue(((EditText) dialog.findViewById(R.id.pwd1)).getTransformationMethod() instanceof PasswordTransformationMethod);

		confirm(dialog, R.id.pwd1, "secret", R.id.pwd2, "secret");
		// Confirming that dialog saves the text password and switches the type, while the PIN is
		// left as it was.
		assertEquals("3", prefs.getPwdType());
		assertEquals("secret", prefs.getTextPwd());
		assertEquals("1234", prefs.getPassword());
	}

	@Test
	public void theServiceStopsOnlyWhenLockAndScreenManagerAreBothOff() {
		prefs.setPassword("1234");
		prefs.setEnabled(true);
		serviceRunning();
		SettingsFragment settings = openSettings();
		shadowOf(app()).clearStartedServices();

		// The screen manager is still on, so turning the lock off stops no service.
		assertTrue(change(settings.findPref("enable"), false));
		assertNull(shadowOf(app()).getNextStoppedService());
		assertFalse(prefs.isEnabled());

		// Now both are off, so the service is stopped; turning the screen manager on again
		// restarts it without turning the lock back on.
		assertTrue(change(settings.findPref("enable_screen_manager"), false));
		assertEquals(AppLockService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

		assertTrue(change(settings.findPref("enable_screen_manager"), true));
		assertEquals(AppLockService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertFalse(prefs.isEnabled());
	}

	@Test
	public void dialogsStayOpenAndSaveNothingWhileASecondFieldIsEmpty() {
		// No PIN was set, so the PIN dialog is already showing when settings open.
		SettingsFragment settings = openSettings();
		AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
		confirm(pin, R.id.pwd1, "1234", R.id.pwd2, "");
		assertEquals(app().getString(R.string.msg_required), toast());
		assertTrue(pin.isShowing());
		assertEquals("7777", prefs.getPassword());
		pin.dismiss();

		click(settings.findPref("password_find_hint"));
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		confirm(hint, R.id.hint_question, "First pet?", R.id.hint_answer, "");
		assertEquals(app().getString(R.string.msg_required), toast());
		assertTrue(hint.isShowing());
		// The hint dialog saves neither field when the answer is empty: the answer stays empty and
		// the question is not the one typed.
		assertEquals("", prefs.getAnswer(app()));
		assertFalse("First pet?".equals(prefs.getQuestion(app())));
	}

	@Test
	public void passwordTypeWithoutItsSecretOpensItsCreationAndWithItIsSaved() {
		prefs.setPassword("1234");
		SettingsFragment settings = openSettings();
		Preference type = settings.findPref("pwd_type");
		shadowOf(app()).clearNextStartedActivities();

		// Types "2" and "4" have no saved secret, so each is refused and starts its creation
		// screen; the type stays "1".
		assertFalse(change(type, "2"));
		assertEquals("com.meltevel.applocklite.pattern.ChooseLockPatternExampleActivity",
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertFalse(change(type, "4"));
		assertEquals(GestureCreateActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", prefs.getPwdType());

		prefs.setTextPwd("secret");
		// With a text password saved, "3" is accepted, and "1" is accepted because a PIN exists.
		assertTrue(change(type, "3"));
		assertEquals("3", prefs.getPwdType());
		assertTrue(change(type, "1"));
		assertEquals("1", prefs.getPwdType());
	}

	@Test
	public void restoreListsOnlyBackupsAndAFailedRestoreKeepsTheLockList() throws Exception {
		prefs.setPassword("1234");
		installApp("com.example.mail", "Mail");
		AppUtils.saveLockRecord(app(), "com.example.mail", "Mail", false);
		// Backups are files in this folder; the restore list must skip names starting with a dot
		// and the name "gestures".
		File dir = new File(AppConstants.dataRoot + "/data/PL");
		dir.mkdirs();
		for (String name : new String[] { ".hidden", "gestures", "gone" }) {
			new File(dir, name).createNewFile();
		}
		SettingsFragment settings = openSettings();
		ListPreference restore = (ListPreference) settings.findPref("restore");
		List<CharSequence> entries = Arrays.asList(restore.getEntries());
		assertTrue(entries.contains("gone"));
		assertFalse(entries.contains(".hidden"));
		assertFalse(entries.contains("gestures"));

		// The listed backup is deleted before restoring, so the restore fails with a toast and the
		// lock list keeps only mail.
		new File(dir, "gone").delete();
		change(restore, "gone");
		settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(app().getString(R.string.msg_restore_fail), toast());
		assertEquals(Collections.singleton("com.example.mail"), AppUtils.getLockedPackages(app()).keySet());
	}

	@Test
	public void serviceUnlocksOutsideTodaysWindowAndLocksAgainWhenTimeBaseIsOff() {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		prefs.setEnabled(true);
		prefs.setTimeBaseEnabled(true);
		// Only today's entry is "Y", so the lock depends on today's window alone.
		prefs.setTimeBase(week(today, "Y,00:00,23:59"));
		AppLockService.lockActive = false;
		ServiceController<AppLockService> service = Robolectric.buildService(AppLockService.class).create();
		AppUtils.sendTimebaseUpdate(app());
		settle();
		assertTrue(AppLockService.lockActive);

		// A window from 00:00 to 00:00 does not contain the current time, so the service turns the
		// lock off and says so in its notification.
		prefs.setTimeBase(week(today, "Y,00:00,00:00"));
		AppUtils.sendTimebaseUpdate(app());
		settle();
		assertFalse(AppLockService.lockActive);
		assertEquals(app().getString(R.string.msg_noti_disabled_by_timebase), noteText(service.get()));

		// With the time base off the lock is active again and the notification shows the ordinary
		// text.
		prefs.setTimeBaseEnabled(false);
		AppUtils.sendTimebaseUpdate(app());
		settle();
		assertTrue(AppLockService.lockActive);
		assertEquals(app().getString(R.string.noti_msg_1), noteText(service.get()));
		service.destroy();
	}

	private static String week(int today, String todayEntry) {
		StringBuilder week = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			// Every day but today is "N", so the other days cannot affect the result.
			week.append(i == 0 ? "" : "#").append(i == today ? todayEntry : "N,09:00,18:00");
		}
		return week.toString();
	}

	private static String noteText(AppLockService service) {
		// Concatenating with "" turns a missing text into "null" instead of throwing on
		// toString().
		return "" + shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void wifiModeIsOnOnlyWithApsAndDuplicatesCountOnlyWithBothModesOn() {
		prefs.setPassword("1234");
		SettingsFragment settings = openSettings();
		click(settings.findPref("wifi_base"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.chk_wifi_base_unlock)).performClick();
		((EditText) dialog.findViewById(R.id.txt_wifi_base_set_lock)).setText("cafe");
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(prefs.isWifiBaseUnlockEnabled());
		assertTrue(prefs.isWifiBaseLockEnabled());

		click(settings.findPref("wifi_base"));
		dialog = ShadowDialog.getLatestDialog();
		// Reopening shows the saved lock list, proving the dialog loads stored values.
		assertEquals("cafe", ((EditText) dialog.findViewById(R.id.txt_wifi_base_set_lock)).getText().toString());
		((EditText) dialog.findViewById(R.id.txt_wifi_base_set_unlock)).setText("cafe");
		((CheckBox) dialog.findViewById(R.id.chk_wifi_base_lock)).performClick();
		// "cafe" is now in both lists, but lock mode was clicked off, so the duplicate is not
		// refused and the dialog saves and closes.
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("cafe", prefs.getWifiBaseUnlockAps());
		assertTrue(prefs.isWifiBaseUnlockEnabled());
		assertFalse(prefs.isWifiBaseLockEnabled());
	}
}
