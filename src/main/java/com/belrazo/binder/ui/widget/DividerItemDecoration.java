/*
 * Draws a divider below each RecyclerView row the listener accepts and reserves that much space
 * under it. getItemOffsets and onDraw use the same hasDivider test and the same height, so the
 * reserved gap and the drawn line agree; with no listener set no row gets a divider.
 */
package com.belrazo.binder.ui.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A line under the rows the listener allows; a 1 px light grey line when no drawable is given.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    public interface OnDividerListener {
        boolean isDividerEnabled(RecyclerView rv, int position, long layoutPos);
    }

    private final Drawable divider;
    private OnDividerListener listener;

    public DividerItemDecoration(Drawable divider) {
        // A null drawable falls back to a light grey ColorDrawable, whose intrinsic height of -1
        // height() raises to 1 px.
        this.divider = divider != null ? divider : new ColorDrawable(Color.LTGRAY);
    }

    public void setOnDividerListener(OnDividerListener listener) {
        this.listener = listener;
    }

    private boolean hasDivider(RecyclerView parent, View child) {
        int position = parent.getChildAdapterPosition(child);
        // A row with no adapter position, such as one being removed, gets no divider.
        return position != RecyclerView.NO_POSITION && listener != null
                && listener.isDividerEnabled(parent, position, parent.getChildLayoutPosition(child));
    }

    private int height() {
        // At least 1, so a drawable without intrinsic height still shows; a 3 px drawable gives 3.
        return Math.max(1, divider.getIntrinsicHeight());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDivider(parent, view) ? height() : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(parent, child)) {
                // The line spans the list's width inside its horizontal padding and starts at the
                // row's bottom, filling the gap reserved in getItemOffsets.
                divider.setBounds(parent.getPaddingLeft(), child.getBottom(),
                        parent.getWidth() - parent.getPaddingRight(), child.getBottom() + height());
                divider.draw(c);
            }
        }
    }
}
