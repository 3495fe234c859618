/*
 * A banner view that holds ad content, fades new content in or flips old content out, and drives
 * ad requests from a refresh timer posted on its own message queue. The constructor reads colour
 * and interval attributes, then starts a startup task on a background thread. Each request runs on
 * its own thread through AdRequestTask. The static helpers at the end expose the private methods
 * to other classes in the package: applying server JSON, showing content, flipping out, clearing
 * the requesting flag and rescheduling. Window attach, focus and visibility changes all pass
 * through updateRefreshTask, which keeps at most one RefreshTask pending.
 */
package com.ixtavia.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public class AdView extends RelativeLayout {
	/**
	 * Tag used for every log line in this class.
	 */
	static final String LOG = "TinmooSDK";
	Context context = null;
	/**
	 * Set in the constructor and by setRefreshInterval for any nonzero value; only a call with 0
	 * clears it. While it is true, requestFreshAd and load return without requesting.
	 */
	boolean intervalOverridden;
	Handler handler;
	
	/**
	 * Layout-attribute values, reset to white, black and 0 by readAttributes and overwritten by
	 * the public setters.
	 */
	int attrTextColor;
	int attrBackgroundColor;
	int attrRefreshInterval;
	
	/**
	 * Values taken from server JSON by applyJson; a key that is missing or fails to parse keeps
	 * the previous value.
	 */
	int jsonTextColor = Color.WHITE;
	int jsonBackgroundColor = Color.BLACK;
	int jsonRefresh = 0;
	int textRefresh;
	int imageRefresh;

	AdContent adContent;

	boolean ready;
	/**
	 * Set by startRequest before the request thread starts and cleared only through
	 * clearRequesting, so it blocks overlapping requests until that call.
	 */
	boolean requesting;
	/**
	 * Tracks window attachment; setAdContent animates only while this is true.
	 */
	boolean attached;
	boolean override;

	private int unusedInt;

	/**
	 * The single pending refresh runnable, or null when none is posted.
	 */
	private RefreshTask refreshTask;
	/**
	 * 0 means refresh is off; otherwise setRefreshInterval keeps it between 15000 and 600000.
	 */
	private int refreshIntervalMs;

	/**
	 * Uptime in milliseconds when the last request began, not when it finished.
	 */
	private long lastRequestTime;
	
	private float unusedFloat;

	AdListener listener;

	public AdView(Context context) {
		this(context, null, 0 /* defStyle */);
	}

	public AdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0 /* defStyle */);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Set instance state.
		handler = new Handler();
		// Stored before readAttributes, which needs the package name to build the attribute
		// namespace.
		this.context = context;
		
		// Set view state (focus, clicks, attributes).
		intervalOverridden = true;
		setFocusable(true);
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		setClickable(true);
		readAttributes(attrs);

		// Run the startup task on a background thread.
		new Thread(new StartupTask(this, (byte) 0)).start();
	}

	private void readAttributes(AttributeSet attrs) {
		// Initialize to defaults.
		attrTextColor = Color.WHITE;
		attrBackgroundColor = Color.BLACK;
		attrRefreshInterval = 0;
		// Read the attributes from the xml attributes if specified.
		if (attrs != null) {
			try {
				// Attributes are looked up only under the app's own res-auto style namespace; an
				// attribute declared under any other namespace falls back to the default.
				String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
				attrTextColor = attrs.getAttributeUnsignedIntValue(namespace, "textColor", Color.WHITE);
				attrBackgroundColor = attrs.getAttributeUnsignedIntValue(namespace, "backgroundColor", Color.BLACK);
				attrRefreshInterval = attrs.getAttributeIntValue(namespace, "refreshInterval", 0);
			} catch (Exception e) {}
		}
	}

	private void setAdContent(AdContent newAd) {
		adContent = newAd;
		// A detached view only stores the content; the fade runs only while attached.
		if (attached) {
			// Fade the new ad in.
			AlphaAnimation transition = new AlphaAnimation(0f, 1f);
			transition.setDuration(233);
			transition.startNow();
			// Fill-after keeps the view fully opaque once the 233 ms fade ends.
			transition.setFillAfter(true);
			transition.setInterpolator(new AccelerateInterpolator());
			startAnimation(transition);
		}
	}

	private void requestFreshAd() {
		if (!ready) {
			Log.d(LOG, "Ignoring requestFreshAd. AdView is not ready for request.");
			return;
		}
		if (intervalOverridden) {
			Log.d(LOG, "Ignoring requestFreshAd. Request interval overridden by the system.");
			return;
		}
		// Integer division gives whole seconds, and the gate covers only 1 to 14: 14999 ms gives
		// 14 and returns, 15000 ms gives 15 and proceeds, and under 1000 ms gives 0 and also
		// proceeds.
		long secondsFromLastRequest = (SystemClock.uptimeMillis() - lastRequestTime) / 1000;
		if (secondsFromLastRequest > 0 && secondsFromLastRequest < 15) {
			Log.d(LOG, "Ignoring requestFreshAd. Refreshes must be at least 15 apart.");
			return;
		}

		startRequest(/* report */false);
	}

	private void flipOut(AdContent content) {
		// The content is hidden first; FlipOutListener receives it for the end of the rotation.
		content.setVisibility(View.GONE);
		final float centerX = getWidth() / 2.0f;
		final float centerY = getHeight() / 2.0f;
		// The rotation pivots on the centre, with depth scaled to the width: a 320 px view gives a
		// pivot at 160 and a depth of -128.
		final float depth = -getWidth() * 0.4f;
		FlipAnimation rotation = new FlipAnimation(0f, -90f, centerX,
				centerY, depth, true);
		rotation.setDuration(700);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new FlipOutListener(this, content));
		startAnimation(rotation);
	}

	/**
	 * Scheduling replaces any pending task, so at most one is live. If scheduled is true but the
	 * view is not visible, a pending task is left as it is. Cancelling sets the task's flag and
	 * removes the posted runnable from the queue.
	 */
	private void updateRefreshTask(boolean scheduled) {
		synchronized(this) {
			// Schedules only when asked, with a nonzero interval, while visible; any pending task
			// is cancelled first, so the delay restarts from now.
			if (scheduled && refreshIntervalMs > 0 && getVisibility() == View.VISIBLE) {
				cancelRefresh();
				refreshTask = new RefreshTask(AdView.this);
				postDelayed(refreshTask, refreshIntervalMs);
			} else if (!scheduled || refreshIntervalMs == 0) {
				cancelRefresh();
			}
		}
	}

	private int getRefreshIntervalSeconds() {
		// Truncates: 15500 ms gives 15.
		return refreshIntervalMs / 1000;
	}

	final void startRequest(final boolean isLoadAdRequest)  {
		// Reads the view's own visibility, the same value setVisibility compares against.
		if(super.getVisibility() != View.VISIBLE) {
			Log.d(LOG, "Cannot requestFreshAd() when the AdView is not visible.");
			return;
		}
		if (requesting) {
			Log.d(LOG, "Ignoring requestFreshAd() because we are requesting an ad right now already.");
			return;
		}
		
		// Set on the calling thread before the worker starts, so a second call made before the
		// worker runs already sees it.
		requesting = true;
		lastRequestTime = SystemClock.uptimeMillis();

		synchronized (this) {
			// The flag tells the task whether this came from a load request; requestFreshAd and
			// load both pass false.
			new Thread(new AdRequestTask(this, isLoadAdRequest)).start();
			
		}
	}

	private void cancelRefresh() {
		if (refreshTask != null) {
			refreshTask.cancelled = true;
			removeCallbacks(refreshTask);
			refreshTask = null;
		}
	}

	public final void setRefreshInterval(int seconds) {
		// Check that the refreshInterval has changed; 0 always goes on, to clear intervalOverridden.
		if (seconds != 0 && refreshIntervalMs == seconds * 1000) return;

		// Clamping: -3 becomes 0, 5 becomes 15, 900 becomes 600.
		if (seconds <= 0) {
			seconds = 0;
		} else if (seconds < 15) {
			Log.d(LOG, "refreshInterval must be set more than 15s.");
			seconds = 15;
		} else if (seconds > 600) {
			Log.d(LOG, "refreshInterval must be set less than 600s.");
			seconds = 600;
		}
		// The attribute value is replaced with the clamped seconds too.
		attrRefreshInterval = seconds;
		refreshIntervalMs = seconds * 1000;

	    // Developers can set the refresh interval to 0 to turn refresh off, or to any
	    // value in the range [15, 600] to set the refresh interval in seconds.
		intervalOverridden = true;
		// Only 0 clears the override and cancels the pending task; a nonzero value does not
		// schedule anything, which waits for the next attach, focus or visibility change.
		if (seconds <= 0) {
			intervalOverridden = false;
			cancelRefresh();
		}
	}

	public final void setAdListener(AdListener listener) {
		synchronized(this) {
			this.listener = listener;
		}
	}

	public final boolean hasAdContent() {
		return adContent != null;
	}
	
	public final void setTextColor(int color) {
		// ORing in 0xFF000000 forces full opacity: 0x00FF0000 becomes 0xFFFF0000.
		attrTextColor = (0xFF000000 | color);
		AdTheme.textColor = attrTextColor;
	}
	
	private int getAttrTextColor() { return attrTextColor; }
	private int getAttrBackgroundColor() { return attrBackgroundColor; }
	private AdListener getListener() { return listener; }

	@Override protected void onAttachedToWindow() {
		attached = true;
		updateRefreshTask(true /* scheduled */);
		super.onAttachedToWindow();
	}

	@Override protected void onDetachedFromWindow() {
		attached = false;
		updateRefreshTask(false /* scheduled */);
		super.onDetachedFromWindow();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height is always 48 px, whatever the spec allows; the width comes from the parent
		// layout's measurement.
		setMeasuredDimension(getMeasuredWidth(), 48);
	}

	@Override public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Gaining focus reschedules the refresh and losing it cancels the refresh.
		updateRefreshTask(/* scheduled */ hasWindowFocus);
	}

	@Override
	public void setBackgroundColor(int color) {
		// Forces full opacity as setTextColor does; the theme background always gets fixed 320 by
		// 48 bounds.
		attrBackgroundColor = 0xFF000000 | color;
		Rect bounds = new Rect(0, 0, 320, 48);
		getContext();
		AdTheme.applyBackground(bounds, attrBackgroundColor);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Hide the view immediately if we're not enabled.
		if(enabled) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// The children and the view change only when the value differs, but updateRefreshTask runs
		// on every call, so repeated VISIBLE calls restart the refresh delay.
		if (super.getVisibility() != visibility) {
			synchronized(this) {
				// Set visibility of children at the same time as the main view.
				int childCount = getChildCount();
				for(int i = 0; i < childCount; i ++)
					getChildAt(i).setVisibility(visibility);
				super.setVisibility(visibility);
				invalidate();
			}
		}
		updateRefreshTask(visibility == View.VISIBLE /* scheduled */);
	}
	
	private void load(boolean ignoreRefreshInterval) {
		// The global refresh setting is the inverse of the argument.
		AdSettings.setRefreshEnabled(!ignoreRefreshInterval);
		// Applies the same three gates as requestFreshAd; the deprecation warning is logged
		// whichever branch runs.
		if (!ready) {
			Log.d(LOG, "Ignoring requestFreshAd. AdView is not ready for request.");
		} else if (intervalOverridden) {
			Log.d(LOG, "Ignoring requestFreshAd. Request interval overridden by the system.");
		} else {
			long secondsFromLastRequest = (SystemClock.uptimeMillis() - lastRequestTime) / 1000;
			if (secondsFromLastRequest > 0 && secondsFromLastRequest < 15) {
				Log.d(LOG, "Ignoring requestFreshAd. Refreshes must be at least 15 apart.");
			} else {
				startRequest(false);
			}
		}
		Log.w(LOG, "Deprecated method load was called. See JavaDoc for instructions to remove.");
	}
	
	/**
	 * Returns false only for null JSON. Each key sits in its own try block, so one bad value skips
	 * only that key.
	 */
	private boolean applyJson(JSONObject json) {
		boolean isSuccess = true;
		
		if(json == null) {
			isSuccess = false;
		} else {
			try {
				// The colour strings carry no '#', so "FF0000" is parsed as "#FF0000".
				if (!json.isNull("textColor")) jsonTextColor = Color.parseColor("#" + json.getString("textColor"));
			} catch (Exception e) {}
			try {
				if (!json.isNull("backgroundColor")) jsonBackgroundColor = Color.parseColor("#" + json.getString("backgroundColor"));
			} catch (Exception e) {}
			try {
				if (!json.isNull("refresh")) jsonRefresh = json.getInt("refresh");
			} catch (Exception e) {}
			try {
				if (!json.isNull("textRefresh")) textRefresh = json.getInt("textRefresh");
			} catch (Exception e) {}
			try {
				if (!json.isNull("imageRefresh")) imageRefresh = json.getInt("imageRefresh");
			} catch (Exception e) {}
			try {
				// Only sets override to true; a later response with 0 leaves it set.
				if (!json.isNull("override") && json.getInt("override") == 1) override = true;
			} catch (Exception e) {}
		}
		
		return isSuccess;
	}

	static boolean applyJsonTo(AdView view, JSONObject json) {
		return view.applyJson(json);
	}

	static void showAdContent(AdView view, AdContent newAd) {
		view.setAdContent(newAd);
	}

	static void startFlipOut(AdView view, AdContent content) {
		view.flipOut(content);
	}

	// Clears the in-progress flag; the flag argument is not used.
	static void clearRequesting(AdView view, boolean flag) {
		view.requesting = false;
	}

	// Always schedules the refresh; the flag argument is not used.
	static void scheduleRefresh(AdView view, boolean flag) {
		view.updateRefreshTask(true);
	}

	static int getOwnVisibility(AdView view) {
		// Gives other package classes the view's own visibility through the private accessor
		// below.
		return view.getSuperVisibility();
	}

	private int getSuperVisibility() {
		return super.getVisibility();
	}
}
