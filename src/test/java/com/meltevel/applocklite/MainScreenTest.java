/*
 * Opens MainActivity in Robolectric and drives its lock list by row taps, row icons, the filter
 * spinner, search and the info screen. Each change is checked both in storage, through AppUtils
 * and the databases, and in the numbered action extras of the service intents it queues, which
 * actions() drains in order. start() opens the window, loads the list into the shared list field
 * and empties the queue of start-up intents. names(), row(), tap() and text() all read that field,
 * so list must point at the shown ListView before any of them runs.
 */
package com.meltevel.applocklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltevel.applocklite.db.LockDatabase;
import com.meltevel.applocklite.db.ScreenFilterDatabase;
import com.meltevel.applocklite.model.AppEntry;
import com.meltevel.applocklite.util.AppLockPrefs;
import com.meltevel.applocklite.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The main window: the lock list and its per-app toggles, the filter spinner, search and the info
 * screen, driven from MainActivity as the right PIN opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainScreenTest {
	/**
	 * The lower-case "alpha notes" is listed before "Photos" and "Zebra", so the list is sorted by
	 * name without regard to case.
	 */
	private static final String ALPHA = "com.example.alpha";
	private static final String PHOTOS = "com.example.photos";
	private static final String ZEBRA = "com.example.zebra";

	@Before
	public void installApps() {
		// Installed in non-alphabetical order, so the listed order comes from sorting rather than
		// from install order.
		TestSupport.installApp(ZEBRA, "Zebra");
		TestSupport.installApp(ALPHA, "alpha notes");
		TestSupport.installApp(PHOTOS, "Photos");
	}

	@Test
	public void startWithDefaultPinListsAppsByName() {
		// The launcher window starts PasswordActivity; tapping the "7" key four times enters the
		// default PIN, which opens MainActivity.
		Activity launcher = Robolectric.buildActivity(StartMainPopupActivity.class).setup().get();
		Intent lockScreen = shadowOf(launcher).getNextStartedActivity();
		assertEquals(PasswordActivity.class.getName(), lockScreen.getComponent().getClassName());
		Activity pin = Robolectric.buildActivity(PasswordActivity.class, lockScreen).setup().visible().get();
		for (int i = 0; i < 4; i++) {
			TestSupport.findByText(pin.getWindow().getDecorView(), "7").performClick();
		}
		Intent main = shadowOf(pin).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

		list = Robolectric.buildActivity(MainActivity.class, main).setup().visible().get().findViewById(R.id.lock_list);
		TestSupport.settle();
		assertEquals(Arrays.asList("alpha notes", "Photos", "Zebra"), names());
		// Getting through the PIN to the main window counts one main run.
		assertEquals(1, new AppLockPrefs(TestSupport.app()).getMainRunCount());
	}

	@Test
	public void rowAndLockIconLockAndUnlockClearingPopups() {
		start();
		// Each round runs once by tapping the row and once by the lock icon, and both must give
		// the same result.
		for (boolean byRow : new boolean[] { true, false }) {
			tap(PHOTOS, byRow ? 0 : R.id.applock_onoff);
			assertTrue(AppUtils.getLockedPackages(TestSupport.app()).containsKey(PHOTOS));
			// Locking sends only action 1; unlocking with both popups saved sends 14, then 18,
			// then 1, and removes the popup rows as well.
			assertEquals(Arrays.asList(1), actions());
			assertEquals("Lock ON", text(PHOTOS, R.id.txt_applock));

			AppUtils.saveFakePopupRecord(TestSupport.app(), PHOTOS);
			AppUtils.saveFingerPopupRecord(TestSupport.app(), PHOTOS);
			tap(PHOTOS, byRow ? 0 : R.id.applock_onoff);
			assertFalse(AppUtils.getLockedPackages(TestSupport.app()).containsKey(PHOTOS));
			assertFalse(AppUtils.getFakePopupPackages(TestSupport.app()).containsKey(PHOTOS));
			assertFalse(AppUtils.getFingerPopupPackages(TestSupport.app()).containsKey(PHOTOS));
			assertEquals(Arrays.asList(14, 18, 1), actions());
			assertEquals("Lock OFF", text(PHOTOS, R.id.txt_applock));
		}
	}

	@Test
	public void fakeFingerAndRotationIconsAddAndRemoveTheirRows() {
		start();
		int[] icons = { R.id.fake_popup, R.id.finger_popup, R.id.rotation_onoff };
		// These action codes pair by index with icons and with stored(i).
		int[] actions = { 14, 18, 11 };
		for (int i = 0; i < icons.length; i++) {
			tap(ZEBRA, icons[i]);
			assertTrue(stored(i).containsKey(ZEBRA));
			// the two popups lock the app as well; rotation lock leaves the lock alone
			assertEquals(i < 2 ? Arrays.asList(actions[i], 1) : Arrays.asList(actions[i]), actions());
			assertEquals(i < 2, AppUtils.getLockedPackages(TestSupport.app()).containsKey(ZEBRA));

			tap(ZEBRA, icons[i]);
			assertFalse(stored(i).containsKey(ZEBRA));
			assertEquals(Arrays.asList(actions[i]), actions());
			// turning a popup off keeps the lock
			assertEquals(i < 2, AppUtils.getLockedPackages(TestSupport.app()).containsKey(ZEBRA));
			// unlocked again for the next icon
			new LockDatabase(TestSupport.app()).delete(ZEBRA);
		}
		assertEquals("Rotation lock OFF", text(ZEBRA, R.id.txt_rotation_onoff));
	}

	@Test
	public void brightnessDialogRefusesLowLevelSavesAndClears() {
		start();
		AlertDialog dialog = openBrightness(ALPHA);
		// No setting is saved for ALPHA yet, so the button that clears it is hidden.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		// The slider starts at 40, which is refused with the minimum-level message; the dialog
		// stays open and nothing is saved.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(TestSupport.app().getString(R.string.msg_err_minimum), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals(40, ((SeekBar) dialog.findViewById(R.id.seekBar)).getProgress());
		assertFalse(AppUtils.getScreenFilterSettings(TestSupport.app()).containsKey(ALPHA));

		// screen-off blocking on a fresh dialog moves the slider off 0
		SeekBar seekBar = dialog.findViewById(R.id.seekBar);
		seekBar.setProgress(0);
		((CheckBox) dialog.findViewById(R.id.enable_block_screen_off)).setChecked(true);
		// Checking screen-off blocking with the slider at 0 sets it to 100.
		assertEquals(100, seekBar.getProgress());
		seekBar.setProgress(60);
		((CheckBox) dialog.findViewById(R.id.enable_force_brightness)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle();
		assertFalse(dialog.isShowing());
		// Values are stored as strings: the level "60", and "1" for each checked box; saving
		// queues action 10 twice.
		HashMap saved = (HashMap) AppUtils.getScreenFilterSettings(TestSupport.app()).get(ALPHA);
		assertEquals("60", saved.get("filter_level"));
		assertEquals("1", saved.get("enable_force_flag"));
		assertEquals("1", saved.get("enable_block_screen_off"));
		assertEquals(Arrays.asList(10, 10), actions());
		assertEquals("Brightness 60%/ON", text(ALPHA, R.id.txt_brightness));

		dialog = openBrightness(ALPHA);
		assertEquals(60, ((SeekBar) dialog.findViewById(R.id.seekBar)).getProgress());
		assertTrue(((CheckBox) dialog.findViewById(R.id.enable_force_brightness)).isChecked());
		// The neutral button deletes ALPHA's setting, closes the dialog and sends action 10 once.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestSupport.settle();
		assertFalse(dialog.isShowing());
		assertFalse(AppUtils.getScreenFilterSettings(TestSupport.app()).containsKey(ALPHA));
		assertEquals(Arrays.asList(10), actions());
	}

	@Test
	public void spinnerEntriesShowTheirCategoryWithCounts() {
		// Flagging Zebra as a system app gives one system app and two installed ones.
		shadowOf(TestSupport.app().getPackageManager()).getInternalMutablePackageInfo(ZEBRA).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
		AppUtils.saveLockRecord(TestSupport.app(), ALPHA, "alpha notes", false);
		// a row of an app no longer installed is not counted
		AppUtils.saveLockRecord(TestSupport.app(), "com.example.gone", "Gone", false);
		ScreenFilterDatabase filters = new ScreenFilterDatabase(TestSupport.app());
		filters.open();
		filters.insert(PHOTOS, "50", false, false);
		filters.close();
		AppUtils.saveRotationLockRecord(TestSupport.app(), ZEBRA);
		AppUtils.saveFakePopupRecord(TestSupport.app(), ALPHA);
		AppUtils.saveFingerPopupRecord(TestSupport.app(), PHOTOS);
		Spinner spinner = start().findViewById(R.id.spinner_filter);
		// Index 3, Search, has no count and no expected list, so it is checked by label only and
		// never selected.
		String[] labels = { "All apps (3)", "System apps (1)", "Installed apps (2)", "Search", "Locked apps (1)",
				"Screen filter apps (1)", "Rotation lock apps (1)", "Fake crash popup apps (1)", "Fake fingerprint apps (1)" };
		List<List<String>> shown = Arrays.asList(Arrays.asList("alpha notes", "Photos", "Zebra"), Arrays.asList("Zebra"),
				Arrays.asList("alpha notes", "Photos"), null, Arrays.asList("alpha notes"), Arrays.asList("Photos"),
				Arrays.asList("Zebra"), Arrays.asList("alpha notes"), Arrays.asList("Photos"));
		assertEquals(labels.length, spinner.getAdapter().getCount());
		// Runs from the last entry to the first, so the spinner ends on All apps.
		for (int i = labels.length - 1; i >= 0; i--) {
			assertEquals(labels[i], spinner.getAdapter().getItem(i));
			if (shown.get(i) != null) {
				spinner.setSelection(i);
				TestSupport.settle();
				assertEquals(labels[i], shown.get(i), names());
			}
		}
	}

	@Test
	public void searchShowsOnlyMatchingApps() {
		Activity main = start();
		((Spinner) main.findViewById(R.id.spinner_filter)).setSelection(3);
		TestSupport.settle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.search_layout).getVisibility());
		((EditText) main.findViewById(R.id.editSearchStr)).setText("OT");
		TestSupport.settle();
		assertEquals(Arrays.asList("alpha notes", "Photos"), names());
	}

	@Test
	public void searchIgnoresBlankTextAndClosingRestoresTheList() {
		Activity main = start();
		((Spinner) main.findViewById(R.id.spinner_filter)).setSelection(3);
		TestSupport.settle();
		EditText search = main.findViewById(R.id.editSearchStr);
		search.setText("zeb");
		TestSupport.settle();
		// Blank text leaves the earlier "zeb" result in place rather than showing every app.
		search.setText("   ");
		TestSupport.settle();
		assertEquals(Arrays.asList("Zebra"), names());

		main.findViewById(R.id.closeSearch).performClick();
		TestSupport.settle();
		assertEquals(View.GONE, main.findViewById(R.id.search_layout).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.spinner_filter).getVisibility());
		assertEquals(Arrays.asList("alpha notes", "Photos", "Zebra"), names());
	}

	@Test
	public void infoScreenShowsVersionAndHelp() {
		Activity main = start();
		main.findViewById(R.id.btn_info).performClick();
		TestSupport.settle();
		// The info screen replaces the lock list, so the list view is no longer found.
		assertNull(main.findViewById(R.id.lock_list));
		assertEquals("App Lock Lite v1.0", ((TextView) main.findViewById(R.id.app_name)).getText().toString());
		assertTrue(((TextView) main.findViewById(R.id.info_thx)).getText().toString().startsWith("Thank you for using App Lock Lite."));
	}

	@Test
	public void backFromInfoReturnsToListWithSearchOnlyInSearchMode() {
		Activity main = start();
		// Mode 0 is All apps and mode 3 is Search; only Search keeps the search bar after coming
		// back from info.
		for (int mode : new int[] { 0, 3 }) {
			((Spinner) main.findViewById(R.id.spinner_filter)).setSelection(mode);
			TestSupport.settle();
			main.findViewById(R.id.btn_info).performClick();
			TestSupport.settle();
			assertEquals(View.GONE, main.findViewById(R.id.btn_info).getVisibility());
			// what back does (Robolectric's Activity.onBackPressed only finishes)
			main.getFragmentManager().popBackStackImmediate();
			TestSupport.settle();
			// The list is reloaded into a new view after back, so the field is pointed at it again
			// before names() reads it.
			list = main.findViewById(R.id.lock_list);
			assertEquals(Arrays.asList("alpha notes", "Photos", "Zebra"), names());
			assertEquals(View.VISIBLE, main.findViewById(R.id.btn_info).getVisibility());
			assertEquals(mode == 3 ? View.VISIBLE : View.GONE, main.findViewById(R.id.search_layout).getVisibility());
		}
	}

	@Test
	public void updateNoticeStopsEveryChange() {
		// With tmp_tobedelete8 holding this value, every row tap and icon tap is refused with the
		// alert, and no action or row is stored.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putString("tmp_tobedelete8", "2:true").commit();
		start();
		for (int id : new int[] { 0, R.id.applock_onoff, R.id.fake_popup, R.id.finger_popup, R.id.rotation_onoff }) {
			tap(PHOTOS, id);
			assertEquals(Arrays.asList(), actions());
		}
		assertTrue(AppUtils.getLockedPackages(TestSupport.app()).isEmpty());
		assertTrue(AppUtils.getFakePopupPackages(TestSupport.app()).isEmpty());
		assertTrue(AppUtils.getFingerPopupPackages(TestSupport.app()).isEmpty());
		assertTrue(AppUtils.getRotationLockPackages(TestSupport.app()).isEmpty());
		assertEquals(TestSupport.app().getString(R.string.dialog_unlimited_free_alert1),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void refreshBroadcastRedrawsRows() {
		start();
		AppUtils.saveLockRecord(TestSupport.app(), ZEBRA, "Zebra", false);
		TestSupport.app().sendBroadcast(new Intent("com.meltevel.applocklite.refresh.lock.screen"));
		TestSupport.settle();
		assertEquals("Lock ON", text(ZEBRA, R.id.txt_applock));
	}

	/**
	 * The ListView of the shown main window, set by start() or by the test itself.
	 */
	private ListView list;

	// MainActivity as the right PIN opens it, with the list loaded and the start's service intents read
	private Activity start() {
		Intent intent = new Intent(TestSupport.app(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
		TestSupport.settle();
		list = main.findViewById(R.id.lock_list);
		// Drains the service intents queued at start-up, so the next actions() call returns only
		// what the test caused.
		actions();
		return main;
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((AppEntry) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private View row(String packageName) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (packageName.equals(((AppEntry) list.getAdapter().getItem(i)).getPackageName())) {
				// Turns the adapter position into a child index by subtracting the first visible
				// position; only rows currently laid out have a child view.
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError(packageName + " not listed");
	}

	// id 0 taps the row itself
	private void tap(String packageName, int id) {
		View row = row(packageName);
		if (id == 0) {
			// Goes through the list's item-click path with the row's real position and id, as a
			// touch on the row would.
			int position = list.getPositionForView(row);
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else {
			row.findViewById(id).performClick();
		}
		// Settles pending work, so stored rows, row texts and queued intents are up to date when
		// the caller checks them.
		TestSupport.settle();
	}

	private String text(String packageName, int id) {
		return ((TextView) row(packageName).findViewById(id)).getText().toString();
	}

	private AlertDialog openBrightness(String packageName) {
		tap(packageName, R.id.brightness);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static HashMap stored(int index) {
		// Index 0 is the fake crash popup, 1 the fingerprint popup, and any other index the
		// rotation lock, matching the icons order in fakeFingerAndRotation....
		switch (index) {
			case 0:
				return AppUtils.getFakePopupPackages(TestSupport.app());
			case 1:
				return AppUtils.getFingerPopupPackages(TestSupport.app());
			default:
				return AppUtils.getRotationLockPackages(TestSupport.app());
		}
	}

	// the actions sent to the service since the last call, in order
	private static List<Integer> actions() {
		List<Integer> actions = new ArrayList<Integer>();
		Intent intent;
		while ((intent = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
			// Started services without an action extra are consumed but not listed.
			if (intent.hasExtra("action")) {
				actions.add(intent.getIntExtra("action", -1));
			}
		}
		return actions;
	}
}
