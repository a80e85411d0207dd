package com.belrazo.binder.ui.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * A one-button alert; the listener, if any, hears when it goes away.
 */
public final class MXAlertDialog {
    public interface OnAlertDialogListener {
        void onCancelled();
    }

    private MXAlertDialog() {
    }

    public static AlertDialog showAlert(Context context, String message, int okRes, final OnAlertDialogListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(okRes, null)
                .create();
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
}
