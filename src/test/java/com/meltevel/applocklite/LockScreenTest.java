/*
 * Robolectric tests that drive the lock screens as a user would. Each test builds an activity from
 * the intent the app or the lock service would send, taps keypad keys found by their text, hands
 * gestures straight to the overlay listeners, and advances the main looper so timed steps run.
 * Outcomes are read from started activities and services, toasts, notifications, stored
 * preferences, and whether a screen is finishing. Static state that the screens share outlives a
 * single test, so it is put back after each one, and helpers at the end build the intents, input
 * and gestures.
 */
package com.meltevel.applocklite;

import static com.meltevel.applocklite.TestSupport.app;
import static com.meltevel.applocklite.TestSupport.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meltevel.applocklite.service.AppLockService;
import com.meltevel.applocklite.service.CommonService;
import com.meltevel.applocklite.service.ScreenOnOffListener;
import com.meltevel.applocklite.util.ActivityState;
import com.meltevel.applocklite.util.AppConstants;
import com.meltevel.applocklite.util.AppLockPrefs;
import com.meltevel.applocklite.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The lock screens, each opened from the app's start or from the intent the lock service sends.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
	private static final String LOCKED = "com.example.mail";

	/**
	 * Static flags and the cached wallpaper bitmaps persist across tests in one process, so each
	 * is returned to the value the other tests start from.
	 */
	@After
	public void resetStatics() {
		AppLockService.lockFlag = false;
		AppLockService.lockHomeScreenWhenBoot = false;
		ActivityState.cameraReady = true;
		BaseActivity.portraitBackground = null;
		BaseActivity.landscapeBackground = null;
		// the gesture file lives outside the app's data, which Robolectric clears
		new File(AppConstants.gestureFile).delete();
	}

	// ---- PIN and text password ----

	@Test
	public void appStart_pin7777OpensMain_wrongAndEmptyRefusedAndAlerted() {
		// No test stores a PIN, so 7777 is the one the fresh preferences already hold.
		setting("lock_alert", true);
		Robolectric.buildActivity(StartMainPopupActivity.class).setup();
		Intent lock = shadowOf(app()).getNextStartedActivity();
		assertEquals(PasswordActivity.class.getName(), lock.getComponent().getClassName());
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, lock).setup().get();

		// ok on an empty entry, then 1234 and 777, gives three refusals with one toast each. The
		// loop below expects one alert service start per refusal, with the counts "1", "2" and "3"
		// in param2.
		ok(screen);
		type(screen, "1234");
		ok(screen);
		type(screen, "777");
		ok(screen);
		assertEquals(app().getString(R.string.msg_password_wrong), ShadowToast.getTextOfLatestToast());
		assertEquals(3, ShadowToast.shownToastCount());
		assertTrue(prefs().hasMinFailedAttempts3());
		for (int i = 1; i <= 3; i++) {
			Intent alert = shadowOf(app()).getNextStartedService();
			assertEquals(CommonService.class.getName(), alert.getComponent().getClassName());
			assertEquals(1, alert.getIntExtra("action", 0));
			assertEquals(app().getString(R.string.col_password), alert.getStringExtra("param1"));
			assertEquals("" + i, alert.getStringExtra("param2"));
			assertEquals(app().getString(R.string.app_name), alert.getStringExtra("param3"));
		}
		// Refusals start no activity and leave the screen open.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertFalse(screen.isFinishing());

		// Four correct digits unlock without ok, because auto login is on unless it is turned off.
		// The failure counter is cleared on success.
		type(screen, "7777");
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertFalse(prefs().hasMinFailedAttempts3());
	}

	@Test
	public void thirdRefusalInARowShowsTheHintQuestion() {
		prefs().setQuestion("First pet?");
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, serviceIntent(false, false)).setup().get();
		// The first two refusals show only the plain message. The third appends the hint question,
		// as the final assertion spells out.
		for (int i = 0; i < 2; i++) {
			type(screen, "1");
			ok(screen);
		}
		assertFalse(ShadowToast.getTextOfLatestToast().contains("First pet?"));
		type(screen, "1");
		ok(screen);
		assertEquals(app().getString(R.string.msg_password_wrong) + "\n" + app().getString(R.string.msg_hint_question) + ": First pet?",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void randomKeypadShufflesTheDigits_hapticFollowsItsSetting() {
		setting("use_random_keypad", true);
		setting("use_keypad_haptic", false);
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, serviceIntent(false, false)).setup().get();
		// The keypad reads row by row as nine digits, then C, then one digit, then the ok label.
		String keys = keypad(screen);
		// Only the ten digit keys move: C stays at index 9 and ok stays last.
		assertNotEquals("123456789C0" + app().getString(android.R.string.ok), keys);
		assertTrue(keys.startsWith("C", 9) && keys.endsWith(app().getString(android.R.string.ok)));
		// The digits sit at indices 0 to 8 and at index 10. Sorting them proves that each digit
		// appears exactly once.
		char[] digits = keys.substring(0, 9).concat(keys.substring(10, 11)).toCharArray();
		Arrays.sort(digits);
		assertEquals("0123456789", new String(digits));
		type(screen, "1");
		// With haptics off, the key reports -1, meaning no feedback was performed. With haptics
		// on, below, it reports VIRTUAL_KEY.
		assertEquals(-1, shadowOf((View) findByText(screen.getWindow().getDecorView(), "1")).lastHapticFeedbackPerformed());

		setting("use_keypad_haptic", true);
		screen = Robolectric.buildActivity(PasswordActivity.class, serviceIntent(false, false)).setup().get();
		// A fresh screen shuffles again.
		assertNotEquals(keys, keypad(screen));
		type(screen, "1");
		assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf((View) findByText(screen.getWindow().getDecorView(), "1")).lastHapticFeedbackPerformed());
	}

	@Test
	public void lockScreenShowsTheWallpaper() {
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, serviceIntent(false, false)).setup().get();
		// The wallpaper is loaded into the static portrait bitmap, and that same bitmap becomes
		// the window background.
		assertNotNull(BaseActivity.portraitBackground);
		assertSame(BaseActivity.portraitBackground, ((BitmapDrawable) screen.getWindow().getDecorView().getBackground()).getBitmap());
	}

	@Test
	public void serviceIntent_textPasswordType3UnlocksLockedApp() {
		TestSupport.installApp(LOCKED, "Mail");
		prefs().setPwdType("3");
		prefs().setTextPwd("open sesame");
		// Type "3" shows the text field and hides the keypad.
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, serviceIntent(false, false)).setup().get();
		EditText field = screen.findViewById(R.id.edit_password);
		assertEquals(View.VISIBLE, field.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.keypad).getVisibility());

		// An entry one letter short is refused, and the field is emptied for the next try.
		done(field, "open sesam");
		assertEquals(app().getString(R.string.msg_password_wrong), ShadowToast.getTextOfLatestToast());
		assertEquals("", field.getText().toString());
		assertFalse(screen.isFinishing());

		done(field, "open sesame");
		// Unlocking records the package as last unlocked and finishes the screen without starting
		// anything.
		assertTrue(prefs().isLastUnlockPkg(LOCKED));
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void textType_refusesThePinAndAnEmptyEntryEvenWithNoTextPasswordSet() {
		// The pwd_type extra puts this screen in text mode even though no type "3" is stored. Both
		// the empty entry and the PIN are refused, with one toast each.
		Intent lock = serviceIntent(false, false).putExtra("pwd_type", "3");
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, lock).setup().get();
		EditText field = screen.findViewById(R.id.edit_password);
		done(field, "");
		done(field, "7777");
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(screen.isFinishing());
		assertFalse(prefs().isLastUnlockPkg(LOCKED));
	}

	@Test
	public void keypad_clearDropsTypedDigits_withoutAutoLoginOnlyOkUnlocks() {
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, serviceIntent(false, false)).setup().get();
		type(screen, "1");
		// C drops the typed "1", so the following "7777" is the whole entry.
		findByText(screen.getWindow().getDecorView(), "C").performClick();
		type(screen, "7777");
		assertTrue(screen.isFinishing());

		// The record is cleared so that the last assertion shows this second screen's ok set it.
		prefs().setLastUnlockPkg("");
		setting("auto_login", false);
		screen = Robolectric.buildActivity(PasswordActivity.class, serviceIntent(false, false)).setup().get();
		type(screen, "7777");
		assertFalse(screen.isFinishing());
		ok(screen);
		assertTrue(screen.isFinishing());
		assertTrue(prefs().isLastUnlockPkg(LOCKED));
	}

	@Test
	public void refusedAttempt_alertNotifiesWithAppLabel_andCameraTakesBothPhotos() throws Exception {
		TestSupport.installApp(LOCKED, "Mail");
		setting("lock_alert", true);
		setting("use_camera", true);
		// The camera feature plus one front and one back camera let the refusal take a photo with
		// each.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, serviceIntent(false, false)).setup().get();
		type(screen, "1");
		ok(screen);

		Intent alert = shadowOf(app()).getNextStartedService();
		// Running the queued alert intent through CommonService posts a notification whose text
		// carries the app label "Mail".
		Robolectric.buildService(CommonService.class, alert).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Mail"));

		// Photos appear later than the refusal, so the directory is polled up to 100 times, 30 ms
		// apart, for names ending in the package, "password", the facing and attempt 1.
		File front = null;
		File back = null;
		for (int i = 0; i < 100 && (front == null || back == null); i++) {
			Thread.sleep(30);
			File[] photos = new File(AppConstants.noMediaDir).listFiles();
			// listFiles returns null while the directory does not exist yet.
			for (File photo : photos == null ? new File[0] : photos) {
				if (photo.getName().endsWith("_" + LOCKED + "_password_front_1.jpg")) {
					front = photo;
				} else if (photo.getName().endsWith("_" + LOCKED + "_password_back_1.jpg")) {
					back = photo;
				}
			}
		}
		assertNotNull(front);
		assertNotNull(back);
	}

	// ---- gestures ----

	@Test
	public void recordedGestureUnlocksServiceLockScreen_differentOneRefused() throws Exception {
		// Recording takes two drawings: a circle, then a slightly bent one as confirmation. done
		// is enabled after each, and the second click saves the gesture and finishes the screen.
		GestureCreateActivity create = Robolectric.buildActivity(GestureCreateActivity.class).setup().get();
		GestureOverlayView overlay = create.findViewById(R.id.gestures_overlay);
		View done = create.findViewById(R.id.done);
		perform(create, overlay, circle(0));
		assertTrue(done.isEnabled());
		done.performClick();
		perform(create, overlay, circle(4));
		assertTrue(done.isEnabled());
		done.performClick();
		assertTrue(create.isFinishing());
		// The saved file is polled for instead of being assumed present right away.
		waitForSavedGesture();

		Intent lock = serviceIntent(false, false);
		// With a gesture saved, the service intent targets the gesture screen rather than the PIN
		// screen.
		assertEquals(GesturePasswordActivity.class.getName(), lock.getComponent().getClassName());
		GesturePasswordActivity screen = Robolectric.buildActivity(GesturePasswordActivity.class, lock).setup().get();
		GestureOverlayView gestures = screen.findViewById(R.id.gestures);
		// A straight line is refused; a circle bent by 9 is still close enough to unlock.
		perform(screen, gestures, line());
		assertEquals(app().getString(R.string.msg_password_wrong), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		perform(screen, gestures, circle(9));
		assertTrue(screen.isFinishing());
		assertTrue(prefs().isLastUnlockPkg(LOCKED));
	}

	@Test
	public void gestureCreate_tooShortOrUnmatchedConfirmationKeepsDoneDisabled() {
		GestureCreateActivity create = Robolectric.buildActivity(GestureCreateActivity.class).setup().get();
		GestureOverlayView overlay = create.findViewById(R.id.gestures_overlay);
		View done = create.findViewById(R.id.done);
		// A two-point stroke is too short, so done stays disabled.
		perform(create, overlay, gesture(new float[] { 100, 100, 150, 100 }));
		assertFalse(done.isEnabled());
		perform(create, overlay, circle(0));
		done.performClick();
		// A line drawn as the confirmation of a circle keeps done disabled and puts the mismatch
		// message in the title.
		perform(create, overlay, line());
		assertFalse(done.isEnabled());
		assertEquals(app().getString(R.string.msg_gesture_record_diff), ((TextView) create.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void newGestureCancelledAfterItsFirstStepKeepsTheStoredOne() throws Exception {
		GestureLibrary stored = GestureLibraries.fromFile(new File(AppConstants.gestureFile));
		stored.addGesture("main_gesture", circle(0));
		assertTrue(stored.save());
		// as after a restart: the creation screen has not read the file yet
		Field library = GestureCreateActivity.class.getDeclaredField("gestureLibrary");
		library.setAccessible(true);
		library.set(null, null);
		GestureCreateActivity create = Robolectric.buildActivity(GestureCreateActivity.class).setup().get();
		perform(create, create.findViewById(R.id.gestures_overlay), line());
		create.findViewById(R.id.done).performClick();
		// Cancelling after the first step must leave main_gesture in the file, and
		// waitForSavedGesture fails if it is gone.
		create.cancelGesture(null);
		waitForSavedGesture();
	}

	@Test
	public void gestureLockScreenWithoutGestureFileFallsBackToPinForTheApp() {
		// Without a gesture file, the screen hands over to the PIN screen with the app's own
		// package name and finishes.
		new File(AppConstants.gestureFile).delete();
		Activity screen = Robolectric.buildActivity(GesturePasswordActivity.class, serviceIntent(false, false)).setup().get();
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(app().getPackageName(), next.getStringExtra("package_name"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void accuracyScreenSavesTheDraggedLevel() throws Exception {
		SeekBar bar = accuracyBar();
		drag(bar, 6);
		assertEquals(6, prefs().getGestureAccuracy());
	}

	@Test
	public void accuracyScreenKeepsTheLevelBetween1And9() throws Exception {
		SeekBar bar = accuracyBar();
		// Dragging to 0 stores 1 and dragging to 10 stores 9, so the level always stays between 1
		// and 9.
		drag(bar, 0);
		assertEquals(1, prefs().getGestureAccuracy());
		drag(bar, 10);
		assertEquals(9, prefs().getGestureAccuracy());
	}

	// ---- fake fingerprint, fake popup, home screen ----

	@Test
	public void fingerprintGrantsOnlyAfterLongPress_andItsResultUnlocks() {
		// With the fingerprint popup requested, the PIN screen starts FingerPrintActivity first.
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, serviceIntent(false, true)).setup().get();
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(FingerPrintActivity.class.getName(), started.getComponent().getClassName());
		FingerPrintActivity finger = Robolectric.buildActivity(FingerPrintActivity.class, started).setup().get();
		TextView result = finger.findViewById(R.id.result);

		// A plain touch ends in "denied" once the 2.4 s scan is over, and the screen stays open.
		touch(finger.findViewById(R.id.finger_print));
		idle(2400);
		assertEquals(app().getString(R.string.denied), result.getText().toString());
		idle(2000);
		assertFalse(finger.isFinishing());

		// A long press on the title arms the grant. The next scan shows "allow", and the screen
		// finishes 1.5 s later.
		finger.findViewById(R.id.title).performLongClick();
		touch(finger.findViewById(R.id.finger_print));
		idle(2400);
		assertEquals(app().getString(R.string.allow), result.getText().toString());
		idle(1500);
		assertTrue(finger.isFinishing());

		assertFalse(screen.isFinishing());
		// Any returned result, even RESULT_CANCELED, unlocks the package on the PIN screen.
		shadowOf(screen).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertTrue(screen.isFinishing());
		assertTrue(prefs().isLastUnlockPkg(LOCKED));
	}

	@Test
	public void fingerLiftedBeforeTheScanEndsStopsIt() {
		// visible() lays out the window, so the view's position in it is real.
		Activity finger = Robolectric.buildActivity(FingerPrintActivity.class).setup().visible().get();
		// through the window, which hands the release only to a view that took the press
		int[] at = new int[2];
		finger.findViewById(R.id.finger_print).getLocationInWindow(at);
		View window = finger.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
		// The finger is lifted after 300 ms, before the 2.4 s scan would end, so no verdict is
		// shown.
		idle(300);
		window.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
		idle(2400);
		assertEquals("", ((TextView) finger.findViewById(R.id.result)).getText().toString());
	}

	@Test
	public void fakePopupComesBeforeKeypad_okGoesHome_longPressShowsKeypad() {
		TestSupport.installApp(LOCKED, "Mail");
		// The fake popup hides the password layout, drops the action bar, and shows a crash-style
		// message naming the app label.
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, serviceIntent(true, false)).setup().get();
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.password_layout).getVisibility());
		assertNull(screen.getActionBar());
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(popup.isShowing());
		assertEquals("Unfortunately, Mail has stopped.", shadowOf(popup).getMessage().toString());
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the steps the dialog click posted before the home intent is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(screen.isFinishing());
		// Going home does not count as an unlock.
		assertFalse(prefs().isLastUnlockPkg(LOCKED));

		screen = Robolectric.buildActivity(PasswordActivity.class, serviceIntent(true, false)).setup().get();
		popup = ShadowAlertDialog.getLatestAlertDialog();
		// A long press on ok closes the popup and reveals the keypad, where the PIN unlocks as
		// usual.
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performLongClick();
		assertFalse(popup.isShowing());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.password_layout).getVisibility());
		type(screen, "7777");
		assertTrue(prefs().isLastUnlockPkg(LOCKED));
	}

	@Test
	public void homeScreenLockAsksPinOnceThenGoesHome() {
		TestSupport.installApp("com.example.launcher", "Launcher");
		ComponentName home = new ComponentName("com.example.launcher", "com.example.launcher.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The filter registers the fake launcher as a home activity, so the app can find a home
		// screen to pass on to.
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(home, filter);

		// The home activity finishes at once and starts the PIN screen in lock mode.
		assertTrue(Robolectric.buildActivity(HomeLauncherActivity.class).setup().get().isFinishing());
		Intent lock = shadowOf(app()).getNextStartedActivity();
		assertEquals(BaseActivity.lockMode, lock.getStringExtra("action"));
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, lock).setup().get();
		// The PIN sets lockFlag and sends the user to the app's own home activity.
		type(screen, "7777");
		assertTrue(AppLockService.lockFlag);
		Intent ownHome = shadowOf(app()).getNextStartedActivity();
		assertEquals(app().getPackageName(), ownHome.getPackage());
		assertTrue(ownHome.hasCategory(Intent.CATEGORY_HOME));
		assertNull(shadowOf(app()).getNextStartedActivity());

		// Opened again while lockFlag is set, the home activity passes on to the installed
		// launcher and asks for nothing.
		Robolectric.buildActivity(HomeLauncherActivity.class, ownHome).setup();
		Intent realHome = shadowOf(app()).getNextStartedActivity();
		assertEquals("com.example.launcher", realHome.getPackage());
		assertTrue(realHome.hasCategory(Intent.CATEGORY_HOME));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void homeScreenLock_screenOffRelocksUnlessLockAtBoot_refusalNamesHomeScreen() {
		setting("lock_alert", true);
		AppLockService.lockFlag = true;
		// Turning the screen off clears lockFlag, so home is guarded again. With
		// lockHomeScreenWhenBoot set, the flag stays.
		new ScreenOnOffListener().onReceive(app(), new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(AppLockService.lockFlag);
		AppLockService.lockFlag = true;
		AppLockService.lockHomeScreenWhenBoot = true;
		new ScreenOnOffListener().onReceive(app(), new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(AppLockService.lockFlag);

		AppUtils.startPasswordScreenPlain(app(), "", BaseActivity.lockMode);
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
		type(screen, "1");
		ok(screen);
		Intent alert = null;
		// Every started service is drained, and the last CommonService intent is kept.
		for (Intent i = shadowOf(app()).getNextStartedService(); i != null; i = shadowOf(app()).getNextStartedService()) {
			alert = CommonService.class.getName().equals(i.getComponent().getClassName()) ? i : alert;
		}
		// With no package given, the alert names the home screen instead of an app.
		assertEquals(app().getString(R.string.col_home_screen), alert.getStringExtra("param3"));
	}

	// ---- helpers ----

	private static AppLockPrefs prefs() {
		return new AppLockPrefs(app());
	}

	private static void setting(String key, boolean value) {
		// commit writes synchronously, so a screen built right after reads the new value.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, value).commit();
	}

	// the lock screen intent the service sends for the locked app
	private static Intent serviceIntent(boolean fakePopup, boolean fingerPopup) {
		// The intent is taken back from the shadow instead of being delivered, so each test builds
		// the screen from it.
		AppUtils.launchPasswordActivity(app(), "", LOCKED, "", -1, false, false, fakePopup, fingerPopup, false, "");
		return shadowOf(app()).getNextStartedActivity();
	}

	private static void type(Activity screen, String digits) {
		for (char c : digits.toCharArray()) {
			// Keys are looked up by their text for each character, which also works on a shuffled
			// keypad.
			findByText(screen.getWindow().getDecorView(), "" + c).performClick();
		}
	}

	// the keypad's key texts, row by row
	private static String keypad(Activity screen) {
		String keys = "";
		ViewGroup keypad = screen.findViewById(R.id.keypad);
		for (int row = 0; row < keypad.getChildCount(); row++) {
			for (int i = 0; i < ((ViewGroup) keypad.getChildAt(row)).getChildCount(); i++) {
				keys += ((TextView) ((ViewGroup) keypad.getChildAt(row)).getChildAt(i)).getText();
			}
		}
		return keys;
	}

	private static void ok(Activity screen) {
		screen.findViewById(R.id.btn_ok).performClick();
	}

	private static void done(EditText field, String text) {
		field.setText(text);
		// This sends the same editor action a keyboard's done key would.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private static void idle(long millis) {
		// Advances the main looper's clock and runs every task that falls due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void touch(View view) {
		// Only the press is sent. The finger stays down until something releases it.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	private static void perform(GestureOverlayView.OnGesturePerformedListener screen, GestureOverlayView overlay, Gesture gesture) {
		// The overlay holds the gesture first, as after real drawing, and then the screen's
		// listener is called directly.
		overlay.setGesture(gesture);
		screen.onGesturePerformed(overlay, gesture);
	}

	private static Gesture gesture(float[] xy) {
		ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
		for (int i = 0; i < xy.length; i += 2) {
			// Because i steps by 2, points are 20 ms apart: 0, 20, 40 and so on.
			points.add(new GesturePoint(xy[i], xy[i + 1], i * 10L));
		}
		Gesture gesture = new Gesture();
		gesture.addStroke(new GestureStroke(points));
		return gesture;
	}

	// a circle of radius 150; wobble bends it a little, as no two drawings are alike
	private static Gesture circle(float wobble) {
		// 41 points make the last one equal the first (angle 2π), which closes the circle around
		// (300, 300).
		float[] xy = new float[2 * 41];
		for (int i = 0; i <= 40; i++) {
			double a = 2 * Math.PI * i / 40;
			// Even points sit at 150 + wobble and odd points at 150 - wobble, so circle(4)
			// alternates between radius 154 and 146.
			float r = 150 + (i % 2 == 0 ? wobble : -wobble);
			xy[2 * i] = 300 + (float) (r * Math.cos(a));
			xy[2 * i + 1] = 300 + (float) (r * Math.sin(a));
		}
		return gesture(xy);
	}

	private static Gesture line() {
		// A horizontal stroke 400 px long at y = 300.
		return gesture(new float[] { 100, 300, 200, 300, 300, 300, 400, 300, 500, 300 });
	}

	private static void waitForSavedGesture() throws InterruptedException {
		// Up to 100 attempts 30 ms apart, about 3 s in total.
		for (int i = 0; i < 100; i++) {
			GestureLibrary library = GestureLibraries.fromFile(new File(AppConstants.gestureFile));
			if (library.load() && library.getGestureEntries().contains("main_gesture")) {
				return;
			}
			Thread.sleep(30);
		}
		throw new AssertionError("gesture not saved");
	}

	// the accuracy screen over a saved gesture
	private static SeekBar accuracyBar() throws Exception {
		GestureLibrary library = GestureLibraries.fromFile(new File(AppConstants.gestureFile));
		library.addGesture("main_gesture", circle(0));
		assertTrue(library.save());
		// A gesture is saved first, and the screen is checked to stay open. visible() gives the
		// bar a real width for drag.
		Activity screen = Robolectric.buildActivity(GestureAccuraryActivity.class).setup().visible().get();
		assertFalse(screen.isFinishing());
		return screen.findViewById(R.id.seekbar);
	}

	// a finger put down on the seek bar at the given level and lifted again
	private static void drag(SeekBar bar, int level) {
		int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		// The level maps linearly onto the track inside the padding. For example, with a 200 px
		// track, no padding and a max of 10, level 6 lands at x = 120.
		float x = bar.getPaddingLeft() + width * level / (float) bar.getMax();
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		// A move between press and release reports the position the same way a finger that slid
		// there would.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}
}
