/*
 * Places and moves one free-text element. A release away from a held element selects the element
 * at that point; if none is found, it creates an SvgText there and starts text editing. A press
 * inside the element's bounds turns on isEditing, which lets ACTION_MOVE drag it and makes draw
 * show its selection frame. A press outside finishes drawing.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import svg.model.element.SvgText;

public class TextDrawer extends DrawerBase<SvgText> {

    /**
     * True while the element is held for dragging and shows its selection. It is cleared by reset
     * and by a press outside the element or at an invalid point.
     */
    private boolean isEditing = false;
    /**
     * Last touch position. Each move shifts the element by the difference and then re-records it,
     * so moves are incremental.
     */
    private PointF touchAnchor = new PointF();

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isPointValid(event)) {
                    mapPoint(touchAnchor, event);
                    if (mSvgElement != null) {
                        if (mSvgElement.getBounds().contains(event.getX(), event.getY())) {
                            isEditing = true;
                            mTouchResult.mIsShowSelectContextMenu = true;
                            drawRequired();
                        } else {
                            mDrawCallback.onDrawFinished();
                            isEditing = false;
                        }
                    } else {
                        mTouchResult.mIsShowSelectContextMenu = false;
                    }
                } else {
                    isEditing = false;
                    mTouchResult.mIsShowSelectContextMenu = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isPointValid(event) && isEditing) {
                    if (mSvgElement != null) {
                        mSvgElement.moveBy(event.getX() - touchAnchor.x, event.getY() - touchAnchor.y);
                        mTouchResult.mIsShowSelectContextMenu = false;
                        drawRequired();
                        mapPoint(touchAnchor, event);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release on an element that isn't held first tries to select one. A new SvgText
                // gets the current text tag data, if any, and is placed at the release point.
                if (isPointValid(event) && !isEditing) {
                    mSelectCallback.selectElementByXY(event.getX(), event.getY());
                    if(mSvgElement == null) {
                        mSvgElement = new SvgText();
                        initSvgElement(mSvgElement);
                        if(mTextTagData != null) {
                            mSvgElement.applyTextTag(mTextTagData);
                        }
                        mSvgElement.setTextX(event.getX());
                        mSvgElement.setTextY(event.getY());
                        mTouchResult.mIsShowSelectContextMenu = false;
                        mMovableCallback.startEditText(mSvgElement);
                    } else  {
                        isEditing = true;
                        drawRequired();
                    }
                }
                // The context menu is requested whenever the element is held after the release.
                if (isEditing) {
                    mTouchResult.mIsShowSelectContextMenu = true;
                }
                break;
        }

        return mTouchResult;
    }

    @Override
    public void draw(Canvas canvas) {
        if(mSvgElement!= null){
            // The selection frame is drawn under the text only while editing.
            if (isEditing) {
                mSvgElement.drawSelection(canvas);
            }
            mSvgElement.drawText(canvas);
        }
    }

    @Override
    public void reset() {
        super.reset();
        isEditing = false;
    }
}
