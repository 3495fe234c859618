/*
 * A frame layout whose banner view comes from dynamically loaded classes, created on background
 * threads that retry every 3 seconds until creation succeeds. Each attempt runs on the thread
 * stored in the thread field. A failed attempt starts the next thread and posts a fallback task to
 * the AdConnector handler; a successful one posts an attached notifier and passes the listener on
 * through reflection. Detaching interrupts and clears the thread, which ends the chain, and
 * recycles the asset bitmaps; reattaching restarts the chain if no banner exists yet.
 */
package com.jm.co.shallwead.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.jm.co.shallwead.sdk.core.AdConnector;
import com.jm.co.shallwead.sdk.util.SdkLog;

import java.io.IOException;
import java.io.InputStream;

public class ShallWeAdBanner extends FrameLayout implements ShallWeAdBannerListener, Runnable {
    
    View bannerView = null;
    
    /**
     * Volatile because the UI thread and the worker threads both write it. run compares it with
     * the current thread to decide whether it is still the live attempt.
     */
    private volatile Thread thread = null;
    /**
     * Counts attempts; only the first one skips the 3-second wait.
     */
    private int attemptCount = 0;
    private ShallWeAdBannerListener listener = null;
    // Loaded lazily from the assets and recycled when the view is detached.
    Bitmap buttonBitmap = null;
    Bitmap backgroundBitmap = null;
    
    public ShallWeAdBanner(Context context) {
        this(context, null);
    }
    
    public ShallWeAdBanner(Context context, AttributeSet attrSet) {
        super(context, attrSet);

        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        // The first attempt starts in the constructor, before the view is attached.
        thread = new Thread(this);
        thread.start();
    }
    
    private void attachListener() {
        // Forwards only once both the banner and the listener exist; run and setBannerListener
        // both call this, so whichever happens second does the hand-off.
        if ((bannerView != null) && (listener != null)) {
            try {
                if (SdkInitializer.isAvailable()) {
                    // Pass the listener on to the loaded banner.
                    SdkInitializer.getClassLoader().loadClass("com.jnm.adlivo.androidsdk.AdLivoBanner")
                                                .getMethod("setBannerListener", new Class[] { ShallWeAdBannerListener.class })
                                                .invoke(this.bannerView, new Object[] { this.listener });
                }
            } catch (Throwable ex) {
                SdkLog.logError(ex);
            }
        }
    }
    
    /**
     * Decodes once and caches until detach recycles it; the stream is closed even if decoding
     * throws. ShallWeAd.init must have run, since getAppContext reads the instance.
     */
    static Bitmap getButtonBitmap(ShallWeAdBanner banner) throws IOException {
        if (banner.buttonBitmap == null) {
            InputStream in = ShallWeAd.getAppContext().getAssets().open("shallwead/btn_banner_n.png");
            try {
                banner.buttonBitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        }
        return banner.buttonBitmap;
    }
    
    static Bitmap getBackgroundBitmap(ShallWeAdBanner banner) throws IOException {
        if (banner.backgroundBitmap == null) {
            InputStream in = ShallWeAd.getAppContext().getAssets().open("shallwead/bg_defaultad.png");
            try {
                banner.backgroundBitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        }
        return banner.backgroundBitmap;
    }
    
    public void destroy() {
        try {
            // Removes anything posted with this banner as the runnable, then calls destroy on the
            // loaded banner only if the classes were actually loaded.
            AdConnector.getHandler().removeCallbacks(this);
            
            if (SdkInitializer.isLoaded()) {
                SdkInitializer.getClassLoader().loadClass("com.jnm.adlivo.androidsdk.AdLivoBanner").getMethod("destroy", new Class[0])
                                            .invoke(this.bannerView, new Object[0]);
            }
        } catch (Throwable ex) {
            SdkLog.logError(ex);
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the retry chain that detaching ended, while no banner has been created.
        if (bannerView == null && thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        AdConnector.getHandler().removeCallbacks(this);
        
        // Recycle our bitmaps - they are null if not in use, and that is ok
        if (buttonBitmap != null) {
            buttonBitmap.recycle();
            buttonBitmap = null;
        }
        
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        
        if (thread != null) {
            // Interrupting wakes a thread in its 3-second sleep, and the InterruptedException ends
            // it without a retry; nulling the field makes a running attempt skip the retry too.
            thread.interrupt();
            thread = null;
        }
        
        super.onDetachedFromWindow();
    }
    
    @Override
    public void onShowBannerResult(boolean isError) {
        if (listener != null) {
            listener.onShowBannerResult(isError);
        }
    }
    
    @Override
    public void run() {
        try {
            if (this.attemptCount > 0) {
                Thread.sleep(3000);// Set sleep for 3 seconds before retrying.
            }
            this.attemptCount += 1;
            
            // Runs on every attempt, but only the first call creates the singleton.
            ShallWeAd.init(getContext());
            
            boolean success = false;
            SdkLog.logDebug("tryDeployExSDKBanner Start");
            if (SdkInitializer.isAvailable()) {
                try {
                    // The banner is created on the worker thread; the attached notification is
                    // posted to the AdConnector handler rather than run here.
                    this.bannerView = SdkInitializer.createBanner(getContext(), this);
                    
                    if (this.bannerView != null) {
                        success = true;
                        attachListener();
                        AdConnector.getHandler().post(new BannerAttachedNotifier(this));
                    }

                } catch (Throwable ex) {
                    SdkLog.logError(ex);
                }
            }
            SdkLog.logDebug("tryDeployExSDKBanner End " + success);
            
            if (success) {
                // Clearing the field on success leaves no live attempt.
                this.thread = null;
            } else if (this.thread == Thread.currentThread()) {
                // Retry on a new thread and show the fallback meanwhile, unless detach has ended
                // the chain by clearing the field.
                this.thread = new Thread(this);
                this.thread.start();
                AdConnector.getHandler().post(new BannerFallbackTask(this));
            }
        } catch (InterruptedException ex) {
        }
    }
    
    public void setBannerListener(ShallWeAdBannerListener l) {
        try {
            this.listener = l;
            attachListener();
        } catch (Throwable ex) {
            SdkLog.logError(ex);
        }
    }
}
