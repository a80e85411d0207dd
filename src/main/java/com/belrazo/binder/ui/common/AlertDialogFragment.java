/*
 * Builds an AppCompat AlertDialog from values the Builder stores in the fragment's argument
 * bundle, plus listeners and a view delegate it keeps in the fragment's own fields. onCreateDialog
 * reads the arguments, looks up each listener through host only when it is needed, and adds only
 * the buttons whose label was set. The positive button's enabled state lives in the arguments, so
 * it is applied again each time the dialog is shown.
 */
package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * An alert as a DialogFragment: title, message or a view from its ViewDelegate, and up to three
 * buttons whose clicks go to the OnClickListener given to the Builder. After the dialog is
 * recreated the listeners are its parent fragment or activity, where they implement the
 * interfaces. The Builder's extras are the fragment's arguments.
 */
public class AlertDialogFragment extends DialogFragment {
    /**
     * These are the argument keys. setExtras copies the caller's bundle into the same arguments,
     * so an extra stored under one of these keys replaces that setting.
     */
    private static final String ARG_TITLE = "alert_title";
    private static final String ARG_TITLE_RES = "alert_title_res";
    private static final String ARG_MESSAGE = "alert_message";
    private static final String ARG_MESSAGE_RES = "alert_message_res";
    private static final String ARG_POSITIVE = "alert_positive";
    private static final String ARG_NEGATIVE = "alert_negative";
    private static final String ARG_NEUTRAL = "alert_neutral";
    private static final String ARG_POSITIVE_ENABLED = "alert_positive_enabled";

    public interface OnClickListener {
        void onClickPositive(AlertDialogFragment dialog);

        void onClickNeutral(AlertDialogFragment dialog);

        void onClickNegative(AlertDialogFragment dialog);
    }

    public interface ViewDelegate {
        android.view.View getView(AlertDialogFragment dialog);
    }

    public interface OnDismissListener {
        void onDismiss(AlertDialogFragment dialog);
    }

    private OnClickListener positiveListener;
    private OnClickListener negativeListener;
    private OnClickListener neutralListener;
    private ViewDelegate viewDelegate;
    private OnDismissListener dismissListener;

    public static class Builder {
        private final Bundle args = new Bundle();
        /**
         * Each Builder makes one fragment. The setters write straight into its fields, and create
         * and show both return that same instance with the arguments attached.
         */
        private final AlertDialogFragment fragment = new AlertDialogFragment();

        public Builder(Context context) {
            // The positive button starts enabled unless setPositiveEnable(false) is called.
            args.putBoolean(ARG_POSITIVE_ENABLED, true);
        }

        public Builder setTitle(int resId) {
            args.putInt(ARG_TITLE_RES, resId);
            return this;
        }

        public Builder setTitle(String title) {
            args.putString(ARG_TITLE, title);
            return this;
        }

        public Builder setMessage(int resId) {
            args.putInt(ARG_MESSAGE_RES, resId);
            return this;
        }

        public Builder setMessage(String message) {
            args.putString(ARG_MESSAGE, message);
            return this;
        }

        public Builder setView(ViewDelegate delegate) {
            fragment.viewDelegate = delegate;
            return this;
        }

        public Builder setPositiveButton(int resId, OnClickListener listener) {
            args.putInt(ARG_POSITIVE, resId);
            fragment.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int resId, OnClickListener listener) {
            args.putInt(ARG_NEGATIVE, resId);
            fragment.negativeListener = listener;
            return this;
        }

        /** A negative button that only closes the dialog. */
        public Builder setNegativeButton(int resId) {
            // With a null listener, a click still reaches a parent fragment or activity that
            // implements OnClickListener, because host falls back to them; AlertDialog closes the
            // dialog after any button click.
            return setNegativeButton(resId, null);
        }

        public Builder setNeutralButton(int resId, OnClickListener listener) {
            args.putInt(ARG_NEUTRAL, resId);
            fragment.neutralListener = listener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            fragment.dismissListener = listener;
            return this;
        }

        public Builder setPositiveEnable(boolean enabled) {
            args.putBoolean(ARG_POSITIVE_ENABLED, enabled);
            return this;
        }

        public Builder setExtras(Bundle extras) {
            args.putAll(extras);
            return this;
        }

        public AlertDialogFragment create() {
            fragment.setArguments(args);
            return fragment;
        }

        public AlertDialogFragment show(FragmentManager manager, String tag) {
            AlertDialogFragment dialog = create();
            dialog.show(manager, tag);
            return dialog;
        }
    }

    /** The given listener, else the parent fragment or the activity where it implements type. */
    private <T> T host(T given, Class<T> type) {
        // The Builder's listener is tried first, then the parent fragment, then the activity. For
        // example, after a rotation the fields are empty, so an activity that implements
        // OnClickListener gets the clicks. Returns null when none applies, and every caller checks
        // for that.
        if (given != null) {
            return given;
        }
        Fragment parent = getParentFragment();
        if (type.isInstance(parent)) {
            return type.cast(parent);
        }
        return type.isInstance(getActivity()) ? type.cast(getActivity()) : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This needs the arguments that create() sets; a fragment made without the Builder has
        // none.
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // A resource id wins over a string when both are set, and with neither there is no title.
        // Messages follow the same rule.
        if (args.containsKey(ARG_TITLE_RES)) {
            builder.setTitle(args.getInt(ARG_TITLE_RES));
        } else if (args.containsKey(ARG_TITLE)) {
            builder.setTitle(args.getString(ARG_TITLE));
        }
        if (args.containsKey(ARG_MESSAGE_RES)) {
            builder.setMessage(args.getInt(ARG_MESSAGE_RES));
        } else if (args.containsKey(ARG_MESSAGE)) {
            builder.setMessage(args.getString(ARG_MESSAGE));
        }
        // The delegate builds the custom view each time the dialog is created, so a recreated
        // dialog gets a new view.
        ViewDelegate delegate = host(viewDelegate, ViewDelegate.class);
        if (delegate != null) {
            builder.setView(delegate.getView(this));
        }
        if (args.containsKey(ARG_POSITIVE)) {
            builder.setPositiveButton(args.getInt(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener is looked up at click time rather than when the button is set
                    // up, so the lookup sees the fragment's current parent and activity.
                    OnClickListener listener = host(positiveListener, OnClickListener.class);
                    if (listener != null) {
                        listener.onClickPositive(AlertDialogFragment.this);
                    }
                }
            });
        }
        if (args.containsKey(ARG_NEGATIVE)) {
            builder.setNegativeButton(args.getInt(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OnClickListener listener = host(negativeListener, OnClickListener.class);
                    if (listener != null) {
                        listener.onClickNegative(AlertDialogFragment.this);
                    }
                }
            });
        }
        if (args.containsKey(ARG_NEUTRAL)) {
            builder.setNeutralButton(args.getInt(ARG_NEUTRAL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OnClickListener listener = host(neutralListener, OnClickListener.class);
                    if (listener != null) {
                        listener.onClickNeutral(AlertDialogFragment.this);
                    }
                }
            });
        }
        final AlertDialog dialog = builder.create();
        // AlertDialog creates its buttons only when it is shown, so the stored enabled state is
        // applied here rather than right after create().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                setPositiveEnable(getArguments().getBoolean(ARG_POSITIVE_ENABLED, true));
            }
        });
        return dialog;
    }

    public void setPositiveEnable(boolean enabled) {
        // The state is stored first so that a dialog shown or recreated later picks it up; the
        // button changes now only if the dialog already has one.
        getArguments().putBoolean(ARG_POSITIVE_ENABLED, enabled);
        AlertDialog dialog = (AlertDialog) getDialog();
        Button button = dialog == null ? null : dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The fragment's own dismissal runs first, then the listener, which is found through host
        // in the same way as the button listeners.
        super.onDismiss(dialog);
        OnDismissListener listener = host(dismissListener, OnDismissListener.class);
        if (listener != null) {
            listener.onDismiss(this);
        }
    }
}
