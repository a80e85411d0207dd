package com.prisavik.portablesoftphonepackage.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runnable specifically designed to extend in order to easily execute work in a different thread and 
 * then handle the UI response on the main thread.
 */
public abstract class CallbackRunnable implements Runnable {

	protected abstract boolean doInBackground();
	protected abstract void postOnUiThread(boolean result);

	@Override
	public void run() {
		boolean result;
		// Any exception counts as a false result, so postOnUiThread is still called.
		try {
			result = doInBackground();
		}
		catch (Exception e) {
			LogHandler.e("CallbackRunnable", "exception during doInBackground()", e);
			result = false;
		}
		final boolean finalResult = result;
		// Posting to the main looper makes postOnUiThread run on the UI thread, whichever thread
		// called run().
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				postOnUiThread(finalResult);
			}
		});
	}
}
