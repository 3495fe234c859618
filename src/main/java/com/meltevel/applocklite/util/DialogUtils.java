/*
 * Builds the app's AlertDialogs. showCustomDialog and showViewDialog both pass through show, which
 * attaches the OK and neutral handlers only once the dialog is showing, so those actions decide
 * for themselves when to dismiss. The confirm, notice and settings dialogs use plain builder
 * listeners instead, which close the dialog after any button. The restore dialog reloads the lock
 * lists and then sends a refresh broadcast and a series of service actions, so the open screens
 * and the running service pick up the restored data.
 */
package com.meltevel.applocklite.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.meltevel.applocklite.R;
import com.meltevel.applocklite.service.AppLockService;

public class DialogUtils {

	/**
	 * A dialog around view. OK runs positive and leaves dismissing to it, so a check can keep the
	 * dialog open; Cancel runs negative, if any, and closes the dialog.
	 */
	public static void showCustomDialog(Activity activity, String title, View view, final DialogAction negative,
			DialogAction positive) {
		// Cancel goes through the builder, so the dialog closes by itself once negative has run.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setView(view)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (negative != null) {
							negative.onAction((Dialog) dialog);
						}
					}
				});
		// No neutral action is passed, because this dialog has no neutral button.
		show(builder, null, positive);
	}

	/**
	 * A dialog around view with OK, as in showCustomDialog, and a button labelled neutralRes when
	 * neutral is given, which runs neutral the same way.
	 */
	public static void showViewDialog(Activity activity, String title, View view, int neutralRes, DialogAction neutral,
			DialogAction positive) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setView(view);
		if (neutral != null) {
			// The null listener only creates the button; show attaches the real click handler that
			// runs neutral.
			builder.setNeutralButton(neutralRes, null);
		}
		show(builder, neutral, positive);
	}

	private static void show(AlertDialog.Builder builder, final DialogAction neutral, final DialogAction positive) {
		// The OK button is created with no listener because AlertDialog.getButton has no button to
		// return until the dialog is shown. Its handler is therefore set in onShow.
		final AlertDialog dialog = builder.setPositiveButton(android.R.string.ok, null).create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface d) {
				// Setting the button's own View.OnClickListener replaces AlertDialog's
				// click-and-dismiss handling, so the dialog stays open until positive dismisses
				// it. Because positive is called without a null check, a null positive would throw
				// on the first OK click.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						positive.onAction(dialog);
					}
				});
				// When neutral is null, showViewDialog added no neutral button, so no handler is
				// set.
				if (neutral != null) {
					dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							neutral.onAction(dialog);
						}
					});
				}
			}
		});
		dialog.show();
	}

	public static void showMessage(Activity activity, int messageRes) {
		new AlertDialog.Builder(activity).setMessage(messageRes).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showConfirmDialog(Activity activity, String title, String message, final ActionCallback cancel,
			final ActionCallback ok) {
		// Builder listeners close the dialog after either callback runs. Both callbacks are called
		// without a null check, so callers pass an empty one where nothing should happen, as
		// showRestoreDialog does.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ok.onAction();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancel.onAction();
					}
				}).show();
	}

	// the recovery e-mail address, asked for after a new password is saved
	public static void showFindEmailDialog(final Activity activity) {
		final AppLockPrefs prefs = new AppLockPrefs(activity);
		final EditText email = new EditText(activity);
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		email.setText(prefs.getFindEmail());
		// A null negative means Cancel only closes the dialog.
		showCustomDialog(activity, activity.getString(R.string.pref_password_find_email), email, null, new DialogAction() {
			public void onAction(Dialog dialog) {
				String address = StringUtils.trim(email.getText().toString());
				// Input such as "  " trims to "", so the toast shows and the dialog stays open
				// until a non-empty address is entered.
				if ("".equals(address)) {
					Toast.makeText(activity, R.string.msg_required, Toast.LENGTH_SHORT).show();
					return;
				}
				prefs.setFindEmail(address);
				AppUtils.showShortToastResource(activity, R.string.msg_saved, true);
				// The dialog is dismissed only after the address has been saved.
				dialog.dismiss();
			}
		});
	}

	/**
	 * Restores the lock lists from a backup file, then has the lock list and the running service
	 * read them again.
	 */
	public static void showRestoreDialog(final Activity activity, final String filename, final ListPreference pref) {
		showConfirmDialog(activity, activity.getString(R.string.pref_backup),
				StringUtils.formatResString(activity, R.string.msg_restore_confirm, filename), new ActionCallback() {
					public void onAction() {
					}
				}, new ActionCallback() {
					public void onAction() {
						// When loading fails, the summary, the lock screen and the service are
						// left as they were.
						if (!AppUtils.loadLockFile(activity, filename)) {
							AppUtils.showShortToastResource(activity, R.string.msg_restore_fail, true);
							return;
						}
						// The summary shows the restored file's name.
						pref.setSummary(filename);
						activity.sendBroadcast(new Intent("com.meltevel.applocklite.refresh.lock.screen"));
						// The actions are sent only to a service that is already running, so
						// restoring never starts the service. Each action goes in its own start
						// intent.
						if (AppUtils.isLockServiceRunning(activity)) {
							for (int action : new int[] { 1, 10, 11, 14, 18 }) {
								activity.startService(new Intent(activity, AppLockService.class).putExtra("action", action));
							}
						}
						AppUtils.showShortToastResource(activity, R.string.msg_restore_success, true);
					}
				});
	}

	// turning on the home screen lock makes this app a home screen for the user to choose
	public static void showLockHomeScreenDialog(final Activity activity, final CheckBoxPreference pref) {
		new AlertDialog.Builder(activity).setMessage(R.string.msg_lock_home_screen)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The setting is stored and the checkbox ticked only on OK; Cancel leaves
						// both unchanged.
						new AppLockPrefs(activity).setLockHomeScreen(true);
						AppUtils.enableHomeLauncher(activity);
						pref.setChecked(true);
						// The home screen is opened last, after the launcher has been enabled, so
						// the user can pick this app as home.
						AppUtils.goHomeLauncher(activity);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public static void showFamilyAppDialog(final Activity activity) {
		new AlertDialog.Builder(activity).setMessage(R.string.msg_family_app)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.openGalleryLockMarketPage(activity);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	// usage access lets the service see which app is in front
	public static void showFullAccessNotice(final Activity activity) {
		new AlertDialog.Builder(activity).setMessage(R.string.msg_full_access_notice)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// This opens the system usage access screen, where the user grants the
						// access.
						activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public static void showServiceNotice(final Activity activity) {
		final AppLockPrefs prefs = new AppLockPrefs(activity);
		new AlertDialog.Builder(activity).setMessage(R.string.msg_service_notice)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK turns the lock on. "Never shown" only stores the flag, and the lock
						// stays off.
						AppUtils.enableAppLock(activity);
					}
				}).setNeutralButton(R.string.btn_never_shown, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.setServiceNoticeDisabled(true);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public static void showFakePopupNotice(Activity activity) {
		final AppLockPrefs prefs = new AppLockPrefs(activity);
		// Each notice method sets only its own never-shown flag.
		showNotice(activity, R.string.msg_fake_popup_notice, new ActionCallback() {
			public void onAction() {
				prefs.setFakeNeverShown(true);
			}
		});
	}

	public static void showFingerPopupNotice(Activity activity) {
		final AppLockPrefs prefs = new AppLockPrefs(activity);
		showNotice(activity, R.string.msg_finger_popup_notice, new ActionCallback() {
			public void onAction() {
				prefs.setFingerLockNeverShown(true);
			}
		});
	}

	public static void showRotationLockNotice(Activity activity) {
		final AppLockPrefs prefs = new AppLockPrefs(activity);
		showNotice(activity, R.string.msg_rotation_lock_notice, new ActionCallback() {
			public void onAction() {
				prefs.setRotationLockNeverShown(true);
			}
		});
	}

	// a feature's explanation, with a button that stops it coming back
	private static void showNotice(Activity activity, int messageRes, final ActionCallback neverShown) {
		// OK only closes the dialog; the neutral button also runs neverShown before the dialog
		// closes.
		new AlertDialog.Builder(activity).setMessage(messageRes).setPositiveButton(android.R.string.ok, null)
				.setNeutralButton(R.string.btn_never_shown, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						neverShown.onAction();
					}
				}).show();
	}
}
