/*
 * Lets the user test drawn gestures against the saved one and tune the score needed to accept
 * them. onCreate loads the library from AppConstants.gestureFile and renders previews of the saved
 * "main_gesture" entry on a worker thread. It also binds the seek bar to the stored accuracy. Each
 * performed gesture is recognized against the library, and its rounded top score is compared with
 * that accuracy. The verdict and score are shown in a box that hides itself after 1.5 seconds.
 */
package com.meltevel.applocklite;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meltevel.applocklite.util.AppConstants;
import com.meltevel.applocklite.util.AppLockPrefs;
import com.meltevel.applocklite.util.AppUtils;
import com.meltevel.applocklite.util.DialogUtils;

import java.io.File;
import java.util.ArrayList;

public class GestureAccuraryActivity extends Activity implements GestureOverlayView.OnGesturePerformedListener
{
	private TextView accuracyBox;
	private TextView accuracyText;
	private GestureLibrary gestureLibrary;
	private ImageView savedGestureImage;
	private ImageView savedGestureView;
    private SeekBar thresholdBar;
    private AppLockPrefs prefs;
	

	// render the saved gesture as preview images on a background thread
	private void loadSavedGestures()
	{
		// Bitmaps are rendered off the UI thread, and the image views are updated only through
		// runOnUiThread.
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				Resources res = getResources();
				final int size = AppUtils.dpToPx(getApplicationContext(), 40);
				final int lineSize = AppUtils.dpToPx(getApplicationContext(), 8);
				final int color = res.getColor(R.color.gesture_color);
				
				// Null when no gesture was saved under this name; the method then returns and no
				// preview is shown.
				ArrayList<Gesture> gestures = gestureLibrary.getGestures("main_gesture");
				if (gestures == null)
				{
					return;
				}
				// Every gesture writes to the same two image views, so the last one in the list is
				// what stays visible.
				for (final Gesture gesture : gestures)
				{
					final Bitmap thumbnail = gesture.toBitmap(size, size, lineSize, color);
					runOnUiThread(new Runnable() 
					{
						@Override
						public void run()
						{
							savedGestureImage.setImageBitmap(thumbnail);

							RectF boundingBox = gesture.getBoundingBox();
							// Sizes the large preview to the gesture's own bounding box, so it is
							// shown at the size it was drawn.
							int width = (int)(boundingBox.right - boundingBox.left);
							int height = (int)(boundingBox.bottom - boundingBox.top);
							
							Bitmap gestureImage = gesture.toBitmap(width, height, lineSize, color);
							savedGestureView.setImageBitmap(gestureImage);
						}
					});
				}
			}
		});
		thread.start();		
	}
	
	// apply a translucent background image to the main layout
	public void applyBackground()
	{
		BitmapDrawable wallpaperBg = new BitmapDrawable(AppUtils.getWallpaperBitmap(this, Configuration.ORIENTATION_PORTRAIT));
		// Alpha 200 of 255 keeps the wallpaper slightly translucent.
		wallpaperBg.setAlpha(200);
		((LinearLayout)findViewById(R.id.main_layout)).setBackgroundDrawable(wallpaperBg);
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.gesture_accurary);
		prefs = new AppLockPrefs(this);		
		savedGestureImage = (ImageView)findViewById(R.id.img_saved_gesture);
		savedGestureView = (ImageView)findViewById(R.id.saved_gesture_view);
		accuracyBox = (TextView)findViewById(R.id.accurary_box);
		accuracyText = (TextView)findViewById(R.id.txt_current_accurary);
		thresholdBar = (SeekBar)findViewById(R.id.seekbar);
		applyBackground();
		
    	gestureLibrary = GestureLibraries.fromFile(new File(AppConstants.gestureFile));
    	// finish only schedules closing, so the rest of onCreate still runs after a failed load.
    	if (!gestureLibrary.load()) 
    	{
    		finish();
    	}  
    	
		loadSavedGestures(); // load saved gestures from saved file

		thresholdBar.setProgress(prefs.getGestureAccuracy());
		thresholdBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
			   // Keeps the value in 1..9: 0 becomes 1 and 10 becomes 9. setProgress calls this
			   // listener again with the clamped value, and the title reads getProgress after
			   // clamping.
			   if (progress < 1) 
			   {
				   seekBar.setProgress(1);
			   }
			   else if (progress == 10)
			   {
				   seekBar.setProgress(9);
			   }
				
				String title = getText(R.string.msg_gesture_accurary) + "(" + seekBar.getProgress() + ")";
				accuracyText.setText(title);
			}
	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// do nothing
			}
	
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Persists only when a drag ends, so the setProgress calls above and in onCreate
				// never write to prefs.
				prefs.setGestureAccuracy(seekBar.getProgress());
			}
		});
			
		String title = getText(R.string.msg_gesture_accurary) + "(" + prefs.getGestureAccuracy() + ")";
		accuracyText.setText(title);
		
        GestureOverlayView overlay = (GestureOverlayView)findViewById(R.id.gestures); 		
		overlay.addOnGesturePerformedListener(this);
		overlay.addOnGestureListener(new GestureOverlayView.OnGestureListener() 
		{			
			@Override
			public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) 
			{
				// Hides the full-size preview as soon as a new stroke begins, so it does not cover
				// the drawing.
				savedGestureView.setVisibility(View.INVISIBLE);			
			}
			
			@Override
			public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) 
			{
				
			}
			
			@Override
			public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) 
			{
				
			}
			
			@Override
			public void onGesture(GestureOverlayView overlay, MotionEvent event) 
			{
				
			}
		});
	}
	
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, final Gesture gesture)
	{
	    // recognize returns predictions best first; only the top one is judged below.
	    final ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
	    // We want at least one prediction
	    if (predictions.size() > 0) 
	    {
	        Prediction prediction = predictions.get(0);
		
			// The score is rounded before comparison, so 2.6 becomes 3 and passes an accuracy of
			// 3.
			int score = (int)Math.round(prediction.score);
			String text = "";
			if (score >= prefs.getGestureAccuracy())
			{
				text += getText(R.string.msg_gesture_accurary_ok);
			}
			else 
			{
				text += getText(R.string.msg_gesture_accurary_error);
			}
			text += "\n" + getText(R.string.msg_gesture_accurary) + " = " + score;
			
			accuracyBox.setVisibility(View.VISIBLE);
			accuracyBox.setText(text);
		
			// now hide accurary dialog after specified milliseconds
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					accuracyBox.setVisibility(View.GONE);
				}
			}, 1500);
	    }	  
	}
	
	// show gesture information
	public void showAccuraryInfo(View view)
	{
		DialogUtils.showMessage(this, R.string.msg_gesture_accurary_hint);
	}	
	
	// toggle the saved gesture preview
	public void showSavedGesture(View view)
	{
		// Shows or hides the full-size saved gesture; called from the layout with the tapped view.
		if (savedGestureView.getVisibility() == View.VISIBLE)
		{
			savedGestureView.setVisibility(View.INVISIBLE);
		}
		else
		{
			savedGestureView.setVisibility(View.VISIBLE);
		}
	}


}
