/*
 * Shows AppCompat alert dialogs: a one-button alert and a two-button confirmation. Both methods
 * swap a non-activity context for the top activity, build the dialog, attach a dismiss listener
 * and show it. The dialog is returned so the caller can close it. A button click runs first and
 * the dialog then dismisses, so the dismiss listener is where onCancelled is sent. The
 * confirmation tracks whether its positive button was pressed, so that onCancelled does not follow
 * onConfirmed.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.binder.ui.app.ApplicationDelegate;

/**
 * A one-button alert; the listener, if any, hears when it goes away.
 */
public final class MXAlertDialog {
    /**
     * Fed from the dismiss listener. In showAlert it fires on every dismissal, including the one
     * after OK.
     */
    public interface OnAlertDialogListener {
        void onCancelled();
    }

    /** Also hears the OK button. */
    public interface OnConfirmDialogListener extends OnAlertDialogListener {
        void onConfirmed();
    }

    private MXAlertDialog() {
    }

    public static AlertDialog showAlert(Context context, String message, int okRes, final OnAlertDialogListener listener) {
        return showAlert(context, null, message, okRes, listener);
    }

    /**
     * With a title. An OnConfirmDialogListener hears OK before the dialog goes away. Given the
     * application's context, the alert opens over the activity on top.
     */
    public static AlertDialog showAlert(Context context, String title, String message, int okRes,
                                        final OnAlertDialogListener listener) {
        // A dialog needs an activity's window. A non-activity context is kept only when no
        // activity is on top.
        if (!(context instanceof Activity) && ApplicationDelegate.getTopActivity() != null) {
            context = ApplicationDelegate.getTopActivity();
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // A plain OnAlertDialogListener, or null, has nothing to hear here; the
                        // click still closes the dialog.
                        if (listener instanceof OnConfirmDialogListener) {
                            ((OnConfirmDialogListener) listener).onConfirmed();
                        }
                    }
                })
                .create();
        // Also runs after OK closes the dialog, so a confirm listener hears onConfirmed and then
        // onCancelled.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
        dialog.show();
        return dialog;
    }

    public static AlertDialog showAlert(Context context, String message, OnAlertDialogListener listener) {
        return showAlert(context, null, message, android.R.string.ok, listener);
    }

    /**
     * Asks the user to confirm: the listener hears onConfirmed for the positive button and
     * onCancelled for the negative one (or when the dialog is dismissed otherwise).
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String message, int positiveRes,
                                                int negativeRes, final OnConfirmDialogListener listener) {
        if (!(context instanceof Activity) && ApplicationDelegate.getTopActivity() != null) {
            context = ApplicationDelegate.getTopActivity();
        }
        // A one-element array lets the anonymous listeners share and change the flag. The click
        // sets it before the dialog dismisses, which lets the dismiss listener skip onCancelled.
        final boolean[] confirmed = {false};
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        confirmed[0] = true;
                        if (listener != null) {
                            listener.onConfirmed();
                        }
                    }
                })
                .setNegativeButton(negativeRes, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Reached through the negative button, whose null listener only closes the dialog,
                // and through back or an outside touch.
                if (listener != null && !confirmed[0]) {
                    listener.onCancelled();
                }
            }
        });
        dialog.show();
        return dialog;
    }
}
