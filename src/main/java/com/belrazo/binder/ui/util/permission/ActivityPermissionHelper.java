/*
 * Adapts the PermissionHelper steps to an MXActivity host: requests and the rationale check go to
 * ActivityCompat with the activity itself, and the rationale message is shown as a dialog through
 * the activity's showDialog under DIALOG_TAG.
 */
package com.belrazo.binder.ui.util.permission;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.base.MXActivity;

/**
 * Permissions asked by an MXActivity; the rationale is its dialog.
 */
class ActivityPermissionHelper extends PermissionHelper<MXActivity> {
    ActivityPermissionHelper(MXActivity activity) {
        super(activity);
    }

    @Override
    FragmentActivity getActivity() {
        return getHost();
    }

    @Override
    void requestPermissions(int requestCode, String[] requestedPermissions) {
        ActivityCompat.requestPermissions(getHost(), requestedPermissions, requestCode);
    }

    @Override
    boolean shouldShowRationale(String perm) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), perm);
    }

    @Override
    void showRationale(String message) {
        // The activity is both the dialog's context and the place that shows it.
        getHost().showDialog(RationaleDialog.create(getHost(), message), DIALOG_TAG);
    }
}
