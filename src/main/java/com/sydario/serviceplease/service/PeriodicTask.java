package com.sydario.serviceplease.service;

import android.os.AsyncTask;
import android.util.Log;

import com.sydario.serviceplease.Action;

/**
 * A small class to run code periodically in a secondary thread.
 *
 * Each iteration sleeps for the period and then invokes the callback on the
 * same thread, so a slow callback delays the next invocation.
 */
public class PeriodicTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = PeriodicTask.class.getSimpleName();
	private final int _periodMs;
	private final Action _callback;
	private boolean _started = true;

	/**
	 *
	 * @param periodMs How long to sleep before each call of the callback
	 * @param callback The callback to invoke
	 */
	public PeriodicTask(int periodMs, Action callback) {
		_periodMs = periodMs;
		_callback = callback;
	}

	/**
	 * Stop the periodic task
	 */
	public void stop() {
		_started = false;
	}

	/**
	 * The body of the task.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		Log.d(TAG, "Task is running.");

		while (_started && sleep(_periodMs)) {
			_callback.call(null);
		}

		Log.d(TAG, "Task has finished.");

		return null;
	}

	private boolean sleep(int ms) {
		try {
			Thread.sleep(ms);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}
}
