package com.belrazo.binder.ui.util.permission;

import android.content.Context;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.sdk.R;

/**
 * The dialog that explains a permission denied for good; its positive button goes to the host,
 * which opens the app's settings.
 */
final class RationaleDialog {
    private RationaleDialog() {
    }

    static AlertDialogFragment create(Context context, String message) {
        return new AlertDialogFragment.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.OK, null)
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
