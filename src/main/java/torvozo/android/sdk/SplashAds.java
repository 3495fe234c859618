/*
 * A full-screen ad screen: onCreate reads the launching intent's extras, starts a FetchTask and
 * posts delayedStartTask to a main-thread Handler. buildLayout puts the ads on a light gray
 * scrolling screen. A TextAd gets one centered image, downloaded through downloadScaledBitmap
 * (openHttpStream, then decode, then scaleToScreen). Any other ad gets three stacked images taken
 * from currentAd and adProvider. The fields currentAd and currentBitmap are shared and overwritten
 * as each image is placed, and onKeyDown later reads currentAd to decide whether the back key
 * finishes at once or first shows a Yes/No dialog.
 */
package torvozo.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class SplashAds extends Activity {
	private static final int ZERO = 0;
    private static final long SPLASH_DELAY_MS = 5000L;
    /**
     * The only status for which openHttpStream returns a stream; any other status yields null.
     */
    private static final int HTTP_STATUS_OK = 200;

    /**
     * onCreate reads "partnerid" from these extras and onKeyDown reads "section", so the launching
     * intent must carry extras or both calls fail on null.
     */
    Bundle extras; // This is the propagated data.

    FetchTask fetchTask; // Downloads possible ads.

    Handler mainHandler; // Runs the delayed start task.
    Handler messageHandler = new MessageHandler(this);

    Runnable delayedStartTask = new DelayedStartRunnable(this);

    AdProvider adProvider; // Source of ads.
    /**
     * After buildLayout's non-text branch this holds the third ad placed, not the centered one.
     */
    Ad currentAd; // The ad that is currently being processed for presentation.

    Bitmap currentBitmap; // Bitmap of the ad being placed.

    AlertDialog dialog; // Used to display the confirmation popup.
    /**
     * A null value means there is nothing for onStop to dismiss.
     */
    ProgressDialog progressDialog = null;

    ImageView primaryAdView;
    ImageView secondAdView;
    ImageView thirdAdView;
    int partnerId;

    /**
     * Stretches each axis on its own, so the aspect ratio is not kept: a 480x800 bitmap on a
     * 720x1280 display gets factors 1.5 and 1.6 and comes out at exactly 720x1280. A bitmap that
     * already matches is returned as the same object.
     */
    private Bitmap scaleToScreen(Bitmap originalBitmap) {

	// Inferring target size.
	Display display = getWindowManager().getDefaultDisplay();
	int targetWidth;
	int targetHeight;
	// Is the display rotated by 90 or 270 degrees?
	if ((Surface.ROTATION_90 == display.getOrientation()) || (Surface.ROTATION_270 == display.getOrientation())) {
	    targetWidth = display.getHeight(); // Yes, swap.
	    targetHeight = display.getWidth();
	} else {
	    targetWidth = display.getWidth();
	    targetHeight = display.getHeight();
	}

	// Inferring scaling factor if the sizes do not match.
	if ((originalBitmap.getWidth() != targetWidth)
		|| (originalBitmap.getHeight() != targetHeight)) {

	    // Inferring scaling parameters.
	    int originalWidth = originalBitmap.getWidth();
	    int originalHeight = originalBitmap.getHeight();
	    float scaleWidth = ((float) targetWidth) / originalWidth;
	    float scaleHeight = ((float) targetHeight) / originalHeight;

	    // Scaling.
	    Matrix matrix = new Matrix();
	    matrix.postScale(scaleWidth, scaleHeight);
	    // Builds a new scaled bitmap with filtering on; the method returns that one in place of
	    // the original.
	    originalBitmap = Bitmap.createBitmap(originalBitmap, ZERO, ZERO,
		    originalWidth, originalHeight, matrix, true);
	}

	return originalBitmap;
    }

    /**
     * Returns null for any status other than 200, and lets an IOException from the request reach
     * the caller. The connection wait is capped at one second and each read at three.
     */
    private InputStream openHttpStream(String url) throws IOException {

	String logMessage = "httpCall to url : " + url;

	InputStream inputStream = null;
	HttpResponse response;
	HttpGet request = new HttpGet(url);
	BasicHttpParams httpParameters = new BasicHttpParams();
	/* Setting a connection timeout (1 seconds) */
	HttpConnectionParams.setConnectionTimeout(httpParameters, 1000);
	/* Setting a socket timeout (3 seconds) */
	HttpConnectionParams.setSoTimeout(httpParameters, 3000);
	HttpClient client = new DefaultHttpClient(httpParameters);
	// Setting the header to identify Android devices.
	request.setHeader("User-Agent",
		"Android/" + Build.MODEL
			+ " Android_SDK");
	// Blocks the calling thread until a response arrives or a timeout fires.
	response = client.execute(request);
	// Retrieve the stream only if the request succeeded.
	int responseCode = response.getStatusLine().getStatusCode();
	if (HTTP_STATUS_OK == responseCode) {
	    inputStream = response.getEntity().getContent();
	}
	return inputStream;
    }

    /**
     * Needs currentAd to be set. The non-text branch also needs adProvider, because it takes two
     * more ads from it.
     */
    private void buildLayout() {

	// Creating the screen with the list of images.
	ScrollView container = new ScrollView(this);
	container.setBackgroundColor(Color.LTGRAY);
	RelativeLayout list = new RelativeLayout(this);
	list.setBackgroundColor(Color.LTGRAY);

	container.addView(list);

	if (currentAd instanceof TextAd) {
	    primaryAdView = new ImageView(this);
	    // May receive null when the download or decode fails, which leaves the view without an
	    // image.
	    Bitmap adBitmap = downloadScaledBitmap(((TextAd) currentAd).g());
	    primaryAdView.setImageBitmap(adBitmap);
	    primaryAdView.setOnClickListener(new TextAdClickListener(this));
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    params.addRule(RelativeLayout.CENTER_VERTICAL);
	    list.addView(primaryAdView, params);
	} else {
	    primaryAdView = new ImageView(this);
	    // Id 1 is the anchor that the ABOVE and BELOW rules of the other two views point at.
	    // Changing it here without changing those rules breaks the stacking.
	    primaryAdView.setId(1);

	    currentBitmap = (Bitmap) currentAd.b();
	    primaryAdView.setImageBitmap(currentBitmap);
	    primaryAdView.setPadding(ZERO, 20, ZERO, 20);

	    primaryAdView.setOnClickListener(new PrimaryAdClickListener(this));
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    params.addRule(RelativeLayout.CENTER_VERTICAL);

	    list.addView(primaryAdView, params);

	    secondAdView = new ImageView(this);
	    secondAdView.setId(2);
	    // Overwrites currentAd, so onKeyDown's TextAd check later sees this ad and then the third,
	    // never the centered one.
	    currentAd = adProvider.a();
	    currentBitmap = (Bitmap) currentAd.b();
	    secondAdView.setImageBitmap(currentBitmap);
	    secondAdView.setOnClickListener(new SecondAdClickListener(this));
	    // Make sure this is above the first one.
	    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    params2.addRule(RelativeLayout.ABOVE,1);
	    list.addView(secondAdView, params2);

	    thirdAdView = new ImageView(this);
	    currentAd = adProvider.a();
	    currentBitmap = (Bitmap) currentAd.b();
	    thirdAdView.setImageBitmap(currentBitmap);
	    thirdAdView.setOnClickListener(new ThirdAdClickListener(this));
	    // Make sure this is below the first one.
	    RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
		    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    params3.addRule(RelativeLayout.BELOW,1);
	    list.addView(thirdAdView, params3);
	}
	setContentView(container);
    }

	/**
	 * Creates the same non-cancelable Yes/No dialog as the back-key path and replaces the dialog
	 * reference, so only the buttons close it.
	 */
	private void showConfirmDialog(String message, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(SplashAds.this);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new ConfirmYesListener(this, url))
				.setNegativeButton("No", new ConfirmNoListener(this));

		SplashAds.this.dialog = builder.create();
		SplashAds.this.dialog.show();
	}

    /**
     * Returns null whenever no bitmap was decoded, including after an IOException, which is logged
     * rather than rethrown. Only a decoded bitmap reaches scaleToScreen.
     */
    final Bitmap downloadScaledBitmap(String fileUrl) {
		Bitmap orgBitmap = null;
		try {
			// Open a HTTP stream.
		    InputStream inputStream = openHttpStream(fileUrl);

		    // Create a portable bitmap.
		    orgBitmap = BitmapFactory.decodeStream(inputStream);
		} catch (IOException e) {
			Log.e("Splash Ads",
					"Unable to fetch image for ad from server.");
		}
		if (orgBitmap == null) {
			return null;
		}
	    return scaleToScreen(orgBitmap);
	}

    private void onSplashFinished() {

    }

    private void closeSplash() {
	finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Retrieving propagated data.
	extras = getIntent().getExtras();
	// Bundle.getInt gives 0 when the key is absent.
	partnerId = extras.getInt("partnerid");

	// Starting thread to download ads.
	fetchTask = new FetchTask(this, (byte) 0);
	// The activity is set before execute so that it is already in place once the task starts.
	fetchTask.activity = this;
	fetchTask.execute();
	mainHandler = new Handler();
	// post, not postDelayed, runs the task on the next pass of the main message loop with no wait.
	mainHandler.post(delayedStartTask);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean hasBeenConsumed = false;

	// Pressing "back" finishes the activity and returns to the
	// activity that invoked 'SplashAds', unless a text ad asks for
	// confirmation first.
	if ((keyCode == KeyEvent.KEYCODE_BACK)) {

	    // A missing "section" reads as 0, so it finishes directly. Only a TextAd with non-null f()
	    // text gets the confirmation dialog.
	    if (extras.getInt("section") == 2 && currentAd instanceof TextAd) {
		TextAd currentTextAd = (TextAd) currentAd;

		if (currentTextAd.f() != null) {

		    final String confirmationMessage = currentTextAd
			    .f();
		    final String adRedirectingUrl = currentTextAd.h();

		    AlertDialog.Builder builder = new AlertDialog.Builder(
			    SplashAds.this);
		    builder.setMessage(confirmationMessage);
		    builder.setCancelable(false);
		    builder.setPositiveButton("Yes",
			    new ConfirmYesListener(this, adRedirectingUrl))
			    .setNegativeButton(
				    "No",
				    new ConfirmNoListener(this));

		    dialog = builder.create();
		    dialog.show();
		} else {
		    finish();
		}
	    } else {
		finish();
	    }

	    // Back is reported as consumed even when only the dialog is shown, so the activity stays
	    // open until Yes or No is chosen.
	    hasBeenConsumed = true;
	} else {
	    hasBeenConsumed = super.onKeyDown(keyCode, event);
	}

	return hasBeenConsumed;
    }

    @Override
    protected void onStop() {
	super.onStop();
	if (progressDialog != null) {
	    progressDialog.dismiss();
	    // Clearing the field means a later onStop will not dismiss the same dialog again.
	    progressDialog = null;
	}
    }
}
