/*
 * Subclasses build their view in the onCreateView(Bundle) hook by calling setContentView; the
 * framework onCreateView then returns that stored view, and onDestroyView drops it along with the
 * inflater and container kept for it. Dialogs go to the child fragment manager and are queued by
 * tag while the fragment is paused. For retained fragments, onAttach carries the child fragment
 * manager across re-attachment by writing it back into Fragment's private field. Permission
 * results and the rationale dialog's positive click are forwarded to mPermissionHelper.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.util.Log;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.HashMap;

public abstract class MXFragment extends Fragment
        implements MvpView, AlertDialogFragment.OnClickListener, AlertDialogFragment.ViewDelegate {
    private static final String TAG = MXFragment.class.getSimpleName();

    private View contentView;
    private ViewGroup container;
    protected LayoutInflater mInflater;
    private FragmentManager retainedChildFragmentManager;

    private boolean paused;
    /**
     * Keyed by tag, so a repeated tag replaces the dialog queued earlier.
     */
    private HashMap<String, DialogFragment> pendingDialogs = new HashMap<>();

    protected View mRootView;
    protected final PermissionHelper<MXFragment> mPermissionHelper =
            PermissionHelper.newInstance(this);

    public View findViewById(int id) {
        // Only the view given to setContentView is searched. Before that call, or after
        // onDestroyView, this returns null.
        if (contentView != null) {
            return contentView.findViewById(id);
        }
        return null;
    }

    protected FragmentManager getRetainedChildFragmentManager() {
        if (retainedChildFragmentManager == null) {
            retainedChildFragmentManager = getChildFragmentManager();
        }
        return retainedChildFragmentManager;
    }

    protected View getContentView() {
        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only retained fragments take part. A manager cached from an earlier attachment is
        // written into Fragment's private mChildFragmentManager by reflection; otherwise the
        // current child manager is cached.
        if (getRetainInstance()) {
            if (retainedChildFragmentManager != null) {
                // Restore the retained child fragment manager through reflection
                try {
                    Field childFragmentManager =
                            Fragment.class.getDeclaredField("mChildFragmentManager");
                    childFragmentManager.setAccessible(true);
                    childFragmentManager.set(this, retainedChildFragmentManager);
                } catch (NoSuchFieldException e) {
                    // If the field is missing or inaccessible, the stack trace is printed and
                    // attachment goes on with the framework's own child manager.
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                retainedChildFragmentManager = getChildFragmentManager();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the application isn't initialized, just finish current activity
        if (!ApplicationDelegate.isInitialized() && !getActivity().isFinishing()) {
            // There is no return here, so a subclass onCreate that calls super keeps running after
            // finish.
            getActivity().finish();
        }
    }

    protected void onCreateView(Bundle savedInstanceState) {}

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that setContentView(int) can inflate against the container while the hook below
        // runs.
        mInflater = inflater;
        this.container = container;
        onCreateView(savedInstanceState);
        // If the hook set no content view, the framework's default result is returned.
        return contentView == null
                ? super.onCreateView(inflater, container, savedInstanceState)
                : contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // handle pending dialog show
        Iterator iter = pendingDialogs.keySet().iterator();
        // Dialogs are shown on the child fragment manager in HashMap order. The map is cleared
        // after the loop, because removing keys during it would break the iterator.
        while (iter.hasNext()) {
            String tag = (String) iter.next();
            DialogFragment dialog = pendingDialogs.get(tag);
            System.out.println("!!!!!!! unpause dialog: " + tag + " ; " + dialog);
            dialog.show(super.getChildFragmentManager(), tag);
        }
        pendingDialogs.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AndroidUtils.unbindDrawables(mRootView);
        // Until the next onCreateView, findViewById returns null and setContentView(int) has no
        // inflater to use.
        mInflater = null;
        container = null;
        contentView = null;
        retainedChildFragmentManager = null;

        MXProgressHUD.destory(getContext());
    }

    /**
     * Inflates the layout into the container given to onCreateView and uses it as the content
     * view.
     */
    protected void setContentView(int layoutResID) {
        // attachToRoot is false, so the container supplies layout params but the view is attached
        // only when onCreateView returns it. This must run from the hook, before onDestroyView,
        // while mInflater is set.
        setContentView(mInflater.inflate(layoutResID, container, false));
    }

    protected void setContentView(View view) {
        contentView = view;
    }

    @Override
    public View getView(AlertDialogFragment alertDialogFragment) {
        return null;
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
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
            System.out.println("!!!!!!! storing dialog: " + tag + " ; " + dialog);
            // shown when the fragment resumes
            pendingDialogs.put(tag, dialog);
        } else {
            System.out.println("!!!!!!! showing dialog: " + tag + " ; " + dialog);
            // The child fragment manager makes the dialog belong to this fragment rather than to
            // the activity.
            dialog.show(super.getChildFragmentManager(), tag);
        }
    }

    @Override
    public void showError(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProgress() {
        MXProgressHUD.show(MXFragment.this.getActivity());
    }

    @Override
    public void hideProgress() {
        MXProgressHUD.dismiss();
    }
}
