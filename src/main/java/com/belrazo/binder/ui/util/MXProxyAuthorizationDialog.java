/*
 * Shows proxy alerts and a custom-view prompt on the activity returned by
 * ApplicationDelegate.getTopActivity; the passed context is not used. With no activity on top, the
 * alert is dropped without any callback, while the prompt reports onCancelled at once.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.sdk.R;

/**
 * Alerts about the proxy. They need an activity window, so they show over the top activity
 * whatever context is given, and not at all without one.
 */
public final class MXProxyAuthorizationDialog {
    public interface OnAlertDialogListener {
        void onCancelled();
    }

    /**
     * Hears which of the prompt's two buttons was pressed.
     */
    public interface OnCustomizedDialogListener {
        void onCancelled();

        void onConfirmed();
    }

    private MXProxyAuthorizationDialog() {
    }

    public static void showAlert(Context context, String message, int okRes, final OnAlertDialogListener listener) {
        Activity activity = ApplicationDelegate.getTopActivity();
        if (activity == null) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(okRes, null).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Runs on every dismissal, the OK button included, since OK's click listener is
                // null.
                listener.onCancelled();
            }
        });
        dialog.show();
    }

    public static void showCustomizedDialog(Context context, String title, View view, int okRes,
                                            final OnCustomizedDialogListener listener) {
        Activity activity = ApplicationDelegate.getTopActivity();
        if (activity == null) {
            // The caller is told at once, so it does not wait for an answer that no dialog can
            // give.
            listener.onCancelled();
            return;
        }
        // The dialog is not cancelable, so back and outside touches do nothing. It ends only
        // through one of its two buttons, and each button sends exactly one callback.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(okRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirmed();
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancelled();
                    }
                })
                .show();
    }
}
