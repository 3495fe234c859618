package com.meltevel.applocklite;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test host stand-in, not part of the app: the system wallpaper. Robolectric's own
 * WallpaperManager shadow fails to load on Android SDK 35 (it needs
 * android.app.wallpaper.WallpaperDescription); this one, registered in robolectric.properties,
 * gives one plain light colour, so the lock screens' text stays readable over it.
 */
@Implements(WallpaperManager.class)
public class ShadowLightWallpaper {

	@Implementation
	protected Drawable getDrawable() {
		Bitmap bitmap = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(0xE3, 0xF2, 0xFD));
		return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
	}
}
