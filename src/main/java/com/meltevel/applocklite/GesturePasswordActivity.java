/*
 * Unlock screen that checks a drawn gesture against the library saved in AppConstants.gestureFile.
 * If the top prediction's rounded score reaches the stored accuracy, finishWithAction is called;
 * otherwise the failure goes to onUnlockAttempt. If the library cannot be loaded, the plain
 * password screen opens in a new task and this screen finishes.
 */
package com.meltevel.applocklite;

import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.os.Handler;

import com.meltevel.applocklite.util.AppConstants;

import java.io.File;
import java.util.ArrayList;

public class GesturePasswordActivity extends BaseActivity implements GestureOverlayView.OnGesturePerformedListener
{    
    private GestureLibrary gestureLibrary;    
    private GestureOverlayView gestureOverlay;    
	private Handler handler = new Handler();	
    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.gesture_password);
        
        gestureOverlay = (GestureOverlayView)findViewById(R.id.gestures);
        gestureOverlay.addOnGesturePerformedListener(this);
        // Whether the stroke is drawn on screen follows the user's stored preference.
        gestureOverlay.setGestureVisible(prefs.isUseGesturePath());
        
        loadGestureLibrary();
    }    
    

    private void loadGestureLibrary()
    {
    	gestureLibrary = GestureLibraries.fromFile(new File(AppConstants.gestureFile));
        // if we have no entries, fall back to the password screen
        if (!gestureLibrary.load()) 
        {
        	Intent intent = new Intent(this, PasswordActivity.class);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    	    // needs a fresh new task
        	// Passes this app's own package name as the target of the password screen.
        	intent.putExtra("package_name", MainActivity.class.getPackage().getName()); 
        	startActivity(intent);
            finish();
        }
    }
    
    
    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) 
    {
        ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
        // We want at least one prediction
        if (predictions.size() > 0) 
        {
            Prediction prediction = predictions.get(0);
            // validate prediction against sensitivity setting
            if ((int)Math.round(prediction.score) >= prefs.getGestureAccuracy())
            {
                finishWithAction();
            }
            else 
            {
            	// pattern is incorrect so refuse access
            	onUnlockAttempt("gesture", "" + getText(R.string.col_gesture));
            }
        }
    }	
}
