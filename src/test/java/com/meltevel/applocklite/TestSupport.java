package com.meltevel.applocklite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared by the tests: installed apps with a launcher entry, views found by their text, and the
 * main looper run while background threads post to it.
 */
public class TestSupport {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// an app with the given label and a launcher activity, as the package manager lists it
	public static void installApp(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app().getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	// the first view under root, itself not hidden, whose text is text
	public static <T extends TextView> T findByText(View root, String text) {
		if (root instanceof TextView && root.getVisibility() == View.VISIBLE && text.equals(((TextView) root).getText().toString())) {
			return (T) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = findByText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// runs the main looper until background threads (list loading, row binding) are done posting
	public static void settle() {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Ends the service's monitor threads left after its onDestroy: under Robolectric a thread that
	 * starts an activity can lose the interrupt meant to stop it.
	 */
	public static void stopMonitorThreads() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			boolean running = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				for (StackTraceElement frame : thread.getStackTrace()) {
					if ("monitorForegroundApp".equals(frame.getMethodName())) {
						thread.interrupt();
						running = true;
					}
				}
			}
			if (!running) {
				return;
			}
			Thread.sleep(20);
		}
	}
}
