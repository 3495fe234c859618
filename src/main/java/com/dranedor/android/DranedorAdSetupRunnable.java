/*
 * Performs one ad request for the view held by the request's task: setupAndGetAd fills a fresh
 * beacon list, a SetupException hides the view on the UI thread, and DranedorAdUiRunnable is then
 * posted to the UI thread.
 */
package com.dranedor.android;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

class DranedorAdSetupRunnable implements Runnable {
	
	final DranedorAdRequest request;
	
	DranedorAdSetupRunnable(DranedorAdRequest request) {
	   this.request = request;
	  }
	
	public void run() {
		ArrayList beaconUrlList = new ArrayList();
		try{
			request.task.adView.setupAndGetAd(beaconUrlList);
		}catch(SetupException e) {
			Log.d("DranedorAdView","Setup failed: "+e.getMessage() );
			((Activity)this.request.task.adView.getContext()).runOnUiThread(new Runnable() {
				public void run() {
					request.task.adView.setVisibility(View.INVISIBLE);
				}
			});
		}
		((Activity)this.request.task.adView.getContext()).runOnUiThread(new  DranedorAdUiRunnable(this, beaconUrlList));
	}

}
