/*
 * A process-wide singleton holding the application context. The first init connects AdConnector
 * with fixed domains, a key and a platform, then initializes SdkLoader. Static helpers derive
 * banner sizes in pixels, read the app key from manifest meta-data, and build a device key from
 * telephony and secure-settings identifiers. The size helpers read the instance, so init must have
 * run before they are called. showFullAd runs init and then starts the full-screen ad activity.
 */
package com.jm.co.shallwead.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.jm.co.shallwead.sdk.config.AdConfig;
import com.jm.co.shallwead.sdk.core.AdConnector;
import com.jm.co.shallwead.sdk.core.ContextProvider;
import com.jm.co.shallwead.sdk.loader.SdkLoader;
import com.jm.co.shallwead.sdk.platform.Platform;
import com.jm.co.shallwead.sdk.util.PlatformType;

public final class ShallWeAd implements ContextProvider {
    
    public static final String LogDelim = "##Level_";
    private Context context = null;
    
    /**
     * Static, so it is shared by all callers; clearActivityListener resets it to null.
     */
    static ShallWeAdActivityListener activityListener = null;
    
    private ShallWeAd(Context context) {   
        // Keeps the application context rather than the one passed in, so the singleton does not
        // hold on to an activity.
        this.context = context.getApplicationContext();
        
        String requestDomain = "server.example";
        String eventDomain = "server.example";
        // Math.random() times 3 lies in [0, 3) and the cast truncates, so the id is 4570, 4571 or
        // 4572, picked once per process.
        int appId = (int) (Math.random() * 3) + 4570;
        String key = AdConfig.DEFAULT_KEY;
        Platform p = Platform.forType(PlatformType.AndroidApp);
        AdConnector.connect(this, requestDomain, eventDomain, appId, key, p);
        
        SdkLoader.init(AdConfig.DEFAULT_CONFIG, AdConfig.DEFAULT_CONFIG);
    }
    
    private static int dpToPx(float dp) {
        // Adds 0.5 before truncating to round to the nearest pixel: 33 dp at density 1.5 gives
        // 49.5 + 0.5 = 50.
        return (int) ((dp * instance.context.getResources().getDisplayMetrics().density) + 0.5);
    }
    
    static void reset() {
    }
    
    private static ShallWeAd instance = null;
    
    /**
     * Only the first call creates the instance; contexts passed on later calls are ignored.
     */
    static void init(Context context) {
        if (instance == null) {
            instance = new ShallWeAd(context);
        }
    }
    
    static String getAppKey() throws PackageManager.NameNotFoundException {
        
        // Throws NameNotFoundException if the package lookup fails.
        ApplicationInfo ai = AdConnector.getInstance().getContext().getPackageManager()
                .getApplicationInfo(AdConnector.getInstance().getContext().getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = ai.metaData;
        // Null when the manifest has no meta-data or no ShallWeAd_AppKey entry.
        String myApiKey = bundle != null ? bundle.getString("ShallWeAd_AppKey") : null;
        
        return myApiKey;
    }
    
    static String getDeviceKey() {
        TelephonyManager tManager = (TelephonyManager) AdConnector.getInstance().getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Without telephony, the key is "NoTM_" followed by the secure-settings id.
        if (tManager == null) {
            return "NoTM_" + Settings.Secure.getString(AdConnector.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // The key has the form deviceId_simSerial_secureId, with "N" standing in for either
        // telephony value that is null.
        return ""+(tManager.getDeviceId() != null ? tManager.getDeviceId() : "N")+"_"+(tManager
                        .getSimSerialNumber() != null ? tManager.getSimSerialNumber() : "N")+"_"+
                        Settings.Secure.getString(AdConnector.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

    }
    
    static Context getAppContext() {
        return instance.context;
    }
    
    static int getBannerWidth() {
        float density = getDensityScale();
        
        // The scale and the display density are both applied: on a 1280x800 screen at density 1.0
        // the width is 320 × 1.5 = 480 px, and the height below is 75 px.
        return dpToPx(320.0F * density);
    }
    
    static int getBannerHeight() {
        float density = getDensityScale();
        
        return dpToPx(50.0F * density);
    }
    
    // Always returns null.
    static ShallWeAdActivityListener getActivityListener() {
        return null;
    }
    
    static void clearActivityListener() {
        activityListener = null;
    }
    
    private static float getDensityScale() {
        DisplayMetrics display = instance.context.getResources().getDisplayMetrics();
        
        int maxDimension = display.widthPixels > display.heightPixels ? display.widthPixels : display.heightPixels;
        
        float scale = 1;
        // The 1.5 scale applies only when the longer side is at least 1024 px and the density is
        // at most medium (160 dpi).
        if ((maxDimension >= 1024) && (display.densityDpi <= DisplayMetrics.DENSITY_MEDIUM)) {
            scale = 1.5F;
        }
        
        return scale;
    }
    
    public static void showFullAd(Context context) {
        showFullAd(context, null);
    }
    
    public static void showFullAd(Context context, ShallWeAdBannerListener listener) {
        // Creates the singleton before the activity starts, so the activity can rely on it.
        init(context);
        
        Intent i = new Intent(context, ShallWeAdActivity.class);
        context.startActivity(i);
    }
    
    @Override
    public final Context getContext() {
        return this.context;
    }
}
