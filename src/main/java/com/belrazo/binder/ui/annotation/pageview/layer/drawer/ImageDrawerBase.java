package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.view.MotionEvent;

import org.apache.commons.io.FilenameUtils;

import svg.model.element.SvgImage;

/**
 * An image tool: a tap on empty space adds the tool's image there.
 */
public abstract class ImageDrawerBase<T extends SvgImage> extends DrawerBase<T> {
    protected float mTapX;
    protected float mTapY;

    protected abstract T newSvgElementInstance();

    protected abstract void addNewImage();

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = false;
        if (event.getAction() == MotionEvent.ACTION_UP && isPointValid(event)
                && !mSelectCallback.selectElementByXY(event.getX(), event.getY())) {
            mTapX = event.getX();
            mTapY = event.getY();
            addNewImage();
            mTouchResult.mIsHandled = true;
        }
        return mTouchResult;
    }

    /** Makes a new image of the file the current element, at the last tap. */
    protected void addImage(String path) {
        T image = newSvgElementInstance();
        initSvgElement(image);
        image.setImagePath(path);
        image.setImageName(FilenameUtils.getName(path));
        image.setLeft(mTapX);
        image.setTop(mTapY);
        image.updateFrame();
        mSvgElement = image;
    }
}
