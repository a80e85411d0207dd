/*
 * A Builder fills the fields of a fresh sheet, and show() adds it over the activity's content view
 * with a fragment transaction. onCreateView then builds the dim backdrop and the column of buttons
 * in code. Every button tap goes to onClick, which reports item taps and then calls dismiss().
 * dismiss() removes the fragment, and onDestroyView reports the end to the listener with the
 * cancelled flag, so for an item tap onOtherButtonClick comes before onDismiss.
 */
package com.actionsheet.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import net.londatiga.android.ActionItem;

import java.util.ArrayList;

/**
 * A sheet of buttons over the bottom of the screen, one per action item and a cancel button under
 * them. A tap on an item reports its index in the list and closes the sheet; cancel, or a tap
 * outside when allowed, closes it as cancelled.
 */
public class ActionSheet extends Fragment implements View.OnClickListener {
    /**
     * onOtherButtonClick gets the tapped item's position in the list. onDismiss follows when the
     * view is torn down, with isCancel false only if an item was tapped first.
     */
    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    /**
     * This is the view id of the cancel button. Item buttons use their list index as id, so
     * onClick tells the two kinds apart by id alone.
     */
    private static final int CANCEL_ID = 100;

    private FragmentManager fragmentManager;
    private ArrayList<ActionItem> items = new ArrayList<>();
    private String cancelTitle;
    private boolean cancelableOnTouchOutside;
    private ActionSheetListener listener;
    /**
     * Set by the first dismiss(), so a later call, such as a backdrop tap after an item tap,
     * commits no second removal.
     */
    private boolean dismissed;
    /**
     * Starts true, so cancel, a backdrop tap or removal by any other means all report as
     * cancelled; only an item tap in onClick clears it.
     */
    private boolean cancelled = true;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    public static class Builder {
        private final ActionSheet sheet = new ActionSheet();
        /**
         * Used as the fragment tag when setTag is not called.
         */
        private String tag = "actionSheet";

        Builder(Context context, FragmentManager fragmentManager) {
            sheet.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            sheet.cancelTitle = title;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            sheet.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            sheet.listener = listener;
            return this;
        }

        public Builder setOtherButtonItems(ArrayList<ActionItem> items) {
            sheet.items = items;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * commitAllowingStateLoss lets the add go through even after the host has saved its state;
         * the add may then be lost if the activity is later restored.
         */
        public ActionSheet show() {
            sheet.fragmentManager.beginTransaction()
                    .add(android.R.id.content, sheet, tag)
                    .commitAllowingStateLoss();
            return sheet;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout background = new FrameLayout(context);
        // Alpha 0x88 over black gives a dim about 53% opaque over the host screen.
        background.setBackgroundColor(0x88000000);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The backdrop has a click listener either way, so without
                // cancelableOnTouchOutside a tap outside the panel is taken and does nothing.
                if (cancelableOnTouchOutside) {
                    dismiss();
                }
            }
        });
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < items.size(); i++) {
            // The item's title is a string resource id, resolved here with the inflater's context,
            // and the loop index becomes the button id.
            panel.addView(button(context, i, context.getString(items.get(i).getTitle())));
        }
        panel.addView(button(context, CANCEL_ID, cancelTitle));
        // Full width and its own height, pinned by Gravity.BOTTOM so the column sits at the bottom
        // of the backdrop.
        background.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return background;
    }

    private Button button(Context context, int id, String title) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(title);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View v) {
        // Any id other than CANCEL_ID is an item index. It is reported before dismiss(), so the
        // listener runs before the removal is committed.
        if (v.getId() != CANCEL_ID) {
            cancelled = false;
            if (listener != null) {
                listener.onOtherButtonClick(this, v.getId());
            }
        }
        dismiss();
    }

    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        // Falls back to the parent fragment manager when fragmentManager is unset, as for an
        // instance not made by the Builder.
        FragmentManager manager = fragmentManager != null ? fragmentManager : getParentFragmentManager();
        manager.beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (listener != null) {
            // cancelled is read here, after any onClick has run, so it reflects whether an item
            // was tapped before removal.
            listener.onDismiss(this, cancelled);
        }
    }
}
