/*
 * Static helpers for an app-locking service. They read installed, launcher and home packages from
 * PackageManager and keep per-package lists in five databases: lock, screen filter, rotation lock,
 * fake popup and finger popup. Those lists can be written to and restored from text files under
 * AppConstants.dataRoot. They start and stop AppLockService through AppLockPrefs flags and integer
 * "action" extras, then send the app's own broadcasts so notifications, widgets and screens
 * refresh. Other helpers open the password screen picked by the stored password type, cache
 * wallpaper images, show toasts and dialogs, and fetch remote settings on background threads.
 * State is shared through AppLockPrefs, static AppConstants fields, ToastActivity.toastView and
 * BaseActivity's cached backgrounds.
 */
package com.meltevel.applocklite.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.meltevel.applocklite.BaseActivity;
import com.meltevel.applocklite.GesturePasswordActivity;
import com.meltevel.applocklite.HomeLauncherActivity;
import com.meltevel.applocklite.IntroNewActivity;
import com.meltevel.applocklite.MainActivity;
import com.meltevel.applocklite.PasswordActivity;
import com.meltevel.applocklite.PatternPasswordActivity;
import com.meltevel.applocklite.R;
import com.meltevel.applocklite.StartMainPopupActivity;
import com.meltevel.applocklite.ToastActivity;
import com.meltevel.applocklite.db.FakePopupDatabase;
import com.meltevel.applocklite.db.FingerPopupDatabase;
import com.meltevel.applocklite.db.LockDatabase;
import com.meltevel.applocklite.db.RotationLockDatabase;
import com.meltevel.applocklite.db.ScreenFilterDatabase;
import com.meltevel.applocklite.model.AppEntry;
import com.meltevel.applocklite.service.AppLockService;
import com.meltevel.applocklite.service.CommonService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Holds no instance state; every member is static, and most take a Context that is used for system
 * services, resources and preferences.
 */
public class AppUtils {
	
	/**
	 * Update screen size information
	 */
    public static void updateScreenSize(Activity activity) {

    	// The screen size is measured only once per process. A value of -1 in either field means
    	// it has not been set yet; once both are set, later calls return here at once.
    	if(AppConstants.screenWidth != -1 && AppConstants.screenHeight != -1){
    		return;
    	}

    	// Each recognised size type stores the same two values. Any other type string leaves both
    	// fields at -1, so the next call measures again.
    	String screenSize = ScreenSizeUtils.getScreenSizeType(activity);

    	if("NORMAL".equals(screenSize)){
    		AppConstants.screenWidth = ScreenUtils.getScreenWidth(activity);
    		AppConstants.screenHeight = ScreenUtils.getScreenHeight(activity);
    	} else if("NORMAL_360DP".equals(screenSize)){	
    		AppConstants.screenWidth = ScreenUtils.getScreenWidth(activity);
    		AppConstants.screenHeight = ScreenUtils.getScreenHeight(activity);
    	} else if("LARGE".equals(screenSize)){
    		AppConstants.screenWidth = ScreenUtils.getScreenWidth(activity);
    		AppConstants.screenHeight = ScreenUtils.getScreenHeight(activity);
    	} else if("XLARGE".equals(screenSize)){
    		AppConstants.screenWidth = ScreenUtils.getScreenWidth(activity);
    		AppConstants.screenHeight = ScreenUtils.getScreenHeight(activity);
    	}

    }

	/**
	 * 取得所有桌面应用程式
	 * @param context
	 * @return
	 */
    public static List<String> getLauncherPackages(Context context) {
    	// Collects the package of every activity that answers ACTION_MAIN with CATEGORY_LAUNCHER.
    	// A package with several launcher activities is added once per activity, so the list can
    	// hold duplicates; callers here only use contains on it.
    	List<String> result = new ArrayList<String>();
    	
    	Intent intent = new Intent(Intent.ACTION_MAIN, null);
    	intent.addCategory(Intent.CATEGORY_LAUNCHER);

    	PackageManager pm = context.getPackageManager();
    	List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

    	for (ResolveInfo info : apps) {
    		String packageName = info.activityInfo.packageName;
        	result.add(packageName);
    	}
    	
    	return result;
    }

	/**
	 * 取得所有安装的包名
	 * @param context
	 * @return
	 */
	public static List<String> getInstalledPackageNames(Context context){
        List<String> installedPackages = new ArrayList<String>();
        
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_META_DATA);
        
        for (PackageInfo info : apps) {
        	String packageName = info.packageName;
        	// The contains check keeps each name once. It is a linear search, so the cost grows
        	// with the square of the number of installed packages.
        	if(!installedPackages.contains(packageName)){
                installedPackages.add(packageName);
        	}
        }
        
        return installedPackages;
    }

	/**
	 * 是否三星系统
	 * @return
	 */
    public static boolean isSamsungDevice(){
    	// Returns true when the lower-cased brand, build fingerprint or product string contains
    	// the vendor name searched for. Any exception, such as a null build field, is printed and
    	// gives false.
    	try {
			if(Build.BRAND.toLowerCase().indexOf("samsung")!=-1){
				return true;
			}
			if(Build.FINGERPRINT.toLowerCase().indexOf("samsung")!=-1){
				return true;
			}
			if(Build.PRODUCT.toLowerCase().indexOf("samsung")!=-1){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return false;
    }

	/**
	 * 锁定服务是否在运行
	 * @param context
	 * @return
	 */
    public static boolean isLockServiceRunning(Context context){
    	ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	// Integer.MAX_VALUE asks for every running service the call may report. A match is made on
    	// the full class name of AppLockService, so the caller's own service is enough to return
    	// true.
    	for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
    		if(AppLockService.class.getName().equals(info.service.getClassName())){
    			return true;
    		}
    	}
    	
    	return false;
    }

	/**
	 * 是否为平板
	 * @param context
	 * @return
	 */
    public static boolean isTablet(Context context){
    	// The value comes from a boolean resource, so the resource qualifiers of the device's
    	// configuration decide the answer.
    	return context.getResources().getBoolean(R.bool.isTablet);
    }
    
    /**
     * Get application Label
     * @param context
     * @param packageName
     * @return
     */
    public static String getAppLabel(Context context, String packageName){
    	// Stays "" when the package is not installed. The NameNotFoundException is printed rather
    	// than thrown, so callers such as notifyLockEvent get an empty label instead of an error.
    	String label = "";
    	
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        
        try {
            applicationInfo = pm.getApplicationInfo(packageName, 0);
            if(applicationInfo != null){
            	// Appending "" turns the CharSequence label into a String.
            	label = pm.getApplicationLabel(applicationInfo) + "";
            }
        } catch (final PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
       
        return label;
    }
    
    /**
     * 是否为美国SIM
     * @param context
     * @return
     */
    public static boolean isUsMcc(Context context){
    	int mcc = context.getResources().getConfiguration().mcc;

    	// Covers mobile country codes 310 through 316. A configuration mcc of 0, meaning no known
    	// network code, returns false.
    	if(310 == mcc 
    			|| 311 == mcc
    			|| 312 == mcc
    			|| 313 == mcc
    			|| 314 == mcc
    			|| 315 == mcc
    			|| 316 == mcc){
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * 取得锁列表
     * @return
     */
    public static String[] listLockFiles(){
    	// Returns the backup files that loadLockFile can read, as bare names rather than paths.
    	List<String> result = new ArrayList<String>();
    	
        File file = new File(AppConstants.dataRoot + "/data/PL");

        // listFiles gives null when the directory is missing or can't be read, so that case
        // returns an empty array. Order follows the file system and is not sorted.
        File[] files = file.listFiles();
        if(files != null){
            for (int i = 0; i < files.length; i++) {
        		if(!files[i].isFile()){
        			continue;
        		}
        		
        		// 跳过隐藏文件
        		if(files[i].getName().startsWith(".")){
        			continue;
        		}
        		
        		// The gesture data file sits in the same folder and is not a lock list, so it is
        		// left out.
        		if(files[i].getName().equals("gestures")){
        			continue;
        		}
        		
            	result.add(files[i].getName());
            }
        }
        
    	return result.toArray(new String[result.size()]);
    }
    
    /**
     * 从文件恢复锁定列表
     */
    public static boolean loadLockFile(Context context, String filename){
        // Restores the five lists from a file written by saveLockFile.
        BufferedReader reader = null;
       
     try {
            // The reader is opened before anything is cleared. A missing file therefore returns
            // false from the FileNotFoundException branch, and all databases are left untouched.
            reader = new BufferedReader(new FileReader(new File(AppConstants.dataRoot + "/data/PL/" + filename)));

            String currentSection = "";
            String s = null;
            
			LockDatabase  lockDatabase = null;
			ScreenFilterDatabase screenFilterDatabase = null;
			RotationLockDatabase   rotationLockDatabase = null;
			FakePopupDatabase   fakePopupDatabase = null;
			FingerPopupDatabase   fingerPopupDatabase = null;
			
            // 清空现有记录
            try {
            	// All five tables are emptied before any line is read, so the file fully replaces
            	// the stored lists. If one open or deleteAll throws, the exception is swallowed,
            	// the tables after it keep their old rows, and reading still goes on.
            	lockDatabase = new LockDatabase(context);
                lockDatabase.open();
                lockDatabase.deleteAll();

               	screenFilterDatabase = new ScreenFilterDatabase(context);
                screenFilterDatabase.open();
                screenFilterDatabase.deleteAll();
            	
            	rotationLockDatabase = new RotationLockDatabase(context);
            	rotationLockDatabase.open();
            	rotationLockDatabase.deleteAll();

            	fakePopupDatabase = new FakePopupDatabase(context);
            	fakePopupDatabase.open();
            	fakePopupDatabase.deleteAll();

            	fingerPopupDatabase = new FingerPopupDatabase(context);
            	fingerPopupDatabase.open();
            	fingerPopupDatabase.deleteAll();
			} catch (Exception e) {
			} finally {
				try {
					lockDatabase.close();
					screenFilterDatabase.close();
					rotationLockDatabase.close();

	            	fakePopupDatabase.close();
	            	fingerPopupDatabase.close();
				} catch (Exception e2) {
				}
			}
            
            // A header line only switches the section and is never stored. Lines before the first
            // header fall into section "" and are ignored.
            while ((s = reader.readLine()) != null) {
            	if("#locked".equals(s)){
            		currentSection = "locked";
            		continue;
            	} else if("#screenfilter".equals(s)){
            		currentSection = "screenfilter";
            		continue;
            	} else if("#rotationlock".equals(s)){
            		currentSection = "rotationlock";
            		continue;
            	} else if("#fakepopup".equals(s)){
            		currentSection = "fakepopup";
            		continue;
            	} else if("#fingerpopup".equals(s)){
            		currentSection = "fingerpopup";
            		continue;
            	}
            	
            	// Locked lines are "package|label" and only the first two '|' fields are used, so
            	// a label that itself contains '|' is cut there, and an empty label is kept. A line
            	// with no '|' throws ArrayIndexOutOfBoundsException. That exception is not caught in
            	// this method and ends the load, with earlier lines already saved.
            	if("locked".equals(currentSection)){
            		saveLockRecord(context, s.split("\\|", -1)[0], s.split("\\|", -1)[1], false);
            	} else if("screenfilter".equals(currentSection)){
                	// Screen filter lines need four fields, "package|level|force|blockOff". The
                	// last two become true only when they are exactly "1". Because split drops
                	// trailing empty fields here, a line like "pkg|3|1|" has too few parts; the
                	// exception is caught and printed, and only that line is lost.
                	try {
                    	// A fresh database object is opened and closed for each line, because the
                    	// one used for clearing was already closed.
                    	screenFilterDatabase = new ScreenFilterDatabase(context);
                    	screenFilterDatabase.open();
                    	screenFilterDatabase.insert(s.split("\\|")[0], s.split("\\|")[1],
                    			s.split("\\|")[2].equals("1"), s.split("\\|")[3].equals("1"));
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							screenFilterDatabase.close();
						} catch (Exception e2) {
						}
					}
            	} else if("rotationlock".equals(currentSection)){
            		// In these three sections the whole line is taken as the package name. Each
            		// save helper opens and closes its own database, and shows msg_err_1 if a line
            		// fails.
            		saveRotationLockRecord(context, s);
            	} else if("fakepopup".equals(currentSection)){
            		saveFakePopupRecord(context, s);
            	} else if("fingerpopup".equals(currentSection)){
            		saveFingerPopupRecord(context, s);
            	}
            }
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        	return false;
        } catch (IOException e) {
        	e.printStackTrace();
        	return false;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
		}
        
        // True means the file was read to its end. Individual records that failed to insert are
        // not counted here; they only showed an error toast.
        return true;
    }

	/**
	 * 保存锁定列表至文件
	 * @param context
	 * @param filename
	 * @return
	 */
    public static boolean saveLockFile(Context context, String filename){
    	// Builds the text format read by loadLockFile. The sections are written in a fixed order:
    	// #locked, #screenfilter, #rotationlock, #fakepopup, #fingerpopup.
    	StringBuffer buffer = new StringBuffer();
    	List<HashMap> records = new ArrayList<HashMap>();
    	FileWriter out = null;
    	boolean result = true;
    	
        // 建立data目录
          ensureDataDirectory(context);

    	// 取得数据
          buffer.append("#locked\n");
          // Each record map must hold "package_name" and "label". A null label is written as the
          // text "null", which loadLockFile then stores as that label.
          records = getLockedPackageRecords(context);
          for(HashMap record : records){
              buffer.append(record.get("package_name") + "|" + record.get("label") + "\n");
          }
          
          buffer.append("#screenfilter\n");
          // The three setting strings are written exactly as stored. For example, a row with level
          // "3", force "1" and block-off "0" becomes "com.example.app|3|1|0", which loadLockFile
          // reads back as level "3", true, false.
          HashMap map = getScreenFilterSettings(context);
          Set<?> set = map.keySet();
          for(Object key : set){
          	String packageName = (String)key;
          	
          	HashMap settings = (HashMap)map.get(packageName);
          	String filterLevel  = (String)settings.get("filter_level");
          	String enableForceFlag = (String)settings.get("enable_force_flag");
          	String enableBlockScreenOff = (String)settings.get("enable_block_screen_off");
              buffer.append(packageName + "|" + filterLevel  + "|" + enableForceFlag  + "|" + enableBlockScreenOff + "\n");
          }
          
          buffer.append("#rotationlock\n");
          // These three sets only have meaningful keys, so one package name is written per line.
          // The order comes from HashMap iteration and can differ between saves.
          map = getRotationLockPackages(context);
          set = map.keySet();
          for(Object key : set){
          	String packageName = (String)key;
              buffer.append(packageName + "\n");
          }

          buffer.append("#fakepopup\n");
          map = getFakePopupPackages(context);
          set = map.keySet();
          for(Object key : set){
          	String packageName = (String)key;
              buffer.append(packageName + "\n");
          }
          
          buffer.append("#fingerpopup\n");
          map = getFingerPopupPackages(context);
          set = map.keySet();
          for(Object key : set){
          	String packageName = (String)key;
              buffer.append(packageName + "\n");
          }

          try {
			// Passing false overwrites any existing file with the same name rather than appending
			// to it.
			out = new FileWriter(new File(AppConstants.dataRoot + "/data/PL/" + filename), false);
			out.write(buffer.toString());
		    // The writer is closed here and closed again in finally; the second close has no
		    // effect once the writer is already closed.
		    out.close();
          } catch (FileNotFoundException e) {
        	  result = false;
  			e.printStackTrace();
		} catch (IOException e) {
			result = false;
  			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
          
    	// False only for write errors. If a getter fails to read its table, it shows a toast and
    	// returns an empty collection, so that section is saved empty while the result stays true.
    	return result;
    }

	/**
	 * 是否开启了使用记录权限
	 * @param context
	 * @return
	 */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean hasUsageStatsPermission(Context context) {
    	// Usage statistics do not exist before API 21, so older systems always report false.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
    		return false;
    	}
    	
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        
        // Only MODE_ALLOWED counts as granted. MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all
        // give false.
        boolean granted = mode == AppOpsManager.MODE_ALLOWED;
        return granted;
    }
    
	/**
	 * 取得HOME应用的包名
	 * @param context
	 * @return
	 */
    public static String getHomePackageName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        
        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY returns the home activity that would launch for this intent. When the
        // user has set no default home, this can be the system's chooser rather than a launcher.
        ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.activityInfo.packageName;
    }

	/**
	 * 通知锁定事件（相机应用除外）
	 * @param context
	 */
    public static void notifyLockEvent(Context context, String passwordKind, String failedCount, String packageName) {
    	AppLockPrefs prefs = new AppLockPrefs(context);
    	// reload makes sure the latest stored alert setting is read, even if another component
    	// changed it after this preferences object was built.
    	prefs.reload();
    	// The alert is sent only when alerts are on and a package is known. Any package whose name
    	// contains "camera" is skipped.
    	if(prefs.isLockAlertEnabled() && packageName != null && packageName.indexOf("camera") == -1){
    		// The package name "HSL" gets the col_home_screen string as its label. Every other
    		// name is looked up through getAppLabel, which returns "" for unknown packages.
    		String label = "HSL".equals(packageName) ? "" + context.getText(R.string.col_home_screen) : getAppLabel(context, packageName);
    		Intent intent = new Intent(context, CommonService.class);
    		// Action 1 to CommonService carries the password kind as param1, the failed count as param2
    		// and the label as param3.
    		intent.putExtra("action", 1);
    		intent.putExtra("param1", passwordKind);
    		intent.putExtra("param2", failedCount);
    		intent.putExtra("param3", label);
    		context.startService(intent);
    	}
    }

	/**
	 * 建立文件夹
	 * @param context
	 */
    public static void ensureDataDirectory(Context context){
        // mkdirs also creates missing parent folders. Its result is ignored, so a failure only
        // shows up later when a file is opened.
        File file = new File(AppConstants.dataRoot + "/data/PL");
        if(!file.exists()){
            file.mkdirs();
        }
    }

	/**
	 * 删除锁列表文件
	 * @param filename
	 */
    public static void deleteLockFile(String filename){
    	File file = new File(AppConstants.dataRoot + "/data/PL/" + filename);
    	// Only a regular file is removed. A missing name or a directory is left alone, and no
    	// result is reported.
    	if(file.exists() && file.isFile()){
    		file.delete();
    	}
    }
    
	/**
	 * 创建隐藏文件
	 */
    public static boolean createNoMediaFile(){
        // Creates noMediaDir, then writes a one-byte ".nomedia" marker into it. Android's media
        // scanner skips folders that contain this marker.
        File file = new File(AppConstants.noMediaDir);
        if(!file.exists()){
            file.mkdirs();
        }
        
        FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(new File(AppConstants.noMediaDir + "/.nomedia"));
			fileOutputStream.write(1);
			fileOutputStream.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Any failure returns false. captureFrontBackPhotos stops when it gets false, so no
			// photo is taken without the marker in place.
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			 try {
				 fileOutputStream.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		
		return true;
    }

	/**
	 * 获取锁定的记录列表
	 * @param context
	 * @return
	 */
    public static List<HashMap> getLockedPackageRecords(Context context){
    	// Returns one map per row of the lock table. Before that, it builds a map keyed by every
    	// package that has a launcher activity and passes it with the cursor to
    	// CursorUtils.toMapList.
    	Intent intent;
        PackageManager pm = context.getPackageManager();
        List<HashMap> records = new ArrayList<HashMap>();
        
        Cursor c = null;
        LockDatabase lockDatabase = null;
        try {
            intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
            
            final HashMap launcherPackages = new HashMap();
            for (ResolveInfo info : apps) {
            	// Only the keys matter; the value "" is a placeholder, so the map works as a set
            	// of launcher packages.
            	launcherPackages.put(info.activityInfo.applicationInfo.packageName, "");
            }
            
            lockDatabase = new LockDatabase(context);
            lockDatabase.open();
            
            
            c = lockDatabase.fetchAll();
            records = CursorUtils.toMapList(context, c, "package_name", launcherPackages);
            
        } catch(Exception e){
            e.printStackTrace();
            // On any failure a short error toast is shown and the list built so far, normally
            // empty, is returned.
            Toast.makeText(context, context.getResources().getString(R.string.msg_err_1), Toast.LENGTH_SHORT).show();
        } finally {
        	try {
        		c.close();
        		lockDatabase.close();
			} catch (Exception e2) {
			}
        }
    	
    	return records;
    }
    
    /**
     * 获取锁定的包名列表
     * @param context
     * @return
     */
    public static HashMap getLockedPackages(Context context){
        // Returns the locked package names as the keys of a map whose values are all "", which
        // callers use as a set.
        Cursor c = null;
        LockDatabase lockDatabase = null;
        final HashMap map = new HashMap();        
        try {
            lockDatabase = new LockDatabase(context);
            lockDatabase.open();
            
            c = lockDatabase.fetchAll();
            
            // Rows are visited by position from 0 to getCount() - 1. A package stored twice still
            // gives a single key.
            for(int i=0;i<c.getCount();i++){
            	c.moveToPosition(i);
            	String packageName = c.getString(c.getColumnIndex("package_name"));
            	map.put(packageName, "");
            }
            
        } catch (Exception e) {
        	e.printStackTrace();
            Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.msg_err_1), Toast.LENGTH_SHORT).show();
		} finally {
        	try {
        		c.close();
				lockDatabase.close();
			} catch (Exception e) {
			}
		}
        
        return map;
    }
    
    /**
     * 获取筛选提示列表
     * @param context
     * @return
     */
    public static HashMap filterLockedPackages(Context context, ArrayList<AppEntry> installedList){
        // Keeps only installed entries that are also locked. Locked packages that are no longer in
        // installedList drop out of the result.
        HashMap packages = new HashMap();
        
        // The database is read once; after that, each entry costs a single hash lookup.
        final HashMap map = getLockedPackages(context);
        
        for(AppEntry entry: installedList){
        	String packageName = entry.packageName;
        	if(map.containsKey(packageName)){
        		packages.put(packageName, "");
        	}
        }
    	
        return packages;
    }


	/**
	 * 获取筛选提示列表
	 * @param context
	 * @return
	 */
	public static HashMap filterFakePopupPackages(Context context, ArrayList<AppEntry> installedList){
		// Same intersection as filterLockedPackages, but against the fake popup table.
		HashMap packages = new HashMap();

		final HashMap map = getFakePopupPackages(context);

		for(AppEntry entry: installedList){
			String packageName = entry.packageName;
			if(map.containsKey(packageName)){
				packages.put(packageName, "");
			}
		}

		return packages;
	}

	/**
	 * 获取筛选提示列表
	 * @param context
	 * @return
	 */
	public static HashMap filterFingerPopupPackages(Context context, ArrayList<AppEntry> installedList){
		// Same intersection as filterLockedPackages, but against the finger popup table.
		HashMap packages = new HashMap();

		final HashMap map = getFingerPopupPackages(context);

		for(AppEntry entry: installedList){
			String packageName = entry.packageName;
			if(map.containsKey(packageName)){
				packages.put(packageName, "");
			}
		}

		return packages;
	}

	/**
	 * 获取筛选提示列表(旋转锁)
	 * @param context
	 * @return
	 */
	public static HashMap filterRotationLockPackages(Context context, ArrayList<AppEntry> installedList){
		// Same intersection as filterLockedPackages, but against the rotation lock table.
		HashMap packages = new HashMap();

		final HashMap map = getRotationLockPackages(context);

		for(AppEntry entry: installedList){
			String packageName = entry.packageName;
			if(map.containsKey(packageName)){
				packages.put(packageName, "");
			}
		}

		return packages;
	}

    /**
     * 获取锁定的包名列表(旋转锁)
     * @param context
     * @return
     */
    public static HashMap getRotationLockPackages(Context context){
        // Has the same set-shaped result as getLockedPackages, read from RotationLockDatabase.
        // saveLockFile writes only these keys under #rotationlock.
        Cursor c = null;
        RotationLockDatabase rotationlockDatabase = null;
        final HashMap map = new HashMap();        
        try {
        	rotationlockDatabase = new RotationLockDatabase(context);
        	rotationlockDatabase.open();
            c = rotationlockDatabase.fetchAll();
            
            for(int i=0;i<c.getCount();i++){
            	c.moveToPosition(i);
            	String packageName = c.getString(c.getColumnIndex("package_name"));
            	map.put(packageName, "");
            }
            
        } catch (Exception e) {
        	e.printStackTrace();
            Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.msg_err_1), Toast.LENGTH_SHORT).show();
		} finally {
        	try {
        		c.close();
        		rotationlockDatabase.close();
			} catch (Exception e) {
			}
		}
        
        return map;
    }

	/**
	 * 获得Fake Popup list
	 * @param context
	 * @return
	 */
	public static HashMap getFakePopupPackages(Context context){
		// Set-shaped result read from FakePopupDatabase. On any error a toast is shown and the
		// result stays empty or partial.
		Cursor c = null;
		FakePopupDatabase   fakePopupDatabase = null;
		final HashMap map = new HashMap();
		try {
			fakePopupDatabase = new FakePopupDatabase(context);
			fakePopupDatabase.open();
			c = fakePopupDatabase.fetchAll();

			for(int i=0;i<c.getCount();i++){
				c.moveToPosition(i);
				String packageName = c.getString(c.getColumnIndex("package_name"));
				map.put(packageName, "");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.msg_err_1), Toast.LENGTH_SHORT).show();
		} finally {
			try {
				c.close();
				fakePopupDatabase.close();
			} catch (Exception e) {
			}
		}

		return map;
	}

	/**
	 * 获得Finger Popup list
	 * @param context
	 * @return
	 */
	public static HashMap getFingerPopupPackages(Context context){
		// Set-shaped result read from FingerPopupDatabase. It is closed the same way as the other
		// readers.
		Cursor c = null;
		FingerPopupDatabase   fingerPopupDatabase = null;
		final HashMap map = new HashMap();
		try {
			fingerPopupDatabase = new FingerPopupDatabase(context);
			fingerPopupDatabase.open();
			c = fingerPopupDatabase.fetchAll();

			for(int i=0;i<c.getCount();i++){
				c.moveToPosition(i);
				String packageName = c.getString(c.getColumnIndex("package_name"));
				map.put(packageName, "");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.msg_err_1), Toast.LENGTH_SHORT).show();
		} finally {
			try {
				c.close();
				fingerPopupDatabase.close();
			} catch (Exception e) {
			}
		}

		return map;
	}

	/**
	 * 获取屏幕过滤设定列表
	 * @param context
	 * @return
	 */
	public static HashMap getScreenFilterSettings(Context context){
		// Maps each package to a nested map of three strings: filter_level, enable_force_flag and
		// enable_block_screen_off. saveLockFile joins them with '|', and
		// filterScreenFilterSettings passes them through unchanged.
		Cursor c = null;
		ScreenFilterDatabase screenFilterDatabase = null;
		final HashMap map = new HashMap();
		try {
			screenFilterDatabase = new ScreenFilterDatabase(context);
			screenFilterDatabase.open();
			c = screenFilterDatabase.fetchAll();

			for(int i=0;i<c.getCount();i++){
				c.moveToPosition(i);
				String packageName = c.getString(c.getColumnIndex("package_name"));

				final HashMap settings = new HashMap();
				settings.put("filter_level", c.getString(c.getColumnIndex("filter_level")));
				settings.put("enable_force_flag", c.getString(c.getColumnIndex("enable_force_flag")));
				settings.put("enable_block_screen_off", c.getString(c.getColumnIndex("enable_block_screen_off")));

				// If the table holds the same package twice, the later row replaces the earlier
				// one's settings.
				map.put(packageName, settings);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.msg_err_1), Toast.LENGTH_SHORT).show();
		} finally {
			try {
				c.close();
				screenFilterDatabase.close();
			} catch (Exception e) {
			}
		}

		return map;
	}

	/**
	 * 获取筛选提示列表
	 * @param context
	 * @return
	 */
	public static HashMap filterScreenFilterSettings(Context context, ArrayList<AppEntry> installedList){
		// Keeps only installed entries that have screen filter settings. Each result value is the
		// same nested settings map that getScreenFilterSettings returned.
		HashMap packages = new HashMap();

		final HashMap map = getScreenFilterSettings(context);

		for(AppEntry entry: installedList){
			String packageName = entry.packageName;
			if(map.containsKey(packageName)){
				HashMap settings = (HashMap)map.get(packageName);
				packages.put(packageName, settings);
			}
		}

		return packages;
	}

	/**
	 * 获得系统应用
	 * @param context
	 * @return
	 */
    public static List<ApplicationInfo> getSystemApplications(Context context) {
    	// Lists system or updated system apps that have a launcher activity, leaving out home
    	// apps. The named control panel package is included even without a launcher entry.
    	List<ApplicationInfo> result = new ArrayList<ApplicationInfo>();

        PackageManager manager = context.getPackageManager();
        List<ApplicationInfo> apps = manager.getInstalledApplications(PackageManager.GET_META_DATA);
        List<String> launcherPackageList = getLauncherPackages(context);
        List<String> homePackageList = getHomeLauncherPackages(context);

        for (ApplicationInfo info : apps) {
        	// An updated system app carries FLAG_UPDATED_SYSTEM_APP and may lack FLAG_SYSTEM, so
        	// both flags are tested.
        	if((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
        			(info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0){
            	if(homePackageList != null && homePackageList.contains(info.packageName)){
                	continue;
            	}

            	if(launcherPackageList.contains(info.packageName) ||
            			"com.sec.android.app.controlpanel".equals(info.packageName)){
                	result.add(info);
            	}
        	}     
        }

    	return result;
    }
    
    /**
     * 获取筛选提示列表
     * @param context
     * @return
     */
    public static List<ApplicationInfo> getFilteredApplications(Context context, int viewType){
    	// viewType picks the list shown: 0 means every app, 6 only system apps and 7 only user
    	// apps. Values 1 to 5 keep only apps found in the lock, screen filter, rotation lock, fake
    	// popup or finger popup table.
    	List<ApplicationInfo> result = new ArrayList<ApplicationInfo>();
    	List<ApplicationInfo> candidates = new ArrayList<ApplicationInfo>();

        PackageManager manager = context.getPackageManager();
        List<ApplicationInfo> apps = manager.getInstalledApplications(PackageManager.GET_META_DATA);
        
        List<String> launcherPackageList = getLauncherPackages(context);
        List<String> homePackageList = getHomeLauncherPackages(context);

        for (ApplicationInfo info : apps) {
        	if(launcherPackageList.contains(info.packageName) ||
        			"com.sec.android.app.controlpanel".equals(info.packageName)){
            	if(homePackageList == null || !homePackageList.contains(info.packageName)){
            		// This app never appears in any list, so it can't be selected for locking.
            		if(info.packageName.equals(context.getPackageName())){
            			continue;
            		}
            		
            		if(viewType == 6){
                		if((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
                				(info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                    		candidates.add(info);
                		}
            		} else if(viewType == 7){
                		if((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 &&
                				(info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0){
                    		candidates.add(info);
                		}            			
            		} else {
                		candidates.add(info);
            		}	
            	}
        	}
        }
        
        // For example, with viewType 1, launcher apps A and B, and only A locked, the candidates
        // are A and B and the result is A alone.
        if(viewType == 0 || viewType == 6 || viewType == 7){
        	result = candidates;
        } else {
    		HashMap filterPackages = new HashMap();

    		if(viewType==1){
        		filterPackages = getLockedPackages(context);
        	} else if(viewType==2){
        		filterPackages = getScreenFilterSettings(context);
        	} else if(viewType==3){
        		filterPackages = getRotationLockPackages(context);
        	} else if(viewType==4){
				filterPackages = getFakePopupPackages(context);
			} else if(viewType==5){
        		filterPackages = getFingerPopupPackages(context);
        	}

            // A viewType outside 0 to 7, such as 8, leaves filterPackages empty, so the result is
            // empty.
            if(filterPackages != null){
                for(ApplicationInfo info : candidates){
                	if(filterPackages.containsKey(info.packageName)){
                		result.add(info);
                	}
                }
            }
        }

    	return result;
    }

	/**
	 * 获取所有HOME应用
	 * @param context
	 * @return
	 */
    public static List<String> getHomeLauncherPackages(Context context) {
        List<String> packageList = new ArrayList<String>();
        
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Both HOME and DEFAULT categories together with MATCH_DEFAULT_ONLY return every activity
        // that can serve as the default home screen.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for(ResolveInfo resolveInfo : list){
        	String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
        	// This app is left out, so its own home component is never counted as a third-party
        	// home app.
        	if(pkgName.equals(context.getPackageName())){
        		continue;
        	}

        	// The settings package is left out, so it is not excluded from the app lists as a home
        	// app.
        	if("com.android.settings".equals(pkgName)){
        		continue;
        	}    	
        	
        	packageList.add(pkgName);
        }
    	
        return packageList;
    }

	/**
	 * 取得拨号应用的Activity列表
	 * @param context
	 * @return
	 */
    public static String[] getDialerActivityNames(Context context) {
    	PackageManager pm = context.getPackageManager();
    	Intent intent = new Intent(Intent.ACTION_DIAL);
    	int index = 0;
    	List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
    	// Returns activity class names, not package names, in resolver order. The array has
    	// exactly one slot per handler.
    	String[] names = new String[list.size()];
    	Iterator<ResolveInfo> iterator = list.iterator();
    	while(iterator.hasNext()){
    		names[index] = iterator.next().activityInfo.name;
    		index++;
    	}
    	
    	return names;
    }
    
	/**
	 * 取得前台应用包名
	 * @param context
	 * @return
	 */
    public static String getTopPackageName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        
        // Before API 21 the answer comes from the top activity of the newest running task.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager.getRunningTasks(1).get(0);
      		return foregroundTaskInfo.topActivity.getPackageName();
        }
        
        // From API 21 on, the result is the process name of the first running process entry. A
        // process name equals a package name only for the package's default process.
        return activityManager.getRunningAppProcesses().get(0).processName;
    }

	/**
	 * 取得版本号
	 * @param context
	 * @return
	 */
	public static int getVersionCodeInt(Context context){
	    try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    
	    // -1 means this app's own package could not be found; a real version code is never -1
	    // here.
	    return -1;
	}

	/**
	 * 取得当前版本号
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context){
	    try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    
	    // "" means the package lookup failed; getVersionCode below gives "" for the same case.
	    return "";
	}

	/**
	 * 取得版本号
	 * @param context
	 * @return
	 */
	public static String getVersionCode(Context context){
		String versionCode = "";
		
	    try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        // The version code is returned as text because it is put directly into the request
	        // URLs used by fetchServerConfig and fetchUpdateInfo.
	        versionCode = packageInfo.versionCode + "";
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    
		return versionCode;
	}

	/**
	 * 日本/Mcc440
	 * @param context
	 */
	public static boolean isJapanOrMcc440(Context context){
		// Returns true for mcc 440 or 441. When no such network code is present, a configuration
		// locale with country "JP" also returns true.
		if(context.getResources().getConfiguration().mcc == 440 
				|| context.getResources().getConfiguration().mcc == 441){
			return true;
		} else if(context.getResources().getConfiguration().locale.getCountry().equals("JP")){
			return true;
		}
		
		return false;
	}

	/**
	 * DIP to PX
	 */
	public static int dpToPx(Context context, int dps){
		// The cast truncates toward zero. For example, a density of 1.5 and 3 dp give 4.5, which
		// becomes 4 pixels.
		return (int)(dps * context.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * DP to PX
	 * @param context
	 * @param dps
	 * @return
	 */
    public static int pixelsFromDp(Context context, int dps){
    	// Multiplies by getDensity divided by 160; if that returns 320, 100 gives 100 * 2 = 200.
    	return (int)(dps * (ScreenSizeUtils.getDensity(context) / 160.0F));
    }
    
    /**
     * 是否横屏
     * @param context
     * @return
     */
    public static boolean isLandscape(Context context){
    	// Compares the current display size. A square screen gives false.
    	return context.getResources().getDisplayMetrics().widthPixels > context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 设定View及其子View是否可点击
     * @param view
     * @param clickable
     */
    public static void setClickableRecursive(View view, boolean clickable){
    	// A null view is ignored, which also ends the recursion at missing children.
    	if(view != null){
    		view.setClickable(clickable);
    		view.setLongClickable(clickable);
    		if(view instanceof ViewGroup){
    			ViewGroup group = (ViewGroup) view;
    			for(int i = 0; i < group.getChildCount(); i++){
    				// The test is on the group itself, not on the child. When the group is
    				// adview_layout, its own flags are still set but none of its children are
    				// visited.
    				if(view.getId() != R.id.adview_layout){
    					setClickableRecursive(group.getChildAt(i), clickable);
    				}
    			}
    		}
    	}
    }
    
    // ******************************************************************************
    // 短时间显示toast
    // ******************************************************************************
    public static void showShortToastResource(final Context context, final int resId, final boolean centered){
    	// Toast.makeText throws on a thread that has no Looper. The catch then builds the toast
    	// again on a new thread that prepares its own Looper and runs it.
    	try {
            Toast toast = Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_SHORT);
            if(centered){
            	toast.setGravity(Gravity.CENTER, 0, 0);
            }

            toast.show();
		} catch (Exception e) {			
			Thread thread = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					
		            Toast toast = Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_SHORT);
		            if(centered){
		            	toast.setGravity(Gravity.CENTER, 0, 0);
		            }

		            toast.show(); 
					
					Looper.loop(); 
				}
			};

			thread.start();
		}
    }
    
    /**
     * Has the same thread fallback as showShortToastResource, but takes literal text instead of a
     * resource id.
     */
    public static void showShortToastText(final Context context, final String text, final boolean centered) {
		try {			
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            if(centered){
            	toast.setGravity(Gravity.CENTER, 0, 0);
            }

            toast.show();
		} catch (Exception e) {			
			Thread thread = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
		            Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		            if(centered){
		            	toast.setGravity(Gravity.CENTER, 0, 0);
		            }

		            toast.show();

					Looper.loop(); 
				}
			};

			thread.start();
		}
	}
	
	// ******************************************************************************
	// 长时间显示toast
	// ******************************************************************************
	public static void showLongToastResource(final Context context, final int resId, final boolean centered){
		try {
	    	Toast toast = Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_LONG);
	    	if(centered){
	    		toast.setGravity(Gravity.CENTER, 0, 0);
	    	}

	    	toast.show();
		} catch (Exception e) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					
			    	Toast toast = Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_LONG);
			    	if(centered){
			    		toast.setGravity(Gravity.CENTER, 0, 0);
			    	}

			    	toast.show();
					
					Looper.loop(); 
				}
			};

			thread.start();
		}
	}
	
	/**
	 * Long-duration version of showShortToastText; the centered flag puts the toast in the middle
	 * of the screen in both paths.
	 */
	public static void showLongToastText(final Context context, final String text, final boolean centered){
		try {			
			Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
			if(centered){
				toast.setGravity(Gravity.CENTER, 0, 0);
			}

			toast.show();
		} catch (Exception e) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					Looper.prepare();

					Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
					if(centered){
						toast.setGravity(Gravity.CENTER, 0, 0);
					}

					toast.show();
					Looper.loop();
				}
			};

			thread.start();
		}
	}
    
    // ******************************************************************************
    // 记录转储
    // ******************************************************************************
	public static void saveLockRecord(Context context, String packageName, String pkgLabel, boolean showToast){
        // Opens the database, inserts one row and closes it again on every call, which is the
        // pattern loadLockFile repeats for each line.
        try {
        	LockDatabase lockDatabase = null;
            try {
				lockDatabase = new LockDatabase(context);
	            lockDatabase.open();            
	            lockDatabase.insert(packageName, pkgLabel);
                // showToast only controls the success message. A failure always shows msg_err_1,
                // so a restore with showToast false can still show error toasts.
                if(showToast){
                    Toast toast = Toast.makeText(context, pkgLabel + " " + context.getResources().getString(R.string.msg_insert), Toast.LENGTH_SHORT);
                    toast.show();
                }
			} catch (Exception e) {
                Toast.makeText(context, context.getResources().getString(R.string.msg_err_1), Toast.LENGTH_SHORT).show();
			} finally {
				try {
		            // If the constructor threw, lockDatabase is null here. The resulting exception
		            // is swallowed, so nothing escapes this method.
		            lockDatabase.close();
				} catch (Exception e2) {
				}
			}
		} finally {
		}
	}
    
    public static void deleteLockRecord(Context context, String packageName, String pkgLabel, boolean silent){
        try {
        	LockDatabase lockDatabase = null;
            try {
				lockDatabase = new LockDatabase(context);
	            lockDatabase.open();            
	            lockDatabase.delete(packageName);
                // silent suppresses both the success toast and the error toast, unlike
                // saveLockRecord, which always reports errors.
                if(!silent){
                    Toast toast = Toast.makeText(context, pkgLabel + " " + context.getResources().getString(R.string.msg_delete), Toast.LENGTH_SHORT);            
                    toast.show();
                }
			} catch (Exception e) {
	            if(!silent){
	                Toast.makeText(context, context.getResources().getString(R.string.msg_err_1), Toast.LENGTH_SHORT).show();
	            }
			} finally {
				try {
		            lockDatabase.close();
				} catch (Exception e2) {
				}
			}
		} finally {
		}
    }

	/**
	 * 记录旋转锁
	 * @param context
	 * @param packageName
	 */
	public static void saveRotationLockRecord(Context context, String packageName){
		try {
			RotationLockDatabase lockDatabase = null;
			try {
				lockDatabase = new RotationLockDatabase(context);
				lockDatabase.open();
				// On success close runs twice, once here and once in finally; anything the second
				// call throws is only printed.
				lockDatabase.insert(packageName);
				lockDatabase.close();
			} catch (Exception e) {
				Toast.makeText(context, context.getResources().getString(R.string.msg_err_1), Toast.LENGTH_SHORT).show();
			} finally {
				try {
					lockDatabase.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		} finally {
		}
	}

	/**
	 * 记录假弹窗记录
	 * @param context
	 * @param packageName
	 */
	public static void saveFakePopupRecord(Context context, String packageName) {
		try {
			FakePopupDatabase fakePopupDatabase = null;
			try {
				// Has the same open, insert, close and repeated close steps as
				// saveRotationLockRecord, applied to the fake popup table.
				fakePopupDatabase = new FakePopupDatabase(context);
				fakePopupDatabase.open();
				fakePopupDatabase.insert(packageName);
				fakePopupDatabase.close();
			} catch (Exception e) {
				Toast.makeText(context, context.getResources().getString(R.string.msg_err_1), Toast.LENGTH_SHORT).show();
			} finally {
				try {
					fakePopupDatabase.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		} finally {
		}
	}

	/**
	 * 指纹输入弹层记录
	 * @param context
	 * @param packageName
	 */
	public static void saveFingerPopupRecord(Context context, String packageName) {
		try {
			FingerPopupDatabase fingerPopupDatabase = null;
			try {
				// Has the same open, insert, close and repeated close steps as
				// saveRotationLockRecord, applied to the finger popup table.
				fingerPopupDatabase = new FingerPopupDatabase(context);
				fingerPopupDatabase.open();
				fingerPopupDatabase.insert(packageName);
				fingerPopupDatabase.close();
			} catch (Exception e) {
				Toast.makeText(context, context.getResources().getString(R.string.msg_err_1), Toast.LENGTH_SHORT).show();
			} finally {
				try {
					fingerPopupDatabase.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		} finally {
		}
	}

	/**
	 * 删除旋转锁记录
	 * @param context
	 * @param packageName
	 */
	public static void deleteRotationLockRecord(Context context, String packageName) {
		// Unlike the save helpers, this calls delete without calling open first or close
		// afterwards.
		RotationLockDatabase lockDatabase = new RotationLockDatabase(context);
		lockDatabase.delete(packageName);
	}

	/**
	 * 删除假弹窗记录
	 * @param context
	 * @param packageName
	 */
	public static void deleteFakePopupRecord(Context context, String packageName) {
		// Calls delete directly on a new FakePopupDatabase, with no open or close around it.
		FakePopupDatabase fakePopupDatabase =  new FakePopupDatabase(context);
		fakePopupDatabase.delete(packageName);
	}

	/**
	 * 删除指纹输入弹层记录
	 * @param context
	 * @param packageName
	 */
	public static void deleteFingerPopupRecord(Context context, String packageName) {
		// Calls delete directly on a new FingerPopupDatabase, with no open or close around it.
		FingerPopupDatabase fingerPopupDatabase =  new FingerPopupDatabase(context);
		fingerPopupDatabase.delete(packageName);
	}

	/**
	 * 跳转应用市场
	 * @param context
	 */
	public static void openAppMarketPage(Context context){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.meltevel.applock"));
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may be a service or receiver rather
        // than an Activity. Starting an activity from such a context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}

	/**
	 * 跳转画廊市场
	 * @param context
	 */
	public static void openGalleryLockMarketPage(Context context){
        // Opens the store page of a fixed package id, with the same new-task flag as
        // openAppMarketPage.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.meltevel.gallerylocklite"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}

	/**
	 * 跳转应用市场，显示相同版本的包名
	 * @param context
	 */
	public static void openOwnMarketPage(Context context){
		String packageName = "";
        try {  
            // The package name read here equals context.getPackageName(). It stays "" only if the
            // lookup fails, which leaves the market URI with an empty id.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);  
            packageName = packageInfo.packageName;  
        } catch (PackageManager.NameNotFoundException e) {  
        	e.printStackTrace();
        }
		
        // The market scheme opens only when an app is installed to handle it; otherwise
        // startActivity throws ActivityNotFoundException, which this method does not catch.
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);  
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}
	
	/**
	 * 跳转应用市场，显示相同包名应用
	 * @param context
	 */
	public static void openMarketPageByPackage(Context context){
        // Uses the http form of the store link, so a browser can open it when no store app is
        // present.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + context.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}
	
	/**
	 * 请求设备管理权限
	 */
	public static void requestDeviceAdmin(Activity activity, Class clazz, String description){
		ComponentName deviceAdmin = new ComponentName(activity, clazz);
        
        final Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);  
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);  
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, description);
        // Request code 1 identifies the answer in the calling activity's onActivityResult.
        activity.startActivityForResult(intent, 1);
    }

	/**
	 * 删除设备管理权限
	 * @param activity
	 * @param clazz
	 */
	public static void removeDeviceAdmin(Activity activity, Class clazz){
        ComponentName deviceAdmin = new ComponentName(activity, clazz);
        DevicePolicyManager manager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // clazz must be the same receiver class that was passed to requestDeviceAdmin, because the
        // admin is identified by this component name.
        manager.removeActiveAdmin(deviceAdmin);
    }

	/**
	 * 是否开启摄像头（后置）
	 * @param context
	 * @return
	 */
	public static boolean hasCamera(Context context){
	    // FEATURE_CAMERA stands for a camera facing away from the screen; devices with only a
	    // front camera report false here.
	    if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	        return true;
	    } else {
	        return false;
	    }
	}
	
	/**
	 * 是否开启摄像头（前置）
	 * @param context
	 * @return
	 */
	public static boolean hasFrontCamera(Context context){
	    // Checks only for a camera facing the user, and says nothing about a back camera.
	    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)){
	        return true;
	    } else {
	        return false;
	    }
	}

	/**
	 * 是否生成了手势
	 * @param context
	 * @return
	 */
	public static boolean hasGestureLibrary(Context context){
    	// load() returns false when the gesture file is missing or unreadable, and this method
    	// then returns false.
    	GestureLibrary library = GestureLibraries.fromFile(new File(AppConstants.gestureFile));
    	
    	if(!library.load()){
    		return false;
    	}
    	
    	boolean result = false;
    	try {
        	// Only gestures stored under the name "main_gesture" count. An unknown name gives
        	// null, and the exception from size() is swallowed, so the result stays false.
        	result = library.getGestures("main_gesture").size()>0;
		} catch (Exception e) {
		}

    	return result;
    }
    
    /**
     * 是否为韩国
     * @return
     */
	public static boolean isKoreanMcc(final Context context){
		// Returns true for mcc 450, taken from getMcc, which falls back to the SIM when needed. A
		// "KR" locale country also returns true.
		if(getMcc(context) == 450){
			return true;
		} else if (context.getResources().getConfiguration().locale.getCountry().equals("KR")){
			return true;
		}
		
		return false;
    }
	
	public static int getMcc(Context context){
		int mcc = context.getResources().getConfiguration().mcc;
		
		// The configuration reports mcc 0 when it has no network code. In that case the first
		// three digits of the operator code are used; for example, "45005" gives 450.
		if(mcc == 0){
			final TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
			try {
				mcc = Integer.parseInt(telephonyManager.getSimOperator().substring(0, 3));
			} catch (Exception e1) {
				try {
					// If the SIM operator string is empty or too short, substring throws and the
					// network operator is tried instead. If both fail, 0 is returned.
					mcc = Integer.parseInt(telephonyManager.getNetworkOperator().substring(0, 3));
				} catch (Exception e2) {
				}
			}
		}
		
		return mcc;
	}

	/**
	 * 设定为启用状态
	 * @param context
	 */
    public static void enableAppLock(Context context) {
    	// Turns on the lock service but leaves the screen manager flag as it is.
    	enableServiceState(context, true, false);
    }
    
	/**
	 * 停止服务
	 * @param context
	 */
    public static void stopLockService(Context context) {
    	// Clears any recent unlock and sets the stop-alarm flag before stopping the service.
    	// Unlike disableLockService, it leaves the enabled flag unchanged.
    	clearLockState(context);
    	
    	AppLockPrefs prefs = new AppLockPrefs(context);
    	prefs.setStopAlarm(true);
    	
    	context.stopService(new Intent(context, AppLockService.class));
    	
    	try {
        	// The toast is wrapped because this may run on a thread without a Looper, where
        	// makeText throws.
        	Toast.makeText(context, context.getString(R.string.msg_service_stop), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}

    }

	/**
	 * 设定为禁用状态
	 * @param context
	 */
    public static void disableLockService(Context context) {
    	// Does not stop the service itself. It clears the enabled flag, sends notification message
    	// type 2 and sends the on/off broadcast so receivers read the new state.
    	clearLockState(context);

        AppLockPrefs prefs = new AppLockPrefs(context);

	    if(prefs.isEnabled()){
	        prefs.setEnabled(false);
	    }
	    
	    sendNotificationMessage(context, 2);
	    
	    sendOnOffUpdateBroadcast(context);
    }
    
    /**
     * 停止服务
     * @param context
     */
     public static void stopServiceOnly(Context context) {
         // Only sets the stop-alarm flag and stops the service. It does not reset unlock state,
         // change the enabled flag or show a toast.
         AppLockPrefs prefs = new AppLockPrefs(context);
         prefs.setStopAlarm(true);
         context.stopService(new Intent(context, AppLockService.class));
     }
    
	/**
	 * 启动服务并设定状态
	 * @param context
	 */
    public static void enableServiceState(Context context, boolean enableService, boolean enableScreenManager) {
    	// The order matters: unlock state is cleared and the flags are written before the service
    	// starts and before the broadcast, so both read the new values.
    	clearLockState(context);
    	
        AppLockPrefs prefs = new AppLockPrefs(context);
        prefs.setStopAlarm(false);
        
        // The flags are only ever set to true here. Passing false leaves an earlier true value in
        // place.
        if(enableService){
            prefs.setEnabled(true);
        }
        
        if(enableScreenManager){
            prefs.setEnableScreenManager(true);
        }
    	// From API 26 on, a service started this way must call startForeground soon after;
    	// startForegroundNotification and startDisabledForeground below are the helpers that make
    	// that call.
    	ContextCompat.startForegroundService(context, new Intent(context, AppLockService.class));

        sendOnOffUpdateBroadcast(context);

    }
    
	/**
	 * 停止服务并通知用户
	 * @param context
	 */
    public static void disableLockStateAndNotify(Context context) {
        // Same as disableLockService except that unlock state is kept and message type 6 is sent
        // instead of 2.
        AppLockPrefs prefs = new AppLockPrefs(context);
	    if(prefs.isEnabled()){
	        prefs.setEnabled(false);
	    }
	    
	    sendNotificationMessage(context, 6);
	    
	    sendOnOffUpdateBroadcast(context);
    }
    
    /**
     * 通知广播
     * @param context
     * @param msgType
     */
    public static void sendNotificationMessage(Context context, int msgType){
    	try {
    		// The action is an app-defined string with no target package. What each msgType means
    		// is decided by the receivers; this file sends types 1, 2 and 6.
    		Intent intent = new Intent("com.meltevel.applocklite.update.notification");
    		intent.putExtra("msgType", msgType);
    		context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * 发送类型为1的通知广播
     * @param context
     */
    public static void refreshNotification(Context context){
    	sendNotificationMessage(context, 1);
    }

    /**
     * 通知按钮状态改变的广播
     * @param context
     */
    public static void sendOnOffUpdateBroadcast(Context context){
    	try {
    		// isChangeServiceState is always false from this helper. The widget and tile helpers
    		// further down reuse this broadcast.
    		Intent intent = new Intent("com.meltevel.applocklite.onoff.UPDATE");
    		intent.putExtra("isChangeServiceState", false);
    		context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 通知按钮状态改变的广播
     * @param context
     */
    public static void sendOnOffSettingBroadcast(Context context){
    	// Unlike the other senders, it has no try/catch, so a failing sendBroadcast reaches the
    	// caller.
    	final Intent intent = new Intent("com.meltevel.applocklite.onoff.UPDATE.Setting");
    	intent.putExtra("isChangeServiceState", false);
    	context.sendBroadcast(intent);
    }
   
	/**
	 * LOLLIPOP系统取得前台运行应用列表
	 * @return
	 */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static String getForegroundPackageFromUsage(Context context) {
        String topPackageName = "";
    	
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	// Events are returned only when usage access is granted; see hasUsageStatsPermission.
        	UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // We get usage stats for the last 8 seconds
            UsageEvents usageEvents = usageStatsManager.queryEvents(time - 8000, time);
            // Sort the events in chronological
            SortedMap<Long, UsageEvents.Event> eventsByTime = new TreeMap<Long, UsageEvents.Event>();
            
            if(usageEvents != null){
                // Filter the events of type MOVE_TO_FOREGROUND and adding them to the sorted map
            	UsageEvents.Event currentEvent;
                while (usageEvents.hasNextEvent()) {
                    currentEvent = new UsageEvents.Event();
                    usageEvents.getNextEvent(currentEvent);
                    // Only MOVE_TO_FOREGROUND events are kept, keyed by time. For example, A at
                    // 100 ms and B at 200 ms give B; two events with the same millisecond keep the
                    // later one read.
                    if(currentEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND){
                        eventsByTime.put(currentEvent.getTimeStamp(), currentEvent);
                    }
                }
                
                // When no app came to the foreground in the last 8 seconds, the result is "".
                // Callers therefore see "" whenever the front app has not changed for longer than
                // that.
                if (!eventsByTime.isEmpty()) {
                	topPackageName = eventsByTime.get(eventsByTime.lastKey()).getPackageName();
                }
            }
        }
        
        return topPackageName;
	}

	/**
	 * 是否在键盘锁状态
	 * @param context
	 * @return
	 */
	public static boolean isInKeyguardMode(final Context context){
        final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Returns true while the keyguard restricts input; it reports the lock screen state, not
        // whether the device is secured.
        if(keyguardManager.inKeyguardRestrictedInputMode()){
        	return true;
        }

        return false;
	}
	
	/**
	 * 判断网络是否可用
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context){
        try {
        	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        	if(cm != null){
        		// Only Wi-Fi and mobile data are checked; other transports are never looked at.
        		// Any exception gives false.
        		return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() || cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
		return false;
	}

	/**
	 * Check phone call is requested or not
	 * @param context
	 * @return check status
	 */
	public static boolean isPhoneBusy(final Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
	    int callState = telephonyManager.getCallState();
	    // OFFHOOK (a call in progress) and RINGING count as busy; IDLE returns false.
	    if(callState == TelephonyManager.CALL_STATE_OFFHOOK || 
	    		callState == TelephonyManager.CALL_STATE_RINGING) {  
	        return true;
	    }

	    return false;
	}

	/**
	 * 执行忽略动作
	 * @param context
	 */
	public static void disconnectWifiAction(Context context, String ssid){
    	// Turns locking back on, then tells the service, through action 32, which access point was
    	// left.
    	AppLockPrefs prefs = new AppLockPrefs(context);
    	prefs.setStopAlarm(false);
        prefs.setEnabled(true);
      
        Intent startIntent = new Intent(context, AppLockService.class);
        startIntent.putExtra("action", 32);
        // A null ssid leaves the extra out, so the service gets action 32 without any network
        // name.
        if(ssid != null){
        	startIntent.putExtra("disconn_ap", ssid);
        }
        context.startService(startIntent);

        sendOnOffUpdateBroadcast(context);
     }

	/**
	 * 发送屏幕过滤广播
	 * @param context
	 */
	public static void sendToastBroadcast(Context context, String packageName, int filterLevel, boolean keepScreenOn, boolean rotationLock){
		Intent intent;
		
		intent = new Intent("com.meltevel.applocklite.toast");
		// setPackage limits delivery to this app's own receivers. The extras use the same keys as
		// startToastActivity.
		intent.setPackage(context.getPackageName());
		intent.putExtra("currentPkgName", packageName);
		intent.putExtra("filterLevel", filterLevel);
		intent.putExtra("keep_screen_on", keepScreenOn);
		intent.putExtra("rotation_lock", rotationLock);
		context.sendBroadcast(intent);

		// After the broadcast, the service is sent action 12.
		intent = new Intent(context, AppLockService.class);
	    intent.putExtra("action", 12);
	    context.startService(intent);
	}

	/**
	 * Send wifi connected broadcast
	 * @param context
	 */
	public static void sendWifiConnectedBroadcast(Context context, String ssid){
		try {
			Intent intent = new Intent("com.meltevel.applocklite.wifi.conn");
			intent.putExtra("ssid", ssid);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	  }

	/**
	 * Send wifi disconnected broadcast
	 * @param context
	 */
	public static void sendWifiDisconnectedBroadcast(Context context){
		try {
			Intent intent = new Intent("com.meltevel.applocklite.wifi.disconn");
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void enableHomeLauncher(Context context) {
		ComponentName component = new ComponentName(context.getPackageName(), HomeLauncherActivity.class.getName());
		PackageManager pm = context.getPackageManager();
		// DONT_KILL_APP keeps the app's process running while the component's enabled state
		// changes.
		pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	public static void disableHomeLauncher(Context context) {
		ComponentName component = new ComponentName(context.getPackageName(), HomeLauncherActivity.class.getName());
		PackageManager pm = context.getPackageManager(); 
		pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	public static void startToastActivity(Context context, String packageName,  int filterLevel, boolean keepScreenOn, boolean rotationLock){
		Intent intent = new Intent(context, ToastActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// NO_HISTORY removes the activity from the back stack as soon as the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("currentPkgName", packageName);
		intent.putExtra("filterLevel", filterLevel);
		intent.putExtra("keep_screen_on", keepScreenOn);
		intent.putExtra("rotation_lock", rotationLock);
		context.startActivity(intent);
	}
	
	/**
	 * Hide popup view
	 * @param context
	 */
	public static void removeToastView(Context context){
		// Returns early when no filter view is attached, so repeated calls are harmless.
		if(ToastActivity.toastView==null){
			return;
		}
		
        WindowManager windowManager;
        
        try {
        	// Tries the static WindowManagerImpl.getDefault through reflection first. Where that
        	// method doesn't exist, it falls back to the application context's window service, and
        	// if that also fails it returns without removing anything.
        	windowManager = (WindowManager) Class.forName("android.view.WindowManagerImpl").getMethod("getDefault").invoke(null);
    	} catch(Exception e) {
    		try {
    			windowManager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    		} catch (Exception e2) {
    			e2.printStackTrace();
    			return;
    		}
        } 
    	
        try {
            windowManager.removeView(ToastActivity.toastView);
            
            // The field is cleared, and the service is sent action 13, only after removeView
            // succeeds. If removal throws, toastView stays set and the service is not told.
            ToastActivity.toastView = null;
            
    		Intent intent = new Intent(context, AppLockService.class);
    	    intent.putExtra("action", 13);
    	    context.startService(intent);
        } catch (Exception e){
        	e.printStackTrace();
        }
	}

	/**
	 * 清除解锁状态
	 * @param context
	 */
    public static void clearLockState(Context context){
        // Enable, stop, disable and time-based locking all call this first, so every state change
        // starts with no app counted as recently unlocked.
        AppLockPrefs prefs = new AppLockPrefs(context);
        prefs.setLastUnlockTime(0l);
        prefs.setLastUnlockPkg("");
    }
    
	/**
	 * 密码错误时拍照
	 * @param context
	 */
	public static void captureFrontBackPhotos(final Context context, final String pkgName, final String actionType, final String failedCount){
		final AppLockPrefs prefs = new AppLockPrefs(context);
		// Any of three conditions stops the capture: the camera option is off, there is no back
		// camera, or the .nomedia marker could not be written.
		if(!prefs.isUseCamera()){
			return;
		}
		
		if(!hasCamera(context)){
			return;
		}
		
		if(!createNoMediaFile()){
			return;
		}

		// The capture runs on its own thread with its own Looper, so camera callbacks are
		// delivered there and not on the caller's thread.
		Thread thread = new Thread(new Runnable() { 
		     public void run() { 
		          Looper.prepare();
		                    	
		          	// ActivityState.cameraReady is shared static state; when it is false no
		          	// capture starts and the Looper is quit at once.
		          	if(ActivityState.cameraReady){
		          		final long timestamp = System.currentTimeMillis();
		          		// For package "com.example.app", action type "2" and failed count "3", the
		          		// front file name becomes "<millis>_com.example.app_2_front_3"; the back
		          		// name uses "_back_".
		          		final String frontFilename = timestamp + "_" + pkgName + "_" + actionType + "_front_" + failedCount;
		          		final String backFilename = timestamp + "_" + pkgName + "_" + actionType + "_back_" + failedCount;
		          	
		          		ActivityState state = new ActivityState(context, frontFilename, backFilename);
		          		state.setCallback(new ActivityState.CameraCallback() {
		          			@Override
		          			public void onCaptured() {
		          				ActivityState.cameraReady = true;
		          				Looper.myLooper().quit();
		          			}
		          		});
		          		state.start();
		          	} else {
		          		Looper.myLooper().quit();
		          	}

		            // loop() runs the camera callbacks and returns once the capture is done, or at
		            // once when none was started.
		            Looper.loop();
		       }
		  });
		  thread.start();
	}

	/**
	 * 是否安装了Gallery Lock
	 * @param context
	 * @return
	 */
	public static boolean isGalleryLockInstalled(Context context){ 
		// Returns true when either of the two package names is installed; it is false only when
		// both lookups throw NameNotFoundException.
		boolean isInstalled = true;
		try {
			context.getPackageManager().getPackageInfo("com.meltevel.gallerylocklite", 0);
		} catch (PackageManager.NameNotFoundException e) {
			try {
				context.getPackageManager().getPackageInfo("com.meltevel.gallerylock", 0);
			} catch (PackageManager.NameNotFoundException e1) {
				isInstalled = false;
			}
		}
		
		return isInstalled;
	}

    public static void applyLocale(Context context){
    	AppLockPrefs prefs = new AppLockPrefs(context);
        Configuration configuration = context.getResources().getConfiguration();
        // The stored value is used as the language argument of the Locale constructor, so no
        // separate country part is set.
        configuration.locale = new Locale(prefs.getOriginLocale());
        context.getResources().updateConfiguration(configuration, null);    	
    }
    
    public static void updateLocaleIfNeeded(Context context){
    	AppLockPrefs prefs = new AppLockPrefs(context);
    	// This only switches to English. Going back to the stored language is done by applyLocale.
    	if(prefs.isUseEnLocale()){
    		setEnglishLocale(context);
    	}
    }
    
    public static void setEnglishLocale(Context context){
        Configuration configuration = context.getResources().getConfiguration();
        configuration.locale = new Locale("en");
        context.getResources().updateConfiguration(configuration, null);
    }
    
    public static void returnToHome(Context context){
	    try {  
	    	final AppLockPrefs prefs = new AppLockPrefs(context);
	        Intent home = new Intent();  
	        // Targets the home package stored in preferences. On any failure, this app's
	        // HomeLauncherActivity is disabled first so the generic home intent in goHomeLauncher
	        // can't resolve to it.
	        home.setPackage(prefs.getHomePackage(context));
	        // Set information to return home screen.
	        home.addCategory(Intent.CATEGORY_DEFAULT);  
	        home.addCategory(Intent.CATEGORY_HOME);  
	        context.startActivity(home);  
	    } catch (Exception e) {  
	        e.printStackTrace(); 
	        disableHomeLauncher(context);
	        goHomeLauncher(context);
	    }  
    }
    
    public static void goHomeLauncher(Context context){
    	Intent intent = new Intent();  
		intent.setAction(Intent.ACTION_MAIN);  
		intent.addCategory(Intent.CATEGORY_HOME);  
		// NEW_TASK lets this start from a non-Activity context, and CLEAR_TOP brings an existing
		// home activity forward instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent); 
    }

    /**
     * 启动本应用的HOME画面
     * @param context
     */
    public static void startOwnHomeActivity(Context context){
    	try {
    		Intent intent = new Intent();
    		// Resolves only home-category activities inside this package. If none is enabled, the
    		// exception is printed and nothing starts.
    		intent.setPackage(context.getPackageName());
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.addCategory(Intent.CATEGORY_HOME);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * 打开主画面
	 * @param context
	 */
	public static void openMainActivity(Context context){
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 打开主画面弹层
	 * @param context
	 */
	public static void openStartMainPopup(Context context){
		Intent intent = new Intent(context, StartMainPopupActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 分享应用
	 * @param context
	 */
	public static void shareApp(Context context){
		String title = context.getResources().getString(R.string.dialog_share_with_friend_title);
		String message = context.getResources().getString(R.string.msg_share_download_msg);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		// createChooser shows the system share sheet with the given title; the message text is the
		// only thing shared.
		context.startActivity(Intent.createChooser(intent, title));
	}
	
	public static AppEntry loadAppInfo(Context context, String packageName) {
		// For an unknown package, the entry comes back with no fields set, not even the package
		// name.
		AppEntry entry = new AppEntry();
		
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
	        entry.setPackageName(packageName);
	        entry.setLabel(pm.getApplicationLabel(applicationInfo)+"");
	        entry.setIcon(pm.getApplicationIcon(applicationInfo));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
		return entry;
	}
    
    /**
     * 设锁界面回显图片
     * @param context
     * @param fromUri
     */
    public static void saveWallpaperImages(final Context context, Bitmap data, String fromUri, boolean isPick){
    	try {
			try {
	        	new AppLockPrefs(context);
	        	
	    		Bitmap bitmap = data;
				// When no bitmap is given, the file at fromUri is decoded and turned upright using
				// its EXIF orientation tag. If the EXIF data can't be read, the image keeps its
				// decoded rotation.
				if(bitmap == null){
					bitmap = BitmapFactory.decodeFile(fromUri, null);
					
					try {
						ExifInterface exif  = new ExifInterface(fromUri);
				        int exifOrientation    = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				        int rotationAngle    = ImageUtils.getRotationAngle(exifOrientation);
				        
				        bitmap = ImageUtils.rotate(bitmap, rotationAngle);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		    	
	            // w1 is scaled to width by height and w2 to the swapped size. For example, on a
	            // 1080 x 1920 screen, w1 targets 1080 x 1920 and w2 targets 1920 x 1080.
	            int screenWidth = ScreenUtils.getScreenWidth(context); 
	            int screenHeight = ScreenUtils.getScreenHeight(context); 

	        	// 创建缩放比例  
				Bitmap scaled = ImageUtils.scale(new Matrix(), bitmap, screenWidth, screenHeight, true);
				// openFileOutput writes into the app's files folder, the same place
				// getWallpaperBitmap reads "files/w1.jpg" and "files/w2.jpg" from.
				try (FileOutputStream out = context.openFileOutput("w1.jpg", Context.MODE_PRIVATE)) {
					scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
				}
				scaled.recycle();
				
				scaled = ImageUtils.scale(new Matrix(), bitmap, screenHeight, screenWidth, true);
				try (FileOutputStream out = context.openFileOutput("w2.jpg", Context.MODE_PRIVATE)) {
					scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
				}
				scaled.recycle();

				// Set password screen background
				BaseActivity.portraitBackground = null;
				BaseActivity.landscapeBackground = null;
				
				// The source bitmap is recycled only when isPick is true. getWallpaperBitmap
				// passes the system wallpaper bitmap with false, so that bitmap is left alone.
				if(isPick){
					if(bitmap != null){
						bitmap.recycle();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        } catch (Exception e) {
        	e.printStackTrace();
			// Errors other than file errors, such as a source image that could not be decoded,
			// show msg_set_wallpaper_err_1.
			Toast.makeText(context, context.getResources().getString(R.string.msg_set_wallpaper_err_1), Toast.LENGTH_SHORT).show();
		}
    }

	public static Bitmap getWallpaperBitmap(Context context, int orientation){
		AppLockPrefs prefs = new AppLockPrefs(context);
	      
    	String wallpaperFilename = context.getFilesDir().getParent() + "/files/wallpaper.jpg";
    	String portraitFilename = context.getFilesDir().getParent() + "/files/w1.jpg";
    	String landscapeFilename = context.getFilesDir().getParent() + "/files/w2.jpg";

    	final File wallpaperFile = new File(wallpaperFilename);
    	final File portraitFile = new File(portraitFilename);
    	final File landscapeFile = new File(landscapeFilename);
			
	    // When wallpaper choice 2 is set and the full image exists without either scaled copy, the
	    // full image is decoded and returned as is. A read error falls through to the steps below.
	    if (prefs.wallpaperChoiceValue() == 2
	    		&& wallpaperFile.exists()
				&& !portraitFile.exists()
				&& !landscapeFile.exists()){
	    	try (FileInputStream in = new FileInputStream(new File(wallpaperFilename))) {
	    		return BitmapFactory.decodeStream(in, null, null);
			} catch(IOException e){
			}
	    }
	    
		// If either scaled copy is missing, both are regenerated from the current system wallpaper
		// before reading.
		if(!portraitFile.exists() || !landscapeFile.exists()){
			AppUtils.saveWallpaperImages(context,
					((BitmapDrawable) context.getWallpaper()).getBitmap(), "", false);
		}

    	// Only ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE return an image; any other value, or
    	// a read error, gives null.
    	if(Configuration.ORIENTATION_PORTRAIT==orientation){
       		try (FileInputStream in = new FileInputStream(new File(portraitFilename))) {
				return BitmapFactory.decodeStream(in, null, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}else if(Configuration.ORIENTATION_LANDSCAPE==orientation){
       		try (FileInputStream in = new FileInputStream(new File(landscapeFilename))) {
				return BitmapFactory.decodeStream(in, null, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
	    
	    return null;
	}
	
    /**
     * 显示密码画面
     * @param context
     */
    public static void startPasswordScreen(Context context, String intentPkgName, String intentAction){
    	// All four short entry points pass an empty pwdType, so the stored type is used, and
    	// filterLevel -1, so there is no screen filter. This one and startPasswordScreenPlain
    	// start the screen at once.
    	launchPasswordActivity(context, "", intentPkgName, intentAction, -1, false, false, false, false, false, "");
    }

	public static void startPasswordScreenPlain(Context context, String intentPkgName, String intentAction){
		launchPasswordActivity(context, "", intentPkgName, intentAction, -1, false, false, false, false, false, "");
	}
    
    public static void startPasswordScreenForNotification(Context context, String intentPkgName, String intentAction){
    	// requiredDelay is true, so the screen opens about 300 ms later from a Timer thread.
    	launchPasswordActivity(context, "", intentPkgName, intentAction, -1, false, false, false, false, true, "");
    }

    public static void startPasswordScreenWithPhone(Context context, String intentPkgName, String intentAction, String phoneNumber){
    	// Same delayed start as startPasswordScreenForNotification, and it also carries the phone
    	// number in the phoneNumber extra.
    	launchPasswordActivity(context, "", intentPkgName, intentAction, -1, false, false, false, false, true, phoneNumber);
    }
    
    /**
     * 检测密码是否正确
     * @param context
     * @param action
     * @param enteredPassword
     * @param pwdType
     * @return
     */
    public static boolean checkLockPassword(Context context, String action, String enteredPassword, String pwdType){
        new AppLockPrefs(context);
        PasswordChecker checker = new PasswordChecker(context);
        
        // The extra AppLockPrefs built above is not used; the check itself is done entirely by
        // PasswordChecker.
        return checker.check(action, enteredPassword, pwdType);
    }

    /**
     * 开启密码画面(Activity)
     * @param context
     * @return
     */
    public static void launchPasswordActivity(final Context context, String pwdType, String intentPkgName, String intentAction,
    		int filterLevel, boolean keepScreenOn, boolean rotationLock, boolean fakePopup,  boolean fingerPopup, boolean requiredDelay, String phone){
	    final AppLockPrefs prefs = new AppLockPrefs(context);

	    final Intent intent;
	    final String currentPwdType;
	    
	    // An empty pwdType means "use the stored type"; any other value overrides it for this
	    // launch only.
	    if("".equals(pwdType)){
	    	currentPwdType = prefs.getPwdType();
	    } else {
	    	currentPwdType = pwdType;
	    }

	    Class clazz = null;
	    // "2" opens the pattern screen and "4" the gesture screen. "3" and any other value,
	    // including unknown ones, open PasswordActivity.
	    if("2".equals(currentPwdType)){
	    	clazz = PatternPasswordActivity.class;
	    } else if("4".equals(currentPwdType)){
	    	clazz = GesturePasswordActivity.class;
	    } else if("3".equals(currentPwdType)){
	    	clazz = PasswordActivity.class;
	    }  else {
	    	clazz = PasswordActivity.class;
	    }
	   
	    intent = new Intent(context, clazz);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    // CLEAR_TASK with NEW_TASK clears the task that will hold the activity before starting it,
	    // so an older password screen in that task does not stay below the new one.
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    intent.putExtra("package_name", intentPkgName);
	    intent.putExtra("action", intentAction);
	    
	    // pwd_type is added only when the caller chose a type, so the screen can tell an override
	    // apart from the stored default.
	    if(!"".equals(pwdType)){
		    intent.putExtra("pwd_type", pwdType);
	    }
	    
	    // A filterLevel of -1 means no screen filter. Any other value, for example 3, sets both
	    // screen_filter true and filterLevel 3.
	    if(filterLevel != -1){
		    intent.putExtra("screen_filter", true);
	    }
	    
	    if(filterLevel != -1){
		    intent.putExtra("filterLevel", filterLevel);
	    }

	    // Each boolean extra is added only when true, so a false value appears as a missing extra.
	    if(keepScreenOn){
	    	intent.putExtra("keep_screen_on", keepScreenOn);
	    }

	    if(rotationLock){
	    	intent.putExtra("rotation_lock", rotationLock);
	    }

	    if(fakePopup){
	    	intent.putExtra("fake_popup", fakePopup);
	    }

	    if(fingerPopup){
	    	intent.putExtra("finger_popup", fingerPopup);
	    }

	    // phoneNumber is always present; callers without a number pass "".
	    intent.putExtra("phoneNumber", phone);
	    
	    if(requiredDelay){
		    // The Timer fires once after 300 ms, starts the activity on its own thread and then
		    // cancels itself so its thread ends.
		    final Timer timer = new Timer();
		    timer.schedule(new TimerTask(){
			    @Override
			    public void run() {
			    	context.startActivity(intent);
			    	timer.cancel();
			    }
		    }, 300);
	    } else {
        	context.startActivity(intent);
	    }
    }

	/**
	 * 隐藏软键盘
	 * @param context
	 * @param editText
	 */
	public static void hideKeyboardDelayed(final Context context, final EditText editText){
        // new Handler() is bound to the calling thread's Looper, so this must be called from a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
				try {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }, 300);
	}

	public static void pingUrl(final Context context, final String url){
		// Does nothing when network checks are turned off or no Wi-Fi or mobile connection is up.
		if(!AppConstants.networkCheckEnabled){
			return;
		}
		
		if(!isNetworkConnected(context)){
			return;
		}
		
		try {
			// The GET runs on a new thread and the response is ignored; errors are only printed.
			Thread thread = new Thread(new Runnable(){
				public void run() {
					final HttpClient httpClient = new DefaultHttpClient();  

	                try {
						httpClient.execute(new HttpGet(url));
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void fetchServerConfig(final Context context, final boolean checkTimestamp){
	  final AppLockPrefs prefs = new AppLockPrefs(context);
	  final boolean isKorean = isKoreanMcc(context);

	  // A fetch needs three things: network checks enabled, either an expired popup timer or
	  // checkTimestamp true, and a connection.
	  if(AppConstants.networkCheckEnabled){
		  if(prefs.isPopupExpiredByTimer(context) || checkTimestamp){
		      if(isNetworkConnected(context)){
				Thread thread = new Thread(new Runnable(){
					public void run() {
						try {
							int mcc = AppUtils.getMcc(context);
							// The query carries the mobile country code from getMcc and this app's
							// version code.
							String urlString = AppConstants.mccUrl + "?mcc=" + mcc + "&version=" + AppUtils.getVersionCode(context);
							String reply = StringUtils.normalize(HttpUtils.getString(context, urlString));
										
							// The reply is checked by removing ':' and '=' and parsing what is
							// left as a number. For example, "24:26=5:5" leaves "242655" and
							// passes; text that fails to parse throws and falls into the catch.
							String strippedReply = reply.replaceAll(":", "").replaceAll("=", "");
					        Float.parseFloat(strippedReply);
					        // The whole reply is stored under the Korean or the English key,
					        // depending on isKoreanMcc computed before the thread started.
					        if(isKorean){
								prefs.setAdType(reply);
					        } else {
								prefs.setAdTypeEng(reply);
					        }
							// The timestamp moves only after a valid reply, so a failed fetch is
							// retried on the next call.
							prefs.setAdTypeTimestampNow();
						} catch (final Exception e) {
							e.printStackTrace();
					        // On failure "24:26=5:5" is stored only if nothing is saved yet; an
					        // earlier good value is kept.
					        if(isKorean){
					        	if("".equals(prefs.getAdType())){
									prefs.setAdType("24:26=5:5");
					        	}
					        } else {
					        	if("".equals(prefs.getAdTypeEng())){
									prefs.setAdTypeEng("24:26=5:5");
					        	}
					        }
						}
					}
				});

				thread.start();
		      }
		  }
	  }
	}
	
	public static void fetchUpdateInfo(final Context context, final ResultCallback callback, boolean checkTimestamp){
	  final AppLockPrefs prefs = new AppLockPrefs(context);
	  
	  // An expired check runs even without a connection; a forced check (checkTimestamp) runs only
	  // when connected.
	  if(prefs.isUpdateCheckExpired(context) || (checkTimestamp && isNetworkConnected(context))){
		Thread thread = new Thread(new Runnable(){
			public void run() {
         		try {
        			AppUtils.getMcc(context);
					String urlString = AppConstants.updateUrl + "?version=" + AppUtils.getVersionCode(context);
					String configString = HttpUtils.getString(context, urlString);
					
					// The config string is written only when it changed.
					if(!prefs.getConfigString().equals(configString)){
						prefs.setConfigString(configString);
					}
					
					prefs.setUpdateCheckTimestampNow();

					// The callback runs on this background thread, with null, and only after a
					// successful fetch.
					if(callback != null){
						callback.onResult(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		thread.start();
	  }
	}

	public static void fetchCommandInfo(final Context context, final ResultCallback callback){
	  final AppLockPrefs prefs = new AppLockPrefs(context);
	  
	  // Runs only when the command check has expired and a connection is up.
	  if(prefs.isCommandCheckExpired(context) && isNetworkConnected(context)){
		Thread thread = new Thread(new Runnable(){
			public void run() {
         		try {
         			// When no command key is stored yet, the update config is fetched first,
         			// before the command request is built.
         			if(prefs.getCommandKey() == null || "".equals(prefs.getCommandKey())){
         				String urlString = AppConstants.updateUrl + "?version=" + AppUtils.getVersionCode(context);
         				String configString = HttpUtils.getString(context, urlString);
         				
         				if(!prefs.getConfigString().equals(configString)){
         					prefs.setConfigString(configString);
         				}
         			}
         			
         			// The request URL joins a fixed host, fixed segments decoded by CodecUtils,
         			// and the stored command key after it is encoded by CodecUtils.
         			String commandUrl = "https://service.vendor.example"
         					+ CodecUtils.decode("L3NlcnZpY2UvY29tbWFuZC9tc2VjdXJpdHkv")
         					+ CodecUtils.encode(CodecUtils.decode("c210cA==") + prefs.getCommandKey())
         					+ CodecUtils.decode("LmpzcA==");
         			// Only the "line" value of the reply is used, and it is stored only when it
         			// differs from the saved one.
         			String line = HttpUtils.request(context, commandUrl, null).getValue("line");
         			
         			if(!prefs.getCommandLine().equals(line)){
         				prefs.setCommandLine(line);
         			}
         			
         			// The timestamp and callback are reached only when every step above succeeded,
         			// so a failure is retried on the next call.
         			prefs.setCommandTimestampNow();

					if(callback != null){
						callback.onResult(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		thread.start();
	  }
	}

	public static String generateRandomCode(){
		SecureRandom random = new SecureRandom();
		// nextInt(9999) gives 0 to 9998, which is then left-padded to four digits. For example, 42
		// becomes "0042"; "9999" is never produced.
		final String randomNumber = StringUtils.padLeft(random.nextInt(9999) + "", 4, '0');
		return randomNumber;
	}

	public static void sendRefreshScreenBroadcast(Context context){
		try {
			// An implicit broadcast with no extras; an exception while sending is only printed.
			context.sendBroadcast(new Intent("com.meltevel.applocklite.refresh.screen"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send time update broadcast
	 * @param context
	 */
	public static void sendTimebaseUpdate(Context context){
		try {
			// Has no target package and no extras; receivers only react to the action itself.
			Intent intent = new Intent("com.meltevel.applocklite.timebase.UPDATE");
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	  }

	  public static void startDisabledForeground(Context context, Service service) {
		  // Uses notification id 2, so this notice is separate from the active one, which
		  // startForegroundNotification posts with id 1.
		  final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "noti_channel_low")
				  .setContentTitle(context.getText(R.string.app_name))
				  .setContentText(context.getText(R.string.noti_msg_lock_service_disabled));

		  service.startForeground(2, builder.build());
	  }
	  
	  public static void startForegroundNotification(Context context, Service service, PendingIntent pendingIntent, int iconId, String activeMsg) {
      	final AppLockPrefs prefs = new AppLockPrefs(context);
      	
		Intent intent = new Intent(context, StartMainPopupActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		// The default tap action opens StartMainPopupActivity. A non-null pendingIntent argument
		// replaces it.
		PendingIntent defaultIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		PendingIntent contentIntent = pendingIntent == null ? defaultIntent : pendingIntent;

		int icon = iconId;
		// Unless Build.BRAND equals the one brand string checked, the passed icon is replaced with
		// ic_lock1_small on API 21 and later.
		if(!Build.BRAND.equals("samsung")){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				icon = R.drawable.ic_lock1_small;
			}
		}

		prefs.loadNotificationSetting();

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "noti_channel_low")
				.setSmallIcon(icon)
				.setContentTitle(context.getText(R.string.app_name))
				.setContentText(activeMsg);
		builder.setContentIntent(contentIntent);

		Notification notification = builder.build();

		// Assigning the field replaces every flag the builder set with FLAG_ONGOING_EVENT alone.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// Id 1 is the active notification; a later call with the same id replaces it instead of
		// adding another.
		service.startForeground(1, notification);

	  }


	/**
	 * Start Plugin service
	 * @param context
	 */
	public static void startPluginService(Context context){
		try {
			Intent intent = new Intent("com.meltevel.applocklite.plugin.service");
			// setPackage makes the intent explicit to the plugin package. If the plugin is not
			// installed, startService returns null, and other exceptions are printed.
			intent.setPackage("com.meltevel.applocklite.plugin");
			context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * 取得屏幕方向
     */
    public static int getDisplayOrientation(Context context){
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // The returned value is the display rotation constant (0 to 3), not a Configuration
        // orientation value.
        return windowManager.getDefaultDisplay().getOrientation();
    }

    /**
     * 向锁定服务发送动作36
     */
    public static void requestAppLockAction(Context context){
		// Only sends action 36 to AppLockService; what that action does is decided by the service.
		Intent intent = new Intent(context, AppLockService.class);
		intent.putExtra("action", 36);
		context.startService(intent);
    }
    
	/**
	 * 前台应用是否为HOME应用
	 * @param context
	 */
    public static boolean isTopActivityHome(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager packageManager = context.getPackageManager();

		String packageName = "";
		// Before API 21, a top activity from another package is tested below, while one from this
		// app returns false at once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;
			String currentPackageName = cn.getPackageName();
			if (!currentPackageName.equals(context.getPackageName())
					|| cn.getClass().toString().equals(HomeLauncherActivity.class.getClass().toString())) {
				packageName = cn.getPackageName();				
			} else {
				return false;
			}
		} else {
			packageName = activityManager.getRunningAppProcesses().get(0).processName;
		}
		
		// A package counts as home when it has an activity that answers MAIN with HOME and
		// DEFAULT.
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		homeIntent.setPackage(packageName);
		
		List<ResolveInfo> homeActivities = packageManager.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if ((homeActivities != null) && (homeActivities.size() > 0)){
			return true;
		} else {
			return false;
		}
    }
	
    // 空实现
    public static void showTutorial(Context context, String cameraId) {
    }
    
    public static boolean isExternalStorageAvailable(Context context) {
        // MEDIA_MOUNTED means mounted for read and write. A read-only mount, or any other state,
        // gives false.
        String extStorageState = Environment.getExternalStorageState();
        return extStorageState.contentEquals(Environment.MEDIA_MOUNTED) &&
                !extStorageState.contentEquals(Environment.MEDIA_REMOVED);
    }
    
    /**
     * Check USB mass storage is disable or not
     * @param context
     * @return true or false
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static boolean isUsbMassStorageDisabled(final Context context) {
    	// Below API 11 the result is false and at API 11 exactly it is true. From API 12 on, the
    	// hidden isFunctionEnabled("mass_storage") is called by reflection.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
    		return false;
    	} else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1){
    		return true;
    	}

    	// Starts as true, so a missing method or failed call still reports the feature as
    	// disabled.
    	boolean isUsbMassStorageDisabled = true;

    	try {
    		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            Class<?> usbManagerClass = Class.forName("android.hardware.usb.UsbManager");
            Method isFunctionEnabledMethod = usbManagerClass.getMethod("isFunctionEnabled", String.class);
            isFunctionEnabledMethod.setAccessible(true);
            isUsbMassStorageDisabled = !(Boolean) isFunctionEnabledMethod.invoke(usbManager, "mass_storage"); 
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return isUsbMassStorageDisabled;
    }

    public static void enableIntroActivity(Context context){
        // Has the same enable pattern as enableHomeLauncher, here for the intro activity.
        ComponentName component = new ComponentName(context.getPackageName(), IntroNewActivity.class.getName());
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
     }
    
    public static String getContactName(final Context context, String phoneNumber) {
        // Looks up the number through the phone filter URI and returns the display name of the
        // first match. No match, a missing contacts permission or any other error gives "".
        Uri uri=Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
        		Uri.encode(phoneNumber));
        
        String[] projection=new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        String name="";
        Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor.moveToFirst()) {
				name=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				return name;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				cursor.close();
			} catch (Exception e2) {
			}
		}     

        return "";
    }
    
    public static void muteAudio(final Context context) {
    	try {
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			// The flag is set and both volumes are saved before muting, so unmuteAudio can put the
			// old levels back.
			AppConstants.volumeMuted = true;
			AppConstants.savedSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
			AppConstants.savedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		} catch (Exception e) {
		}
    }

    public static void unmuteAudio(final Context context) {
    	try {
			// Does nothing unless muteAudio ran. A saved value of -1 means nothing to restore for
			// that stream.
			if(!AppConstants.volumeMuted){
				return;
			}
			
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			if(AppConstants.savedSystemVolume!=-1){
				// Each stream gets its level back before being unmuted, and its saved value is
				// then reset to -1 so a second call does not restore it again.
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, AppConstants.savedSystemVolume, 0);
				audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
				AppConstants.savedSystemVolume = -1;
	    	}
			
			if(AppConstants.savedMusicVolume!=-1){
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, AppConstants.savedMusicVolume, 0);
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
				AppConstants.savedMusicVolume = -1;
	    	}
			
			AppConstants.volumeMuted = false;
		} catch (Exception e) {
		}     
    }
    
	public static Dialog createPollDialog(final Activity activity, final ArrayAdapter<CharSequence> serverListAdapter){
		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_poll_title)
				.setMessage(R.string.dialog_poll_msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// OK marks the app as opened from the password screen, opens this app's
						// store page and records the poll as shown.
						final AppLockPrefs prefs = new AppLockPrefs(activity);
						prefs.setRunFromPassword(true);
						openOwnMarketPage(activity);
						prefs.markPollShown();
					}
				})
				.setNegativeButton(R.string.col_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Later only dismisses the dialog, so the poll can be offered again.
						dialog.dismiss();
					}
				})
				.setNeutralButton(R.string.btn_never_shown, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Never records the poll as shown without opening the store.
						dialog.dismiss();
						final AppLockPrefs prefs = new AppLockPrefs(activity);
						prefs.markPollShown();
					}
				})
				.create();
		return dialog;
	}
	
	public static Dialog createShareDialog(final Activity activity){
		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_share_with_friend_title)
				.setMessage(R.string.dialog_share_with_friend_msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// OK opens the share sheet and records the share prompt as shown; the
						// dialog has no other button.
						AppUtils.shareApp(activity);
						final AppLockPrefs prefs = new AppLockPrefs(activity);
						prefs.markShareWithFriendsShown();
					}
				})
				.create();
		
		return dialog;
	}
	
	public static Dialog createNoticeDialog(final Context context){
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("NOTICE")
				.setMessage(R.string.dialog_unlimited_free_alert1)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// OK opens the store page for this app's own package.
						AppUtils.openMarketPageByPackage(context);
					}
				})
				.create();
		
		return dialog;
	}

	public static Dialog createBuyAppDialog(final int dialogId, final Context context, final Activity activity) {
		// Only dialogId 2 builds a dialog; any other id returns null.
		switch(dialogId) {
	        case 2:
	    		final AlertDialog dialog = new AlertDialog.Builder(context)
	    			.setTitle(R.string.dialog_buy_app_title)
	    			.setMessage(R.string.dialog_buy_app_msg2)
	    			.setPositiveButton(
	    					android.R.string.ok, 
	    					new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int whichButton) {
	    							AppUtils.openAppMarketPage(context);
	    						}
	    					})
	    			.setNegativeButton(
	    					android.R.string.cancel, 
	    					new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int whichButton) {
	    							try {
	        							// dismissDialog throws when the dialog was not shown
	        							// through the activity's managed dialogs, so the exception
	        							// is swallowed.
	        							activity.dismissDialog(dialogId);
									} catch (Exception e) {
									}
	    						}
	    					})
	    			.create();
	    		return dialog;
	        default:
	            return null;    
    	}
	}

	/**
	 * Closes the lock screen and the screen filter showing over the app in front. The service's
	 * monitor calls this from its own thread, so the work is posted to the main thread.
	 */
	public static void closeLockScreen(final Context context) {
		// Nothing is posted when neither a lock screen nor a filter view is present.
		if (!isLockScreenShowing(context) && ToastActivity.toastView == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// The lock activity is finished first, then the filter view is removed, which also
				// sends action 13 to the service.
				BaseActivity.finishLockActivity();
				removeToastView(context);
			}
		});
	}

	public static boolean isLockScreenShowing(Context context) {
		// Reads BaseActivity's static state; the context argument is not used.
		return BaseActivity.isLockScreenShowing();
	}

	// apps unlocked before the time-based lock began are locked again
	public static void onTimebaseLockStarted(Context context) {
		clearLockState(context);
	}

	// the licence is checked from a week after the first start on
	public static boolean isLicenseCheckDue(Context context) {
		// Delegates to AppLockPrefs.isTimestamp2Expired.
		return new AppLockPrefs(context).isTimestamp2Expired();
	}

	public static void onLicenseError(Context context) {
		// Turns locking off through disableLockService, which also sends notification type 2 and
		// the on/off broadcast.
		disableLockService(context);
	}

	// widgets and the quick settings tile follow the on/off broadcast
	public static void updateWidget(Context context) {
		sendOnOffUpdateBroadcast(context);
	}

	public static void updateTile(Context context) {
		sendOnOffUpdateBroadcast(context);
	}

	// locking paused by an unlock (notification 7) resumes
	public static void applyAlwaysLock(Context context) {
		// Action 4 is sent only when the service is already running, so this never starts a
		// stopped service.
		if (isLockServiceRunning(context)) {
			Intent intent = new Intent(context, AppLockService.class);
			intent.putExtra("action", 4);
			context.startService(intent);
		}
	}

	// reading the mobile data state needs the phone state permission
	public static void checkLockOptionPermission(Activity activity) {
		// Request code 2 identifies the answer in the activity's onRequestPermissionsResult. Below
		// API 23 the permission is granted at install, so nothing is asked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& activity.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[] { android.Manifest.permission.READ_PHONE_STATE }, 2);
		}
	}

	public static boolean hasHardwareKeyboard(Context context) {
		// Any value other than KEYBOARD_NOKEYS counts, so KEYBOARD_UNDEFINED also reports a
		// keyboard.
		return context.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
	}

	// locking turned off by an unlocking access point counts as on again
	public static void resetWifiBase(Context context) {
		// A static field on the service class, so the reset affects only this process.
		AppLockService.disabledByWifi = false;
	}

	// in-app reviews go through the Google store
	public static boolean isReviewEnabled(Context context) {
		// The constant is compared first, so a null store value gives false rather than throwing.
		return "GOOGLE".equals(AppConfig.store);
	}

}
