package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

/**
 * Stand-in for the Play in-app review service, which is not part of this build: a review request
 * completes without a review (not successful), so no review flow is launched.
 */
public class ReviewManager {

	public Task<ReviewInfo> requestReviewFlow() {
		return new Task<ReviewInfo>(null, false);
	}

	public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
		return new Task<Void>(null, false);
	}
}
