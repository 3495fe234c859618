/*
 * Starts the app from its launcher entry: it asks the package manager which activity in this
 * package answers MAIN with LAUNCHER, sets that activity up, then sets up the first activity it
 * started and makes it visible. The main looper is idled so posted work runs before that screen's
 * view tree is printed, indented by depth, and drawn into a PNG.
 */
package com.meltevel.applocklite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does, from its launcher entry, and shows the first screen: prints its
 * views and writes target/start.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first resolved entry; if none resolves, get(0) throws
		// IndexOutOfBoundsException.
		ResolveInfo entry = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		// Naming the class makes the intent explicit, so the built activity receives the same
		// intent Android would deliver.
		launch.setClassName(app, entry.activityInfo.name);
		Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch).setup();

		// the launcher entry hands on to the screen it opens
		Intent next = shadowOf(app).getNextStartedActivity();
		// If the launcher activity started nothing, next is null and this line throws
		// NullPointerException.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getName());
		print(root, "");
		// The size comes from the laid-out decor view; at these qualifiers (360 by 640 dp, density
		// 2) a full-screen decor gives 720 by 1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		// Invisible and gone views are skipped along with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without an id (View.NO_ID is -1) print an empty name.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
