/*
 * Runs the app-lock management screen: a background thread loads installed apps into AppEntry
 * lists, and the handler turns each list into an AppListAdapter that sorts it and binds every row
 * from five maps keyed by package name. reloadAppData refills those maps from AppUtils, and it
 * must run before rows bind, because getView reads the maps without null checks. The filter
 * spinner either reloads a subset through a numeric load flag or opens a search box that filters
 * the cached full list by name. Every toggle writes its record, sends an action number to
 * AppLockService and then reloads the maps, so row icons and spinner counts agree.
 */
package com.meltevel.applocklite;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.meltevel.applocklite.db.ScreenFilterDatabase;
import com.meltevel.applocklite.model.AppEntry;
import com.meltevel.applocklite.service.AppLockService;
import com.meltevel.applocklite.util.AppUtils;
import com.meltevel.applocklite.util.DialogAction;
import com.meltevel.applocklite.util.DialogUtils;
import com.meltevel.applocklite.util.ConfigProvider;
import com.meltevel.applocklite.util.ImageTextButton;
import com.meltevel.applocklite.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * Lists installed apps with per-app toggles for lock, fake popup, finger popup, rotation lock and
 * brightness. Each change is written through AppUtils or ScreenFilterDatabase and then sent to
 * AppLockService as an action number. While scrolling, a letter overlay shows the first letter of
 * the top row.
 */
public class LockMgrFragment extends BaseFragment implements AbsListView.OnScrollListener {
    /**
     * Set in onCreate and used by the loader thread to read each app's label and icon, so onCreate
     * must run before loadApps.
     */
    PackageManager packageManager = null;
    AppListAdapter appAdapter = null;
    /**
     * The list currently on screen. The same object goes to AppListAdapter, which sorts it in
     * place, so index i here is also row i in the ListView; onScroll relies on this.
     */
    List<AppEntry> apps = null;
    /**
     * These maps are keyed by package name and replaced whole by reloadAppData. getView calls
     * containsKey on them directly, so all five must be filled before the first row binds.
     */
    HashMap lockedApps = null;
    /**
     * Each value is itself a HashMap. getView reads its "filter_level" and
     * "enable_block_screen_off" strings.
     */
    HashMap brightnessApps = null;
    HashMap rotationApps = null;
    HashMap fakeAlertApps = null;
    HashMap fingerApps = null;
    private ListView listView = null;
    /**
     * Refreshed by reloadAppData and used by updateFilterLabels for both the system count and the
     * user-installed count.
     */
    private int systemAppCount = 0;
    private Timer timer = null;
    private int lastCount = 0;
    private boolean isRefreshing = false;
    private ImageTextButton settingButton;

    /**
     * Tracks the brightness slider while the dialog is open. The OK action rejects values below
     * 20.
     */
    private int brightnessLevel = 30;
    private boolean forceBrightness = false;
    private boolean blockScreenOff = false;
    private boolean hasBrightnessSetting = false;
    private boolean hasCachedData = false;
    /**
     * Replaced each time showBrightnessDialog runs. updateBrightnessLabel looks up its label
     * inside this view, so it only works once a dialog has been inflated.
     */
    private View dialogView;
    /**
     * Last selected spinner position, where 3 is search mode. Starting at 0 means the first
     * selection of "all" does not trigger a second load after onActivityCreated has already loaded
     * everything.
     */
    private int filterMode = 0;
    private ProgressDialog progressDialog;
    private Spinner filterSpinner = null;
    private ArrayAdapter<String> filterAdapter;
    private List<String> filterLabels;
    /**
     * The unfiltered list. It is rebuilt only when loadApps runs with flag 0, and it serves as the
     * source for search and for every count in the spinner labels.
     */
    private ArrayList<AppEntry> allApps;
    //for quick scroll
    private TextView letterPopup;
    /**
     * Tracks whether the letter overlay is visible. onScroll uses it to decide when to switch the
     * overlay on, and hideLetterPopup uses it to hide the view only once.
     */
    private boolean popupShown = false;
    /**
     * Gates onScroll. It turns true only after the overlay has been added to the window, and it
     * turns false in onPause, onStop and onDestroy, so scroll events never touch an overlay that
     * is detached or off screen.
     */
    private boolean popupEnabled;
    private WindowManager wm;
    /**
     * A single instance, so handler.removeCallbacks can cancel the pending hide before scheduling
     * a new one.
     */
    private HidePopupTask hidePopupTask = new HidePopupTask();
    /**
     * Set on the first scroll-state change and never reset. Until then, onScroll calls caused by
     * layout or adapter changes update the letter without revealing the overlay.
     */
    private boolean userScrolled = false;
    private EditText searchField = null;
    /**
     * The letter shown last time. The overlay only appears when the letter changes.
     */
    private char lastLetter = 0;
    // Top 19 Hangul characters (consonants) :
    // ㄱ, ㄲ, ㄴ, ㄷ, ㄸ, ㄹ, ㅁ, ㅂ, ㅃ, ㅅ, ㅆ, ㅇ, ㅈ, ㅉ, ㅊ, ㅋ, ㅌ, ㅍ, ㅎ
    char[] hangulInitials = {'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'};
    /**
     * Runs on the thread that built the fragment. Message 1 carries a ready list in obj, and
     * message 3 closes the progress dialog. loadApps and filterApps post to it from any thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A fresh adapter is built for each new list, not just notified, because the
                // adapter sorts the list in its constructor. The scroll listener is attached only
                // once a list exists, since onScroll indexes apps.
                case 1: {
                    List apps = (List) msg.obj;
                    appAdapter = new AppListAdapter(activity, apps);
                    listView.setAdapter(appAdapter);
                    listView.setOnScrollListener(LockMgrFragment.this);
                }
                break;
                // Sent 100 ms after message 1, so the progress dialog stays up until the new
                // adapter is in place.
                case 3:
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        //ignore
                    }
                    break;
            }
        }
    };
    /**
     * Tapping anywhere on a row toggles its lock, just like the lock icon does. The holder's
     * lockIcon tag holds the row's current lock state as a Boolean, set by getView, and the branch
     * flips that state.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
            if (!ConfigProvider.checkAccess(activity)) {
                return;
            }
            beforeUserAction();
            AppEntry entry = (AppEntry) parent.getItemAtPosition(position);
            final String packageName = entry.getPackageName();
            final String appName = entry.getName();
            final AppListAdapter.ViewHolder holder = (AppListAdapter.ViewHolder) view.getTag();
            String lockLabel = getResources().getString(R.string.col_applock);

            // If the tag is false, the app is not locked yet, so it becomes locked; otherwise
            // unlocking also clears the fake and finger popups, which in this screen are only
            // turned on together with the lock.
            if (!(Boolean) holder.lockIcon.getTag()) {
                holder.lockText.setText(lockLabel + " ON");
                holder.lockIcon.setImageResource(R.drawable.screenlock_on);
                holder.lockIcon.setTag(true);
                AppUtils.saveLockRecord(activity, packageName, appName, true);
            } else {
                holder.lockText.setText(lockLabel + " OFF");
                holder.lockIcon.setImageResource(R.drawable.screenlock_off);
                holder.lockIcon.setTag(false);
                AppUtils.deleteLockRecord(activity, packageName, appName, false);
                // setFakePopupEnabled adds or removes the fake popup entry, and
                // setFingerPopupEnabled does the same for the finger popup entry. Both are cleared
                // here.
                setFakePopupEnabled(position, false);
                holder.alertIcon.setImageResource(R.drawable.ic_alert_gray);
                holder.alertIcon.setTag(false);
                setFingerPopupEnabled(position, false);
                holder.fingerIcon.setImageResource(R.drawable.finger_grey);
                holder.fingerIcon.setTag(false);
            }
            // Action 1 is sent in both branches so the service picks up the lock change. The maps
            // are reloaded afterwards, so the spinner counts include this change.
            startLockService(1);
            reloadAppData(true);
            maybeRequestReview();
        }
    };
    /**
     * Keeps brightnessLevel equal to the slider. A progress of 0 is stored but leaves the
     * percentage label unchanged, which is how a dialog with no saved setting keeps its default
     * label.
     */
    private SeekBar.OnSeekBarChangeListener brightnessChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            brightnessLevel = progress;
            if (progress == 0) {
                return;
            }
            updateBrightnessLabel(progress);

        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    /**
     * Registered in onCreate and unregistered in onDestroy. Any broadcast with the refresh action
     * rebuilds the maps and redraws the rows, so changes made outside this screen appear here.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadAppData(true);
        }
    };

    /**
     * Calling setSettingsOpened(true) before switching stops onStart from highlighting this button
     * again.
     */
    private void setupSettingButton() {
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ConfigProvider.checkAccess(activity)) {
                    return;
                }
                config.setSettingsOpened(true);
                switchFragment(SettingsFragment.class);
            }
        });
    }

    /**
     * Relies on dialogView from the open brightness dialog. For progress 55 it shows "55%".
     */
    private void updateBrightnessLabel(int progress) {
        TextView brightnessLevelText = (TextView) dialogView.findViewById(R.id.txt_brightness_level);
        brightnessLevelText.setText(progress + "%");
    }

    /**
     * listPosition indexes the ListView's current adapter, so it must come from a row in the list
     * now on screen. Action 14 tells the service to reload fake popup records.
     */
    final void setFakePopupEnabled(int listPosition, boolean enabled) {
        final String packageName = ((AppEntry) listView.getItemAtPosition(listPosition)).getPackageName();
        if (enabled) {
            AppUtils.saveFakePopupRecord(activity, packageName);
        } else {
            AppUtils.deleteFakePopupRecord(activity, packageName);
        }
        startLockService(14);
    }

    /**
     * Same pattern as setFakePopupEnabled, with action 18 for finger popup records.
     */
    final void setFingerPopupEnabled(int listPosition, boolean enabled) {
        final String packageName = ((AppEntry) listView.getItemAtPosition(listPosition)).getPackageName();
        if (enabled) {
            AppUtils.saveFingerPopupRecord(activity, packageName);
        } else {
            AppUtils.deleteFingerPopupRecord(activity, packageName);
        }
        startLockService(18);

    }

    /**
     * Same pattern again, with action 11 for rotation lock records.
     */
    final void setRotationLocked(int listPosition, boolean enabled) {
        final String packageName = ((AppEntry) listView.getItemAtPosition(listPosition)).getPackageName();
        if (enabled) {
            AppUtils.saveRotationLockRecord(activity, packageName);
        } else {
            AppUtils.deleteRotationLockRecord(activity, packageName);
        }
        startLockService(11);
    }

    /**
     * Counts only packages that are present in allApps. For example, if the map holds 5 packages
     * and only 3 of them are in allApps, the result is 3. The result is 0 before the first full
     * load, when allApps is still null.
     */
    private int countInMap(HashMap m) {
        int ret = 0;
        if (allApps == null) {
            return 0;
        }
        for (AppEntry item : allApps) {
            if (m.containsKey(item.packageName)) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Any failure, such as searchField still being null, is printed and ignored, because onStop
     * calls this unconditionally.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for an in-app review only when the app enables it, the main screen has run at least 8
     * times and config says a request is due; every condition must hold.
     */
    private void maybeRequestReview() {
        if (!AppUtils.isReviewEnabled(activity)) {
            return;
        }
        if (config.getMainRunCount() < 8) {
            return;
        }
        if (!config.shouldRequestReview()) {
            return;
        }
        // Cleared before the request is sent, so the static flag is reset even if the review flow
        // then fails.
        MainActivity.reviewPending = false;

        // Standard Play Core sequence: requestReviewFlow gives a ReviewInfo, and launchReviewFlow
        // then shows the review for that info.
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                if (reviewInfo == null) {
                    return;
                }
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                // Runs when the launched flow completes, successful or not, so the review is
                // recorded as done either way.
                flow.addOnCompleteListener(flowTask -> config.setReviewCompleted());
            }
        });
    }

    /**
     * Rebuilds all five lookup maps from the stored records, limited to the apps in allApps. Pass
     * needNotify=false when no adapter should redraw yet, as the loader does just before
     * installing a new adapter.
     */
    final void reloadAppData(boolean needNotify) {
        lockedApps = AppUtils.filterLockedPackages(activity, allApps);
        brightnessApps = AppUtils.filterScreenFilterSettings(activity, allApps);
        rotationApps = AppUtils.filterRotationLockPackages(activity, allApps);
        fakeAlertApps = AppUtils.filterFakePopupPackages(activity, allApps);
        fingerApps = AppUtils.filterFingerPopupPackages(activity, allApps);
        if (needNotify && appAdapter != null) {
            appAdapter.notifyDataSetChanged();
        }

        // The size of getSystemApplications appears under the system filter label, and the total
        // minus it under user-installed. So those two counts always sum to the total.
        systemAppCount = AppUtils.getSystemApplications(activity).size();
        // The labels are only rebuilt once the spinner has an adapter to hold them.
        if (filterAdapter != null) {
            updateFilterLabels();
        }
    }

    /**
     * Rebuilds the spinner labels in a fixed order. Positions 0 to 8 must match the cases in
     * setupFilterSpinner's switch, so adding or moving a label means changing that switch too.
     */
    private void updateFilterLabels() {
        if (filterAdapter == null) {
            return;
        }
        filterLabels = new ArrayList<String>();
        int totalCount = 0;
        if (apps != null) {
            // The total comes from allApps, not from the list on screen, so while a filter is
            // active the "all" label still counts every loaded app.
            totalCount = allApps.size();
        }
        filterLabels.add(StringUtils.formatWithCount(getResources().getString(R.string.col_filter_all), totalCount + ""));
        //注意位置对应关系
        filterLabels.add(StringUtils.formatWithCount(getResources().getString(R.string.col_filter_system), systemAppCount + ""));
        filterLabels.add(StringUtils.formatWithCount(getResources().getString(R.string.col_filter_user_install), (totalCount - systemAppCount) + ""));
        // The search entry shows no count. Choosing it opens the search box instead of reloading
        // the list.
        filterLabels.add(getResources().getString(R.string.col_search));
        filterLabels.add(StringUtils.formatWithCount(getResources().getString(R.string.col_filter_protected), countInMap(lockedApps) + ""));
        filterLabels.add(StringUtils.formatWithCount(getResources().getString(R.string.col_filter_screen), countInMap(brightnessApps) + ""));
        filterLabels.add(StringUtils.formatWithCount(getResources().getString(R.string.col_filter_rotation), countInMap(rotationApps) + ""));
        filterLabels.add(StringUtils.formatWithCount(getResources().getString(R.string.col_filter_fake), countInMap(fakeAlertApps) + ""));
        filterLabels.add(StringUtils.formatWithCount(getResources().getString(R.string.col_filter_finger), countInMap(fingerApps) + ""));
        // The adapter is cleared and refilled in place, so the spinner keeps the same adapter
        // object and its selection index.
        filterAdapter.clear();
        for (int i = 0; i < filterLabels.size(); i++) {
            String item = filterLabels.get(i);
            filterAdapter.insert(item, i);
        }
        filterAdapter.notifyDataSetChanged();
    }

    /**
     * Pairs with unregisterRefreshReceiver in onDestroy.
     */
    private void registerRefreshReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.meltevel.applocklite.refresh.lock.screen");
        activity.registerReceiver(refreshReceiver, intentFilter);
    }

    /**
     * Hides the overlay with INVISIBLE, not GONE, so it keeps its window slot for the next scroll.
     */
    private void hideLetterPopup() {
        if (popupShown) {
            popupShown = false;
            letterPopup.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * loadFlag chooses which subset AppUtils returns; setupFilterSpinner maps each spinner
     * position to a flag. Only flag 0 also rebuilds allApps, so the counts and the search always
     * work on the latest full load.
     */
    private void loadApps(final int loadFlag) {
        progressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                // Runs on a worker thread, since reading every app's label and icon can be slow.
                // apps and allApps are reassigned from this thread.
                List<ApplicationInfo> packages = AppUtils.getFilteredApplications(activity, loadFlag);
                apps = new ArrayList<AppEntry>();
                if (loadFlag == 0) {
                    allApps = new ArrayList<AppEntry>();
                }

                for (ApplicationInfo appInfo : packages) {
                    final String packageName = appInfo.packageName;
                    // skip the app's own packages
                    if (packageName.startsWith("com.meltevel")) {
                        continue;
                    }
                    AppEntry entry = new AppEntry();
                    entry.setPackageName(packageName);
                    entry.setName(appInfo.loadLabel(packageManager) + "");
                    entry.setIcon(appInfo.loadIcon(packageManager));

                    apps.add(entry);
                    if (loadFlag == 0) {
                        allApps.add(entry);
                    }
                }
                // Queued on the UI thread before message 1, so the maps are filled before the new
                // adapter's rows call containsKey on them. The spinner adapter is created on the
                // first load only.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (filterAdapter == null) {
                                setupFilterAdapter(null);
                            }
                            reloadAppData(false);
                        } catch (Exception ex) {
                            //ignore
                        }
                    }
                });
                // Carries the freshly built list. The handler turns it into the adapter, and
                // message 3 closes the progress dialog 100 ms later.
                Message msg = handler.obtainMessage(1);
                msg.obj = apps;
                handler.sendMessage(msg);
                handler.sendEmptyMessageDelayed(3, 100);
            }
        }).start();
    }

    /**
     * Case-insensitive substring match on the app name against the full list. For example, "cam"
     * matches "Camera". Entries with a null name are skipped. The result replaces apps and is
     * shown through message 1, like a normal load.
     */
    private void filterApps(String query) {
        try {
            apps = new ArrayList<AppEntry>();
            for (AppEntry item : allApps) {
                if (item.name != null && item.name.toLowerCase().indexOf(query.toLowerCase()) != -1) {
                    apps.add(item);
                }
            }
            Message msg = handler.obtainMessage(1);
            msg.obj = apps;
            handler.sendMessage(msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancelable, so the user can dismiss it before the load finishes; message 3's dismiss is
     * wrapped in a try for that case.
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getResources()
                .getString(R.string.msg_dialog_1));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
    }

    /**
     * With null labels the adapter starts empty and updateFilterLabels fills it later. With saved
     * labels, a recreated view gets its counts back at once.
     */
    private void setupFilterAdapter(List<String> labels) {
        if (labels != null) {
            filterAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, labels);
        } else {
            filterAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
        }
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(filterAdapter);
    }

    /**
     * Turns spinner positions into load flags: 0 → 0, 1 → 6, 2 → 7, 4 → 1, 5 → 2, 6 → 3, 7 → 4, 8
     * → 5. Position 3 opens search. Selecting the current position again does nothing.
     */
    private void setupFilterSpinner() {
        filterSpinner = (Spinner) activity.findViewById(R.id.spinner_filter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                if (filterMode != position) {
                    int loadFlag = 1;
                    //注意位置对应关系
                    switch (position) {
                        case 1: {
                            loadFlag = 6;
                        }
                        break;
                        case 2: {
                            loadFlag = 7;
                        }
                        break;
                        // No break here: position 3 falls through into default and sets loadFlag
                        // to 0, but the check below skips loadApps for position 3 anyway.
                        case 3: {
                            showSearchField(true);
                        }
                        default: {
                            loadFlag = 0;
                        }
                        break;
                        // Position 4 leaves loadFlag at its initial value of 1.
                        case 4: {
                            break;
                        }
                        case 5: {
                            loadFlag = 2;
                        }
                        break;
                        case 6: {
                            loadFlag = 3;
                        }
                        break;
                        case 7: {
                            loadFlag = 4;
                        }
                        break;
                        case 8: {
                            loadFlag = 5;
                        }
                        break;
                    }
                    if (position != 3) {
                        //不是search模式，才刷新
                        loadApps(loadFlag);
                    }
                }
                // Saved even when nothing reloads, so the next selection is compared against it.
                filterMode = position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Wires up the search text box, its keyboard action and its close button, which leaves search
     * mode.
     */
    private void setupSearchBox() {
        searchField = (EditText) activity.findViewById(R.id.editSearchStr);
        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                String searchStr = editable.toString();
                searchStr = StringUtils.trim(searchStr);
                // Whitespace-only input does nothing, so the previous result stays on screen.
                // Non-blank input is filtered untrimmed, so surrounding spaces count in the match.
                if ("".equals(searchStr)) {
                } else {
                    filterApps(editable.toString());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The && binds tighter than the ||, so Enter is checked only when there is a key
                // event, while the NEXT and DONE actions match with or without one. Returning true
                // consumes the action after the keyboard is hidden.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        // Leaving search through this button resets the spinner to position 0, which reloads the
        // full list.
        ImageButton close = (ImageButton) activity.findViewById(R.id.closeSearch);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideSearchField();
            }
        });
        // The password-change hint is shown only while the stored password equals this fixed
        // value.
        if ("7777".equals(config.getPassword())) {
            View hintView = activity.findViewById(R.id.txt_pwd_change_hint);
            hintView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the brightness dialog for one row. It first reads any saved setting for the package
     * from ScreenFilterDatabase, and hasBrightnessSetting records whether a row was found. That
     * flag decides the starting slider value, the checkbox states and whether a clear action is
     * offered.
     */
    final void showBrightnessDialog(final int listPosition) {
        hasBrightnessSetting = false;
        LayoutInflater factory = activity.getLayoutInflater();
        dialogView = factory.inflate(R.layout.dialog_brightness_setting, null);
        final String packageName = ((AppEntry) listView.getItemAtPosition(listPosition)).getPackageName();
        String currLevel = "0";
        String enableForceFlag = "0";
        String enableBlockScreen = "";
        ScreenFilterDatabase db = null;
        try {
            db = new ScreenFilterDatabase(activity);
            db.open();
            Cursor c = db.getScreenFilter(packageName);
            // Only the first matching row is read. Columns come back as strings, so the level is
            // parsed with Integer.parseInt further down.
            if (c != null && c.moveToNext()) {
                currLevel = c.getString(c
                        .getColumnIndex("filter_level"));
                enableForceFlag = c.getString(c
                        .getColumnIndex("enable_force_flag"));
                enableBlockScreen = c.getString(c
                        .getColumnIndex("enable_block_screen_off"));
                hasBrightnessSetting = true;
            }

            // If getScreenFilter returns null, this line throws and the catch prints it, leaving
            // the defaults above in place.
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                db.close();
            } catch (Exception ex) {
                //ignore
            }
        }
        // Reset every time, so values left over from the previous dialog cannot leak into this
        // one.
        forceBrightness = false;
        blockScreenOff = false;
        // the slider starts at 0, and setProgress(0) on it reports nothing
        brightnessLevel = 0;

        // Sets the label directly, because the listener below is attached after this point and
        // setProgress may not report the value.
        if (hasBrightnessSetting) {
            updateBrightnessLabel(Integer.parseInt(currLevel));
        }
        SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(brightnessChangeListener);
        // Setting the progress after the listener is attached copies a saved level into
        // brightnessLevel through onProgressChanged. For example, a saved "45" sets
        // brightnessLevel to 45.
        if (hasBrightnessSetting) {
            seekBar.setProgress(Integer.parseInt(currLevel));
        } else {
            seekBar.setProgress(0);
        }
        CheckBox cb_force_enabled = (CheckBox) dialogView.findViewById(R.id.enable_force_brightness);
        if (hasBrightnessSetting) {
            if ("1".equals(enableForceFlag)) {
                forceBrightness = true;
                cb_force_enabled.setChecked(true);
            }
        }
        // Keeps forceBrightness equal to the checkbox. It is attached after the restore above, so
        // restoring the saved state does not run it.
        cb_force_enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    forceBrightness = true;
                } else {
                    forceBrightness = false;
                }
            }
        });
        CheckBox cb_block_screen = (CheckBox) dialogView.findViewById(R.id.enable_block_screen_off);
        if (hasBrightnessSetting) {
            if ("1".equals(enableBlockScreen)) {
                blockScreenOff = true;
                cb_block_screen.setChecked(true);
            }
        }
        // If the user ticks block-screen-off with no saved setting and the slider at 0, the slider
        // jumps to 100; the listener then sets brightnessLevel to 100, so OK passes the minimum
        // check.
        cb_block_screen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!hasBrightnessSetting) {
                        if (brightnessLevel == 0) {
                            seekBar.setProgress(100);
                        }
                    }
                    blockScreenOff = true;
                } else {
                    blockScreenOff = false;
                }
            }
        });

        // Saves the slider value, the force flag and the block flag for the package, then tells
        // the service with action 10. Values below 20 are rejected: a toast is shown, the slider
        // moves to 40 and the dialog stays open, so the user can confirm again.
        DialogAction okAction = new DialogAction() {
            public void onAction(Dialog dialog) {
                if (brightnessLevel < 20) {
                    Toast.makeText(activity, getResources().getString(R.string.msg_err_minimum), Toast.LENGTH_SHORT).show();
                    seekBar.setProgress(40);
                    return;
                }
                ScreenFilterDatabase db = null;
                try {
                    db = new ScreenFilterDatabase(activity);
                    db.open();
                    // The level is stored as a string, matching how it is read back as a string
                    // above.
                    db.saveScreenFilter(packageName, brightnessLevel + "", forceBrightness, blockScreenOff);
                    startLockService(10);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        db.close();
                    } catch (Exception ex) {
                        //ignore
                    }
                }
                // Refreshes the row and the counts and sends action 10 again before closing,
                // whether or not the save succeeded.
                reloadAppData(true);
                startLockService(10);
                dialog.dismiss();
            }
        };


        // Deletes the saved setting for the package, then refreshes the rows and tells the service
        // with action 10.
        DialogAction clearAction = new DialogAction() {
            public void onAction(Dialog dialog) {
                ScreenFilterDatabase db = new ScreenFilterDatabase(activity);
                db.deleteScreenFilter(packageName);
                reloadAppData(true);
                startLockService(10);
                dialog.dismiss();
            }
        };
        // With no saved setting there is nothing to clear, so null is passed as the clear action.
        if (!hasBrightnessSetting) {
            clearAction = null;
        }
        DialogUtils.showViewDialog(activity, getString(R.string.msg_brightness_title),
                dialogView, R.string.col_btn_clear, clearAction, okAction);

    }

    /**
     * Swaps the spinner for the search row and focuses the field. The keyboard is only requested
     * when autoShowInputKeyboard is true, so onStart can restore search mode without popping the
     * keyboard up.
     */
    private void showSearchField(boolean autoShowInputKeyboard) {
        View spinner = activity.findViewById(R.id.spinner_filter);
        spinner.setVisibility(View.GONE);
        View searchLayout = activity.findViewById(R.id.search_layout);
        searchLayout.setVisibility(View.VISIBLE);
        //输入框获得焦点
        searchField.requestFocus();
        if (autoShowInputKeyboard) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchField, 0);
        }
    }

    /**
     * Reverses showSearchField.
     */
    private void hideSearchField() {
        View spinner = activity.findViewById(R.id.spinner_filter);
        spinner.setVisibility(View.VISIBLE);
        View searchLayout = activity.findViewById(R.id.search_layout);
        searchLayout.setVisibility(View.GONE);
        // Selecting position 0 fires onItemSelected. Since filterMode is still 3, that call
        // reloads the full list with flag 0.
        filterSpinner.setSelection(0);
        searchField.setText("");
        hideKeyboard();
    }

    /**
     * Failures are ignored, so calling this when the receiver is not registered has no effect.
     */
    private void unregisterRefreshReceiver() {
        try {
            if (refreshReceiver != null) {
                activity.unregisterReceiver(refreshReceiver);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Every change on this screen reaches the service through the "action" extra. The numbers used
     * here are 1 (lock), 10 (brightness), 11 (rotation), 14 (fake popup) and 18 (finger popup).
     */
    public void startLockService(int action) {
        Intent serviceIntent = new Intent(activity,
                AppLockService.class);
        serviceIntent.putExtra("action", action);
        activity.startService(serviceIntent);
    }

    /**
     * Hooks up views that live in the activity's layout, then either starts the first load or,
     * when apps is already filled, rebuilds the adapter and spinner from the cached list and
     * labels without reloading.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = (ListView) activity.findViewById(R.id.lock_list);
        listView.setOnItemClickListener(onItemClickListener);
        settingButton = (ImageTextButton) activity.findViewById(R.id.btn_setting);
        // Shows the usage-access notice from the fourth run onwards, as long as the permission is
        // still missing.
        if (config.getMainRunCount() >= 4 && !AppUtils.hasUsageStatsPermission(activity)) {
            DialogUtils.showFullAccessNotice(activity);
        }
        setupSearchBox();
        setupSettingButton();
        setupFilterSpinner();

        // apps stays set when the fragment instance outlives its view, so the branch below reuses
        // the cached list without a reload.
        if (apps == null) {
            loadApps(0);
        } else {
            appAdapter = new AppListAdapter(activity, apps);
            listView.setAdapter(appAdapter);
            setupFilterAdapter(filterLabels);
            listView.setOnScrollListener(LockMgrFragment.this);
        }

        // Shows the service notice when the lock service is not running or config says the lock is
        // disabled, unless the user has turned that notice off.
        if (!AppUtils.isLockServiceRunning(activity) || !config.isEnabled()) {
            if (!config.isServiceNoticeDisabled()) {
                DialogUtils.showServiceNotice(activity);
            }
        }
    }

    /**
     * Prepares the package manager, the letter overlay and the progress dialog, and registers the
     * refresh receiver. All of these outlive the view and are released in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageManager = activity
                .getPackageManager();
        wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        letterPopup = (TextView) inflater.inflate(R.layout.available_list_position, null);
        letterPopup.setVisibility(View.INVISIBLE);
        // Adding the overlay is posted to the handler's queue instead of being done inline.
        // popupEnabled turns true in the same step, so onScroll only uses the overlay after it is
        // attached.
        handler.post(new Runnable() {
            public void run() {
                popupEnabled = true;
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

                // A translucent, non-touchable, non-focusable application window, so the overlay
                // never takes touches or focus from the list underneath.
                wm.addView(letterPopup, lp);
            }
        });
        createProgressDialog();
        registerRefreshReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lock,
                container, false);
    }

    /**
     * Releases what onCreate set up: the receiver and the overlay window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        unregisterRefreshReceiver();
        popupEnabled = false;
        // The overlay is added in a posted runnable. This call assumes that runnable has already
        // run.
        wm.removeView(letterPopup);
        System.gc();
    }

    /**
     * Hides the overlay and blocks further updates while the screen is not in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideLetterPopup();
        popupEnabled = false;
    }

    /**
     * Lets the overlay update again after onPause or onStop.
     */
    @Override
    public void onResume() {
        super.onResume();
        popupEnabled = true;
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Shows the first letter of the top row's name in the overlay, and hides it 300 ms after the
     * last scroll event. Any exception, such as an empty name or an index out of range, is printed
     * and the event is ignored.
     */
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        try {
            if (!popupEnabled) {
                return;
            }
            // Indexes the fragment's apps list, which is the same sorted list the adapter shows.
            char firstLetter = apps.get(firstVisibleItem).getName().charAt(0);
            //check if Korean, 한글
            try {
                String blockName = Character.UnicodeBlock.of(firstLetter).toString();
                // Maps a Hangul letter to the initial-consonant table by dividing its distance
                // from 44032 by 588. For example, code 44620 gives (44620 - 44032) / 588 = 1,
                // which is 'ㄲ'. Any code below 44032 gives a negative index, the array access
                // throws, and the inner catch keeps the original letter.
                if ("HANGUL_JAMO".equals(blockName) || "HANGUL_SYLLABLES".equals(blockName) || "HANGUL_COMPATIBILITY_JAMO".equals(blockName)) {
                    int charCode = firstLetter;
                    int index = (charCode - 44032) / 588;
                    firstLetter = hangulInitials[index];
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (!popupShown) {
                // The overlay only appears once the user has scrolled and the letter has changed.
                // Its text is updated on every event anyway, so it is already correct when it
                // appears.
                if (firstLetter != lastLetter && userScrolled) {
                    popupShown = true;
                    letterPopup.setVisibility(View.VISIBLE);
                }
            }
            letterPopup.setText(
                    String.valueOf(firstLetter));
            // Rescheduling the hide on each event keeps the overlay up during continuous
            // scrolling, and hides it 300 ms after the events stop.
            handler.removeCallbacks(hidePopupTask);
            handler.postDelayed(hidePopupTask, 300);
            lastLetter = firstLetter;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any scroll-state change, including a return to idle, marks that the user has scrolled.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        userScrolled = true;
    }

    /**
     * Runs every time the screen becomes visible. It highlights the settings button after 1 s
     * until settings have been opened once, rebuilds the spinner labels, and restores the search
     * row if search was the last mode.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Assumes the host is MainActivity; any other activity fails this cast.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.onLockListStarted();
        if (!config.isSettingsOpened()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    settingButton.startAnimation(highlightAnimation);
                }
            }, 1000);
            settingButton.setBackgroundResource(R.drawable.selector_btn_light_green_holo);
        }

        // Called before the first load has created the filter adapter too; updateFilterLabels
        // simply returns in that case.
        updateFilterLabels();
        if (filterMode == 3) {
            showSearchField(false);
        }
        // After more than five runs, opens the spinner once, 1 s after start, to show the filters.
        // The flag is saved even if opening fails, so this happens at most once.
        if (config.getMainRunCount() > 5 && !config.isFilterHintShown()) {
            //click drop list once, then will not show it anymore
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (filterSpinner != null) {
                            filterSpinner.performClick();
                        }
                    } catch (Exception ex) {

                    }
                    config.setFilterHintShown(true);
                }
            }, 1000);

        }
    }

    /**
     * Hides any open keyboard and blocks overlay updates while stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
        popupEnabled = false;
    }

    /**
     * Posted by onScroll and removed again before each repost, so only the newest hide is pending.
     */
    private final class HidePopupTask implements Runnable {

        public void run() {
            hideLetterPopup();
        }
    }

    /**
     * Sorts the list it is given in place, and binds each row's title, icon and five toggles from
     * the fragment's maps. Toggle state is kept in the icons' tags as Booleans, and the click
     * handlers read those tags.
     */
    class AppListAdapter extends BaseAdapter {
        String brightnessLabel = "";
        String lockLabel = "";
        String rotationLabel = "";
        private LayoutInflater inflater;
        List<AppEntry> apps;

        public AppListAdapter(Context context, List<AppEntry> apps) {
            inflater = LayoutInflater.from(context);
            this.apps = apps;
            try {
                brightnessLabel = getResources()
                        .getString(R.string.col_brightness);
                lockLabel = getResources()
                        .getString(R.string.col_applock);
                rotationLabel = getResources()
                        .getString(R.string.col_rotation_lock);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Sorting in place changes the caller's list too, which keeps the fragment's apps in
            // the same order as the rows.
            Collections.sort(this.apps, new AppEntry.NameComparator());
        }

        public int getCount() {
            return apps.size();
        }

        public Object getItem(int position) {
            return apps.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the ViewHolder stored in the view's tag. Reading the data and binding happen in a
         * posted UI runnable started from a new thread, so the returned view is filled in shortly
         * after it is returned.
         */
        public View getView(final int position, View convertView,
                            final ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.available_list, null);
                holder = new ViewHolder();
                holder.titleText = (TextView) convertView.findViewById(R.id.text);
                holder.brightnessText = (TextView) convertView.findViewById(R.id.txt_brightness);
                holder.lockText = (TextView) convertView.findViewById(R.id.txt_applock);
                holder.rotationText = (TextView) convertView.findViewById(R.id.txt_rotation_onoff);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.alertIcon = (ImageView) convertView.findViewById(R.id.fake_popup);
                holder.fingerIcon = (ImageView) convertView.findViewById(R.id.finger_popup);
                holder.rotationIcon = (ImageView) convertView.findViewById(R.id.rotation_onoff);
                holder.brightnessIcon = (ImageView) convertView.findViewById(R.id.brightness);
                holder.lockIcon = (ImageView) convertView.findViewById(R.id.applock_onoff);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            new Thread(new Runnable() {
                public void run() {
                    AppEntry data = apps.get(position);
                    final String appName = data.getName();
                    final Drawable icon = data.getIcon();
                    final String packageName = data.getPackageName();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            holder.titleText.setText(appName);
                            holder.iconView.setImageDrawable(icon);
                            // Each tag is set together with its icon, so a click handler reading
                            // the tag sees the state this row shows.
                            if (fakeAlertApps.containsKey(packageName)) {
                                holder.alertIcon.setImageResource(R.drawable.ic_alert);
                                holder.alertIcon.setTag(true);
                            } else {
                                holder.alertIcon.setImageResource(R.drawable.ic_alert_gray);
                                holder.alertIcon.setTag(false);
                            }
                            if (fingerApps.containsKey(packageName)) {
                                holder.fingerIcon.setImageResource(R.drawable.finger_on);
                                holder.fingerIcon.setTag(true);
                            } else {
                                holder.fingerIcon.setImageResource(R.drawable.finger_grey);
                                holder.fingerIcon.setTag(false);
                            }
                            if (rotationApps.containsKey(packageName)) {
                                holder.rotationText.setText(rotationLabel + " ON");
                                holder.rotationIcon.setImageResource(R.drawable.rotation_on);
                                holder.rotationIcon.setTag(true);
                            } else {
                                holder.rotationText.setText(rotationLabel + " OFF");
                                holder.rotationIcon.setImageResource(R.drawable.rotation_off);
                                holder.rotationIcon.setTag(false);
                            }
                            // The label reads as "<label> 45%/ON" when the saved level is 45 and
                            // block-screen-off is "1", and as "<label> Default/OFF" when there is
                            // no saved setting.
                            if (brightnessApps.containsKey(packageName)) {
                                String brightnessValue = (String) ((HashMap) brightnessApps.get(packageName)).get("filter_level");
                                String blockScreenOff = (String) ((HashMap) brightnessApps.get(packageName)).get("enable_block_screen_off");

                                String displayText = brightnessLabel + " " + brightnessValue + "%";
                                if ("1".equals(blockScreenOff)) {
                                    displayText += "/ON";
                                } else {
                                    displayText += "/OFF";
                                }
                                holder.brightnessText.setText(displayText);
                                holder.brightnessIcon.setImageResource(R.drawable.brightness);
                            } else {
                                String displayText = brightnessLabel + " Default/OFF";
                                holder.brightnessText.setText(displayText);
                                holder.brightnessIcon.setImageResource(R.drawable.brightness_grey);
                            }
                            if (lockedApps.containsKey(packageName)) {
                                holder.lockText.setText(lockLabel + " ON");
                                holder.lockIcon.setImageResource(R.drawable.screenlock_on);
                                holder.lockIcon.setTag(true);
                            } else {
                                holder.lockText.setText(lockLabel + " OFF");
                                holder.lockIcon.setImageResource(R.drawable.screenlock_off);
                                holder.lockIcon.setTag(false);
                            }
                            //popup alert click
                            holder.alertIcon.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    if (!ConfigProvider.checkAccess(activity)) {
                                        return;
                                    }

                                    beforeUserAction();
                                    // The notice appears only when enabling, and only until config
                                    // reports it should never show again.
                                    if (!config.isFakeNeverShown(activity) && !(Boolean) holder.alertIcon.getTag()) {
                                        DialogUtils.showFakePopupNotice(activity);
                                    }

                                    // Enabling the fake popup also marks the app locked in the UI
                                    // and in storage, and sends action 1, so the popup always has
                                    // a lock to go with it. Disabling only clears the popup and
                                    // leaves the lock as it is.
                                    if ((Boolean) holder.alertIcon.getTag() == false) {
                                        setFakePopupEnabled(position, true);
                                        holder.alertIcon.setImageResource(R.drawable.ic_alert);
                                        holder.alertIcon.setTag(true);
                                        holder.lockText.setText(lockLabel + " ON");
                                        holder.lockIcon.setImageResource(R.drawable.screenlock_on);
                                        holder.lockIcon.setTag(true);
                                        AppUtils.saveLockRecord(activity, packageName, appName, false);
                                        startLockService(1);
                                    } else {
                                        setFakePopupEnabled(position, false);
                                        holder.alertIcon.setImageResource(R.drawable.ic_alert_gray);
                                        holder.alertIcon.setTag(false);
                                    }
                                    reloadAppData(true);
                                }
                            });
                            //finger alert
                            holder.fingerIcon.setOnClickListener(new View.OnClickListener() {

                                // Same flow as the fake popup click, for the finger popup:
                                // enabling it also locks the app and sends action 1, while
                                // disabling leaves the lock on.
                                public void onClick(View v) {
                                    if (!ConfigProvider.checkAccess(activity)) {
                                        return;
                                    }
                                    beforeUserAction();
                                    if (!config.isFingerLockNeverShown(activity) && !(Boolean) holder.fingerIcon.getTag()) {
                                        DialogUtils.showFingerPopupNotice(activity);
                                    }

                                    if ((Boolean) holder.fingerIcon.getTag() == false) {
                                        setFingerPopupEnabled(position, true);
                                        holder.fingerIcon.setImageResource(R.drawable.finger_on);
                                        holder.fingerIcon.setTag(true);
                                        holder.lockText.setText(lockLabel + " ON");
                                        holder.lockIcon.setImageResource(R.drawable.screenlock_on);
                                        holder.lockIcon.setTag(true);
                                        AppUtils.saveLockRecord(activity, packageName, appName, false);
                                        startLockService(1);
                                    } else {
                                        setFingerPopupEnabled(position, false);
                                        holder.fingerIcon.setImageResource(R.drawable.finger_grey);
                                        holder.fingerIcon.setTag(false);
                                    }
                                    reloadAppData(true);
                                }
                            });
                            //rotation
                            holder.rotationIcon.setOnClickListener(new View.OnClickListener() {

                                // Rotation lock is independent of the app lock: it only toggles
                                // its own record and sends action 11.
                                public void onClick(View v) {
                                    if (!ConfigProvider.checkAccess(activity)) {
                                        return;
                                    }
                                    beforeUserAction();
                                    if (!config.isRotationLockNeverShown(activity) && !(Boolean) holder.rotationIcon.getTag()) {
                                        DialogUtils.showRotationLockNotice(activity);
                                    }
                                    if ((Boolean) holder.rotationIcon.getTag() == false) {

                                        setRotationLocked(position, true);
                                        holder.rotationText.setText(rotationLabel + " ON");
                                        holder.rotationIcon.setImageResource(R.drawable.rotation_on);
                                        holder.rotationIcon.setTag(true);

                                    } else {

                                        setRotationLocked(position, false);
                                        holder.rotationText.setText(rotationLabel + " OFF");
                                        holder.rotationIcon.setImageResource(R.drawable.rotation_off);
                                        holder.rotationIcon.setTag(false);
                                    }
                                    reloadAppData(true);
                                }
                            });
                            //Brightness
                            holder.brightnessIcon.setOnClickListener(new View.OnClickListener() {

                                // All brightness editing happens in the dialog, which refreshes
                                // the row itself when it saves or clears.
                                public void onClick(View v) {
                                    if (!ConfigProvider.checkAccess(activity)) {
                                        return;
                                    }
                                    beforeUserAction();
                                    showBrightnessDialog(position);
                                }
                            });
                            //applock
                            holder.lockIcon.setOnClickListener(new View.OnClickListener() {

                                // The lock icon repeats the row-tap toggle. Unlocking also clears
                                // the fake and finger popups, because both depend on the lock.
                                public void onClick(View v) {
                                    if (!ConfigProvider.checkAccess(activity)) {
                                        return;
                                    }
                                    beforeUserAction();
                                    //Check if it's locked
                                    if ((Boolean) holder.lockIcon.getTag() == false) {
                                        holder.lockText.setText(lockLabel + " ON");
                                        holder.lockIcon.setImageResource(R.drawable.screenlock_on);
                                        holder.lockIcon.setTag(true);
                                        AppUtils.saveLockRecord(activity, packageName, appName, true);
                                    } else {
                                        holder.lockText.setText(lockLabel + " OFF");
                                        holder.lockIcon.setImageResource(R.drawable.screenlock_off);
                                        holder.lockIcon.setTag(false);
                                        AppUtils.deleteLockRecord(activity, packageName, appName, false);
                                        setFakePopupEnabled(position, false);
                                        holder.alertIcon.setImageResource(R.drawable.ic_alert_gray);
                                        holder.alertIcon.setTag(false);
                                        setFingerPopupEnabled(position, false);
                                        holder.fingerIcon.setImageResource(R.drawable.finger_grey);
                                        holder.fingerIcon.setTag(false);
                                    }
                                    startLockService(1);
                                    reloadAppData(true);
                                }
                            });
                        }
                    });

                }
            }).start();
            return convertView;

        }

        /**
         * One per inflated row, kept in the row's tag so recycled rows skip the findViewById
         * lookups.
         */
        class ViewHolder {
            TextView titleText;
            TextView brightnessText;
            TextView lockText;
            TextView rotationText;
            ImageView iconView;
            ImageView rotationIcon;
            ImageView alertIcon;
            ImageView fingerIcon;
            ImageView brightnessIcon;
            ImageView lockIcon;
        }
    }
}
