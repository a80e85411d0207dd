/*
 * ListFragment counterpart of MXFragment's dialog, permission and MvpView handling, without
 * content-view management. Dialogs requested while paused are kept by tag and shown in onResume.
 * All dialogs are shown on getFragmentManager, the manager that holds this fragment, not on a
 * child manager.
 */
package com.belrazo.binder.ui.base;

import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public abstract class MXListFragment extends ListFragment
        implements MvpView, AlertDialogFragment.OnClickListener, AlertDialogFragment.ViewDelegate {
    private static final String TAG = MXListFragment.class.getSimpleName();

    /**
     * Set in onPause and cleared after super.onResume; showDialog reads it to decide whether a
     * dialog waits in pendingDialogs.
     */
    private boolean paused;
    /**
     * Keyed by tag, so a repeated tag replaces the dialog queued earlier.
     */
    private HashMap<String, DialogFragment> pendingDialogs = new HashMap<>();

    protected View mRootView;
    protected final PermissionHelper<MXListFragment> mPermissionHelper =
            PermissionHelper.newInstance(this);

    @Override
    public View getView(AlertDialogFragment alertDialogFragment) {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // handle pending dialog show
        Iterator iter = pendingDialogs.keySet().iterator();
        // Queued dialogs are shown in HashMap order under their own tags. The map is cleared after
        // the loop, because removing keys inside it would break the iterator.
        while (iter.hasNext()) {
            String tag = (String) iter.next();
            DialogFragment dialog = pendingDialogs.get(tag);
            dialog.show(super.getFragmentManager(), tag);
        }
        pendingDialogs.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AndroidUtils.unbindDrawables(mRootView);
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        // Only the permission rationale dialog is routed to the helper; other positive clicks are
        // left to subclass overrides.
        if ("permission_rationale_dialog".equals(dialog.getTag())) {
            mPermissionHelper.onPositiveButtonClicked();
        }
    }

    @Override
    public void onClickNeutral(AlertDialogFragment dialog) {}

    @Override
    public void onClickNegative(AlertDialogFragment dialog) {}

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void showDialog(DialogFragment dialog, String tag) {
        Log.i(TAG, "showDialog(), tag={}, mPaused={}", tag, paused);
        if (paused) {
            // shown when the fragment resumes
            pendingDialogs.put(tag, dialog);
        } else {
            // The dialog goes into the same manager that holds this fragment, not among its
            // children.
            dialog.show(super.getFragmentManager(), tag);
        }
    }

    @Override
    public void showError(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProgress() {
        MXProgressHUD.show(MXListFragment.this.getActivity());
    }

    @Override
    public void hideProgress() {
        MXProgressHUD.dismiss();
    }
}
