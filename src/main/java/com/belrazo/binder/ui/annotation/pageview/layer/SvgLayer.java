/*
 * Draws a page's annotation elements as an Android View and keeps them in step with a model
 * through ModelCallback and with an undo stack through UndoRedoManager. User edits come in through
 * addSvg(element, callback), removeSvg and hideSvg. These change the element list, push an
 * UndoableAction unless mIsUndoRedoAction is set, and ask the model to create, update or delete.
 * On a model error they restore or hide the element, except for update code 400 and delete code
 * 404. Model content comes in through addSvg(id, type, content), which parses SVG text and adds
 * elements with no undo entry and no model call. The matrix from onDisplayMatrixChanged sets the
 * scale and translation applied to copies of the page-space elements; onDraw caches those
 * screen-space copies per id for tap, rectangle and audio checks, and undo and redo map action
 * codes 0 add, 1 remove, 2 update, 3 hide and 4 unhide back onto the same methods.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.core.audio.MediaPlayerHelper;
import com.belrazo.util.Log;

import svg.model.element.SvgText;
import svg.model.element.SvgAudio;
import svg.model.element.SvgSignatureImage;
import svg.model.element.SvgParser;
import drawing.annotation.model.AnnotationElement;
import svg.model.element.SvgGroup;
import svg.model.element.SvgDocument;
import svg.model.element.SvgImage;
import svg.model.element.SvgLine;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 绘制svg的组件
 */
public class SvgLayer extends View implements ISvgLayer, ILayer.MatrixListener, Undoable {

    private static final String TAG = "SvgLayer";

    private Context context;
    /**
     * Page-space elements in paint order: onDraw paints from the start, so the last entry ends up
     * on top, and every hit test that walks from the end finds the topmost element first.
     */
    private SvgDocument elements = new SvgDocument();
    /**
     * Screen-space copies made by onDraw, in the order each id was first drawn. This list and
     * drawnElementCache hold the same objects and must be updated together. A copy-on-write list
     * lets loops iterate a snapshot while removeSvg or onDraw change it.
     */
    private List<AnnotationElement> drawnElements = new CopyOnWriteArrayList<>();
    /**
     * Maps an element id to its entry in drawnElements, so onDraw can refresh one copy per id
     * instead of adding a new one each frame.
     */
    private Map<String, AnnotationElement> drawnElementCache = new HashMap<>();
    private IPageControl pageControl;

    /**
     * Maps the SVG text sent with createElement to the id it was sent under. When the model later
     * returns the same text under another id, addSvg(String, int, String) sees the key and treats
     * it as an id change.
     */
    private Map<String, String> svgTagToIdMap = new HashMap<>();

    //记录最近删除的元素，重新添加同id元素时沿用其隐藏状态
    private AnnotationElement pendingDeleteElement;

    /**
     * Last matrix given to onDisplayMatrixChanged; it stays null and scale stays 0 until the first
     * call.
     */
    private Matrix displayMatrix;
    /**
     * Only MSCALE_X is read, and the elements get it through scale(scale), so the Y scale value of
     * the matrix is never used.
     */
    private float scale;
    private float translateX;
    private float translateY;

    /**
     * Inverse values of the display matrix, used by unapplyMatrix. For scale 2 and translate 100
     * the inverse is scale 0.5 and translate -50, so a screen x of 300 maps back to 300 * 0.5 - 50
     * = 100.
     */
    private float inverseScale;

    private float inverseTranslateX;
    private float inverseTranslateY;

    private SelectCallback selectCallback;

    /**
     * The context is kept so that MediaPlayerHelper.getInstance(context) can be called during
     * taps, removal and detach.
     */
    public SvgLayer(Context context) {
        super(context);
        this.context = context;
        SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public SvgLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public SvgLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Adds or updates with no completion callback. The log line calls toSvg() first, so a null
     * element throws before any change is made.
     */
    @Override
    public void addSvg(AnnotationElement svgElement) {
        Log.d(TAG, "addSvg() called with: " + "svgElement = [" + svgElement + "]" + ", tag = " + svgElement.toSvg());
        addSvg(svgElement, null);
    }

    /**
     * Moves the element to the top of the paint order by taking it out and appending it again.
     * Because removeSvg(id) and addSvg go through the normal paths, this sends a model delete and
     * then a create, and pushes remove and add undo entries unless a replay is running. The select
     * context menu is hidden even when no id matched.
     */
    @Override
    public void bringToFront(String id) {
        AnnotationElement element = null;
        for (AnnotationElement svgElement : elements.getElements()) {
            if (svgElement.getId().equals(id)) {
                element = svgElement;
                break;
            }
        }

        if(element != null){
            removeSvg(id);
            addSvg(element);
        }

        pageControl.hideSelectContextMenu();
    }

    /**
     * Returns true and passes the drawn, screen-space copy to selectCallback when a hit is found.
     * x and y are screen coordinates, because drawnElements holds elements with the display matrix
     * applied.
     */
    @Override
    public boolean doubleTap(float x, float y) {
        // drawnElements is searched from the end, so the last-drawn (topmost) element is checked
        // first. The first hit that is an Image or AudioBubble wins.
        for (int i = drawnElements.size() - 1; i >= 0; i--) {
            AnnotationElement element = drawnElements.get(i);
            if (element.containsPoint(x, y)) {
                // 只处理图片和audiobubble双击事件
                if (element.getDrawStyle() == ShapeDrawStyle.Image || element.getDrawStyle() == ShapeDrawStyle.AudioBubble) {
                    selectCallback.doubleTapSelect(element);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public AnnotationElement getElementById(String id) {
        // Linear search in paint order; the first element whose id equals the argument is used.
        for (AnnotationElement element : elements.getElements()) {
            if (id.equals(element.getId())) {
                // The result has updateBounds() called and then the current display scale and translation
                // applied, as selectElementByXY does. id must not be null, and null is returned
                // when nothing matches.
                AnnotationElement elementCopy = element.copy();
                elementCopy.updateBounds();
                Log.i("alex", "getElementById: original svg tag = " + elementCopy.toSvg());
                Log.i("alex", "getElementById: scale = {}, tx = {}, ty = {}", scale, translateX, translateY);

                elementCopy.scale(scale);
                elementCopy.translate(translateX, translateY, false);

                return elementCopy;
            }
        }

        return null;
    }

    @Override
    public float getScale() {
        return scale;
    }

    /**
     * Only the first element with this id changes. The undo entry records the same object as both
     * before and after, and the hide flag (code 3 or 4) tells undo which way to reverse it.
     * invalidate runs even when nothing matched.
     */
    @Override
    public void hideSvg(String id, boolean hide) {
        Log.d(TAG, "hideSvg() called with: " + "id = [" + id + "]" + ", hidden = [" + hide + "]");
        for (AnnotationElement element : elements.getElements()) {
            if (!element.getId().equals(id)) {
                continue;
            }

            element.setHidden(hide);
            if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
                // 3: 隐藏, 4: 取消隐藏
                UndoableAction undoableAction = new UndoableAction(this,
                        hide ? 3 : 4, element, element);
                UndoRedoManager.getInstance().pushUndo(undoableAction);
            }
            break;
        }
        invalidate();
    }

    /**
     * Sets the flag on the passed objects themselves rather than looking them up by id, so callers
     * must pass the instances held in the element list for the change to show. One list entry is
     * pushed, even for an empty list.
     */
    @Override
    public void hideSvgElements(List<AnnotationElement> elements, boolean hide) {
        for (AnnotationElement element : elements) {
            element.setHidden(hide);
        }

        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            UndoableAction undoableAction = new UndoableAction(this,
                    hide ? 3 : 4, elements, elements);
            UndoRedoManager.getInstance().pushUndo(undoableAction);
        }

        invalidate();

    }

    /**
     * Drops the element under oldName from this layer only: hide=true skips both the model delete
     * and the undo entry. The newly named element then arrives through the parse path of
     * addSvg(String, int, String).
     */
    @Override
    public void idMap(String oldName, String newName) {
        removeSvg(oldName, true);
    }

    @Override
    public boolean isAllElementSigned() {
        // A page with no elements, or with elements but none of a sign type, counts as not signed.
        if (elements.getElements() == null || elements.getElements().size() == 0) {
            return false;
        }
        boolean hasSignElement = false;
        for (AnnotationElement element : elements.getElements()) {
            if (SignUtils.isSignElement(element.getElementType())) {
                hasSignElement = true;
                break;
            }
        }

        if (!hasSignElement) {
            return false;
        }

        // In sign stage 1, the first sign element ends the check with true regardless of isFilled().
        // Otherwise every sign element must pass isFilled().
        for (AnnotationElement element : elements.getElements()) {
            if (SignUtils.isSignElement(element.getElementType())) {
                if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
                    return true;
                }

                if (!element.isFilled()) { // 如果存在未签署svg，直接返回false
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * No break in the loop, so if ids repeat the last match is loaded. If no element matches,
     * callback is never invoked.
     */
    @Override
    public void loadResourceForElement(String id, final Interactor.Callback<String> callback) {
        AnnotationElement element = null;
        for (AnnotationElement svgElement : elements.getElements()) {
            if (id.equals(svgElement.getId())) {
                element = svgElement;
            }
        }

        if (element != null) {
            // The element gets the model callback before loadResources runs.
            element.setModelCallback(modelCallback);
            final AnnotationElement elementF = element;
            element.loadResources(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void arg) {
                    invalidate();
                    if (callback != null) {
                        // Only SvgImage elements report a path; every other type completes with
                        // null.
                        if (elementF instanceof SvgImage) {
                            callback.onCompleted(((SvgImage) elementF).getImagePath());
                        } else {
                            callback.onCompleted(null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e("SvgLayer", "onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * The state comes from selectCallback.isAllElementSigned(), not from this layer's own
     * isAllElementSigned, so it can cover more than this page.
     */
    private void updateSignActionBar() {
        // 签署阶段为1、2、4时，根据是否全部签署来显示右侧按钮
        if (AnnotationDataMgr.getInstance().getSignStage() == 1
                ||AnnotationDataMgr.getInstance().getSignStage() == 2
                || AnnotationDataMgr.getInstance().getSignStage() == 4) {
            pageControl.showActionBarRightButton(selectCallback.isAllElementSigned());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Only drawn copies are checked, so an audio bubble that was never painted does not
        // trigger the player cleanup.
        if (hasAudioBubbleElement()) {
            MediaPlayerHelper.getInstance(context).cleanUp();
        }
    }

    @Override
    public void onDisplayMatrixChanged(Matrix matrix) {
        Log.d(TAG, "onDisplayMatrixChanged() called with: " + "displayMatrix = [" + matrix + "]");
        this.displayMatrix = matrix;
        float[] matrixValues = computeMatrixValues(this.displayMatrix);
        scale = matrixValues[Matrix.MSCALE_X];
        // The new scale is also published to AnnotationDataMgr for code outside this view.
        AnnotationDataMgr.getInstance().setScale(scale);
        translateX = matrixValues[Matrix.MTRANS_X];
        translateY = matrixValues[Matrix.MTRANS_Y];

        // If the matrix cannot be inverted, Matrix.invert returns false and leaves inverse as the
        // identity, so the inverse values become scale 1 and translation 0.
        Matrix inverse = new Matrix();
        if (displayMatrix != null) {
            displayMatrix.invert(inverse);
            float[] iValues = computeMatrixValues(inverse);
            inverseScale = iValues[Matrix.MSCALE_X];
            inverseTranslateX = iValues[Matrix.MTRANS_X];
            inverseTranslateY = iValues[Matrix.MTRANS_Y];
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Iterating in list order paints later elements over earlier ones, which is the order the
        // reverse-walking hit tests rely on.
        for (AnnotationElement element : elements.getElements()) {

            // 只绘制未隐藏图元
            // A hidden element's drawn copy is dropped, so double taps and rect selection miss it.
            if (!element.isVisible()) {
                drawnElements.remove(drawnElementCache.remove(element.getId()));
                continue;
            }

            // Each visible element gets one cached object per getId(), stored in both
            // drawnElementCache and drawnElements. Later frames refresh it with copyFrom(element) and
            // reapply the current scale and translation. doubleTap, selectElementsByRect and
            // hasAudioBubbleElement read drawnElements, so they only see elements drawn at least
            // once.
            if (!drawnElementCache.containsKey(element.getId())) {// 图元先缓存，并且记录到绘制列表
                AnnotationElement elementCopy = element.copy();
                // Scaling comes before translating, the same order used in getElementById and
                // selectElementByXY; unapplyMatrix reverses it with the inverse values.
                elementCopy.scale(scale);
                elementCopy.translate(translateX, translateY, false);
                elementCopy.draw(canvas);
                drawnElementCache.put(element.getId(), elementCopy);
                drawnElements.add(elementCopy);
            } else {
                AnnotationElement elementCopy = drawnElementCache.get(element.getId());
                //用原图元更新缓存副本
                elementCopy.copyFrom(element);

                elementCopy.scale(scale);
                elementCopy.translate(translateX, translateY, false);
                elementCopy.draw(canvas);
            }
        }
    }

    @Override
    public void onScaleBegin() {
        // The scaling flag stays true on the document from onScaleBegin until onScaleEnd.
        elements.setScaling(true);
    }

    @Override
    public void onScaleEnd() {
        elements.setScaling(false);
    }

    @Override
    public void onSignatureSaved(String uri) {
        // Every Signature-style element whose image name equals the file name of uri gets the new
        // path, so several can match. For example, a uri ending in sig_1.png matches an element
        // whose image name is sig_1.png. Resource-loaded is cleared on each match.
        for (AnnotationElement element : elements.getElements()) {
            if (element.getDrawStyle() == ShapeDrawStyle.Signature) {
                // An element with Signature draw style that is not an SvgSignatureImage throws
                // ClassCastException here.
                SvgSignatureImage signSvgElement = (SvgSignatureImage) element;
                if (FilenameUtils.getName(uri).equals(signSvgElement.getImageName())) {
                    signSvgElement.setResourceLoaded(false);
                    signSvgElement.setImagePath(uri);
                }
            }
        }

        invalidate();
    }

    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        // 播放AudioBubble
        svg.model.element.SvgBubble audioBubbleSvgElement = (svg.model.element.SvgBubble) selectElementByXY(x, y, ShapeDrawStyle.AudioBubble);
        if (audioBubbleSvgElement != null) {
            final RectF bounds = audioBubbleSvgElement.getBounds();
            final SvgAudio audioElement = (SvgAudio) audioBubbleSvgElement.findChild(SvgAudio.class);
            // Audio plays only when the getAudioPath() path is non-null and the file exists locally.
            // Otherwise the text branch runs.
            if ((audioElement != null) && (audioElement.getAudioPath() != null) && new File(audioElement.getAudioPath()).exists()) {
                // A tap during any playback stops it and hides the indicator rather than starting
                // this bubble's audio, so tapping twice starts and then stops playback.
                if (MediaPlayerHelper.getInstance(context).isPlaying()) {
                    MediaPlayerHelper.getInstance(context).cleanUp();
                    pageControl.showBubblePlayIndicator(false, bounds);
                    return true;
                }

                try {
                    // The listener captures this bubble's screen bounds, so the indicator stays
                    // where the bubble was when it was tapped, even if the page moves later.
                    MediaPlayerHelper.getInstance(context).setOnAudioPlayListener(new MediaPlayerHelper.OnAudioPlayListener() {
                        @Override
                        public void onPlayPositionChanged(float percent, float second) {
                            pageControl.showBubblePlayIndicator(true, bounds);
                        }

                        @Override
                        public void onPlayCompleted() {
                            pageControl.showBubblePlayIndicator(false, bounds);
                        }

                        @Override
                        public void showNormal() {
                        }
                    });

                    MediaPlayerHelper.getInstance(context).playAudio(audioElement.getAudioPath());
                } catch (IllegalStateException e) {
                    Log.e(TAG, "onSingleTapConfirmed", e);
                }
                return true;
            } else { // 文字格式bubble
                final SvgText textElement = (SvgText) audioBubbleSvgElement.findChild(SvgText.class);
                if (textElement != null) {
                    final BubbleTagData bubbleTextTagData = audioBubbleSvgElement.getTagData();
                    if (!bubbleTextTagData.mIsBubble && !bubbleTextTagData.mIsVoice) { // 既不是气泡也不是语音时才弹出文本框
                        pageControl.showBubbleText(textElement.getText(), bounds.centerX(),
                                bounds.centerY(), textElement.getStrokeColor(), textElement.getFontSize(), textElement.getFillColor(),
                                textElement.getStrokeWidth(), bubbleTextTagData.getTypeface());
                    }
                }
            }
        }

        // The text branch also ends here, so showing a text bubble still returns false.
        return false;
    }

    /**
     * Each case goes back through addSvg, removeSvg, hideSvg or replaceElement. These push new
     * undo entries only while mIsUndoRedoAction is false. Add re-inserts element.copy() rather
     * than the stored snapshot object. Update calls replaceElement, which sends nothing to the
     * model.
     */
    @Override
    public void redo(int actionType, AnnotationElement element) {
        switch (actionType) {
            case 0: // add
                addSvg(element.copy());
                break;
            case 1: // remove
                removeSvg(element.getId());
                break;
            case 3: // hide
                hideSvg(element.getId(), true);
                break;
            case 4: // unhide
                hideSvg(element.getId(), false);
                break;
            case 2: // update
                replaceElement(element);
                break;
        }
    }

    @Override
    public void redo(int actionType, List<AnnotationElement> elements) {
        // List actions support only remove, hide and unhide. Codes 0 and 2 are logged and dropped.
        switch (actionType) {
            case 0:
            case 2:
                Log.w(TAG, "Can't support list operation for ADD / UPDATE");
                break;
            case 1:
                for (AnnotationElement element : elements) {
                    removeSvg(element.getId());
                }
                break;
            case 3:
                hideSvgElements(elements, true);
                break;
            case 4:
                hideSvgElements(elements, false);
                break;
        }
    }

    /**
     * svgTagToIdMap and pendingDeleteElement are left as they are.
     */
    public void removeAllSvgs() {
        if (elements != null) {
            // Clearing empties the list from getElements() without any model deletes or undo entries.
            elements.getElements().clear();
        }

        drawnElements.clear();
        drawnElementCache.clear();
        invalidate();
    }

    /**
     * Full removal: a model delete is sent and a remove entry is pushed unless a replay is
     * running.
     */
    @Override
    public void removeSvg(String id) {
        Log.d(TAG, "removeSvg() called with: " + "id = [" + id + "]");
        removeSvg(id, false);
    }

    /**
     * Returns false, so rotation is not handled by this layer; scaleTo and scrollBy below do the
     * same for zoom and scroll.
     */
    @Override
    public boolean rotate(int degrees) {
        return false;
    }

    @Override
    public AnnotationElement selectElementByXY(float x, float y, ShapeDrawStyle forSelect) {
        // Walks from the end because onDraw paints the last element on top, so the topmost match
        // is returned first. The returned object is the copy() result with the display scale and
        // translation applied.
        for (int i = elements.getElements().size() - 1; i >= 0; i--) {
            AnnotationElement element = (AnnotationElement) elements.getElements().get(i);
            // Every element is copied and transformed on each call, so the stored elements keep
            // page coordinates and x and y are compared in screen space.
            AnnotationElement elementCopy = element.copy();
            elementCopy.scale(scale);
            elementCopy.translate(translateX, translateY, false);
            elementCopy.updateBounds();

            // 签名标签：x 落在标签右侧的签名区域内时，把 x 移到标签右边界内，使其命中
            if (forSelect == ShapeDrawStyle.Sign && elementCopy.getElementType() == 100 && (AnnotationDataMgr.getInstance().getSignStage() == 1)) {
                RectF bounds = elementCopy.getBounds();
                // Worked case: label bounds left 10 and right 40 with ratio 3 give width 90, so
                // the zone is x in (40, 100]. A tap at x 70 becomes 39, which lies inside the
                // bounds and matches. A non-numeric aspect_ratio throws NumberFormatException.
                float ratio = 3;
                if (elementCopy.getAttributes() != null && elementCopy.getAttributes().containsKey("aspect_ratio")) {
                    ratio = Float.parseFloat((String) elementCopy.getAttributes().get("aspect_ratio"));
                }
                float width = (bounds.right - bounds.left) * ratio;// 签名区域宽度：标签宽度乘以 ratio
                if (x > bounds.right && x <= bounds.left + width) {
                    x = bounds.right - 1;
                }
            }
            // A hit must pass every clause: AudioBubble only matches elements whose getDrawStyle() is
            // AudioBubble; Sign only matches sign elements, and in sign stage 2 only those whose
            // signee equals the current signee; last, the mode must be Select, Eraser or equal to
            // getDrawStyle(), except that sign stage 1 accepts any mode.
            if (elementCopy.containsPoint(x, y) &&
                    ((forSelect != ShapeDrawStyle.AudioBubble) || (forSelect == elementCopy.getDrawStyle())) &&
                    ((forSelect != ShapeDrawStyle.Sign) || (SignUtils.isSignElement(elementCopy.getElementType()))) &&
                    (((forSelect != ShapeDrawStyle.Sign) || !SignUtils.isSignElement(elementCopy.getElementType())) ||
                            ((AnnotationDataMgr.getInstance().getSignStage() != 2) ||
                                    (AnnotationDataMgr.getInstance().getCurrentSignee() != null && AnnotationDataMgr.getInstance().getSignee(elementCopy.getId()).equals(AnnotationDataMgr.getInstance().getCurrentSignee())))) &&
                    ((forSelect == ShapeDrawStyle.Select || forSelect == ShapeDrawStyle.Eraser || forSelect == elementCopy.getDrawStyle() || AnnotationDataMgr.getInstance().getSignStage() == 1))) {
                return elementCopy;
            }
        }
        return null;
    }

    @Override
    public List<AnnotationElement> selectElementsByRect(RectF rect, ShapeDrawStyle forSelect) {
        // Any mode other than Select returns null, not an empty list.
        if (forSelect != ShapeDrawStyle.Select) {
            return null;
        }

        List<AnnotationElement> selectedElements = new ArrayList<>();
        // The rect is compared against drawnElements, so it must be in screen coordinates. Hidden
        // or never-drawn elements are missed, and results follow first-draw order, not paint
        // order.
        for (AnnotationElement element : drawnElements) {
            element.updateBounds();
            // RectF.intersect also overwrites the drawn copy's bounds with the overlap when the
            // two meet. updateBounds() recomputes them before each test.
            if (element.getBounds().intersect(rect)) {
                selectedElements.add(element.copy());
            }
        }

        return selectedElements;
    }

    @Override
    public boolean scaleTo(float scale, float x, float y, float dis) {
        return false;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        return false;
    }

    /**
     * The field is declared further down. addSvg, removeSvg and loadResourceForElement use it
     * without a null check.
     */
    @Override
    public void setModelCallback(ModelCallback modelCallback) {
        this.modelCallback = modelCallback;
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        this.pageControl = pageControl;
    }

    @Override
    public void setSelectCallback(SelectCallback callback) {
        this.selectCallback = callback;
    }

    /**
     * Page size is ignored; coordinates come only from the display matrix.
     */
    @Override
    public void setPageSize(float width, float height) {

    }

    /**
     * Works in place on the given element, applying the inverse scale and then the inverse
     * translation. It maps screen-space geometry back to page space before the element is handed
     * to addSvg.
     */
    @Override
    public void unapplyMatrix(AnnotationElement svgElement) {
        Log.d(TAG, "unapplyMatrix() called with: " + "svgElement = [" + svgElement + "]");
        svgElement.scale(inverseScale);
        svgElement.translate(inverseTranslateX, inverseTranslateY, false);
    }

    /**
     * The mirror of redo: undoing an add removes by id, undoing a remove re-adds a copy through
     * the create path (a fresh model create), and hide and unhide flip back.
     */
    @Override
    public void undo(int actionType, AnnotationElement element) {
        switch (actionType) {
            case 0: // add
                removeSvg(element.getId());
                break;
            case 1: // remove
                addSvg(element.copy());
                break;
            case 3: // hide
                hideSvg(element.getId(), false);
                break;
            case 4: // unhide
                hideSvg(element.getId(), true);
                break;
            case 2: // update
                replaceElement(element);
                break;
        }
    }

    /**
     * Undoing a list remove re-adds each element one at a time, so each one gets its own model
     * create call.
     */
    @Override
    public void undo(int actionType, List<AnnotationElement> elements) {
        switch (actionType) {
            case 0:
            case 2:
                Log.w(TAG, "Can't support list operation for ADD / UPDATE");
                break;
            case 1:
                for (AnnotationElement element : elements) {
                    addSvg(element.copy());
                }
                break;
            case 3:
                hideSvgElements(elements, false);
                break;
            case 4:
                hideSvgElements(elements, true);
                break;
        }
    }

    /**
     * 输出Matrix对象参数
     *
     * @param matrix svg matrix
     */
    private float[] computeMatrixValues(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /**
     * Adds svgElement, or updates the element it equals, and reports the model result through
     * callback, which may be null. Updates go through modelCallback.updateElement and creates
     * through createElement. Both paths record an undo entry unless a replay is running and then
     * request a redraw.
     */
    public void addSvg(AnnotationElement svgElement, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "addSvg() called with: svgElement = {}, callback = {}", svgElement, callback);
        //签名类元素记录本地签署状态
        if (SignUtils.isSignElement(svgElement.getElementType())) {
            AnnotationDataMgr.getInstance().setLocalSignStatus(svgElement.getId(), svgElement.isFilled());
        }

        // Elements of type 70 or 60 with isFilled() true are cast to SvgImage, and any other class throws
        // ClassCastException.
        if (svgElement.isFilled() && (svgElement.getElementType() == 70 || svgElement.getElementType() == 60)) {
            SvgImage signSvgElement = (SvgImage) svgElement;
            signSvgElement.showImageOnly();
        }

        // Whether the element already exists is decided by List.indexOf, that is, by the element's
        // equals().
        int index = elements.getElements().indexOf(svgElement);
        if (index != -1) { // 已存在则更新
            // The old element's copy() is taken before the slot is overwritten. It is used for the
            // undo entry and for rollback.
            final AnnotationElement oldSvgElement = ((AnnotationElement) elements.getElements().get(index)).copy();

            // On error other than 400 the old copy is put back at the captured index and unhidden.
            // The caller's callback is told first, and the sign action bar is refreshed last in
            // both outcomes.
            Interactor.Callback<Void> updateElementCallback = new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void arg) {
                    if (callback != null)
                        callback.onCompleted(null);
                    updateSignActionBar();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (callback != null)
                        callback.onError(errorCode, errorMsg);
                    // 错误码400时不回滚
                    if (errorCode == 400)
                        return;
                    elements.getElements().set(index, oldSvgElement);
                    hideSvg(oldSvgElement.getId(), false);
                    invalidate();
                    updateSignActionBar();
                }
            };

            elements.getElements().set(index, svgElement);
            // The element is unhidden, and an update entry is recorded unless an undo or redo is
            // being replayed.
            svgElement.setHidden(false);
            if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
                UndoableAction undoableAction = new UndoableAction(this,
                        2, oldSvgElement.copy(), svgElement.copy());
                UndoRedoManager.getInstance().pushUndo(undoableAction);
            }
            if (svgElement.hasExtraAttributes()) {
                // Extra attributes arrive as two parallel lists, where keys.get(i) pairs with
                // values.get(i).
                ArrayList<String> keys = new ArrayList<>();
                ArrayList<String> values = new ArrayList<>();
                svgElement.getExtraAttributes(keys, values);
                modelCallback.updateElement(svgElement.getId(), svgElement.toSvg(), svgElement.getElementType(), keys, values, updateElementCallback);
            } else {
                if (svgElement.getElementType() == 90) {
                    // Type 90 is cast to SvgText, so another class with that type throws
                    // ClassCastException.
                    SvgText textBubble = (SvgText) svgElement;
                    // A text bubble whose getText() is non-empty but only whitespace gets setText(null) and
                    // no update is sent. callback is never invoked on this path.
                    if (!TextUtils.isEmpty(textBubble.getText()) && TextUtils.isEmpty(textBubble.getText().trim())) {
                        textBubble.setText(null);
                        invalidate();
                        return;
                    }
                }
                modelCallback.updateElement(svgElement.getId(), svgElement.toSvg(), svgElement.getElementType(), null, null, updateElementCallback);
            }
            invalidate();
        } else {
            // 记录svg标签与id的对应关系
            elements.add(svgElement);
            // The SVG text is taken once and used both as the map key and as the created content,
            // so a later model echo with the same text matches exactly.
            String tag = svgElement.toSvg();
            svgTagToIdMap.put(tag, svgElement.getId());
            if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
                UndoableAction undoableAction = new UndoableAction(this,
                        0, svgElement.copy(), svgElement.copy());
                UndoRedoManager.getInstance().pushUndo(undoableAction);
            }
            // On a failed create the element is hidden, not removed. It stays in the list and its
            // add undo entry stays on the stack.
            Interactor.Callback<Void> createElementCallback = new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void arg) {
                    if (callback != null)
                        callback.onCompleted(null);
                    updateSignActionBar();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (callback != null)
                        callback.onError(errorCode, errorMsg);
                    hideSvg(svgElement.getId(), true);
                    invalidate();
                    updateSignActionBar();
                }
            };

            if (svgElement.hasExtraAttributes()) {
                ArrayList<String> keys = new ArrayList<>();
                ArrayList<String> values = new ArrayList<>();
                svgElement.getExtraAttributes(keys, values);
                modelCallback.createElement(svgElement.getId(), tag, svgElement.getElementType(), keys, values, createElementCallback);
            } else {
                modelCallback.createElement(svgElement.getId(), tag, svgElement.getElementType(), null, null, createElementCallback);
            }

            invalidate();
        }
    }

    // 更新已存在的元素
    @Override
    public void addSvg(List<AnnotationElement> svgElements) {
        // Only elements that already exist are replaced; the rest are skipped without any model
        // call.
        Log.d(TAG, "addSvg() called with: " + "svgElements = [" + svgElements + "]");
        List<AnnotationElement> updates = new ArrayList<>();
        List<String> ids = new ArrayList<>();

        for (AnnotationElement element : svgElements) {
            int index = elements.getElements().indexOf(element);
            if (index != -1) {
                elements.getElements().set(index, element);
                ids.add(element.getId());
                updates.add(element);
            }
        }

        // Updates are sent with a null callback, so a failed update is neither reported nor rolled
        // back, and no update undo entry is pushed.
        for (AnnotationElement update : updates) {
            if (update.hasExtraAttributes()) {
                ArrayList<String> keys = new ArrayList<>();
                ArrayList<String> values = new ArrayList<>();
                update.getExtraAttributes(keys, values);
                modelCallback.updateElement(update.getId(), update.toSvg(), update.getElementType(), keys, values, null);
            } else {
                modelCallback.updateElement(update.getId(), update.toSvg(), update.getElementType(), null, null, null);
            }
        }

        // Every replaced element is unhidden. This pushes one unhide entry unless a replay is
        // running.
        hideSvg(ids, false);
    }

    /**
     * Set through setModelCallback and used without null checks by the add, remove and
     * resource-loading paths.
     */
    private ModelCallback modelCallback;

    /**
     * Adds elements the model sends as SVG text. It returns true when content matches text this
     * layer created earlier, meaning the element's id has changed. For example, text sent under
     * local id a1 and returned under s9 removes a1 locally, renames a1 to s9 in the undo history,
     * and adds the parsed copy as s9 at the end of the paint order.
     */
    @Override
    public boolean addSvg(String id, int type, String content) {
        Log.d(TAG, "addSvg() called with: " + "uniqueId = [" + id + "], " + "elementType = [" + type + "]"
                + ", svgTag = [" + content + "]");
        boolean isUpdate = false;

        if (svgTagToIdMap.containsKey(content)) {
            String endId = svgTagToIdMap.get(content);
            Log.d(TAG, "Detect svg uniqueId changed from " + endId + " to " + id);
            isUpdate = true;
            idMap(endId, id);  // svg id变化
            UndoRedoManager.getInstance().idMap(endId, id);
            svgTagToIdMap.remove(content);
        }

        try {
            // One SVG string can hold several top-level elements, and each gets the same id.
            for (AnnotationElement svg : SvgParser.parse(content).getElements()) {
                // A group whose name starts with audioBubble, audioTag or textTag becomes a bubble
                // before any type conversion.
                if (((svg instanceof SvgGroup) &&
                        (!TextUtils.isEmpty(svg.getName()) && (svg.getName().startsWith("audioBubble")
                                || svg.getName().startsWith("audioTag")
                                || svg.getName().startsWith("textTag"))))) {
                    svg = ((SvgGroup) svg).toBubble();
                }

                // Each type code needs a matching parsed class: types 30, 60, 70 and 100 need
                // SvgImage, type 10 needs SvgLine, and types 80 and 90 need SvgText. A mismatch
                // throws ClassCastException, which the catches below do not handle.
                if (type == 30)
                    svg = ((SvgImage) svg).toSignatureImage();
                if (type == 10)
                    svg = ((SvgLine) svg).toArrow();
                if (type == 60)
                    svg = ((SvgImage) svg).toSignatureField();
                if (type == 70)
                    svg = ((SvgImage) svg).toInitialsField();
                if (type == 100)
                    svg = ((SvgImage) svg).toCheckboxField();
                if (type == 80)
                    svg = ((SvgText) svg).toDateField();
                if (type == 90)
                    svg = ((SvgText) svg).toTextField();
                svg.setId(id);

                // If this id was the one just removed, the new element keeps that element's hidden
                // state, and the record is cleared so it is used once.
                if (pendingDeleteElement != null && pendingDeleteElement.getId().equals(id)) {
                    Log.d(TAG, "mDeleteElement==hidden" + pendingDeleteElement.isHidden());
                    svg.setHidden(pendingDeleteElement.isHidden());
                    pendingDeleteElement = null;
                }

                // Added directly, with no undo entry and no model create, because the content
                // already comes from the model.
                elements.add(svg);

                svg.setModelCallback(modelCallback);
                final AnnotationElement elementF = svg;

                elementF.loadResources(new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void arg) {
                        invalidate();
                    }

                    // Load errors are ignored; the element stays in the list without its
                    // resources.
                    @Override
                    public void onError(int errorCode, String errorMsg) {

                    }
                });

            }
        } catch (XmlPullParserException e) {
            // On a parse failure nothing is added, but the return value can still be true if an id
            // change was already handled above.
            Log.e(TAG, "addSvg", e);
        } catch (IOException e) {
            Log.e(TAG, "addSvg", e);
        }

        return isUpdate;
    }

    /**
     * Local swap only: the element is matched by equals(), and nothing is sent to the model or
     * pushed to undo. With no match nothing changes.
     */
    private void replaceElement(AnnotationElement element) {
        int index = elements.getElements().indexOf(element);
        if (index != -1) {
            elements.getElements().set(index, element);
            invalidate();
        }
    }

    // hide=true 时只在本地移除，不删除模型数据，也不记录撤销
    @Override
    public void removeSvg(String id, boolean hide) {
        Log.d(TAG, "removeSvg() called with: " + "id = [" + id + "]" + ", isFromModel = [" + hide + "]");
        if (elements != null) {
            // remove element
            final AnnotationElement matchedElement = findElementById(elements.getElements(), id);
            // Set even when the lookup fails, so a removal that finds nothing clears the earlier
            // record.
            pendingDeleteElement = matchedElement;

            if (matchedElement != null) {
                // Any playback is stopped, not only audio belonging to this element.
                if (MediaPlayerHelper.getInstance(context).isPlaying()) {
                    MediaPlayerHelper.getInstance(context).cleanUp();
                    pageControl.showBubblePlayIndicator(false, matchedElement.getBounds());
                }

                // The index is taken before removal so that a failed delete can reinsert the
                // element at the same position. A 404 error leaves it removed. If the list has
                // since shrunk below that index, the element is appended at the end instead.
                final int elementIndex = elements.getElements().indexOf(matchedElement);
                elements.getElements().remove(matchedElement);
                if (!hide) {
                    // If the delete fails with any code other than 404, the element is put back at
                    // its old index and unhidden.
                    modelCallback.deleteElement(id, matchedElement.getElementType(), new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void arg) {
                            updateSignActionBar();
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            updateSignActionBar();
                            if ((elementIndex != -1) && (errorCode != 404)) {
                                try {
                                    elements.getElements().add(Math.min(elementIndex, elements.getElements().size()), matchedElement);
                                    hideSvg(matchedElement.getId(), false);
                                    invalidate();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }

                // A local-only removal (hide true) leaves no undo entry.
                if (!UndoRedoManager.getInstance().mIsUndoRedoAction && !hide) {
                    UndoableAction undoableAction = new UndoableAction(this,
                            1, matchedElement, matchedElement);
                    UndoRedoManager.getInstance().pushUndo(undoableAction);
                }
            }
        }

        // remove drawn element
        AnnotationElement matchedElement = findElementById(drawnElements, id);
        if (matchedElement != null) {
            drawnElements.remove(matchedElement);
        }

        drawnElementCache.remove(id);

        invalidate();
    }

    /**
     * Removes several ids with model deletes but one combined undo entry. The flag is raised so
     * each single removeSvg skips its own entry; then one list entry with the matched elements is
     * pushed.
     */
    @Override
    public void removeSvg(List<String> ids) {

        List<AnnotationElement> elementsTobeDeleted = new ArrayList<>(ids.size());
        for (AnnotationElement element : elements.getElements()) {
            if (ids.contains(element.getId())) {
                elementsTobeDeleted.add(element);
            }
        }

        // The flag is set back to false afterwards, not to the value it held before.
        UndoRedoManager.getInstance().mIsUndoRedoAction = true;
        for (String id : ids) {
            removeSvg(id);
        }
        UndoRedoManager.getInstance().mIsUndoRedoAction = false;

        UndoableAction undoableAction = new UndoableAction(this,
                1, elementsTobeDeleted, elementsTobeDeleted);
        UndoRedoManager.getInstance().pushUndo(undoableAction);
    }

    @Override
    public void hideSvg(final List<String> ids, boolean hide) {
        Log.d(TAG, "hideSvg() called with: " + "ids = [" + ids + "], hidden = [" + hide + "]");

        // Every element whose id is in ids changes, not only the first; all changes share one undo
        // entry.
        List<AnnotationElement> changedElements = new ArrayList<>(ids.size());
        for (AnnotationElement element : elements.getElements()) {
            if (ids.contains(element.getId())) {
                changedElements.add(element);
                element.setHidden(hide);
            }
        }

        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            UndoableAction undoableAction = new UndoableAction(this,
                    hide ? 3 : 4, changedElements, changedElements);
            UndoRedoManager.getInstance().pushUndo(undoableAction);
        }

        invalidate();
    }

    /**
     * Checks drawn copies only, so hidden or never-painted bubbles do not count.
     */
    private boolean hasAudioBubbleElement() {
        boolean hasAudioBubble = false;
        for (AnnotationElement element : drawnElements) {
            if (element.getDrawStyle() == ShapeDrawStyle.AudioBubble) {
                hasAudioBubble = true;
                break;
            }
        }

        return hasAudioBubble;
    }

    /**
     * Returns the first element whose id equals the argument; a null or empty id returns null
     * without scanning.
     */
    private AnnotationElement findElementById(List<AnnotationElement> list, String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        for (AnnotationElement element : list) {
            if (id.equals(element.getId())) {
                return element;
            }
        }

        return null;
    }
}
