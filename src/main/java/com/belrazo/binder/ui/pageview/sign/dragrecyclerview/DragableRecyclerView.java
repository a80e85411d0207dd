/*
 * Attaches an ItemTouchHelper so rows can be dragged up or down after a long press and swiped
 * left, each only while its setter has enabled it. The callback reads this view's fields on every
 * event, so the setters take effect at any time. A drag stores its start position in dragStart.
 * onMove passes that position on to the drag listener, and clearView uses it to report the end of
 * the drag. A swipe builds a fresh SwipeMenu and reports its first item to the menu listener.
 */
package com.belrazo.binder.ui.pageview.sign.dragrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.swipemenu.SwipeMenu;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.swipemenu.SwipeMenuCreator;

/**
 * A list whose rows can be dragged (after a long press) to another place, and swiped to the left
 * for the first action of their swipe menu. The drag listener hears the start, each move (from
 * where the drag began to where the row is now) and the end; the rows move on screen only.
 */
public class DragableRecyclerView extends RecyclerView {
    public interface OnItemDragListener {
        /**
         * Returning true enlarges the dragged row by 5% while it is held.
         */
        boolean onDragScaleable();

        void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int position);

        /**
         * fromPosition is where the drag began, not the previous step; x and y are always 0 from
         * this view.
         */
        void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder source, int fromPosition,
                     RecyclerView.ViewHolder target, int toPosition, int x, int y);

        void onDragCompleted(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);
    }

    public interface OnSwipedMenuItemClickListener {
        void onMenuItemClick(int position, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private boolean swipeEnabled;
    private boolean longPressDragEnabled;
    private OnItemDragListener dragListener;
    private OnSwipedMenuItemClickListener menuItemClickListener;
    /**
     * Adapter position where the current drag began, or NO_POSITION while no drag runs; swipes
     * never set it.
     */
    private int dragStart = NO_POSITION;

    public DragableRecyclerView(Context context) {
        this(context, null);
    }

    public DragableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
                return makeMovementFlags(longPressDragEnabled ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0,
                        swipeEnabled ? ItemTouchHelper.LEFT : 0);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return longPressDragEnabled;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, ViewHolder source, ViewHolder target) {
                int from = source.getAdapterPosition();
                int to = target.getAdapterPosition();
                // Only a move notification is sent, so the adapter's data keeps its order unless
                // the listener changes it.
                getAdapter().notifyItemMoved(from, to);
                if (dragListener != null) {
                    // E.g. dragging row 2 down two places calls onMove for 2 to 3 and then 3 to 4,
                    // and the listener receives (2, 3) and then (2, 4).
                    dragListener.onMoved(recyclerView, source, dragStart, target, to, 0, 0);
                }
                return true;
            }

            @Override
            public void onSelectedChanged(ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // A drag selection records its start; the null holder sent when a selection ends
                // is ignored here.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    dragStart = viewHolder.getAdapterPosition();
                    if (dragListener != null) {
                        if (dragListener.onDragScaleable()) {
                            viewHolder.itemView.setScaleX(1.05f);
                            viewHolder.itemView.setScaleY(1.05f);
                        }
                        dragListener.onSelectedChanged(viewHolder, dragStart);
                    }
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                viewHolder.itemView.setScaleX(1f);
                viewHolder.itemView.setScaleY(1f);
                // Fires only at the end of a drag, since a swipe leaves dragStart at NO_POSITION.
                if (dragStart != NO_POSITION && dragListener != null) {
                    dragListener.onDragCompleted(recyclerView, viewHolder);
                }
                dragStart = NO_POSITION;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onSwiped(ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                int count = getAdapter().getItemCount();
                SwipeMenu menu = new SwipeMenu(getContext());
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                // Only the first menu item (index 0) is reported, and only when a listener is set
                // and the creator added at least one item.
                if (menuItemClickListener != null && !menu.getMenuItems().isEmpty()) {
                    menuItemClickListener.onMenuItemClick(position, (Adapter<ViewHolder>) getAdapter(), menu, 0);
                }
                // Comparing the item count before and after the listener shows whether a row was
                // removed; e.g. 5 rows before and 4 after skips the rebind, while 5 and 5 rebinds
                // the row.
                if (getAdapter().getItemCount() == count) {
                    // the row stayed: it slides back
                    getAdapter().notifyItemChanged(position);
                }
            }
        }).attachToRecyclerView(this);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setSwipeEnable(boolean enable) {
        swipeEnabled = enable;
    }

    public void setLongPressDragEnabled(boolean enabled) {
        longPressDragEnabled = enabled;
    }

    public void setOnItemDragListener(OnItemDragListener listener) {
        dragListener = listener;
    }

    public void setOnSwipedMenuItemClickListener(OnSwipedMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }
}
