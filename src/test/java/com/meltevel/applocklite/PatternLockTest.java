/*
 * Drives the pattern lock end to end through real screens: patterns are drawn on the creation
 * screen, the settings fragment is opened from the main window, and the lock screen chosen by the
 * app's launcher is fed touch events. The touch helpers turn a list of cell numbers into one
 * finger stroke over the 3×3 grid. Each test relies on the lock type and pattern being saved in
 * shared storage, so a pattern created in one step is what a later lock screen or settings screen
 * reads.
 */
package com.meltevel.applocklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.meltevel.applocklite.pattern.ChooseLockPatternExampleActivity;
import com.meltevel.applocklite.pattern.LockPatternView;
import com.meltevel.applocklite.pattern.PatternLoader;
import com.meltevel.applocklite.pattern.PatternLockStore;
import com.meltevel.applocklite.util.AppLockPrefs;
import com.meltevel.applocklite.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * A pattern is created from the settings, and the lock screen opens the locked app on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatternLockTest {

	/**
	 * Package handed to the launcher as the locked app; after a correct pattern it must be
	 * recorded as the last unlocked package.
	 */
	private static final String LOCKED = "com.example.locked";
	/**
	 * Top row then right column; OTHER below is left column then bottom row, so both start on cell
	 * 0 and end on cell 8 and differ only in between.
	 */
	private static final int[] PATTERN = {0, 1, 2, 5, 8};
	private static final int[] OTHER = {0, 3, 6, 7, 8};
	// LockPatternView's colour of a selected dot
	private static final int SELECTED = 0xFF2196F3;

	/**
	 * One application instance shared by the prefs, the content resolver and every shadow used to
	 * read started activities and toasts.
	 */
	private final Application app = TestSupport.app();
	private AppLockPrefs prefs;

	@Before
	public void setUp() {
		prefs = new AppLockPrefs(app);
		// a PIN of its own, so that the settings do not ask for one
		prefs.setPassword("1234");
		// the pattern cache is static: load it from this test's (empty) storage, as the service does
		new PatternLoader(app.getContentResolver(), app);
	}

	@Test
	public void choosingPatternTypeWithoutPatternOpensCreation() {
		Preference type = openSettings().findPref("pwd_type");
		shadowOf(app).clearNextStartedActivities();

		// Returning false keeps the stored type at "1"; the creation screen is started instead of
		// saving a pattern type with no pattern behind it.
		assertFalse(type.getOnPreferenceChangeListener().onPreferenceChange(type, "2"));
		assertEquals(ChooseLockPatternExampleActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", prefs.getPwdType());
	}

	@Test
	public void drawnAndConfirmedPatternIsStored() {
		// visible() lays the view out so it has a size; draw() asserts a width above zero because
		// its touch points are fractions of that size.
		ChooseLockPatternExampleActivity screen = Robolectric.buildActivity(ChooseLockPatternExampleActivity.class).setup().visible().get();
		LockPatternView view = screen.findViewById(R.id.pattern_choose_view);
		draw(view, PATTERN);
		// One drawing only records the candidate; the second, identical drawing confirms and
		// closes the screen.
		assertFalse(screen.isFinishing());
		draw(view, PATTERN);

		assertTrue(screen.isFinishing());
		assertEquals("2", prefs.getPwdType());
		// The store compares the saved pattern against the cells as a list of integers, in drawing
		// order.
		assertTrue(new PatternLockStore(app.getContentResolver(), app).checkPattern(toList(PATTERN)));
		String summary = openSettings().findPref("pattern").getSummary().toString();
		assertTrue(summary, summary.startsWith(app.getString(R.string.pref_pattern_exist)));
	}

	@Test
	public void mismatchedConfirmationIsRefused() {
		ChooseLockPatternExampleActivity screen = Robolectric.buildActivity(ChooseLockPatternExampleActivity.class).setup().visible().get();
		LockPatternView view = screen.findViewById(R.id.pattern_choose_view);
		draw(view, PATTERN);
		draw(view, OTHER);

		assertFalse(screen.isFinishing());
		assertFalse(new PatternLockStore(app.getContentResolver(), app).hasPattern());
		assertEquals("1", prefs.getPwdType());
		// After a mismatch the screen stays open, stores nothing, leaves the type at "1" and shows
		// the mismatch text as its title.
		assertEquals(app.getString(R.string.pattern_msg_mismatch), title(screen));
	}

	@Test
	public void lockScreenOpensLockedAppOnThePattern() {
		createPattern(PATTERN);
		PatternPasswordActivity lock = openLockScreen();
		draw(patternView(lock), PATTERN);

		assertTrue(lock.isFinishing());
		assertTrue(prefs.isLastUnlockPkg(LOCKED));
	}

	@Test
	public void lockScreenRefusesAnotherPatternAndCountsIt() {
		createPattern(PATTERN);
		PatternPasswordActivity lock = openLockScreen();
		// Three wrong drawings in a row must reach the "at least three failed attempts" flag and
		// toast the wrong-password text each time.
		for (int i = 0; i < 3; i++) {
			draw(patternView(lock), OTHER);
		}

		assertFalse(lock.isFinishing());
		assertFalse(prefs.isLastUnlockPkg(LOCKED));
		assertEquals(app.getString(R.string.msg_password_wrong), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.hasMinFailedAttempts3());
	}

	@Test
	public void drawPathSettingShowsOrHidesTheDrawnPath() {
		createPattern(PATTERN);
		CheckBoxPreference drawPath = (CheckBoxPreference) openSettings().findPref("use_draw_path");

		// The checkbox writes the setting, and each colour check opens a fresh lock screen, so the
		// new value is read from storage each time.
		drawPath.setChecked(false);
		assertNotEquals(SELECTED, colourOfFirstCellWhileDrawing());
		drawPath.setChecked(true);
		assertEquals(SELECTED, colourOfFirstCellWhileDrawing());
	}

	@Test
	public void creationNeedsFourDotsAndStartsOverAfterMismatch() {
		ChooseLockPatternExampleActivity screen = Robolectric.buildActivity(ChooseLockPatternExampleActivity.class).setup().visible().get();
		LockPatternView view = screen.findViewById(R.id.pattern_choose_view);
		// three dots are not a first drawing, so the same three again do not confirm it
		draw(view, 0, 1, 2);
		// A three-dot stroke is rejected with the too-short title and does not become the
		// candidate.
		assertEquals(app.getString(R.string.pattern_msg_too_short), title(screen));
		draw(view, 0, 1, 2);
		assertFalse(screen.isFinishing());

		// after a mismatch the next drawing is a new first one, not a confirmation
		draw(view, PATTERN);
		draw(view, OTHER);
		draw(view, OTHER);
		assertFalse(screen.isFinishing());
		assertEquals(app.getString(R.string.pattern_msg_confirm), title(screen));
		draw(view, OTHER);
		assertTrue(screen.isFinishing());
		assertTrue(new PatternLockStore(app.getContentResolver(), app).checkPattern(toList(OTHER)));
	}

	@Test
	public void lockScreenWantsTheCellsInOrderAndIgnoresTouchesOffTheDots() {
		createPattern(PATTERN);
		PatternPasswordActivity lock = openLockScreen();
		int toasts = ShadowToast.shownToastCount();

		// a touch that meets no dot is no attempt
		touch(patternView(lock), MotionEvent.ACTION_DOWN, 0, 0);
		touch(patternView(lock), MotionEvent.ACTION_UP, 0, 0);
		assertEquals(toasts, ShadowToast.shownToastCount());

		// The same five cells as PATTERN but drawn in reverse, which must count as one wrong
		// attempt with one toast.
		draw(patternView(lock), 8, 5, 2, 1, 0);
		assertFalse(lock.isFinishing());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void withPatternTheTypeIsTakenAndThePatternEntryReplacesIt() {
		createPattern(PATTERN);
		SettingsFragment settings = openSettings();
		Preference type = settings.findPref("pwd_type");
		// With a pattern already saved, switching to "1" and back to "2" is accepted and starts no
		// creation screen.
		assertTrue(type.getOnPreferenceChangeListener().onPreferenceChange(type, "1"));
		shadowOf(app).clearNextStartedActivities();
		assertTrue(type.getOnPreferenceChangeListener().onPreferenceChange(type, "2"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("2", prefs.getPwdType());

		Preference pattern = settings.findPref("pattern");
		// The pattern entry starts the creation screen; drawing OTHER twice there replaces the
		// saved pattern, so the lock screen then refuses PATTERN and accepts OTHER.
		pattern.getOnPreferenceClickListener().onPreferenceClick(pattern);
		Intent create = shadowOf(app).getNextStartedActivity();
		ChooseLockPatternExampleActivity screen = Robolectric.buildActivity(ChooseLockPatternExampleActivity.class, create).setup().visible().get();
		draw(screen.<LockPatternView>findViewById(R.id.pattern_choose_view), OTHER);
		draw(screen.<LockPatternView>findViewById(R.id.pattern_choose_view), OTHER);

		PatternPasswordActivity lock = openLockScreen();
		draw(patternView(lock), PATTERN);
		assertFalse(lock.isFinishing());
		draw(patternView(lock), OTHER);
		assertTrue(lock.isFinishing());
	}

	// the main window, its settings button clicked
	private SettingsFragment openSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// settle() lets posted work run so the button and the fragment container exist before they
		// are used.
		TestSupport.settle();
		main.findViewById(R.id.btn_setting).performClick();
		TestSupport.settle();
		return (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static void createPattern(int... cells) {
		ChooseLockPatternExampleActivity screen = Robolectric.buildActivity(ChooseLockPatternExampleActivity.class).setup().visible().get();
		// Drawn twice, once to choose and once to confirm, as the creation screen requires.
		draw(screen.<LockPatternView>findViewById(R.id.pattern_choose_view), cells);
		draw(screen.<LockPatternView>findViewById(R.id.pattern_choose_view), cells);
	}

	// the lock screen that the app's launcher picks for the stored type
	private PatternPasswordActivity openLockScreen() {
		shadowOf(app).clearNextStartedActivities();
		// With the stored type "2" the launcher must start PatternPasswordActivity, which the next
		// assertion checks before that activity is built.
		AppUtils.launchPasswordActivity(app, "", LOCKED, "", -1, false, false, false, false, false, "");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PatternPasswordActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PatternPasswordActivity.class, intent).setup().visible().get();
	}

	// the first cell's colour on the lock screen while a finger is still on the first two cells
	private int colourOfFirstCellWhileDrawing() {
		LockPatternView view = patternView(openLockScreen());
		// width/6 and height/6 are the centre of cell 0; moving to width/2 reaches the centre of
		// cell 1, so the finger is still down when the view is drawn.
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 6f, view.getHeight() / 6f);
		touch(view, MotionEvent.ACTION_MOVE, view.getWidth() / 2f, view.getHeight() / 6f);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The pixel read is the centre of cell 0, where a selected dot is painted in SELECTED only
		// if the path is shown.
		return bitmap.getPixel(view.getWidth() / 6, view.getHeight() / 6);
	}

	private static LockPatternView patternView(Activity lock) {
		return lock.findViewById(R.id.pattern_lock_view);
	}

	private static String title(Activity screen) {
		return ((TextView) screen.findViewById(R.id.pattern_choose_title)).getText().toString();
	}

	// a finger down on the first cell, over the others in turn and up on the last; cells 0..8 row by row
	private static void draw(LockPatternView view, int... cells) {
		assertTrue("the view has no size", view.getWidth() > 0);
		for (int i = 0; i < cells.length; i++) {
			// Cell c sits in column c % 3 and row c / 3; for a 300×300 view cell 5 gives x = (2 +
			// 0.5) × 100 = 250 and y = (1 + 0.5) × 100 = 150.
			touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
					(cells[i] % 3 + 0.5f) * view.getWidth() / 3, (cells[i] / 3 + 0.5f) * view.getHeight() / 3);
		}
		int last = cells[cells.length - 1];
		// The finger lifts over the last cell, which ends the stroke and hands it to the screen's
		// listener.
		touch(view, MotionEvent.ACTION_UP, (last % 3 + 0.5f) * view.getWidth() / 3, (last / 3 + 0.5f) * view.getHeight() / 3);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both "now", and the meta state is 0, so no modifier keys
		// are attached.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to the pool once the view has handled it synchronously.
		event.recycle();
	}

	private static List<Integer> toList(int... cells) {
		List<Integer> list = new ArrayList<Integer>();
		// Each cell is boxed into an Integer because the store's check takes a List<Integer>.
		for (int cell : cells) {
			list.add(cell);
		}
		return list;
	}
}
