/*
 * Builds and runs the app's settings screen. onCreate loads the preference XML, looks up each
 * preference by key and removes options the device cannot use. It also attaches change and click
 * listeners that write through AppLockPrefs and start or stop the lock service through AppUtils.
 * onStart re-syncs the toggles with the real service and device-admin state, then calls
 * refreshPasswordTypePrefs, which shows only the rows for the stored password type ("1" numeric,
 * "2" pattern, "3" text, "4" gesture). The backup, screen filter, password, hint, time-based and
 * Wi-Fi-based dialogs are built on demand and save straight to prefs, while two broadcast
 * receivers registered at the end of onCreate keep the toggles and the connected Wi-Fi label
 * current until onDestroy.
 */
package com.meltevel.applocklite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;
import android.widget.Toast;

import com.meltevel.applocklite.f.TimeSlot;
import com.meltevel.applocklite.pattern.ChooseLockPatternExampleActivity;
import com.meltevel.applocklite.pattern.PatternLockStore;
import com.meltevel.applocklite.service.AppLockService;
import com.meltevel.applocklite.util.ActionCallback;
import com.meltevel.applocklite.util.AppConfig;
import com.meltevel.applocklite.util.AppConstants;
import com.meltevel.applocklite.util.AppLockPrefs;
import com.meltevel.applocklite.util.AppUtils;
import com.meltevel.applocklite.util.BasePreferenceFragment;
import com.meltevel.applocklite.util.DeviceAdminReceiver;
import com.meltevel.applocklite.util.DeviceToggles;
import com.meltevel.applocklite.util.DialogAction;
import com.meltevel.applocklite.util.DialogUtils;
import com.meltevel.applocklite.util.StringUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own screen, change and click listener through the interface methods at the bottom,
 * but nearly every preference gets its own anonymous listener in onCreate instead.
 */
public class SettingsFragment extends BasePreferenceFragment implements
		BasePreferenceFragment.PreferenceScreenListener,
		OnPreferenceChangeListener, OnPreferenceClickListener {

	boolean loading = false;
	private Handler handler = new Handler();
	/**
	 * Set in onCreate right after super.onCreate. Every listener, dialog and receiver below uses
	 * it as its Context, so none of them may run before onCreate.
	 */
	public Activity activity = null;

	/**
	 * Held as fields because refreshPasswordTypePrefs removes these rows from their category and
	 * needs the same objects to add them back when the password type changes.
	 */
	private Preference patternPref;
	private CheckBoxPreference useDrawPathPref;
	private PreferenceScreen pwdScreen;

	private CheckBoxPreference autoLoginPref;
	private CheckBoxPreference useRandomKeypadPref;
	private CheckBoxPreference useKeypadHapticPref;

	private Preference gestureRegisterPref;
	private Preference gestureAccuracyPref;
	private CheckBoxPreference useGesturePathPref;
	private CheckBoxPreference useVibraPref;

	private Preference wifiBasePref;
	private Preference timeBasePref;

	/**
	 * Replaced on every showScreenFilterDialog call. The two label updaters look their TextViews
	 * up in it, so it must hold a dialog with content set before either seek bar listener fires.
	 */
	private Dialog brightnessDialog;
	/**
	 * Stays null until the Wi-Fi dialog is first opened. updateConnectedWifi relies on that null
	 * to do nothing before then.
	 */
	private Dialog wifiBaseDialog;
	private Dialog timeBaseDialog;
	/**
	 * Used with adminComponent in onStart to set the device admin checkbox from the real admin
	 * state rather than the stored preference.
	 */
	private DevicePolicyManager devicePolicyManager;
	private ComponentName adminComponent = null;
	private AppLockPrefs prefs;
	private CheckBoxPreference deviceAdminPref;
	private CheckBoxPreference lockHomeScreenPref;
	/**
	 * Its hasPattern decides the pattern summary prefix and whether choosing the pattern type
	 * sends the user to pattern setup first.
	 */
	private PatternLockStore patternStore = null;
	private BroadcastReceiver onOffReceiver;
	private BroadcastReceiver wifiReceiver;
	private CheckBoxPreference enablePref;
	private CheckBoxPreference enableScreenManagerPref;

	/**
	 * Brightness bar listener. The label follows every progress change, including changes made by
	 * setProgress, but a value is stored only when the user lets go. For example, releasing at 15
	 * shows a toast, snaps the bar to 40 and stores 40, while releasing at 55 stores 55.
	 */
	private OnSeekBarChangeListener brightnessListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (seekBar.getProgress() < 20) {
				Toast.makeText(
						activity,
						getResources().getString(R.string.msg_err_minimum),
						Toast.LENGTH_SHORT).show();
				// Calling setProgress here also triggers onProgressChanged, so the label jumps to
				// 40 together with the bar.
				seekBar.setProgress(40);
				prefs.setScreenFilterLevel(40);
			} else if (seekBar.getProgress() >= 20) {
				prefs.setScreenFilterLevel(seekBar.getProgress());
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			updateBrightnessLabel(progress);

		}

	};

	/**
	 * Strength bar listener with the same release-time floor of 20. A low value is raised to
	 * exactly 20 without a toast, so releasing at 7 stores 20.
	 */
	private OnSeekBarChangeListener screenFilterListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (seekBar.getProgress() < 20) {
				seekBar.setProgress(20);
				prefs.setScreenFilterStrength(20);
			} else if (seekBar.getProgress() >= 20) {
				prefs.setScreenFilterStrength(seekBar.getProgress());
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			updateScreenFilterLabel(progress);

		}

	};

	/**
	 * Shared by the mobile data, Wi-Fi, Bluetooth and sync lock checkboxes. Turning one on runs
	 * the permission check, and it always returns true, so the new value is stored either way.
	 */
	private Preference.OnPreferenceChangeListener lockChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Concatenating with "" turns the Boolean into "true" or "false". A null value becomes
			// "null" and parses as false.
			boolean isChecked = Boolean.parseBoolean("" + newValue);
			if (isChecked) {
				AppUtils.checkLockOptionPermission(activity);
			}

			return true;
		}
	};

	/**
	 * Must run after enablePref and enableScreenManagerPref are assigned, because the on/off
	 * receiver writes to both.
	 */
	public void registerReceivers() {
		onOffReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Reads whether the service is really running rather than anything in the intent.
				// A stopped service clears both toggles, while a running one only re-checks the
				// main toggle.
				boolean enabled = AppUtils.isLockServiceRunning(context);
				if (enabled) {
					enablePref.setChecked(true);
				} else {
					enablePref.setChecked(false);
					enableScreenManagerPref.setChecked(false);
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.meltevel.applocklite.onoff.UPDATE.Setting");
		activity.registerReceiver(onOffReceiver, intentFilter);

		wifiReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				updateConnectedWifi();

			}
		};
		// Registration failure is only logged, so the screen still opens; the connected Wi-Fi
		// label then just stops updating on its own.
		try {
			IntentFilter filter = new IntentFilter("com.meltevel.applocklite.wifi.conn");
			activity.registerReceiver(wifiReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does not forward savedInstanceState. The base class gets a fresh Bundle holding only the
	 * preference XML id under "xml", and findPref calls are valid only after that super call.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Bundle arg = new Bundle();
		arg.putInt("xml", R.xml.setting);
		super.onCreate(arg);
		activity = getActivity();

		prefs = new AppLockPrefs(activity);

		devicePolicyManager = (DevicePolicyManager) activity
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(activity, DeviceAdminReceiver.class);

		patternStore = new PatternLockStore(activity.getContentResolver(),
				activity);
		patternPref = findPref("pattern");
		useDrawPathPref = (CheckBoxPreference) findPref("use_draw_path");
		pwdScreen = (PreferenceScreen) findPref("pwd");
		autoLoginPref = (CheckBoxPreference) findPref("auto_login");
		useRandomKeypadPref = (CheckBoxPreference) findPref("use_random_keypad");
		useKeypadHapticPref = (CheckBoxPreference) findPref("use_keypad_haptic");
		gestureRegisterPref = findPref("gesture_register");
		gestureAccuracyPref = findPref("gesture_accurary");
		useGesturePathPref = (CheckBoxPreference) findPref("use_gesture_path");
		useVibraPref = (CheckBoxPreference) findPref("use_vibra");

		wifiBasePref = findPref("wifi_base");
		timeBasePref = findPref("time_base");

		// Records that the settings screen has been opened.
		prefs.setSettingsOpened(true);

		CheckBoxPreference lockMobileData = (CheckBoxPreference) findPref("lock_mobile_data");
		lockMobileData.setOnPreferenceChangeListener(lockChangeListener);

		CheckBoxPreference lockWiFi = (CheckBoxPreference) findPref("lock_wifi");
		lockWiFi.setOnPreferenceChangeListener(lockChangeListener);

		CheckBoxPreference lockBluetooth = (CheckBoxPreference) findPref("lock_bluetooth");
		lockBluetooth.setOnPreferenceChangeListener(lockChangeListener);

		CheckBoxPreference lockSyncData = (CheckBoxPreference) findPref("lock_sync_data");
		lockSyncData.setOnPreferenceChangeListener(lockChangeListener);

		// The outgoing-call, incoming-number and incoming-call lock options are always removed. A
		// failure is only logged, so the rest of the setup still runs.
		PreferenceCategory additionCategory = (PreferenceCategory) findPref("pref_cate_addition_lock_option");
		if (additionCategory != null) {
			try {
				additionCategory.removePreference(findPref("lock_outgoing"));
				additionCategory.removePreference(findPref("show_incomming_number"));
				additionCategory.removePreference(findPref("lock_incomming"));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// hide the Wi-Fi lock option when the device does not support it
		if (!DeviceToggles.isWifiSupported(activity)) {
			additionCategory = (PreferenceCategory) findPref("pref_cate_addition_lock_option");
			if (additionCategory != null) {
				additionCategory.removePreference(findPref("lock_wifi"));
			}
		}

		// hide the Bluetooth lock option when the device does not support it
		if (!DeviceToggles.isBluetoothSupported(activity)) {
			additionCategory = (PreferenceCategory) findPref("pref_cate_addition_lock_option");
			if (additionCategory != null) {
				additionCategory.removePreference(findPref("lock_bluetooth"));
			}
		}

		// hide the control panel lock option when it is not supported
		if (!AppUtils.isSamsungDevice()) {
			additionCategory = (PreferenceCategory) findPref("pref_cate_addition_lock_option");
			if (additionCategory != null) {
				additionCategory.removePreference(findPref("lock_control_panel"));
			}
		}

		// hide the USB lock option when it is not supported
		if (AppUtils.isUsbMassStorageDisabled(activity)) {
			additionCategory = (PreferenceCategory) findPref("pref_cate_addition_lock_option");
			if (additionCategory != null) {
				additionCategory.removePreference(findPref("lock_usb"));
			}

		}

		// Writes the new value first, so the checks below see the state after this change. With
		// both toggles off the service stops. With the main lock on the service is enabled for
		// locking. With the main lock off but the screen manager on, only locking is disabled and
		// the service keeps running.
		enablePref = (CheckBoxPreference) findPref("enable");
		enablePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean enabled = Boolean.valueOf("" + newValue);
				if (enabled) {
					prefs.setEnabled(true);
				} else {
					prefs.setEnabled(false);
				}

				if (!prefs.isEnabled() && !prefs.isEnableScreenManager()) {
					AppUtils.stopLockService(activity);
				} else {

					if (prefs.isEnabled()) {
						AppUtils.enableServiceState(activity, true, false);
					} else if (!prefs.isEnabled()) {
						AppUtils.disableLockService(activity);

					}
				}

				return true;
			}
		});

		// Acts only when the main lock is off. Both off stops the service, and the screen manager
		// alone enables the service just for that role. While the main lock is on, only the pref
		// is saved.
		enableScreenManagerPref = (CheckBoxPreference) findPref("enable_screen_manager");
		enableScreenManagerPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean enabled = Boolean.valueOf("" + newValue);
						if (enabled) {
							prefs.setEnableScreenManager(true);
						} else {
							prefs.setEnableScreenManager(false);
						}

						if (!prefs.isEnabled() && !prefs.isEnableScreenManager()) {
							AppUtils.stopLockService(activity);
						}

						if (!prefs.isEnabled() && prefs.isEnableScreenManager()) {
							AppUtils.enableServiceState(activity, false, true);
						}

						return true;
					}
				});

		// Keeps always_lock and delay_lock as opposites: turning one on unchecks the other, and
		// turning one off checks the other. Because setChecked from code does not fire change
		// listeners, the two never call each other back.
		CheckBoxPreference alwaysLockPref = (CheckBoxPreference) findPref("always_lock");
		alwaysLockPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean enabled = Boolean.parseBoolean("" + newValue);
						if (enabled) {
							((CheckBoxPreference) findPref("delay_lock"))
									.setChecked(false);
							// Turning on always-lock applies it and then clears the current lock
							// state; turning off delay-lock below clears it too.
							AppUtils.applyAlwaysLock(activity);
							AppUtils.clearLockState(activity);
						} else {
							((CheckBoxPreference) findPref("delay_lock"))
									.setChecked(true);
						}
						return true;
					}
				});

		CheckBoxPreference delayLockPref = (CheckBoxPreference) findPref("delay_lock");
		delayLockPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean enabled = Boolean.parseBoolean("" + newValue);
						if (enabled) {
							((CheckBoxPreference) findPref("always_lock"))
									.setChecked(false);
						} else {
							((CheckBoxPreference) findPref("always_lock"))
									.setChecked(true);
							AppUtils.clearLockState(activity);
						}

						return true;
					}
				});

		// Starts pattern setup in a new task. Returning false leaves the click to default
		// handling.
		patternPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(preference.getContext(),
						ChooseLockPatternExampleActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return false;
			}
		});

		// Prepends the exists or missing text to the summary from the XML. This runs once per
		// onCreate, so a pattern made later is not shown until the fragment is created again.
		if (patternStore.hasPattern()) {
			patternPref.setSummary(getResources().getString(
					R.string.pref_pattern_exist)
					+ " " + patternPref.getSummary());
		} else {
			patternPref.setSummary(getResources().getString(
					R.string.pref_pattern_notexist)
					+ " " + patternPref.getSummary());
		}

		Preference findEmailPref = findPref("password_find_email");
		findEmailPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						DialogUtils.showFindEmailDialog(activity);
						return false;
					}
				});

		Preference findHintPref = findPref("password_find_hint");
		findHintPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						showPasswordHintDialog();
						return false;
					}
				});

		pwdScreen
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Opens the numeric or the text password dialog to match the stored type.
						// The pattern and gesture types do nothing here.
						if (prefs.getPwdType().equals("1")) {
							showPasswordDialog(true);
						} else if (prefs.getPwdType().equals("3")) {
							showPasswordDialog(false);
						}
						return false;
					}
				});

		Configuration config = getResources().getConfiguration();
		Locale locale = config.locale;

		CheckBoxPreference enLocalePref = (CheckBoxPreference) findPref("use_en_locale");
		// The English-locale switch is removed when no original locale has been saved and the
		// current language is "en" or "ko". Otherwise, turning it on saves the original locale
		// before forcing English so it can be restored, and turning it off reapplies the locale
		// before clearing the saved one.
		if (("".equals(prefs.getOriginLocale()) && "en".equals(locale.getLanguage()))
				|| ("".equals(prefs.getOriginLocale()) && "ko".equals(locale.getLanguage()))) {
			PreferenceScreen advancedScreen = (PreferenceScreen) findPref("advanced_screen");
			if (advancedScreen != null) {
				advancedScreen.removePreference(findPref("use_en_locale"));
			}

		} else {
			enLocalePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					boolean isEn = Boolean.parseBoolean("" + newValue);
					// This local instance hides the prefs field inside the listener.
					AppLockPrefs prefs = new AppLockPrefs(activity);
					if (isEn) {
						prefs.saveOriginLocale(activity);
						AppUtils.setEnglishLocale(activity);
					} else {
						AppUtils.applyLocale(activity);
						prefs.clearOriginLocale(activity);
					}
					return true;
				}
			});
		}

		PreferenceScreen screenFilterPref = (PreferenceScreen) findPref("screen_filter");
		screenFilterPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						showScreenFilterDialog();
						return false;
					}
				});

		PreferenceScreen psShareFriend = (PreferenceScreen) findPref("share_with_friends");
		psShareFriend.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Resets the shared MainActivity flag before starting the share flow.
				MainActivity.shareInProgress = false;
				AppUtils.shareApp(activity);

				return false;
			}
		});

		// The share option stays enabled only when AppConfig.store equals the one store value
		// checked here; in any other build it is shown disabled.
		if (!"GOOGLE".equals(AppConfig.store)) {
			psShareFriend.setEnabled(false);
		}

		PreferenceScreen psCustPass = (PreferenceScreen) findPref("cust_pwd_screen");
		psCustPass
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						AppUtils.startPasswordScreen(activity, "", BaseActivity.appLockAction);
						return false;
					}
				});

		// Looks up the same "auto_login" row as autoLoginPref and accepts every change, so the
		// value is simply stored.
		CheckBoxPreference useAutoPref = (CheckBoxPreference) findPref("auto_login");
		useAutoPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						return true;
					}
				});

		Preference psBackup = findPref("backup");
		psBackup.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showBackupDialog();
				return false;
			}
		});
		// Entries and entry values are the same array, so the value picked is the backup name
		// itself, which goes to showRestoreDialog.
		String[] list = AppUtils.listLockFiles();
		final ListPreference restorePref = (ListPreference) findPref("restore");
		restorePref.setEntries(list);
		restorePref.setEntryValues(list);
		restorePref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						DialogUtils.showRestoreDialog(activity, "" + newValue,
								restorePref);
						return true;
					}
				});

		// Switching to a type with no credential yet opens its setup and returns false, which
		// leaves the stored type unchanged. For example, choosing "2" with no pattern opens
		// pattern setup. Choosing "3" with an empty text password opens the text dialog, whose
		// save sets type "3" itself. Choosing "1" is always accepted.
		ListPreference pwdType = (ListPreference) findPref("pwd_type");
		pwdType.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if ("2".equals(newValue) && !patternStore.hasPattern()) {
					Intent intent = new Intent(preference.getContext(),
							ChooseLockPatternExampleActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					return false;
				} else if ("3".equals(newValue)
						&& "".equals(prefs.getTextPwd())) {
					showPasswordDialog(false);
					return false;
				} else if ("4".equals(newValue)
						&& !AppUtils.hasGestureLibrary(activity)) {
					Intent intent = new Intent(preference.getContext(),
							GestureCreateActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					return false;
				} else {
					// Stored through prefs and the visible rows refreshed before returning true,
					// which lets the ListPreference store the value as well.
					prefs.setPwdType("" + newValue);
					refreshPasswordTypePrefs();
				}
				return true;
			}
		});

		gestureRegisterPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(preference.getContext(),
								GestureCreateActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						return false;
					}
				});

		gestureAccuracyPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(preference.getContext(),
								GestureAccuraryActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						return false;
					}
				});

		wifiBasePref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						showWifiBaseDialog();
						return false;
					}
				});
		timeBasePref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						showTimeBaseDialog();
						return false;
					}
				});

		// A theme change finishes the lock screen and this activity, then opens the main activity
		// again. Returning true lets the new value be stored.
		ListPreference theme = (ListPreference) findPref("my_theme");
		theme.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				BaseActivity.finishLockActivity();
				activity.finish();
				AppUtils.openMainActivity(activity);
				return true;
			}
		});

		// The family app row stays only when the feature flag is on, the store value matches and
		// the other app is not installed; in every other case it is removed from pref_cate_0.
		if (AppConstants.familyAppEnabled) {
			if ("GOOGLE".equals(AppConfig.store)
					&& !AppUtils.isGalleryLockInstalled(activity)) {
				PreferenceScreen familyApp = (PreferenceScreen) findPref("family_app");
				familyApp
						.setOnPreferenceClickListener(new OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(Preference preference) {
								DialogUtils.showFamilyAppDialog(activity);
								return false;
							}
						});
			} else {
				PreferenceCategory cate = (PreferenceCategory) findPref("pref_cate_0");
				if (cate != null) {
					cate.removePreference(findPref("family_app"));
				}
			}
		} else {
			PreferenceCategory cate = (PreferenceCategory) findPref("pref_cate_0");
			if (cate != null) {
				cate.removePreference(findPref("family_app"));
			}
		}

		// Turning admin on never checks the box directly, because it returns false and only shows
		// a confirm dialog whose second callback requests admin rights. The box turns on later in
		// onStart once isAdminActive reports true. Turning it off removes admin and accepts the
		// change.
		deviceAdminPref = (CheckBoxPreference) findPref("device_admin");
		deviceAdminPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean activeAdmin = ("" + newValue).equals("true") ? true
						: false;

				if (activeAdmin) {
					DialogUtils
							.showConfirmDialog(
									activity,
									getString(R.string.msg_permission_alert_title),
									getString(R.string.msg_permission_alert_summary),
									new ActionCallback() {

										@Override
										public void onAction() {
										}
									}, new ActionCallback() {

										@Override
										public void onAction() {
											String summary = getResources().getString(
													R.string.pref_device_admin_summary);
											AppUtils.requestDeviceAdmin(activity, DeviceAdminReceiver.class, summary);
										}
									});

					return false;
				}

				AppUtils.removeDeviceAdmin(activity, DeviceAdminReceiver.class);
				return true;
			}
		});

		// Accepts every change, so the checkbox value is stored as is.
		CheckBoxPreference autoStart = (CheckBoxPreference) findPref("auto_start");
		autoStart.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				Boolean.parseBoolean("" + newValue);
				return true;
			}
		});

		// Always returns false, so the stored value changes only through code. Turning it on hands
		// the pref to the lock-home-screen dialog, and turning it off disables the home launcher
		// and unchecks the box here.
		lockHomeScreenPref = (CheckBoxPreference) findPref("lock_home_screen");
		lockHomeScreenPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean isEnabled = Boolean.parseBoolean("" + newValue);
						if (isEnabled) {
							DialogUtils.showLockHomeScreenDialog(activity, lockHomeScreenPref);
						} else {
							AppUtils.disableHomeLauncher(activity);
							lockHomeScreenPref.setChecked(false);
						}
						return false;
					}
				});

		CheckBoxPreference lockWhenBootPref = (CheckBoxPreference) findPref("lock_home_screen_when_boot");
		lockWhenBootPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean isEnabled = Boolean.parseBoolean("" + newValue);
						// Copies the value into the service's static flag as well as letting the
						// pref be stored.
						AppLockService.lockHomeScreenWhenBoot = isEnabled;
						return true;
					}
				});

		// a default password still in place: ask for a new one
		if (prefs.getPassword().equals("7777")) {
			showPasswordDialog(true);
		}

		// Registered last because the on/off receiver writes to enablePref and
		// enableScreenManagerPref, which are assigned above.
		registerReceivers();
	}

	/**
	 * Each receiver is unregistered in its own try, so a failure on the first does not skip the
	 * second.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			if (onOffReceiver != null) {
				activity.unregisterReceiver(onOffReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (wifiReceiver != null) {
				activity.unregisterReceiver(wifiReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * If home screen locking is on but the current home app is not this package, the flag is
	 * turned off and the home launcher disabled when the fragment detaches.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		String curHomePackage = AppUtils.getHomePackageName(activity);
		if (prefs.isLockHomeScreen() && !curHomePackage.equals(activity.getPackageName())) {
			prefs.setLockHomeScreen(false);
			AppUtils.disableHomeLauncher(activity);
		}
	}

	/**
	 * Adds the rows for the stored type and removes the others from pref_cate_pwd_type_sub. For
	 * example, "2" adds the pattern, draw-path and vibration rows and removes the password and
	 * gesture rows, while "4" adds the three gesture rows and also removes vibration. It runs from
	 * onStart and after each type change, so types set from other screens show up on return.
	 */
	private void refreshPasswordTypePrefs() {
		String pwdType = prefs.getPwdType();

		PreferenceCategory typeCategory = (PreferenceCategory) findPref("pref_cate_pwd_type_sub");

		if (pwdType.equals("1") || pwdType.equals("3")) {
			typeCategory.addPreference(pwdScreen);
			typeCategory.addPreference(autoLoginPref);
			typeCategory.addPreference(useVibraPref);
			removePatternPrefs();
			removeGesturePrefs();

			// The text type, and a custom numeric style (non-zero), hide the random-keypad and
			// haptic items.
			if (pwdType.equals("3") || prefs.getKeypadType(activity) != 0) {
				try {
					PreferenceCategory category = (PreferenceCategory) findPref("pref_cate_pwd_type_sub");
					if (category != null) {
						category.removePreference(findPref("use_random_keypad"));
						category.removePreference(findPref("use_keypad_haptic"));
					}
				} catch (Exception e) {
				}

			} else if (pwdType.equals("1")) {
				typeCategory.addPreference(useRandomKeypadPref);
				typeCategory.addPreference(useKeypadHapticPref);
			}

		} else if (pwdType.equals("2")) {
			// Only this branch guards against the category being null; the other branches assume
			// it exists.
			if (typeCategory != null) {
				typeCategory.addPreference(patternPref);
				typeCategory.addPreference(useDrawPathPref);
				typeCategory.addPreference(useVibraPref);
			}
			removePasswordPrefs();
			removeGesturePrefs();
		} else if (pwdType.equals("4")) {
			typeCategory.addPreference(gestureRegisterPref);
			typeCategory.addPreference(gestureAccuracyPref);
			typeCategory.addPreference(useGesturePathPref);

			try {
				typeCategory.removePreference(findPref("use_vibra"));
			} catch (Exception e) {
			}

			removePatternPrefs();
			removePasswordPrefs();

		}

		// On Honeycomb and later, the pwd_type row icon is taken from a theme attribute chosen by
		// type and resolved against the activity's theme into a drawable id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int attrResId = -1;
			if (pwdType.equals("3")) {
				attrResId = R.attr.img_pwd_text;
			} else if (pwdType.equals("1")) {
				attrResId = R.attr.img_pwd_num;
			} else if (pwdType.equals("4")) {
				attrResId = R.attr.img_pwd_gesture;
			} else if (pwdType.equals("2")) {
				attrResId = R.attr.img_pwd_pattern;
			}

			TypedValue typedValue = new TypedValue();
			activity.getTheme().resolveAttribute(attrResId, typedValue,
					true);
			findPref("pwd_type").setIcon(typedValue.resourceId);
		}
	}

	/**
	 * Removal failures, such as rows already gone, are swallowed so the caller can always run
	 * every remove helper.
	 */
	private void removeGesturePrefs() {
		PreferenceCategory typeCategory = (PreferenceCategory) findPref("pref_cate_pwd_type_sub");

		try {
			typeCategory.removePreference(findPref("gesture_register"));
			typeCategory.removePreference(findPref("gesture_accurary"));
			typeCategory.removePreference(findPref("use_gesture_path"));
		} catch (Exception e) {
		}
	}

	/**
	 * Same as the gesture helper except that failures are logged.
	 */
	private void removePatternPrefs() {
		PreferenceCategory typeCategory = (PreferenceCategory) findPref("pref_cate_pwd_type_sub");

		try {
			typeCategory.removePreference(findPref("use_draw_path"));
			typeCategory.removePreference(findPref("pattern"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void removePasswordPrefs() {
		PreferenceCategory typeCategory = (PreferenceCategory) findPref("pref_cate_pwd_type_sub");
		try {
			typeCategory.removePreference(findPref("pwd"));
			typeCategory.removePreference(findPref("auto_login"));
			typeCategory.removePreference(findPref("use_random_keypad"));
			typeCategory.removePreference(findPref("use_keypad_haptic"));
		} catch (Exception e) {
		}
	}

	/**
	 * The backup name defaults to the formatted current time. OK tries the save, reloads the
	 * restore list on success so the new file can be picked at once, shows a success or failure
	 * toast and dismisses in both cases.
	 */
	private void showBackupDialog() {
		final Dialog dialog = new Dialog(activity);

		final View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_setting_backup, null);

		String backUpName = StringUtils.formatDateTime(System
				.currentTimeMillis());

		final EditText backUpNameText = (EditText) view
				.findViewById(R.id.backup_name);
		backUpNameText.setText(backUpName);
		view.findViewById(R.id.btn_ok).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (AppUtils.saveLockFile(activity,
								backUpNameText.getText().toString())) {
							String[] list = AppUtils.listLockFiles();
							ListPreference restorePref = (ListPreference) findPref("restore");
							restorePref.setEntries(list);
							restorePref.setEntryValues(list);

							Toast.makeText(
									activity,
									getResources().getString(
											R.string.pref_backup_success),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									activity,
									getResources().getString(
											R.string.pref_backup_fail),
									Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}
				});

		view.findViewById(R.id.btn_close).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		dialog.setTitle(getResources().getString(R.string.pref_backup));
		dialog.setContentView(view);

		dialog.show();
	}

	/**
	 * Looks the label up in brightnessDialog, so it works only while that dialog's content is set.
	 */
	private void updateBrightnessLabel(int progress) {
		TextView brightnessLevelTxt = (TextView) brightnessDialog
				.findViewById(R.id.txt_brightness_level);
		brightnessLevelTxt.setText(progress + "%");
	}

	/**
	 * Also reads from brightnessDialog and fills the percentage into the strength message
	 * template.
	 */
	private void updateScreenFilterLabel(int progress) {
		TextView strengthLevelTxt = (TextView) brightnessDialog
				.findViewById(R.id.txt_disable_screenfilter_strength_level);
		strengthLevelTxt.setText(StringUtils.replaceParam(
				getText(R.string.msg_disable_screenfilter_strength) + "", progress + "%"));
	}

	/**
	 * Initial checkbox states are set before their listeners are attached, so opening the dialog
	 * neither writes prefs nor runs the cross-checkbox logic. The seek bars get their listeners
	 * before setProgress, so their labels follow the stored values.
	 */
	private void showScreenFilterDialog() {
		brightnessDialog = new Dialog(activity);
		final int lightLevel = prefs.getScreenFilterLevel();
		int filterStrength = prefs.getScreenFilterStrength();
		boolean screenOnEnabled = prefs.isKeepScreenOn();
		boolean blockRotationEnabled = prefs.isBlockScreenRotation();
		boolean applyAllEnabled = prefs.isScreenFilterForceToAll();
		boolean applySomeEnabled = prefs.isScreenFilterForceToSome();

		brightnessDialog.setContentView(R.layout.dialog_setting_brightness);
		brightnessDialog.setTitle(getResources().getString(
				R.string.msg_brightness_title)
				+ "");

		updateBrightnessLabel(lightLevel);
		updateScreenFilterLabel(filterStrength);
		final SeekBar brightnessSeekBar = (SeekBar) brightnessDialog
				.findViewById(R.id.seekBar);
		brightnessSeekBar.setOnSeekBarChangeListener(brightnessListener);
		brightnessSeekBar.setProgress(lightLevel);

		SeekBar disableScreenFilterSeekBar = (SeekBar) brightnessDialog
				.findViewById(R.id.seekBar_disableScreenFilter);
		disableScreenFilterSeekBar
				.setOnSeekBarChangeListener(screenFilterListener);
		disableScreenFilterSeekBar.setProgress(filterStrength);

		final CheckBox chkApplyAll = (CheckBox) brightnessDialog
				.findViewById(R.id.enable_screen_filter_to_all);

		final CheckBox chkForApps = (CheckBox) brightnessDialog
				.findViewById(R.id.enable_screen_filter_to_some);

		final CheckBox chkTurnOnScreen = (CheckBox) brightnessDialog
				.findViewById(R.id.enable_block_screen_off);

		final CheckBox chkBlockRotation = (CheckBox) brightnessDialog
				.findViewById(R.id.enable_block_rotation);

		final TextView txtTurnOnScreen = (TextView) brightnessDialog
				.findViewById(R.id.enable_block_screen_off_txt);

		final TextView txtBlockRotation = (TextView) brightnessDialog
				.findViewById(R.id.enable_block_rotation_txt);

		if (screenOnEnabled) {
			chkTurnOnScreen.setChecked(true);
		}

		chkTurnOnScreen
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						prefs.setKeepScreenOn(isChecked);
						// lightLevel is the level read when the dialog opened. For example, a
						// stored 40 makes checking this move the bar to 100.
						if (isChecked && lightLevel == 40) {
							brightnessSeekBar.setProgress(100);
						}

						// Keeping the screen on needs a target, so if "some apps" is not chosen,
						// "all" is checked, which in turn runs its own listener.
						if (isChecked && !chkForApps.isChecked()) {
							chkApplyAll.setChecked(true);
						}

					}
				});

		if (blockRotationEnabled) {
			chkBlockRotation.setChecked(true);
		}

		chkBlockRotation
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						prefs.setBlockScreenRotation(isChecked);
					}
				});

		if (applyAllEnabled) {
			chkApplyAll.setChecked(true);
		}

		// "All" and "some apps" exclude each other. Checking one unchecks the other and enables
		// the dependent controls. When the other is unchecked this way, its listener sees one box
		// still checked and leaves the controls enabled; only when neither is checked are they
		// disabled.
		chkApplyAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				prefs.setScreenFilterForceToAll(isChecked);

				if (isChecked) {
					chkForApps.setChecked(false);
					brightnessSeekBar.setEnabled(true);
					chkBlockRotation.setEnabled(true);
					chkTurnOnScreen.setEnabled(true);
					txtTurnOnScreen.setEnabled(true);
					txtBlockRotation.setEnabled(true);
				} else if (!chkApplyAll.isChecked()
						&& !chkForApps.isChecked()) {
					brightnessSeekBar.setEnabled(false);
					chkBlockRotation.setEnabled(false);
					chkTurnOnScreen.setEnabled(false);
					txtTurnOnScreen.setEnabled(false);
					txtBlockRotation.setEnabled(false);
				}
			}
		});

		if (applySomeEnabled) {
			chkForApps.setChecked(true);
		}

		chkForApps.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				prefs.setScreenFilterForceToSome(isChecked);

				if (isChecked) {
					chkApplyAll.setChecked(false);
					brightnessSeekBar.setEnabled(true);
					chkBlockRotation.setEnabled(true);
					chkTurnOnScreen.setEnabled(true);
					txtTurnOnScreen.setEnabled(true);
					txtBlockRotation.setEnabled(true);
				} else if (!chkApplyAll.isChecked()
						&& !chkForApps.isChecked()) {
					brightnessSeekBar.setEnabled(false);
					chkBlockRotation.setEnabled(false);
					chkTurnOnScreen.setEnabled(false);
					txtTurnOnScreen.setEnabled(false);
					txtBlockRotation.setEnabled(false);
				}
			}
		});

		brightnessDialog.findViewById(R.id.btn_close).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						brightnessDialog.dismiss();
					}
				});

		// Sets the first enabled state by hand, because the initial setChecked calls ran before
		// the listeners that would otherwise handle it.
		if (!chkApplyAll.isChecked() && !chkForApps.isChecked()) {
			brightnessSeekBar.setEnabled(false);
			chkBlockRotation.setEnabled(false);
			chkTurnOnScreen.setEnabled(false);
			txtTurnOnScreen.setEnabled(false);
			txtBlockRotation.setEnabled(false);
		}

		brightnessDialog.show();
	}

	/**
	 * isNumPassword chooses type "1" or "3", which sets the prefill, the input type and what the
	 * save writes.
	 */
	private void showPasswordDialog(boolean isNumPassword) {
		final String pwdType = isNumPassword ? "1" : "3";

		final View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_setting_password, null);

		final EditText pwdText = (EditText) view.findViewById(R.id.pwd1);
		final EditText confirmText = (EditText) view.findViewById(R.id.pwd2);

		if (pwdType.equals("1")) {
			// The default numeric password is never prefilled, so the user has to type a new one.
			if (!prefs.getPassword().equals("7777")) {
				pwdText.setText(prefs.getPassword());
			}
			pwdText.setInputType(InputType.TYPE_CLASS_NUMBER);
			confirmText.setInputType(InputType.TYPE_CLASS_NUMBER);

		} else if (pwdType.equals("3")) {
			pwdText.setText(prefs.getTextPwd());
			pwdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			confirmText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		// Puts the cursor after any prefilled text.
		pwdText.setSelection((pwdText.getText() + "").length());

		if (!AppUtils.hasHardwareKeyboard(activity)) {
			// Waits 300 ms so the dialog's field is on screen before asking for the soft keyboard.
			// This is skipped when a hardware keyboard is present.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(pwdText, 0);
				}
			}, 300);
		}

		DialogAction positiveAction = new DialogAction() {

			@Override
			public void onAction(Dialog dialog) {
				// Fetches the same two fields again from the inflated view.
				EditText pwdText = (EditText) view.findViewById(R.id.pwd1);
				EditText confirmText = (EditText) view.findViewById(R.id.pwd2);
				String password = pwdText.getText().toString();
				String confirmation = confirmText.getText().toString();

				// On an empty field, a mismatch or a valid save, the method returns before dismiss
				// except on the valid path, so a failed check keeps the dialog open. For example,
				// "1234" against "1243" shows the mismatch toast.
				if ("".equals(password)) {
					Toast.makeText(
							activity,
							getResources()
									.getString(R.string.msg_required),
							Toast.LENGTH_SHORT).show();
					pwdText.requestFocus();
					return;
				}

				if ("".equals(confirmation)) {
					Toast.makeText(
							activity,
							getResources()
									.getString(R.string.msg_required),
							Toast.LENGTH_SHORT).show();
					confirmText.requestFocus();
					return;
				}

				if (!password.equals(confirmation)) {
					Toast.makeText(
							activity,
							getResources().getString(
									R.string.msg_password_notmatch),
							Toast.LENGTH_SHORT).show();
					return;
				}

				// A numeric save keeps the current type, while a text save also switches the type
				// to "3". That is how choosing the text type with no password finishes.
				if (pwdType.equals("1")) {
					prefs.setPassword(password);
				} else if (pwdType.equals("3")) {
					prefs.setPwdType("3");
					prefs.setTextPwd(password);
				}
				AppUtils.showShortToastResource(activity, R.string.msg_saved, true);

				// After a save with no recovery e-mail stored, the user is asked for one right
				// away.
				if ("".equals(prefs.getFindEmail())) {
					DialogUtils.showFindEmailDialog(activity);
				}
				dialog.dismiss();

			}
		};

		DialogAction negativeAction = new DialogAction() {

			@Override
			public void onAction(Dialog dialog) {

			}
		};

		DialogUtils.showCustomDialog(activity,
				getString(R.string.pref_password), view, negativeAction,
				positiveAction);
	}

	private void showPasswordHintDialog() {
		final View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_setting_password_find, null);

		// The stored question is prefilled unless it equals the R.string.msg_saved text; the
		// answer is always prefilled.
		if (!prefs.getQuestion(activity).equals(
				getResources().getString(R.string.msg_saved))) {
			EditText hintQuestion = (EditText) view
					.findViewById(R.id.hint_question);
			hintQuestion.setText(prefs.getQuestion(activity));
		}

		EditText hintAnswer = (EditText) view.findViewById(R.id.hint_answer);
		hintAnswer.setText(prefs.getAnswer(activity));

		DialogAction positiveAction = new DialogAction() {

			@Override
			public void onAction(Dialog dialog) {
				EditText questionText = (EditText) view
						.findViewById(R.id.hint_question);
				String question = questionText.getText().toString();
				// Both fields are required. Each empty one shows a toast, takes focus and keeps
				// the dialog open.
				if ("".equals(question)) {
					Toast.makeText(
							activity,
							getResources()
									.getString(R.string.msg_required),
							Toast.LENGTH_SHORT).show();
					questionText.requestFocus();
					return;
				}

				EditText answerText = (EditText) view
						.findViewById(R.id.hint_answer);
				String answer = answerText.getText().toString();
				if ("".equals(answer)) {
					Toast.makeText(
							activity,
							getResources()
									.getString(R.string.msg_required),
							Toast.LENGTH_SHORT).show();
					answerText.requestFocus();
					return;
				}

				prefs.setQuestion(question);
				prefs.setAnswer(answer);
				AppUtils.showShortToastResource(activity, R.string.msg_saved, true);
				dialog.dismiss();

			}
		};

		DialogAction negativeAction = new DialogAction() {

			@Override
			public void onAction(Dialog dialog) {
				dialog.dismiss();
			}
		};

		DialogUtils.showCustomDialog(activity,
				activity.getString(R.string.pref_password_find_hint), view,
				negativeAction, positiveAction);
	}

	private void showTimeBaseDialog() {
		timeBaseDialog = new Dialog(activity);
		timeBaseDialog.setContentView(R.layout.dialog_setting_time_base);
		timeBaseDialog.setTitle(getResources().getString(
				R.string.pref_time_base)
				+ "");

		// stored as "Y|N,start,end" entries joined by '#'
		String[] timeBases = prefs.getTimeBase().split("#");

		// A value with no '#' counts as nothing stored, so a stored string needs at least two
		// entries to be read.
		if (prefs.getTimeBase().indexOf("#") == -1) {
			timeBases = new String[0];
		}

		final List<TimeSlot> items = new LinkedList<TimeSlot>();
		int timeBaseLabelIds[] = AppConstants.timeBaseLabelIds;
		// Parsing reads timeBases[i] for each label, so stored data must have at least as many
		// entries as timeBaseLabelIds. With nothing stored, indexes 0 and 6 start unchecked, the
		// rest checked, and all run 09:00 to 18:00.
		for (int i = 0; i < timeBaseLabelIds.length; i++) {
			TimeSlot item = new TimeSlot();
			item.setLabel(getText(timeBaseLabelIds[i]).toString());
			item.setDayIndex(i);
			if (timeBases.length == 0) {
				item.setDayChecked(i == 0 || i == 6 ? false
						: true);
				item.setStartTime("09:00");
				item.setEndTime("18:00");
			} else {
				// For example, "Y,09:00,18:00" gives a checked day from 09:00 to 18:00.
				item.setDayChecked("Y".equals(timeBases[i].split(",")[0]));
				item.setStartTime(timeBases[i].split(",")[1]);
				item.setEndTime(timeBases[i].split(",")[2]);
			}

			items.add(item);
		}

		final CheckBox chkAll = (CheckBox) timeBaseDialog
				.findViewById(R.id.chk_time_base);
		TextView txtAll = (TextView) timeBaseDialog
				.findViewById(R.id.chk_time_base_text);

		ListView lvDays = (ListView) timeBaseDialog
				.findViewById(R.id.days_list);

		// The adapter reads chkAll on every bind, so the notifyDataSetChanged in the listener
		// below redraws all rows as enabled or disabled.
		final TimeBaseAdapter adapter = new TimeBaseAdapter(activity, items,
				chkAll);
		lvDays.setAdapter(adapter);
		// Set before the listener is attached, so loading the stored state does not write it back.
		chkAll.setChecked(prefs.isTimeBaseEnabled());
		chkAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				prefs.setTimeBaseEnabled(isChecked);
				adapter.notifyDataSetChanged();
			}
		});

		txtAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// performClick toggles the checkbox and so runs its change listener.
				chkAll.performClick();
			}
		});

		timeBaseDialog
				.findViewById(R.id.btn_ok)
				.setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Serializes items in list order, one "Y|N,start,end" per day
								// joined by '#', for example "N,09:00,18:00#Y,08:30,17:00".
								String timeBase = "";
								int i = 0;

								for (TimeSlot item : items) {
									if (i != 0) {
										timeBase += "#";
									}

									timeBase += (item.isDayChecked() ? "Y" : "N")
											+ ","
											+ item.getStartTime()
											+ ","
											+ item.getEndTime();
									i++;
								}
								prefs.setTimeBase(timeBase);

								// An enabled schedule also checks the main lock toggle and stores
								// it as enabled.
								if (chkAll.isChecked()) {
									enablePref.setChecked(true);
									prefs.setEnabled(true);
								}

								AppUtils.sendTimebaseUpdate(activity);

								AppUtils.showLongToastResource(activity,
										R.string.msg_saved, true);

								timeBaseDialog.dismiss();
							}
						});

		timeBaseDialog.findViewById(R.id.btn_close).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						timeBaseDialog.dismiss();
					}
				});

		timeBaseDialog.show();
	}

	/**
	 * Manages two comma-separated lists of network names, one for unlocking and one for locking,
	 * each with its own checkbox. A single Add button serves whichever list has focus.
	 */
	private void showWifiBaseDialog() {
		wifiBaseDialog = new Dialog(activity);
		wifiBaseDialog.setContentView(R.layout.dialog_setting_wifi_base);
		wifiBaseDialog.setTitle(getResources().getString(
				R.string.pref_wifi_base)
				+ "");

		final CheckBox chkUnlockWifi = (CheckBox) wifiBaseDialog
				.findViewById(R.id.chk_wifi_base_unlock);
		final CheckBox chkLockWifi = (CheckBox) wifiBaseDialog
				.findViewById(R.id.chk_wifi_base_lock);
		final EditText unLockText = (EditText) wifiBaseDialog
				.findViewById(R.id.txt_wifi_base_set_unlock);
		final EditText lockText = (EditText) wifiBaseDialog
				.findViewById(R.id.txt_wifi_base_set_lock);

		final Button btnAdd = (Button) wifiBaseDialog
				.findViewById(R.id.btn_wifi_add);

		// Fills the connected network label only while Wi-Fi is connected; otherwise it keeps the
		// layout's default text.
		if (DeviceToggles.isWifiConnected(activity)) {
			updateConnectedWifi();
		}

		chkUnlockWifi.setChecked(prefs.isWifiBaseUnlockEnabled());
		chkLockWifi.setChecked(prefs.isWifiBaseLockEnabled());
		// The unlock state at open, compared on save to see whether the user turned it off.
		final boolean unlockWifiWasChecked = chkUnlockWifi.isChecked();

		unLockText.setText(prefs.getWifiBaseUnlockAps());
		// beforeTextChanged still sees the old text, so typing the first character into an empty
		// list checks the box, and afterTextChanged unchecks it once the list is cleared.
		unLockText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				String text = s.toString();
				if ("".equals(text)) {
					chkUnlockWifi.setChecked(true);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if ("".equals(text)) {
					chkUnlockWifi.setChecked(false);
				}
			}
		});

		unLockText
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Focus enables Add and tags it with this field so the click handler knows
						// where to append. Losing focus disables Add again.
						if (hasFocus) {
							btnAdd.setEnabled(true);
							btnAdd.setTag(v);
							unLockText.setSelection((unLockText.getText() + "")
									.length());
						} else {
							btnAdd.setEnabled(false);
						}
					}
				});

		unLockText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					AppUtils.hideKeyboardDelayed(activity, unLockText);
					return true;
				} else {
					return false;
				}
			}
		});

		lockText.setText(prefs.getWifiBaseLockAps());
		lockText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				String text = s.toString();
				if ("".equals(text)) {
					chkLockWifi.setChecked(true);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if ("".equals(text)) {
					chkLockWifi.setChecked(false);
				}
			}
		});

		lockText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					btnAdd.setEnabled(true);
					btnAdd.setTag(v);
					lockText.setSelection((lockText.getText() + "").length());
				} else {
					btnAdd.setEnabled(false);
				}
			}
		});

		lockText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					AppUtils.hideKeyboardDelayed(activity, lockText);
					return true;
				} else {
					return false;
				}
			}
		});

		btnAdd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Appends the current network name to the focused list unless an exact match is
				// already there. For example, "Home" plus "Office" gives "Home,Office", and an
				// empty list gives "Office".
				String currentApName = "" + ((TextView) wifiBaseDialog.findViewById(R.id.txt_connected_wifi_ap)).getText();
				EditText txt = (EditText) v.getTag();
				String before = (txt.getText() + "");
				String[] listedNames = before.split(",");
				for (String str : listedNames) {
					if (str.equals(currentApName)) {
						return;
					}
				}

				before += ("".equals(before) ? "" : ",") + currentApName;
				txt.setText(before);
				txt.setSelection((txt.getText() + "").length());
			}
		});

		wifiBaseDialog.findViewById(R.id.btn_ok).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// With both features on, any name found in both lists blocks saving and
						// the toast names it.
						if (chkLockWifi.isChecked() && chkUnlockWifi.isChecked()) {
							String[] lockWifis = ("" + lockText.getText()).split(",");
							for (String lockWifi : lockWifis) {
								String[] unlockWifis = ("" + unLockText
										.getText()).split(",");
								for (String unlockWifi : unlockWifis) {
									if (lockWifi.equals(unlockWifi)) {
										AppUtils.showLongToastText(
												activity,
												StringUtils.formatResString(
														activity,
														R.string.msg_wifi_base_ap_dup,
														lockWifi), true);
										return;
									}
								}
							}
						}

						prefs.setWifiBaseUnlockAps("" + unLockText.getText());
						prefs.setWifiBaseLockAps("" + lockText.getText());

						// An empty list always stores its feature as off, whatever its checkbox
						// shows.
						if (!"".equals("" + unLockText.getText())) {
							prefs.setWifiBaseUnlockEnabled(chkUnlockWifi.isChecked());
						} else {
							prefs.setWifiBaseUnlockEnabled(false);
						}

						if (!"".equals("" + lockText.getText())) {
							prefs.setWifiBaseLockEnabled(chkLockWifi.isChecked());
						} else {
							prefs.setWifiBaseLockEnabled(false);
						}

						// Turning unlock-by-Wi-Fi off turns the main lock on, resets the Wi-Fi
						// state and enables the service.
						if (unlockWifiWasChecked && !chkUnlockWifi.isChecked()) {
							enablePref.setChecked(true);
							prefs.setEnabled(true);
							AppUtils.resetWifiBase(activity);
							AppUtils.enableServiceState(activity, true, false);
						}
						if (chkUnlockWifi.isChecked()
								|| chkLockWifi.isChecked()) {
							AppUtils.showLongToastResource(activity,
									R.string.msg_wifi_base_saved, true);
						}

						wifiBaseDialog.dismiss();
					}
				});

		wifiBaseDialog.findViewById(R.id.btn_close).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						wifiBaseDialog.dismiss();
					}
				});

		wifiBaseDialog.show();
	}

	/**
	 * Called by the Wi-Fi receiver and when the dialog opens. It also disables Add, so the user
	 * must refocus a list to add the new name. After a dismiss the field still holds the old
	 * dialog, whose views are updated.
	 */
	private void updateConnectedWifi() {
		if (wifiBaseDialog != null) {
			wifiBaseDialog.findViewById(R.id.btn_wifi_add).setEnabled(false);
			((TextView) wifiBaseDialog.findViewById(R.id.txt_connected_wifi_ap)).setText(DeviceToggles.getConnectedWifiName(activity));
		}
	}

	/**
	 * A stopped service clears both toggles, but a running one checks neither. The host must be a
	 * MainActivity because of the cast. The admin checkbox follows isAdminActive, and the rows are
	 * rebuilt for the current password type.
	 */
	@Override
	public void onStart() {
		super.onStart();

		boolean running = AppUtils.isLockServiceRunning(activity);
		if (!running) {
			enablePref.setChecked(false);
			enableScreenManagerPref.setChecked(false);
		}

		MainActivity mainActivity = (MainActivity) getActivity();

		mainActivity.refreshMainState();

		if (!devicePolicyManager.isAdminActive(adminComponent)) {
			deviceAdminPref.setChecked(false);
		} else {
			deviceAdminPref.setChecked(true);
		}
		refreshPasswordTypePrefs();
	}

	/**
	 * Binds rows to the shared TimeSlot list. Edits change the items in place, and the dialog's OK
	 * handler serializes those same objects.
	 */
	private class TimeBaseAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<TimeSlot> items;
		private CheckBox allCheck;
		/**
		 * Colors are resolved when the adapter is built, which requires the fragment to be
		 * attached.
		 */
		private int enabledColor = getResources().getColor(
				android.R.color.secondary_text_dark);
		private int disabledColor = getResources().getColor(R.color.text_disabled);

		public TimeBaseAdapter(Context context, List<TimeSlot> items,
				CheckBox chkAll) {
			inflater = LayoutInflater.from(context);
			this.items = items;
			allCheck = chkAll;
		}

		@Override
		public TimeSlot getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			final TimeSlot item = getItem(pos);

			boolean allEnabled = allCheck.isChecked();

			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.dialog_setting_time_base_item, null);
				holder = new ViewHolder();
				holder.dayCheck = (CheckBox) convertView
						.findViewById(R.id.chk_dayofweek);
				holder.startText = (TextView) convertView
						.findViewById(R.id.txt_start_time);
				holder.startDropdown = (ImageView) convertView
						.findViewById(R.id.img_start_dropdown);
				holder.endText = (TextView) convertView
						.findViewById(R.id.txt_end_time);
				holder.endDropdown = (ImageView) convertView
						.findViewById(R.id.img_end_dropdown);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.dayCheck.setText(item.getLabel());
			// A day shows as checked only when it and the master box are both on. Turning the
			// master off greys every row but keeps each item's own flag, so the days come back
			// when it is turned on again.
			holder.dayCheck.setChecked(item.isDayChecked() && allEnabled);
			holder.startText.setText(item.getStartTime());
			holder.endText.setText(item.getEndTime());

			holder.dayCheck.setTextColor(item.isDayChecked() && allEnabled ? enabledColor
					: disabledColor);
			holder.dayCheck.setEnabled(allEnabled);
			holder.startText.setEnabled(item.isDayChecked() && allEnabled);
			holder.endText.setEnabled(item.isDayChecked() && allEnabled);
			holder.startDropdown.setVisibility(item.isDayChecked()
					&& allEnabled ? View.VISIBLE : View.INVISIBLE);
			holder.endDropdown.setVisibility(item.isDayChecked()
					&& allEnabled ? View.VISIBLE : View.INVISIBLE);

			// Listeners are set again on every bind because recycled rows move between days; each
			// closure captures this row's item.
			holder.dayCheck.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					item.setDayChecked(((CheckBox) v).isChecked());
					notifyDataSetChanged();
				}
			});

			holder.startText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The picker opens at the current "HH:mm" value in 12-hour mode, and the
					// result is zero-padded, so 9 and 5 give "09:05".
					TimePickerDialog dlg = new TimePickerDialog(
							v.getContext(), new OnTimeSetListener() {

								@Override
								public void onTimeSet(TimePicker view,
										int hourOfDay, int minute) {
									item.setStartTime(StringUtils
											.padLeft(hourOfDay + "", 2, '0')
											+ ":"
											+ StringUtils.padLeft(minute + "", 2, '0'));
									notifyDataSetChanged();

								}
							}, StringUtils.toInt(item.getStartTime()
									.split(":")[0]),
							StringUtils.toInt(item.getStartTime().split(":")[1]),
							false);

					dlg.show();
				}
			});

			holder.endText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					TimePickerDialog dlg = new TimePickerDialog(
							v.getContext(), new OnTimeSetListener() {

								@Override
								public void onTimeSet(TimePicker view,
										int hourOfDay, int minute) {
									item.setEndTime(StringUtils
											.padLeft(hourOfDay + "", 2, '0')
											+ ":"
											+ StringUtils.padLeft(minute + "", 2, '0'));
									notifyDataSetChanged();

								}
							}, StringUtils.toInt(item.getEndTime()
									.split(":")[0]),
							StringUtils.toInt(item.getEndTime().split(":")[1]),
							false);
					dlg.show();
				}
			});

			holder.startDropdown.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dropdown icons reuse the time field's click handler.
					holder.startText.performClick();
				}
			});

			holder.endDropdown.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					holder.endText.performClick();
				}
			});

			return convertView;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		class ViewHolder {
			CheckBox dayCheck;
			TextView startText;
			ImageView startDropdown;
			TextView endText;
			ImageView endDropdown;
		}

	}

	/**
	 * Interface fallbacks that accept every change or click. The preferences above get their own
	 * listeners instead.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return true;
	}

	@Override
	public void onPreferenceScreenChanged(PreferenceScreen prefScreen,
			int menuResId) {

	}

}
