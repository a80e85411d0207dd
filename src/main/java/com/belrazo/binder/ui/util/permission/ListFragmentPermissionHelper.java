/*
 * Adapts PermissionHelper to an MXListFragment host the same way as for MXFragment: requests and
 * rationale checks go through the list fragment, so it gets the result, and it shows the rationale
 * dialog under DIALOG_TAG.
 */
package com.belrazo.binder.ui.util.permission;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.base.MXListFragment;

/**
 * Permissions asked by an MXListFragment; the rationale is its dialog.
 */
class ListFragmentPermissionHelper extends PermissionHelper<MXListFragment> {
    ListFragmentPermissionHelper(MXListFragment fragment) {
        super(fragment);
    }

    @Override
    FragmentActivity getActivity() {
        // Null while the list fragment is not attached.
        return getHost().getActivity();
    }

    @Override
    void requestPermissions(int requestCode, String[] requestedPermissions) {
        getHost().requestPermissions(requestedPermissions, requestCode);
    }

    @Override
    boolean shouldShowRationale(String perm) {
        return getHost().shouldShowRequestPermissionRationale(perm);
    }

    @Override
    void showRationale(String message) {
        // The activity serves as the dialog's context.
        getHost().showDialog(RationaleDialog.create(getActivity(), message), DIALOG_TAG);
    }
}
