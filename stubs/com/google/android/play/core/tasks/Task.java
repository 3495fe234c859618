package com.google.android.play.core.tasks;

/**
 * Stand-in for the Play Core task (the Play Core library is not served by a registry): an
 * operation that has already completed, with or without a result.
 */
public class Task<T> {
	private final T result;
	private final boolean successful;

	public Task(T result, boolean successful) {
		this.result = result;
		this.successful = successful;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public T getResult() {
		return result;
	}

	public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
		listener.onComplete(this);
		return this;
	}
}
