/*
 * Shows a modal progress dialog for the host wrapper activity and reports cancellation back to it
 * by callback name. A positive total gives a horizontal bar with that maximum; otherwise the
 * dialog shows an indeterminate spinner. A Cancel button is added only when the callback name is
 * non-empty, and both that button and the Back key call host.onProgressCancel with the stored
 * name.
 */
package com.prisavik.ucang;

import android.app.ProgressDialog;
import android.os.Message;
import android.util.Log;
import android.view.View;

public class CancellableProgressDialog extends ProgressDialog implements View.OnClickListener {
	wrapper host;
	String cancelCallback;

	public CancellableProgressDialog(wrapper activity, String text, int total, String cancelCallback) {
		super(activity);
		Log.i("prisavik", "Progress with text:"+text+", cancelCallback: "+cancelCallback);
		host = activity;

		boolean useHorizontal = (total>0);
		this.cancelCallback = cancelCallback;
		boolean isCancellable = cancelCallback!=null && cancelCallback.length()>0;
		
		if (text!=null && text.length()>0) setTitle(text);
		setIndeterminate(!useHorizontal);
		setProgressStyle(useHorizontal?ProgressDialog.STYLE_HORIZONTAL:ProgressDialog.STYLE_SPINNER);
		setCancelable(false);

		if (isCancellable) {
			setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getText(android.R.string.cancel),
					Message.obtain(activity.handler, 16384));
		}
		if (useHorizontal) {
			setProgress(0);
			setMax(total);
		}
		// The dialog's buttons exist only once show() has built its views, so the click listener
		// is attached after this call.
		show();
		if (isCancellable) {
			// Attach a click handler to the Cancel button, so that pressing "Cancel"
			// passes the cancel callback to the host directly.
			View cancelButton = getButton(ProgressDialog.BUTTON_NEGATIVE);
			if (cancelButton != null)
				cancelButton.setOnClickListener(this);
		}
	}

	public void updateProgress(String text, int progress, int total) {
		boolean wasHorizontal = !this.isIndeterminate();
		if (text!=null && text.length()>0) setTitle(text);
		// A total of 0 keeps the current style and maximum. A non-zero total whose sign disagrees
		// with the style chosen at construction only logs an error. Negative progress leaves the
		// bar unchanged.
		if (total!=0) {
			boolean nowHorizontal = total>0;
			if (wasHorizontal!=nowHorizontal) {
				Log.e("prisavik", "Cannot change progress bar style");
			} else {
				if (total>0) {
					setMax(total);
				}
			}
		}
		if (progress>=0 && !isIndeterminate()) {
			setProgress(progress);
		}
	}
	@Override
	public void onBackPressed() {
		/*
        * Pressing Back passes the cancel callback to the host,
        * just as if the user had pressed the "Cancel" button.
        */
		Log.i("prisavik", "Progress onBackPressed with mCancelFunc:"+cancelCallback);
		// This also runs when no Cancel button was added, so the callback name passed here may be
		// null or empty.
		host.onProgressCancel(cancelCallback);
	}

	@Override
	public void onClick(View v) {
		Log.i("prisavik", "Progress onClick with mCancelFunc:"+cancelCallback);
		host.onProgressCancel(cancelCallback);
	}
}
