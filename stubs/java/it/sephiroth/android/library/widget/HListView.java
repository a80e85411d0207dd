/*
 * Stand-in for the horizontal list library (hlistview), which Maven Central does not serve: a
 * row of the adapter's views laid out left to right, scrolled so the selected one shows, with one
 * checked item; a tap on an item reports it to the item-click listener.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

/**
 * Builds a child for every adapter item at once, with no view recycling, and rebuilds them all
 * whenever the adapter reports a change. It lays them out left to right and scrolls only on
 * layout, to bring the selected item into view. The library's list recycles views and scrolls by
 * touch, which this stub does not.
 */
public class HListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    private int checkedPosition = -1;
    private int selection;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fill();
    }

    private void fill() {
        removeAllViewsInLayout();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int position = i;
            final View child = adapter.getView(i, null, this);
            child.setActivated(i == checkedPosition);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(child, position, adapter.getItemId(position));
                }
            });
            addViewInLayout(child, -1, generateDefaultLayoutParams(), true);
        }
        requestLayout();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    public void setItemChecked(int position, boolean checked) {
        if (checked) {
            checkedPosition = position;
        } else if (checkedPosition == position) {
            checkedPosition = -1;
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setActivated(i == checkedPosition);
        }
    }

    public int getCheckedItemPosition() {
        return checkedPosition;
    }

    @Override
    public void setSelection(int position) {
        selection = position;
        requestLayout();
    }

    public int getSelectedItemPosition() {
        return selection;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec)));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        int offset = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (i == selection) {
                offset = left;
            }
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        scrollTo(Math.max(0, Math.min(offset, left - (r - l))), 0);
    }
}
