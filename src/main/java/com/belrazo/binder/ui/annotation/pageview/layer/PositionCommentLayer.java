/*
 * Draws one pin per position comment in pinPaint's color, and the marker of a comment being added
 * in newPaint's color. It turns each touch into a drag, a tap on a pin, or the placing of the new
 * marker. ACTION_DOWN decides once, through hit, what the touch holds. Motion beyond the system
 * touch slop makes it a drag. ACTION_UP then tells the drag or click listener. comments and
 * positions are matched by index: a drag moves only the drawn spot in positions, while the comment
 * keeps its stored x and y.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.belrazo.binder.model.entity.BinderPositionComment;

import java.util.ArrayList;
import java.util.List;

/**
 * The position comments of an image page, drawn as pins over it. While enabled, a tap on the page
 * places the marker of a new comment there and asks for its text; the marker and the pins can be
 * dragged. A tap on a pin opens its comment.
 */
public class PositionCommentLayer extends View {
    public interface PositionCommentDragListener {
        /** The marker of the new comment was dragged to x, y. */
        void onDragChanged(float x, float y);

        /** An existing comment was dragged to x, y. */
        void onPositionChanged(BinderPositionComment comment, float x, float y);
    }

    public interface OnPositionCommentListener {
        void onAddPositionComment(float x, float y);

        void onPositionCommentClick(BinderPositionComment comment);
    }

    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint newPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pin radius of 12 dp in pixels; at a density of 2 it is 24 px, and hit accepts touches up to
     * twice that, 48 px from a center.
     */
    private final float radius;
    /**
     * Distance in pixels a finger must travel from the down point before the touch counts as a
     * drag rather than a tap.
     */
    private final int touchSlop;
    /**
     * Kept in step with positions by index: positions.get(i) is where comments.get(i) is drawn,
     * which can differ from its stored x and y after a drag.
     */
    private final List<BinderPositionComment> comments = new ArrayList<>();
    private final List<float[]> positions = new ArrayList<>();
    private PositionCommentDragListener dragListener;
    private OnPositionCommentListener listener;
    private boolean enabled;
    private float[] newMarker;
    /** While a touch lasts: what it holds (a pin's index, -2 the new marker, -1 nothing). */
    private int touched = -1;
    /**
     * Where the current touch went down, and whether it has passed the slop since.
     */
    private float downX, downY;
    private boolean moved;

    public PositionCommentLayer(Context context) {
        this(context, null);
    }

    public PositionCommentLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 12 * context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pinPaint.setColor(Color.rgb(0xF5, 0xA6, 0x23));
        newPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    public void setPositionCommentDragListener(PositionCommentDragListener listener) {
        dragListener = listener;
    }

    public void setOnPositionCommentListener(OnPositionCommentListener listener) {
        this.listener = listener;
    }

    public void setPositionCommentEnable(boolean enable) {
        enabled = enable;
    }

    public boolean isPositionCommentEnabled() {
        return enabled;
    }

    /**
     * Rebuilds both lists together so their indexes stay matched; any dragged spots not yet stored
     * in the comments are replaced by the comments' own x and y.
     */
    public void setPositionComments(List<BinderPositionComment> list) {
        comments.clear();
        positions.clear();
        for (BinderPositionComment comment : list) {
            comments.add(comment);
            positions.add(new float[]{comment.getX(), comment.getY()});
        }
        invalidate();
    }

    /** Where the marker of the new comment is, or null when there is none. */
    public float[] getNewPositionComment() {
        return newMarker;
    }

    public void hideNewPositionComment() {
        newMarker = null;
        invalidate();
    }

    /**
     * The new marker is checked first, so it wins over a pin beneath it. Pins are then scanned
     * from last to first, so the one drawn on top is found. Example: with a 24 px radius, a touch
     * 40 px from a pin's center hits it, and one 50 px away does not.
     */
    private int hit(float x, float y) {
        if (newMarker != null && Math.hypot(x - newMarker[0], y - newMarker[1]) <= radius * 2) {
            return -2;
        }
        for (int i = positions.size() - 1; i >= 0; i--) {
            float[] p = positions.get(i);
            if (Math.hypot(x - p[0], y - p[1]) <= radius * 2) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = hit(x, y);
                downX = x;
                downY = y;
                moved = false;
                // Touches that miss pins go on to the page unless a new comment may be placed.
                return touched != -1 || enabled;
            case MotionEvent.ACTION_MOVE:
                // Once the slop is passed, moved stays true for the rest of the touch, so drifting
                // back near the start is still a drag.
                if (!moved && Math.hypot(x - downX, y - downY) > touchSlop) {
                    moved = true;
                }
                if (moved) {
                    move(x, y);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A drag leaves the pin or marker where it ended, and the listener gets that final
                // point. Dragging nothing (touched -1) only ends the touch, even when placing is
                // enabled. Without motion, a tap opens the pin it hit, or, when enabled, places
                // the new marker.
                if (moved) {
                    move(x, y);
                    if (touched == -2 && dragListener != null) {
                        dragListener.onDragChanged(x, y);
                    } else if (touched >= 0 && dragListener != null) {
                        dragListener.onPositionChanged(comments.get(touched), x, y);
                    }
                } else if (touched >= 0) {
                    if (listener != null) {
                        listener.onPositionCommentClick(comments.get(touched));
                    }
                } else if (enabled) {
                    // A tap on empty space replaces any earlier new marker rather than adding a
                    // second one.
                    newMarker = new float[]{x, y};
                    invalidate();
                    if (listener != null) {
                        listener.onAddPositionComment(x, y);
                    }
                }
                // Cleared so that a later move without a fresh down moves nothing.
                touched = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag of a pin snaps it back to its comment's stored spot; a dragged
                // new marker stays where it was moved.
                if (touched >= 0 && moved) {
                    positions.set(touched, new float[]{comments.get(touched).getX(), comments.get(touched).getY()});
                    invalidate();
                }
                touched = -1;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * touched -2 moves the new marker, a pin index moves that pin, and -1 only redraws.
     */
    private void move(float x, float y) {
        if (touched == -2) {
            newMarker = new float[]{x, y};
        } else if (touched >= 0) {
            positions.set(touched, new float[]{x, y});
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Pins are drawn first and the new marker last, so the marker shows over any pin it
        // overlaps.
        for (float[] p : positions) {
            canvas.drawCircle(p[0], p[1], radius, pinPaint);
        }
        if (newMarker != null) {
            canvas.drawCircle(newMarker[0], newMarker[1], radius, newPaint);
        }
    }
}
