/*
 * Keeps a single static, non-cancelable dialog that holds a styled ProgressBar; showing again
 * replaces the previous one, and dismiss clears it.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.belrazo.sdk.R;

/**
 * One spinning wheel over the screen at a time.
 */
public final class MXProgressHUD {
    private static Dialog sDialog;

    private MXProgressHUD() {
    }

    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The earlier wheel is dismissed first, so only the newest one stays referenced.
        dismiss();
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity, null, 0, R.style.MXProgressWheel));
        dialog.setCancelable(false);
        dialog.show();
        sDialog = dialog;
    }


    public static void dismiss() {
        if (sDialog != null) {
            sDialog.dismiss();
            sDialog = null;
        }
    }

    /** Drops the wheel when the screen it was shown over goes away. */
    public static void destory(Context context) {
        // Dismisses only when the wheel's unwrapped context is the given one, so a screen being
        // destroyed does not remove a wheel that another screen showed.
        if (sDialog != null && sDialog.getContext() != null && unwrap(sDialog.getContext()) == context) {
            dismiss();
        }
    }

    private static Context unwrap(Context context) {
        // Walks the base contexts of wrappers until it reaches an Activity, a non-wrapper, or a
        // wrapper with no base.
        while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper
                && ((android.content.ContextWrapper) context).getBaseContext() != null) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context;
    }
}
