package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;

import svg.model.element.SvgElement;

/**
 * One annotation tool: it builds its element (mSvgElement) from the touches on the page, and
 * draws it until the drawing layer finishes it. mSvgElement is null while no element is current.
 */
public abstract class DrawerBase<T extends SvgElement> {
    protected T mSvgElement;
    protected TouchResult mTouchResult = new TouchResult();
    /** The sign field placed by addSignField: 60, 70, 80, 90 or 100. */
    protected int mSignFieldType;
    protected IPageControl mPageControl;
    protected DrawCallback mDrawCallback;
    protected SelectCallback mSelectCallback;
    protected MovableCallback mMovableCallback;
    protected BubbleTagData mTextTagData;

    public void setCallbacks(IPageControl pageControl, DrawCallback drawCallback,
                             SelectCallback selectCallback, MovableCallback movableCallback) {
        mPageControl = pageControl;
        mDrawCallback = drawCallback;
        mSelectCallback = selectCallback;
        mMovableCallback = movableCallback;
    }

    public void setSignFieldType(int type) {
        mSignFieldType = type;
    }

    public T getSvgElement() {
        return mSvgElement;
    }

    /** Makes the element current, as a selection on the page does. */
    public void setSvgElement(T element) {
        mSvgElement = element;
    }

    public boolean isSupportStokeSetting() {
        return false;
    }

    public boolean isSelectable() {
        return false;
    }

    public boolean isSupportGestureDetect() {
        return true;
    }

    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = false;
        return mTouchResult;
    }

    public void draw(Canvas canvas) {
        if (mSvgElement != null) {
            mSvgElement.draw(canvas);
        }
    }

    /** Drops the current element. */
    public void reset() {
        mSvgElement = null;
        mTouchResult.mIsHandled = false;
        mTouchResult.mIsShowSelectContextMenu = false;
    }

    public void addSignField(int viewLeft, int viewTop, int bitmapWidth, int bitmapHeight) {
    }

    /** A point is valid on the page, which starts at the view's origin. */
    protected boolean isPointValid(MotionEvent event) {
        return event.getX() >= 0 && event.getY() >= 0;
    }

    protected void mapPoint(PointF point, MotionEvent event) {
        point.set(event.getX(), event.getY());
    }

    protected void drawRequired() {
        if (mDrawCallback != null) {
            mDrawCallback.invalidateDrawLayer();
        }
    }

    /** A new element is not saved yet. */
    protected void initSvgElement(T element) {
        element.setModified(true);
    }
}
