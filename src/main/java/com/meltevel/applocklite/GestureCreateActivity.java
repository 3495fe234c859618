/*
 * Enrolls an unlock gesture in two steps. The first drawing, once long enough, is stored as "temp"
 * when the done button is pressed. A second drawing must then be recognized against the whole
 * library with a rounded top score of at least the stored accuracy. After that, the button saves
 * it as "main_gesture", sets the password type and finishes. awaitingConfirm selects the step, and
 * pendingGesture holds the latest drawing, cleared whenever a new stroke starts.
 */
package com.meltevel.applocklite;

import android.app.Activity;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevel.applocklite.util.AppConstants;
import com.meltevel.applocklite.util.AppLockPrefs;

import java.io.File;
import java.util.ArrayList;

public class GestureCreateActivity extends Activity implements GestureOverlayView.OnGesturePerformedListener
{
	private TextView titleView;
	private Button doneButton;
	/**
	 * Set from the overlay on each performed gesture, even one too short to accept, and cleared
	 * when a new stroke begins.
	 */
	private Gesture pendingGesture;
	private boolean awaitingConfirm = false;
	/**
	 * Static, so the library is loaded once per process and shared by later instances of this
	 * screen.
	 */
	private static GestureLibrary gestureLibrary;
	private AppLockPrefs prefs;

	public void addGesture(View view) 
	{
		// Pressing done with no drawing cancels the whole enrollment.
		if (pendingGesture != null) 
		{
			if (!awaitingConfirm)
			{
				titleView.setText(R.string.msg_gesture_recorded_step2);
				doneButton.setText(R.string.col_submit);
				awaitingConfirm = true;
				
				// record temporary pattern so we can check against it later to confirm user
				gestureLibrary.removeEntry("temp");
				gestureLibrary.addGesture("temp", pendingGesture);
				gestureLibrary.save();
				// Stays disabled until a second drawing matches closely enough.
				doneButton.setEnabled(false);
			}
			else
			{
				// gesture confirmed so save it
				Thread thread = new Thread(new Runnable()
				{
					public void run()
					{
						gestureLibrary.removeEntry("main_gesture");
						gestureLibrary.addGesture("main_gesture", pendingGesture);
						gestureLibrary.save();
					}
				});
				thread.start();
				
		        String path = new File(AppConstants.gestureFile).getAbsolutePath();
		        
		        AppLockPrefs pref = new AppLockPrefs(this);
		        pref.setPwdType("4");
		        
				Toast.makeText(this, getString(R.string.msg_saved, path), Toast.LENGTH_LONG).show();
				
				finish();		        
			}
		} 
		else 
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	public void cancelGesture(View view) 
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.gesture_creation);		
			
		prefs = new AppLockPrefs(this);
		doneButton = (Button) findViewById(R.id.done);
		titleView = (TextView) findViewById(R.id.title);
		
		if (gestureLibrary == null) 
		{
			gestureLibrary = GestureLibraries.fromFile(new File(AppConstants.gestureFile));
			gestureLibrary.load();
		}

		// add handlers for gesture pattern changes
		GestureOverlayView overlay = (GestureOverlayView) findViewById(R.id.gestures_overlay);
		overlay.addOnGesturePerformedListener(this);
		overlay.addOnGestureListener(new ResetGestureListener());				
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) 
	{
		// Uses the overlay's current gesture rather than the parameter. Anything shorter than 120
		// px of stroke length is rejected.
		pendingGesture = overlay.getGesture();
        // is gesture big enough
        if (pendingGesture.getLength() < 120.0f) 
        {
            // Clears without fading; done stays disabled because onGestureStarted already disabled
            // it.
            overlay.clear(false);
        }
        else
        {
			if (!awaitingConfirm)
			{
				// does not need confirmation so just confirm gesture size is ok
				titleView.setText(R.string.msg_gesture_recorded);
				doneButton.setEnabled(true);
			}
			else
			{
			    final ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
			    // We want at least one prediction
			    if (predictions.size() > 0) 
			    {
			        Prediction prediction = predictions.get(0);
					// Example: a score of 2.4 rounds to 2 and fails an accuracy of 3.
					int score = (int)Math.round(prediction.score);
										
					if (score < prefs.getGestureAccuracy())
					{
						titleView.setText(getText(R.string.msg_gesture_record_diff));
						// On a mismatch the button stays disabled and the screen remains in the
						// confirm step for another try.
						return;
					}
					else
					{
						titleView.setText(R.string.msg_gesture_recorded_step3);
						doneButton.setEnabled(true);
					}
			    }
			}
        }	
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Only the drawing is restored, not awaitingConfirm, so after recreation the gesture is
		// treated as a first-step drawing.
		pendingGesture = savedInstanceState.getParcelable("gesture");
		if (pendingGesture != null) 
		{
			final GestureOverlayView overlay = (GestureOverlayView) findViewById(R.id.gestures_overlay);
			// Posting defers setGesture until the overlay's message queue runs.
			overlay.post(new Runnable() 
			{
				public void run() 
				{
					overlay.setGesture(pendingGesture);
				}
			});
			doneButton.setEnabled(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		if (pendingGesture != null) 
		{
			outState.putParcelable("gesture", pendingGesture);
		}
	}

	// resets the title, button and pending gesture when the user starts drawing
	private class ResetGestureListener implements GestureOverlayView.OnGestureListener 
	{
		@Override
		public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) 
		{
			// user is drawing gesture
			titleView.setText(R.string.msg_gesture_creation_title);
			doneButton.setEnabled(false);
			// Clearing here makes a press of done during a new stroke act as cancel.
			pendingGesture = null;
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
	}
}
