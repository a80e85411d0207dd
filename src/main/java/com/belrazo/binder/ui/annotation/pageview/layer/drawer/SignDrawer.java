/*
 * Places and handles signing fields (signature, initials, date, text and checkbox) on a page, with
 * behavior driven by the sign stage read from AnnotationDataMgr. addSignField builds the element
 * for mSignFieldType and sizes it from the given bitmap box. onTouchEvent then sends touches
 * either to handleDrawTouch, which moves, resizes or selects fields, or to handleSelectTouchUp,
 * which fills a tapped field. Both paths, like addSignField, can call applyElementContent, which
 * puts the stored image, today's date, a text edit or a checkbox toggle into the field.
 * applyElementContent then refreshes the action bar button from whether all elements are signed.
 * The touch flags below keep their values across the events of one touch sequence.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.util.Log;

import svg.model.element.SvgCheckboxField;
import svg.model.element.SvgDateField;
import svg.model.element.SvgImage;
import svg.model.element.SvgInitialsField;
import svg.model.element.SvgSignatureField;
import svg.model.element.SvgText;
import svg.model.element.SvgTextField;

import org.apache.commons.io.FilenameUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SignDrawer extends DrawerBase {
    private static final String logTag = SignDrawer.class.getSimpleName();
    public static final float DEFAULTFONTSIZE = 13;
    public static final float SIGNATURE_TEXT_SIZE_PERCENT = 0.56f;
    public static final float SIGNATURE_DATE_BASE_SIZE = 16;

    /**
     * Static and shared by every instance, these start from display density at class load; density
     * 2 gives 48 by 24. addSignField overwrites SIGN_WIDTH to keep the bitmap's aspect ratio.
     */
    public static float SIGN_WIDTH = (AnnotationDataMgr.getInstance().getDensity()) * 24;
    public static float SIGN_HEIGHT = (AnnotationDataMgr.getInstance().getDensity()) * 12;

    /**
     * Drag anchor. The -1 start value means no touch-down point has been recorded yet, which
     * ACTION_MOVE checks before moving anything.
     */
    private PointF touchDownPoint = new PointF(-1, -1);
    /**
     * Written on ACTION_UP with the tap position that is used for selection.
     */
    private PointF selectPoint = new PointF();
    /**
     * True when the current touch may drag the element. Resize, the movable-layer text case and
     * the no-element case turn it off.
     */
    private boolean isTouchActive = false;
    /**
     * True from a touch-down on the resize handle until the next ACTION_UP.
     */
    private boolean isResizing = false;
    /**
     * Set once a drag passes the threshold, so ACTION_UP does not treat the release as a tap
     * outside the field.
     */
    private boolean hasMoved = false;

    /**
     * Creates the element for mSignFieldType at (viewLeft, viewTop), sized by the bitmap box. An
     * unknown type is logged and nothing is created, shown or refreshed.
     */
    @Override
    public void addSignField(int viewLeft, int viewTop, int bitmapWidth, int bitmapHeight) {
        switch (mSignFieldType) {
            case 60: // signature
                mSvgElement = new SvgSignatureField();
                break;
            case 70: // initials
                mSvgElement = new SvgInitialsField();
                break;
            case 80: // date
                mSvgElement = new SvgDateField();
                break;
            case 90: // text
                mSvgElement = new SvgTextField();
                break;
            case 100: // checkbox
                mSvgElement = new SvgCheckboxField();
                break;
            default:
                Log.e(logTag, "addSignField: unknown fieldType: {}", mSignFieldType);
                return;
        }
        // The label size scales with density and zoom, as in draw: 13 × density 2 × scale 1.5
        // gives 39.
        float textSize = DEFAULTFONTSIZE * AnnotationDataMgr.getInstance().getDensity() * mDrawCallback.getScale();
        // SIGN_WIDTH follows the bitmap's aspect ratio at SIGN_HEIGHT and is truncated to int; a
        // 200×100 bitmap with SIGN_HEIGHT 24 gives 48.
        SIGN_WIDTH = (int) ((float) bitmapWidth / bitmapHeight * SIGN_HEIGHT);

        if (mSvgElement instanceof SvgImage) {
            ((SvgImage) mSvgElement).setLeft(viewLeft);
            ((SvgImage) mSvgElement).setTop(viewTop);
            // A checkbox is kept square with side bitmapHeight. The full box width is kept as the
            // aspect_ratio attribute, so a 90×30 box stores "3.0", and ACTION_UP uses it to widen
            // the tap area.
            if (mSignFieldType == 100) {
                ((SvgImage) mSvgElement).setWidth(bitmapHeight);
                Map<String, String> attrMap = new HashMap<String, String>();
                attrMap.put("aspect_ratio", "" + bitmapWidth / (float)bitmapHeight);
                ((SvgImage) mSvgElement).setAttributes(attrMap);
            }else {
                ((SvgImage) mSvgElement).setWidth(bitmapWidth);
            }
            ((SvgImage) mSvgElement).setHeight(bitmapHeight);
            ((SvgImage) mSvgElement).updateFrame();
        }
        if (mSvgElement instanceof SvgText) {
            ((SvgText) mSvgElement).setTextX(viewLeft);
            ((SvgText) mSvgElement).setTextY(viewTop);
            ((SvgText) mSvgElement).setBoxWidth(bitmapWidth);
            ((SvgText) mSvgElement).setBoxHeight(bitmapHeight);
            // Date text gets a fixed size of 16 × density. Other text scales with the box, so a
            // box 50 high gives 28.
            if (mSvgElement.getFieldType() == 80) {
                ((SvgText) mSvgElement).setFontSize(AnnotationDataMgr.getInstance().getDensity() * SIGNATURE_DATE_BASE_SIZE);
            } else {
                ((SvgText) mSvgElement).setFontSize(bitmapHeight * SIGNATURE_TEXT_SIZE_PERCENT);
            }
            ((SvgText) mSvgElement).updateLayout();
            mSvgElement.setStrokeWidth(0);
        }
        // A new checkbox starts unchecked, so its first toggle in applyElementContent checks it.
        if (mSvgElement.getFieldType() == 100) {
            ((SvgCheckboxField) mSvgElement).setChecked(false);
        }
        if (mSvgElement != null) {
            mSvgElement.beginUpdate();
            if (mSvgElement.getLabel() != null) {
                mSvgElement.getLabel().setFontSize(textSize);
            }
            mSvgElement.endUpdate();
            drawRequired();
            mDrawCallback.invalidateDrawLayer();
        }

        // In the edit stage the new field is filled at once. Otherwise a context menu opens at its
        // bounds with the element's menu type.
        if (isEditStage()) {
            applyElementContent(true);
        } else {
            mPageControl.showSelectContextMenu(mSvgElement.getBounds(), mSvgElement.getMenuType(), false);
        }

        mPageControl.showActionBarRightButton(mSelectCallback.isAllElementSigned());
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mSvgElement != null) {
            if (mSvgElement.getLabel() != null) {
                // The label size is reapplied from the current zoom on every draw, so it follows
                // scale changes; as in addSignField it is 13 times density times zoom.
                mSvgElement.getLabel().setFontSize(AnnotationDataMgr.getInstance().getDensity() * mDrawCallback.getScale() * DEFAULTFONTSIZE);
            }
            mSvgElement.draw(canvas);
        }
    }

    /**
     * Gesture detection is reported as supported only while no field element is held.
     */
    @Override
    public boolean isSupportGestureDetect() {
        return mSvgElement == null;
    }

    /**
     * Stage 1 and the edit stage get full move, resize and select handling, while stage 2 only
     * reacts to releases. Any other stage returns null instead of a TouchResult.
     */
    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        if (AnnotationDataMgr.getInstance().getSignStage() == 1
                || isEditStage()) {
            return handleDrawTouch(event);
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            return handleSelectTouchUp(event);
        }

        return null;
    }

    /**
     * mSvgElement must be a signature field because both casts are unchecked. It stores the plain
     * file name, whereas applyElementContent passes the name through SignUtils.getNameForServer.
     */
    public void setResourcePath(String path) {
        ((SvgSignatureField) mSvgElement).setImagePath(path);
        ((SvgSignatureField) mSvgElement).setImageName(FilenameUtils.getName(path));
        mSvgElement.setModified(true);
    }

    /**
     * Shares one mTouchResult across all events. mIsHandled is reset to false on each event and
     * set only by the branches that take the touch.
     */
    private TouchResult handleDrawTouch(MotionEvent event) {
        mTouchResult.mIsHandled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                hasMoved = false;
                if (mSvgElement != null) {
                    // A press on the resize handle starts a resize and turns dragging off, so
                    // ACTION_MOVE resizes instead of moving.
                    if (mSvgElement.isOnResizeHandle(new PointF(event.getX(), event.getY()))) {
                        isResizing = true;
                        isTouchActive = false;
                        mTouchResult.mIsHandled = true;
                    } else {
                        // A press inside the current field marks it modified and anchors a drag.
                        if (mSvgElement.containsPoint(event.getX(), event.getY())) {
                            mSvgElement.setModified(true);
                            isTouchActive = true;
                            isResizing = false;
                            mTouchResult.mIsShowSelectContextMenu = true;
                            drawRequired();
                            mapPoint(touchDownPoint, event);
                            mTouchResult.mIsHandled = true;
                        } else {
                            mTouchResult.mIsHandled = true;
                            // Outside the current field the touch counts as handled either way. If
                            // another element lies at the point, it is selected and dragged.
                            if (mSelectCallback.selectElementByXY(event.getX(), event.getY())) {
                                mTouchResult.mIsHandled = true;
                                isTouchActive = true;
                                isResizing = false;
                                mTouchResult.mIsShowSelectContextMenu = true;
                                mapPoint(touchDownPoint, event);
                                drawRequired();
                            } else {
                                // When no element lies at the point, dragging stays on, except for
                                // a text field while the movable layer is visible. In that case
                                // the touch neither drags nor shows the menu.
                                isTouchActive = true;
                                if (mSvgElement.getFieldType() == 90) {
                                    if (mDrawCallback.isMovableLayerVisible()) {
                                        isTouchActive = false;
                                        mTouchResult.mIsShowSelectContextMenu = false;
                                    }
                                }
                                mapPoint(touchDownPoint, event);
                            }
                        }
                    }
                } else {
                    isTouchActive = false;
                    isResizing = false;
                    mTouchResult.mIsShowSelectContextMenu = false;
                    // With no field held, the touch selects whatever lies under it, and the null
                    // check that follows shows whether anything was picked. A picked text field in
                    // the edit stage opens for editing at once.
                    mSelectCallback.selectElementByXY(event.getX(), event.getY());
                    if (mSvgElement != null) {
                        mTouchResult.mIsHandled = true;
                        isTouchActive = true;
                        isResizing = false;
                        mTouchResult.mIsShowSelectContextMenu = true;
                        mapPoint(touchDownPoint, event);
                        if (isEditStage()) {
                            if (mSvgElement.getFieldType() == 90) {
                                applyElementContent(true);
                            }
                        }
                        drawRequired();
                    } else {
                        // Nothing was picked, so the touch is left to other handlers.
                        mTouchResult.mIsHandled = false;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a single-pointer drag counts, and only after a touch-down anchor has been
                // recorded.
                if (isTouchActive &&
                        event.getPointerCount() == 1
                        && touchDownPoint.x != -1
                        && mSvgElement != null) {
                    // Moves under 10 pixels on both axes are ignored. The anchor stays put until
                    // the threshold is crossed, so slow moves add up; an anchor at (100,100) and a
                    // touch at (108,115) move the field by (8,15) and re-anchor it there.
                    if (Math.abs(event.getX() - touchDownPoint.x) > 10
                            || Math.abs(event.getY() - touchDownPoint.y) > 10) {
                        hasMoved = true;
                        mSvgElement.moveBy(event.getX() - touchDownPoint.x,
                                event.getY() - touchDownPoint.y);
                        mapPoint(touchDownPoint, event);
                        mTouchResult.mIsShowSelectContextMenu = false;
                        // In the edit stage a text field's edit box is refreshed so it follows the
                        // moved field.
                        if (isEditStage() &&
                                mSvgElement.getFieldType() == 90) {
                            mMovableCallback.refreshEditText();
                        }
                        drawRequired();
                    }
                }

                // Resizing takes the absolute touch point rather than a delta, and only for points
                // that pass isPointValid.
                if (mSvgElement != null && isResizing && isPointValid(event)) {
                    mSvgElement.resizeTo(event.getX(), event.getY());
                    mTouchResult.mIsShowSelectContextMenu = false;
                    if (isEditStage()) {
                        mMovableCallback.refreshEditText();
                    }
                    drawRequired();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Ending a resize returns early, so the release is never treated as a tap that
                // finishes drawing or selects.
                if (isResizing) {
                    isResizing = false;
                    mTouchResult.mIsShowSelectContextMenu = true;
                    return mTouchResult;
                }

                float touchX = event.getX();
                // For checkbox fields, a touch right of the box, up to its width times the aspect ratio, counts as a hit on the box
                if (mSvgElement != null && mSvgElement instanceof SvgCheckboxField) {
                    RectF objectRect = mSvgElement.getBounds();
                    // The default ratio is 3 when no attribute is stored. A 30-wide box with ratio
                    // 3 gives a 90-wide tap area, so a tap at left+60 is moved to right−1 and
                    // lands inside the bounds.
                    float ratio = 3F;
                    if (mSvgElement.getAttributes() != null && mSvgElement.getAttributes().containsKey("aspect_ratio")) {
                        ratio = Float.parseFloat((String) mSvgElement.getAttributes().get("aspect_ratio"));
                    }
                    float width = (objectRect.right - objectRect.left) * ratio;
                    if (touchX > objectRect.right && touchX <= objectRect.left + width) {
                        touchX = objectRect.right - 1;
                    }
                }
                // A release outside the field with no drag before it finishes drawing.
                if (mSvgElement != null && !mSvgElement.getBounds().contains(touchX, event.getY()) && !hasMoved) {
                    mDrawCallback.onDrawFinished();
                }

                // When the touch was not a drag, a valid release selects the element under the
                // point, which may have been adjusted.
                if (isPointValid(event) && !isTouchActive) {
                    selectPoint.x = touchX;
                    selectPoint.y = event.getY();
                    mSelectCallback.selectElementByXY(touchX, event.getY());
                }

                if (mSvgElement != null) {
                    mTouchResult.mIsShowSelectContextMenu = true;
                }
        }
        return mTouchResult;
    }

    /**
     * Only ACTION_UP does anything, but every event is reported as handled, so this drawer takes
     * the whole sequence.
     */
    private TouchResult handleSelectTouchUp(MotionEvent event) {
        mTouchResult.mIsHandled = true;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap on the current field toggles a checkbox every time. Other fields are filled
            // only while isFilled is false.
            if (mSvgElement != null && mSvgElement.hitTest(new PointF(event.getX(), event.getY()))) {
                if (mSvgElement.getFieldType() == 100) {
                    applyElementContent(true);
                } else if (!mSvgElement.isFilled()) {
                    applyElementContent(true);
                }
            } else {
                // A tap elsewhere fills the newly selected element, or finishes drawing when
                // nothing was selected.
                if (mSelectCallback.selectElementByXY(event.getX(), event.getY())) {
                    if (mSvgElement != null) {
                        mSvgElement.getFieldType();
                        applyElementContent(true);
                    } else {
                        mDrawCallback.onDrawFinished();
                    }
                } else {
                    mDrawCallback.onDrawFinished();
                }
            }
        }
        return mTouchResult;
    }

    private boolean isEditStage() {
        return AnnotationDataMgr.getInstance().getSignStage() == 4;
    }

    /**
     * Fills the selected field according to its type. editIfEmpty, which is true at every call
     * here, gates marking the field modified, finishing drawing and redrawing, and also whether a
     * checkbox toggles. A type with no case changes only the action bar button.
     */
    private void applyElementContent(boolean editIfEmpty) {
        switch (mSvgElement.getFieldType()) {
            case 60: // signature
                // Uses the stored signature image when a path exists. Otherwise the signature
                // editor opens and the field stays as it is.
                String filePath = mPageControl.getSignaturePath();
                if (!TextUtils.isEmpty(filePath)) {
                    ((SvgSignatureField) mSvgElement).setImagePath(filePath);
                    ((SvgSignatureField) mSvgElement).setImageName(SignUtils.getNameForServer(FilenameUtils.getName(filePath)));
                    if (editIfEmpty) {
                        mSvgElement.setModified(true);
                        mDrawCallback.onDrawFinished();
                        drawRequired();
                    }
                } else {
                    mPageControl.editSignature();
                }
                break;
            case 70: // initials
                // Same as the signature case, using the stored initials and the initials editor.
                filePath = mPageControl.getInitialsPath();
                if (!TextUtils.isEmpty(filePath)) {
                    ((SvgInitialsField) mSvgElement).setImagePath(filePath);
                    ((SvgInitialsField) mSvgElement).setImageName(SignUtils.getNameForServer(FilenameUtils.getName(filePath)));
                    if (editIfEmpty) {
                        mSvgElement.setModified(true);
                        mDrawCallback.onDrawFinished();
                        drawRequired();
                    }
                } else {
                    mPageControl.editInitials();
                }
                break;
            case 80: // date
                ((SvgDateField) mSvgElement).setDateText(mPageControl.formatDate(new Date()));
                ((SvgDateField) mSvgElement).updateText();
                if (editIfEmpty) {
                    mDrawCallback.onDrawFinished();
                    drawRequired();
                }
                break;
            case 90: // text
                // Text fields are handed to the draw callback for editing, with no further state
                // change here.
                mDrawCallback.editSelectedElement();
                break;
            case 100: // checkbox
                if (editIfEmpty) {
                    ((SvgCheckboxField) mSvgElement).setChecked(!((SvgCheckboxField) mSvgElement).isChecked());
                    mDrawCallback.onDrawFinished();
                    drawRequired();
                }
                break;
        }

        // Runs on every call, including when an editor was opened instead of filling the field.
        mPageControl.showActionBarRightButton(mSelectCallback.isAllElementSigned());

    }

}
