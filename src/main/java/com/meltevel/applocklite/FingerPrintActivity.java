/*
 * Simulates a fingerprint scanner as a lock screen. A red line sweeps down and back up over the
 * frame, then a short image animation plays and an allow or deny result appears. The result
 * depends only on grantAccess, which a long press on the title sets and each result clears. Touch
 * down calls startScan, which runs scanTimer; its onFinish chains resultTimer, and resultTimer's
 * onFinish posts the result views and, on success, sets unlocked and finishes. onStop closes the
 * lock screen through BaseActivity.finishLockActivity unless unlocked was set, and onDestroy
 * cancels both timers and any pending posts.
 */
package com.meltevel.applocklite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltevel.applocklite.util.AppLockPrefs;
import com.meltevel.applocklite.util.AppUtils;

import java.util.ArrayList;

public class FingerPrintActivity extends Activity
{
	private ImageView fingerImage = null;
	
	private CountDownTimer scanTimer = null;
	private CountDownTimer resultTimer = null;
	
	/**
	 * Pixel size of the scan overlay and the frame background. onCreate sets it from 220 x 270 dp
	 * before either bitmap is built, because Bitmap.createBitmap rejects a zero size.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	
	/**
	 * True only when the first-use hints were shown, so the long-press handler knows it must swap
	 * them for the regular hint.
	 */
	private boolean hintVisible = false;
	private long scanDuration = 1000;
	private long resultDuration = 1000;	
	
	/**
	 * Holds drawable ids as boxed Integers, which currentFrameId casts back. frameIndex advances
	 * on each result tick and is reset to 0 by stopScan.
	 */
	private ArrayList frameIds = new ArrayList();
	private int frameIndex = 0;
	
	/**
	 * Set by a long press on the title, then read and cleared in resultTimer.onFinish, so one
	 * press affects only the next completed scan.
	 */
	private boolean grantAccess = false;
	/**
	 * Set just before finish on success; onStop uses it to tell an unlock apart from the user
	 * leaving the screen.
	 */
	private boolean unlocked = false;	
	private Vibrator vibrator;
	private Handler handler;
	
	private AppLockPrefs prefs;
	

	/**
	 * Builds a fresh transparent bitmap on every tick, with a 12 px semi-transparent red line at y
	 * = top, inset 2 px from each side.
	 */
	private Bitmap drawScanLine(int top)
	{
		Bitmap bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		Paint scanLinePaint = new Paint();
		scanLinePaint.setColor(Color.parseColor("#ff0000"));
		scanLinePaint.setAlpha(160);
		scanLinePaint.setStrokeWidth(12);
		canvas.drawLine(2.0f, top, bitmap.getWidth() - 2, top, scanLinePaint);
		
		return bitmap;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 
		
	    setContentView(R.layout.finger);		
	    
	    prefs = new AppLockPrefs(this);
	    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		handler = new Handler();
		
	    fingerImage = (ImageView)findViewById(R.id.finger_print); 
		
		// Example: at density 2.0 this gives 440 x 540 px.
		frameWidth = dpToPx(this, 220);
		frameHeight = dpToPx(this, 270);
	    
		frameIds.add(R.drawable.fingerprint1);
		frameIds.add(R.drawable.fingerprint2);
		frameIds.add(R.drawable.fingerprint3);
		
		fingerImage.setBackgroundDrawable(new BitmapDrawable(createFrameBackground()));
		fingerImage.getBackground().setAlpha(50);
		
		BitmapDrawable image = (BitmapDrawable)getResources().getDrawable(R.drawable.finger_background);
		image.setAlpha(70);
		LinearLayout layout = (LinearLayout)findViewById(R.id.main);
		layout.setBackgroundDrawable(image);	
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Returning false leaves the long click unconsumed.
				grantAccess = true;
				if (hintVisible)
				{
					((TextView)findViewById(R.id.longpress_here_hint)).setVisibility(View.GONE);
					((TextView)findViewById(R.id.put_finger_here_hint)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.title)).setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
		});

		// The counter is read and then incremented, so counts 0, 1 and 2 show the hints and
		// highlighted title; from 3 on, the title is grayed instead.
		int popupCount = prefs.getFingerPopupCount();
		if (popupCount < 3) // only show highlight description if popup count < 3
		{
			((TextView)findViewById(R.id.hint)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.longpress_here_hint)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.title)).setBackgroundColor(Color.parseColor("#50E2035C"));
			hintVisible = true;
			prefs.incrementFingerPopupCount();
		} 
		else
		{
			title.setTextColor(getResources().getColor(R.color.gray));
			title.setHighlightColor(getResources().getColor(R.color.gray));
		}
		
		// add touch handler for scan fingerprint
		fingerImage.setOnTouchListener(new View.OnTouchListener() 
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
		        switch (event.getAction()) 
		        {
					// ACTION_DOWN starts the scan and ACTION_UP stops it; other actions such as
					// moves are ignored.
					case MotionEvent.ACTION_DOWN: // touch down so start scan
						startScan();
						break;
												
					case MotionEvent.ACTION_UP: // touch release so stop scan
							stopScan();
						break;
				}
				
				return false;
			}
			
		});
		
		// Ticks every 10 ms over scanDuration and redraws the line at a new height each time.
		scanTimer = new CountDownTimer(scanDuration, 10) 
		{  
		     public void onTick(long millisUntilFinished) 
		     {
		    	 int maxHeight = frameHeight - 40;
		    	 // The line reaches the bottom at the halfway point, then is mirrored back up.
		    	 // Example with maxHeight 500 and 750 ms left: 500 - 375 = 125, doubled to 250.
		    	 // With 250 ms left: 375, doubled to 750, mirrored to 1000 - 750 = 250. On the
		    	 // first tick nothing has elapsed, so the value stays 0 and is not doubled.
		    	 int lineTop = maxHeight - (int)(maxHeight * ((float)millisUntilFinished / (float)scanDuration));
		    	 if (millisUntilFinished != scanDuration) lineTop = lineTop * 2;
		    	 if (millisUntilFinished <= scanDuration / 2 ) lineTop = (maxHeight * 2) - lineTop;
		    	 fingerImage.setImageBitmap(drawScanLine(lineTop));
		     }

		     // Runs only if the finger stayed down for the whole scan, because stopScan's cancel
		     // stops this callback from firing.
		     public void onFinish() 
		     {
		    	fingerImage.setImageBitmap(null);
				resultTimer.start();
		     }
		};		
		

		
		// Steps through the frames every 250 ms. frameIndex is incremented before each lookup, so
		// the first tick shows the second image.
		resultTimer = new CountDownTimer(resultDuration, 250) 
		{  
		     public void onTick(long millisUntilFinished) 
		     {
		    	frameIndex++;
		    	fingerImage.setImageResource(currentFrameId());
		     }

		     public void onFinish() 
		     {
		        // Both posts are timed from this point: the result appears after 300 ms and is
		        // cleared after 1500 ms.
		        if (grantAccess) 
		        {
					handler.postDelayed(new Runnable() 
					{
						@Override
						public void run()
						{
						    TextView result = (TextView)findViewById(R.id.result);
						    result.setTextColor(Color.GREEN);
						    result.setText(getResources().getString(R.string.allow));			    
						    fingerImage.setImageResource(R.drawable.allow);
						}					
					}, 300);

			    	handler.postDelayed(new Runnable() 
			    	{
						@Override
						public void run()
						{
							fingerImage.setImageBitmap(null);
						    TextView result = (TextView)findViewById(R.id.result);
						    result.setText("");			    
							
						    unlocked = true;
						    finish();
						}		    		
			    	}, 1500);
				}
				else
				{
					handler.postDelayed(new Runnable() 
					{
						@Override
						public void run()
						{
						    TextView result = (TextView)findViewById(R.id.result);
						    result.setTextColor(Color.RED);
						    result.setText(getResources().getString(R.string.denied));			    
						    fingerImage.setImageResource(R.drawable.deny);		
						    // Vibrates for one second on denial, in addition to the red text and
						    // image.
						    vibrator.vibrate(1000);
						}					
					}, 300);
					
			    	handler.postDelayed(new Runnable() 
			    	{
						@Override
						public void run()
						{
							fingerImage.setImageBitmap(null);
						    TextView result = (TextView)findViewById(R.id.result);
						    result.setText("");			    
						}		    		
			    	}, 1500);
				}
				
				// Cleared at once, whatever the outcome, so the next scan is denied unless the
				// title is long-pressed again.
				grantAccess = false;
		     }
		};
		
	}
	
	/**
	 * Wraps with modulo, so frameIndex 4 gives 4 % 3 = 1, the second image.
	 */
	private int currentFrameId()
	{
		int index = frameIndex % frameIds.size();
		return (Integer)frameIds.get(index); 
	}
	
	/**
	 * Cancelling resultTimer first means a new touch during the result animation restarts from the
	 * scan line.
	 */
	private void startScan()
	{
		vibrator.vibrate(30);
		resultTimer.cancel();
		scanTimer.start();		
	}
	
	/**
	 * Does not cancel resultTimer, so lifting the finger after the scan completes still lets the
	 * result play.
	 */
	private void stopScan()
	{
		frameIndex = 0;
		scanTimer.cancel();
		fingerImage.setImageBitmap(null);

	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// Returning true consumes every key, not only back.
    	if (keyCode == KeyEvent.KEYCODE_BACK) 
    	{
    	    // exit to home launcher
    		AppUtils.goHomeLauncher(this);
    		finish();
    	}
    	 
        return true;
    }    
    
	@Override
	protected void onStart()
	{
		super.onStart();
		// Sends a network ping through AppUtils each time the screen starts.
		AppUtils.pingUrl(this, "http://sstatic1.histats.com/0.gif?HISTATS_SITE_ID&101");
	}	
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Leaving without a successful unlock also closes the lock screen.
		if (!unlocked)
		{
			BaseActivity.finishLockActivity();
		}
	}	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		scanTimer.cancel();
		resultTimer.cancel();
		// Drops the pending result runnables so they cannot touch views or call finish after
		// destruction.
		handler.removeCallbacksAndMessages(null);
	}
	

	// converts dp to pixels for the current display density
	public static int dpToPx(Context context, int dp) 
	{
		float scale = context.getResources().getDisplayMetrics().density;
		// The cast truncates, so 1.5 x 45 = 67.5 becomes 67.
		return (int)(dp * scale);
	}
	
	/**
	 * Draws a red rounded rectangle and a white one inset 4 px on top of it, leaving a 4 px red
	 * border with 12 px corners.
	 */
	public Bitmap createFrameBackground()
	{
		Bitmap bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		paint.setColor(Color.parseColor("#FC0410"));
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 12, 12, paint);

		paint.setColor(Color.parseColor("#FFFFFF"));
		canvas.drawRoundRect(new RectF(4, 4, bitmap.getWidth() - 4, bitmap.getHeight() - 4), 12, 12, paint);
		
		return bitmap;
		
	}
	
}
