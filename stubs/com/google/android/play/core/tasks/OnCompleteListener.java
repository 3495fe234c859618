package com.google.android.play.core.tasks;

/**
 * Stand-in for the Play Core listener of a completed task.
 */
public interface OnCompleteListener<T> {
	void onComplete(Task<T> task);
}
