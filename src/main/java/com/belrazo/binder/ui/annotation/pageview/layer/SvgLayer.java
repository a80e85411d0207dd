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

import d.a.a.b_2;
import d.a.a.e_2;
import d.a.a.f0;
import d.a.a.g0.h_2;
import d.a.a.g_2;
import d.a.a.i_2;
import d.a.a.j;
import d.a.a.k;
import d.a.a.n;

import i.a.b.a.d_2;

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
    private j elements = new j();
    private List<g_2> drawnElements = new CopyOnWriteArrayList<>();
    private Map<String, g_2> drawnElementCache = new HashMap<>();
    private IPageControl pageControl;

    private Map<String, String> svgTagToIdMap = new HashMap<>();

    //记录最近删除的元素，重新添加同id元素时沿用其隐藏状态
    private g_2 pendingDeleteElement;

    private Matrix displayMatrix;
    private float scale;
    private float translateX;
    private float translateY;

    private float inverseScale;

    private float inverseTranslateX;
    private float inverseTranslateY;

    private SelectCallback selectCallback;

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

    @Override
    public void addSvg(g_2 svgElement) {
        Log.d(TAG, "addSvg() called with: " + "svgElement = [" + svgElement + "]" + ", tag = " + svgElement.s0());
        addSvg(svgElement, null);
    }

    @Override
    public void bringToFront(String id) {
        g_2 element = null;
        for (g_2 svgElement : elements.b()) {
            if (svgElement.U().equals(id)) {
                element = svgElement;
                break;
            }
        }

        // Removing and re-adding moves the element to the end of the list, so it is painted last
        // and hit first. Both steps go through the model: a delete, then a create, plus two undo
        // entries unless an undo or redo is being replayed.
        if(element != null){
            removeSvg(id);
            addSvg(element);
        }

        pageControl.hideSelectContextMenu();
    }

    @Override
    public boolean doubleTap(float x, float y) {
        // drawnElements is searched in first-drawn order, not topmost first. The first hit that is
        // an Image or AudioBubble wins.
        for (g_2 element : drawnElements) {
            if (element.u0(x, y)) {
                // 只处理图片和audiobubble双击事件
                if (element.L() == ShapeDrawStyle.Image || element.L() == ShapeDrawStyle.AudioBubble) {
                    selectCallback.doubleTapSelect(element);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public g_2 getElementById(String id) {
        for (g_2 element : elements.b()) {
            if (id.equals(element.U())) {
                // The result has w() called and then the current display scale and translation
                // applied, as selectElementByXY does. id must not be null, and null is returned
                // when nothing matches.
                g_2 elementCopy = element.q();
                elementCopy.w();
                Log.i("alex", "getElementById: original svg tag = " + elementCopy.s0());
                Log.i("alex", "getElementById: scale = {}, tx = {}, ty = {}", scale, translateX, translateY);

                elementCopy.c0(scale);
                elementCopy.w0(translateX, translateY, false);

                return elementCopy;
            }
        }

        return null;
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public void hideSvg(String id, boolean hide) {
        Log.d(TAG, "hideSvg() called with: " + "id = [" + id + "]" + ", hidden = [" + hide + "]");
        for (g_2 element : elements.b()) {
            if (!element.U().equals(id)) {
                continue;
            }

            element.j(hide);
            // Undo and redo replays set mIsUndoRedoAction so they push no new entries. The other
            // hide, add and remove paths guard their pushes the same way.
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

    @Override
    public void hideSvgElements(List<g_2> elements, boolean hide) {
        for (g_2 element : elements) {
            element.j(hide);
        }

        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            UndoableAction undoableAction = new UndoableAction(this,
                    hide ? 3 : 4, elements, elements);
            UndoRedoManager.getInstance().pushUndo(undoableAction);
        }

        invalidate();

    }

    @Override
    public void idMap(String oldName, String newName) {
        removeSvg(oldName, true);
    }

    @Override
    public boolean isAllElementSigned() {
        // An empty list, or one with no sign elements, counts as not signed.
        if (elements.b() == null || elements.b().size() == 0) {
            return false;
        }
        boolean hasSignElement = false;
        for (g_2 element : elements.b()) {
            if (SignUtils.isSignElement(element.C())) {
                hasSignElement = true;
                break;
            }
        }

        if (!hasSignElement) {
            return false;
        }

        // In sign stage 1, the first sign element ends the check with true regardless of X().
        // Otherwise every sign element must pass X().
        for (g_2 element : elements.b()) {
            if (SignUtils.isSignElement(element.C())) {
                if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
                    return true;
                }

                if (!element.X()) { // 如果存在未签署svg，直接返回false
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void loadResourceForElement(String id, final Interactor.Callback<String> callback) {
        g_2 element = null;
        // There is no break, so when several elements share the id the last one is used. When none
        // matches, callback is never called.
        for (g_2 svgElement : elements.b()) {
            if (id.equals(svgElement.U())) {
                element = svgElement;
            }
        }

        if (element != null) {
            element.h0(modelCallback);
            final g_2 elementF = element;
            element.a0(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void arg) {
                    invalidate();
                    if (callback != null) {
                        if (elementF instanceof k) {
                            callback.onCompleted(((k) elementF).I0());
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
     * This uses selectCallback's result, not this layer's isAllElementSigned. pageControl and
     * selectCallback must be set before any model callback completes.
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

        // The shared player is released only if an audio bubble was drawn at least once.
        if (hasAudioBubbleElement()) {
            MediaPlayerHelper.getInstance(context).cleanUp();
        }
    }

    @Override
    public void onDisplayMatrixChanged(Matrix matrix) {
        Log.d(TAG, "onDisplayMatrixChanged() called with: " + "displayMatrix = [" + matrix + "]");
        this.displayMatrix = matrix;
        float[] matrixValues = computeMatrixValues(this.displayMatrix);
        // Only MSCALE_X is read, so X and Y are taken to share one scale, and skew is ignored.
        scale = matrixValues[Matrix.MSCALE_X];
        AnnotationDataMgr.getInstance().setScale(scale);
        translateX = matrixValues[Matrix.MTRANS_X];
        translateY = matrixValues[Matrix.MTRANS_Y];

        // If invert() fails, the inverse stays the identity, giving inverse scale 1 and
        // translation 0. Example: scale 2 and translation (100, 40) invert to scale 0.5 and
        // translation (-50, -20).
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
        for (g_2 element : elements.b()) {

            // 只绘制未隐藏图元
            if (!element.p()) {
                continue;
            }

            // Each visible element gets one cached object per U(), stored in both
            // drawnElementCache and drawnElements. Later frames refresh it with r(element) and
            // reapply the current scale and translation. doubleTap, selectElementsByRect and
            // hasAudioBubbleElement read drawnElements, so they only see elements drawn at least
            // once.
            if (!drawnElementCache.containsKey(element.U())) {// 图元先缓存，并且记录到绘制列表
                g_2 elementCopy = element.q();
                elementCopy.c0(scale);
                elementCopy.w0(translateX, translateY, false);
                elementCopy.s(canvas);
                drawnElementCache.put(element.U(), elementCopy);
                drawnElements.add(elementCopy);
            } else {
                g_2 elementCopy = drawnElementCache.get(element.U());
                //用原图元更新缓存副本
                elementCopy.r(element);

                elementCopy.c0(scale);
                elementCopy.w0(translateX, translateY, false);
                elementCopy.s(canvas);
            }
        }
    }

    @Override
    public void onScaleBegin() {
        elements.c(true);
    }

    @Override
    public void onScaleEnd() {
        elements.c(false);
    }

    @Override
    public void onSignatureSaved(String uri) {
        for (g_2 element : elements.b()) {
            if (element.L() == ShapeDrawStyle.Signature) {
                f0 signSvgElement = (f0) element;
                if (d_2.e(uri).equals(signSvgElement.H0())) {
                    signSvgElement.d0(false);
                    signSvgElement.T0(uri);
                }
            }
        }

        invalidate();
    }

    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        // 播放AudioBubble
        d.a.a.d_2 audioBubbleSvgElement = (d.a.a.d_2) selectElementByXY(x, y, ShapeDrawStyle.AudioBubble);
        if (audioBubbleSvgElement != null) {
            final RectF bounds = audioBubbleSvgElement.e();
            final e_2 audioElement = (e_2) audioBubbleSvgElement.K0(e_2.class);
            // Audio plays only when the B0() path is non-null and the file exists locally.
            // Otherwise the text branch runs.
            if ((audioElement != null) && (audioElement.B0() != null) && new File(audioElement.B0()).exists()) {
                // A tap while anything is playing only stops playback, even if a different bubble
                // started it.
                if (MediaPlayerHelper.getInstance(context).isPlaying()) {
                    MediaPlayerHelper.getInstance(context).cleanUp();
                    pageControl.showBubblePlayIndicator(false, bounds);
                    return true;
                }

                try {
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

                    MediaPlayerHelper.getInstance(context).playAudio(audioElement.B0());
                } catch (IllegalStateException e) {
                    Log.e(TAG, "onSingleTapConfirmed", e);
                }
                return true;
            } else { // 文字格式bubble
                final b_2 textElement = (b_2) audioBubbleSvgElement.K0(b_2.class);
                if (textElement != null) {
                    final BubbleTagData bubbleTextTagData = audioBubbleSvgElement.L0();
                    if (!bubbleTextTagData.mIsBubble && !bubbleTextTagData.mIsVoice) { // 既不是气泡也不是语音时才弹出文本框
                        pageControl.showBubbleText(textElement.G0(), bounds.centerX(),
                                bounds.centerY(), textElement.F(), textElement.P0(), textElement.O(),
                                textElement.Q(), bubbleTextTagData.getTypeface());
                    }
                }
            }
        }

        // The text branch also returns false, even after showing text.
        return false;
    }

    /**
     * Action codes are 0 add, 1 remove, 2 update, 3 hide, 4 unhide. Undo applies the opposite for
     * 0, 1, 3 and 4, and update replaces with the given element in both directions.
     */
    @Override
    public void redo(int actionType, g_2 element) {
        switch (actionType) {
            case 0: // add
                addSvg(element.q());
                break;
            case 1: // remove
                removeSvg(element.U());
                break;
            case 3: // hide
                hideSvg(element.U(), true);
                break;
            case 4: // unhide
                hideSvg(element.U(), false);
                break;
            case 2: // update
                replaceElement(element);
                break;
        }
    }

    @Override
    public void redo(int actionType, List<g_2> elements) {
        // List actions support only hide and unhide. Codes 0 to 2 are logged and dropped.
        switch (actionType) {
            case 0:
            case 1:
            case 2:
                Log.w(TAG, "Can't support list operation for ADD / REMOVE / UPDATE");
                break;
            case 3:
                hideSvgElements(elements, true);
                break;
            case 4:
                hideSvgElements(elements, false);
                break;
        }
    }

    public void removeAllSvgs() {
        if (elements != null) {
            // Clearing empties the list from b() without any model deletes or undo entries.
            elements.b().clear();
        }

        drawnElements.clear();
        drawnElementCache.clear();
        invalidate();
    }

    @Override
    public void removeSvg(String id) {
        Log.d(TAG, "removeSvg() called with: " + "id = [" + id + "]");
        removeSvg(id, false);
    }

    @Override
    public boolean rotate(int degrees) {
        return false;
    }

    @Override
    public g_2 selectElementByXY(float x, float y, ShapeDrawStyle forSelect) {
        // Walks from the end because onDraw paints the last element on top, so the topmost match
        // is returned first. The returned object is the q() result with the display scale and
        // translation applied.
        for (int i = elements.b().size() - 1; i >= 0; i--) {
            g_2 element = (g_2) elements.b().get(i);
            g_2 elementCopy = element.q();
            elementCopy.c0(scale);
            elementCopy.w0(translateX, translateY, false);
            elementCopy.w();

            // 签名标签：x 落在标签右侧的签名区域内时，把 x 移到标签右边界内，使其命中
            if (forSelect == ShapeDrawStyle.Sign && elementCopy.C() == 100 && (AnnotationDataMgr.getInstance().getSignStage() == 1)) {
                RectF bounds = elementCopy.e();
                float ratio = 3;
                if (elementCopy.I() != null && elementCopy.I().containsKey("aspect_ratio")) {
                    ratio = Float.parseFloat((String) elementCopy.I().get("aspect_ratio"));
                }
                // ratio is 3 unless the element carries an "aspect_ratio" entry. Example: left 10,
                // right 50 gives a 40-wide tag and a 120-wide region, so any x in (50, 130]
                // becomes 49 and hits the tag.
                float width = (bounds.right - bounds.left) * ratio;// 签名区域宽度：标签宽度乘以 ratio
                if (x > bounds.right && x <= bounds.left + width) {
                    x = bounds.right - 1;
                }
            }
            // A hit must pass every clause: AudioBubble only matches elements whose L() is
            // AudioBubble; Sign only matches sign elements, and in sign stage 2 only those whose
            // signee equals the current signee; last, the mode must be Select, Eraser or equal to
            // L(), except that sign stage 1 accepts any mode.
            if (elementCopy.u0(x, y) &&
                    ((forSelect != ShapeDrawStyle.AudioBubble) || (forSelect == elementCopy.L())) &&
                    ((forSelect != ShapeDrawStyle.Sign) || (SignUtils.isSignElement(elementCopy.C()))) &&
                    (((forSelect != ShapeDrawStyle.Sign) || !SignUtils.isSignElement(elementCopy.C())) ||
                            ((AnnotationDataMgr.getInstance().getSignStage() != 2) ||
                                    (AnnotationDataMgr.getInstance().getCurrentSignee() != null && AnnotationDataMgr.getInstance().getSignee(elementCopy.U()).equals(AnnotationDataMgr.getInstance().getCurrentSignee())))) &&
                    ((forSelect == ShapeDrawStyle.Select || forSelect == ShapeDrawStyle.Eraser || forSelect == elementCopy.L() || AnnotationDataMgr.getInstance().getSignStage() == 1))) {
                return elementCopy;
            }
        }
        return null;
    }

    @Override
    public List<g_2> selectElementsByRect(RectF rect, ShapeDrawStyle forSelect) {
        // Any other mode gets null rather than an empty list.
        if (forSelect != ShapeDrawStyle.Select) {
            return null;
        }

        List<g_2> selectedElements = new ArrayList<>();
        // The cached objects already carry the display transform, so rect must be in that same
        // space.
        for (g_2 element : drawnElements) {
            element.w();
            if (element.e().intersect(rect)) {
                selectedElements.add(element.q());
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

    @Override
    public void setPageSize(float width, float height) {

    }

    @Override
    public void unapplyMatrix(g_2 svgElement) {
        Log.d(TAG, "unapplyMatrix() called with: " + "svgElement = [" + svgElement + "]");
        // Before the first matrix change these fields are still 0, so the element would be scaled
        // by 0.
        svgElement.c0(inverseScale);
        svgElement.w0(inverseTranslateX, inverseTranslateY, false);
    }

    @Override
    public void undo(int actionType, g_2 element) {
        switch (actionType) {
            case 0: // add
                removeSvg(element.U());
                break;
            case 1: // remove
                addSvg(element.q());
                break;
            case 3: // hide
                hideSvg(element.U(), false);
                break;
            case 4: // unhide
                hideSvg(element.U(), true);
                break;
            case 2: // update
                replaceElement(element);
                break;
        }
    }

    @Override
    public void undo(int actionType, List<g_2> elements) {
        switch (actionType) {
            case 0:
            case 1:
            case 2:
                Log.w(TAG, "Can't support list operation for ADD / REMOVE / UPDATE");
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
        // Android Matrix holds 9 values in row-major order. MSCALE_X, MTRANS_X and MTRANS_Y index
        // into this array.
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    public void addSvg(g_2 svgElement, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "addSvg() called with: svgElement = {}, callback = {}", svgElement, callback);
        //签名类元素记录本地签署状态
        if (SignUtils.isSignElement(svgElement.C())) {
            AnnotationDataMgr.getInstance().setLocalSignStatus(svgElement.U(), svgElement.X());
        }

        // Elements of type 70 or 60 with X() true are cast to k, and any other class throws
        // ClassCastException.
        if (svgElement.X() && (svgElement.C() == 70 || svgElement.C() == 60)) {
            k signSvgElement = (k) svgElement;
            signSvgElement.E0();
        }

        int index = elements.b().indexOf(svgElement);
        if (index != -1) { // 已存在则更新
            // The previous state is captured before set() below so that onError can put it back at
            // the same index.
            final g_2 oldSvgElement = ((g_2) elements.b().get(index)).q();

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
                    elements.b().set(index, oldSvgElement);
                    hideSvg(oldSvgElement.U(), false);
                    invalidate();
                    updateSignActionBar();
                }
            };

            elements.b().set(index, svgElement);
            // This unhide also pushes a type 4 undo entry unless an undo or redo is being
            // replayed.
            hideSvg(svgElement.U(), false);
            if (svgElement.h()) {
                ArrayList<String> keys = new ArrayList<>();
                ArrayList<String> values = new ArrayList<>();
                svgElement.g(keys, values);
                modelCallback.updateElement(svgElement.U(), svgElement.s0(), svgElement.C(), keys, values, updateElementCallback);
            } else {
                if (svgElement.C() == 90) {
                    b_2 textBubble = (b_2) svgElement;
                    // A text bubble whose G0() is non-empty but only whitespace gets Y0(null) and
                    // no update is sent. callback is never invoked on this path.
                    if (!TextUtils.isEmpty(textBubble.G0()) && TextUtils.isEmpty(textBubble.G0().trim())) {
                        textBubble.Y0(null);
                        invalidate();
                        return;
                    }
                }
                modelCallback.updateElement(svgElement.U(), svgElement.s0(), svgElement.C(), null, null, updateElementCallback);
            }
            invalidate();
        } else {
            // 记录svg标签与id的对应关系
            elements.a(svgElement);
            String tag = svgElement.s0();
            svgTagToIdMap.put(tag, svgElement.U());
            if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
                UndoableAction undoableAction = new UndoableAction(this,
                        0, svgElement.q(), svgElement.q());
                UndoRedoManager.getInstance().pushUndo(undoableAction);
            }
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
                    // A failed create leaves the element in the list but hidden. hideSvg also
                    // records a hide undo entry unless an undo or redo is being replayed.
                    hideSvg(svgElement.U(), true);
                    invalidate();
                    updateSignActionBar();
                }
            };

            if (svgElement.h()) {
                ArrayList<String> keys = new ArrayList<>();
                ArrayList<String> values = new ArrayList<>();
                svgElement.g(keys, values);
                modelCallback.createElement(svgElement.U(), tag, svgElement.C(), keys, values, createElementCallback);
            } else {
                modelCallback.createElement(svgElement.U(), tag, svgElement.C(), null, null, createElementCallback);
            }

            invalidate();
        }
    }

    // 更新已存在的元素
    @Override
    public void addSvg(List<g_2> svgElements) {
        // Only elements already present by indexOf are replaced, and others are ignored. Updates
        // are sent with no callback, so failures are not rolled back. The final hideSvg pushes one
        // unhide undo entry.
        Log.d(TAG, "addSvg() called with: " + "svgElements = [" + svgElements + "]");
        List<g_2> updates = new ArrayList<>();
        List<String> ids = new ArrayList<>();

        for (g_2 element : svgElements) {
            int index = elements.b().indexOf(element);
            if (index != -1) {
                elements.b().set(index, element);
                ids.add(element.U());
                updates.add(element);
            }
        }

        for (g_2 update : updates) {
            if (update.h()) {
                ArrayList<String> keys = new ArrayList<>();
                ArrayList<String> values = new ArrayList<>();
                update.g(keys, values);
                modelCallback.updateElement(update.U(), update.s0(), update.C(), keys, values, null);
            } else {
                modelCallback.updateElement(update.U(), update.s0(), update.C(), null, null, null);
            }
        }

        hideSvg(ids, false);
    }

    private ModelCallback modelCallback;

    @Override
    public boolean addSvg(String id, int type, String content) {
        Log.d(TAG, "addSvg() called with: " + "uniqueId = [" + id + "], " + "elementType = [" + type + "]"
                + ", svgTag = [" + content + "]");
        boolean isUpdate = false;

        // A known tag under a new id is treated as an id change: the old id is dropped locally
        // only, because removeSvg with hide=true sends no delete and records no undo. The undo
        // history is remapped, and the content is then parsed and added under the new id.
        if (svgTagToIdMap.containsKey(content)) {
            String endId = svgTagToIdMap.get(content);
            Log.d(TAG, "Detect svg uniqueId changed from " + endId + " to " + id);
            isUpdate = true;
            idMap(endId, id);  // svg id变化
            UndoRedoManager.getInstance().idMap(endId, id);
            svgTagToIdMap.remove(content);
        }

        try {
            for (g_2 svg : h_2.e(content).b()) {
                if (((svg instanceof i_2) &&
                        (!TextUtils.isEmpty(svg.H()) && (svg.H().startsWith("audioBubble")
                                || svg.H().startsWith("audioTag")
                                || svg.H().startsWith("textTag"))))) {
                    svg = ((i_2) svg).I0();
                }

                // Each conversion casts to the class implied by the type code. Content that parses
                // to another class throws ClassCastException out of this method.
                if (type == 30)
                    svg = ((k) svg).b1();
                if (type == 10)
                    svg = ((n) svg).F0();
                if (type == 60)
                    svg = ((k) svg).a1();
                if (type == 70)
                    svg = ((k) svg).Z0();
                if (type == 100)
                    svg = ((k) svg).Y0();
                if (type == 80)
                    svg = ((b_2) svg).j1();
                if (type == 90)
                    svg = ((b_2) svg).k1();
                // Every element parsed from content gets the same id.
                svg.q0(id);

                // The saved state is used once, and only when the re-added id equals the removed
                // one.
                if (pendingDeleteElement != null && pendingDeleteElement.U().equals(id)) {
                    Log.d(TAG, "mDeleteElement==hidden" + pendingDeleteElement.i());
                    svg.j(pendingDeleteElement.i());
                    pendingDeleteElement = null;
                }

                elements.a(svg);

                svg.h0(modelCallback);
                final g_2 elementF = svg;

                elementF.a0(new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void arg) {
                        invalidate();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {

                    }
                });

            }
        } catch (XmlPullParserException e) {
            // Parse errors are only logged. By then an old id may already have been removed
            // locally, and true is still returned.
            Log.e(TAG, "addSvg", e);
        } catch (IOException e) {
            Log.e(TAG, "addSvg", e);
        }

        return isUpdate;
    }

    private void replaceElement(g_2 element) {
        int index = elements.b().indexOf(element);
        if (index != -1) {
            elements.b().set(index, element);
            invalidate();
        }
    }

    // hide=true 时只在本地移除，不删除模型数据，也不记录撤销
    @Override
    public void removeSvg(String id, boolean hide) {
        Log.d(TAG, "removeSvg() called with: " + "id = [" + id + "]" + ", isFromModel = [" + hide + "]");
        if (elements != null) {
            // remove element
            final g_2 matchedElement = findElementById(elements.b(), id);
            // This is set even when nothing matched, which clears any earlier pending element.
            pendingDeleteElement = matchedElement;

            if (matchedElement != null) {
                if (MediaPlayerHelper.getInstance(context).isPlaying()) {
                    MediaPlayerHelper.getInstance(context).cleanUp();
                    pageControl.showBubblePlayIndicator(false, matchedElement.e());
                }

                // The index is taken before removal so that a failed delete can reinsert the
                // element at the same position. A 404 error leaves it removed. add(index) throws
                // IndexOutOfBoundsException if the list has since shrunk below that index, and the
                // catch absorbs it.
                final int elementIndex = elements.b().indexOf(matchedElement);
                elements.b().remove(matchedElement);
                if (!hide) {
                    modelCallback.deleteElement(id, matchedElement.C(), new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void arg) {
                            updateSignActionBar();
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            updateSignActionBar();
                            if ((elementIndex != -1) && (errorCode != 404)) {
                                try {
                                    elements.b().add(elementIndex, matchedElement);
                                    hideSvg(matchedElement.U(), false);
                                    invalidate();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }

                if (!UndoRedoManager.getInstance().mIsUndoRedoAction && !hide) {
                    UndoableAction undoableAction = new UndoableAction(this,
                            1, matchedElement, matchedElement);
                    UndoRedoManager.getInstance().pushUndo(undoableAction);
                }
            }
        }

        // remove drawn element
        g_2 matchedElement = findElementById(drawnElements, id);
        if (matchedElement != null) {
            drawnElements.remove(matchedElement);
        }

        drawnElementCache.remove(id);

        invalidate();
    }

    @Override
    public void removeSvg(List<String> ids) {

        List<g_2> elementsTobeDeleted = new ArrayList<>(ids.size());
        for (g_2 element : elements.b()) {
            if (ids.contains(element.U())) {
                elementsTobeDeleted.add(element);
            }
        }

        // The flag suppresses the per-id undo entries so that a single batch entry of type 1 is
        // pushed below.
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

        // Ids not present are ignored. If none match, an undo entry with an empty list is still
        // pushed.
        List<g_2> changedElements = new ArrayList<>(ids.size());
        for (g_2 element : elements.b()) {
            if (ids.contains(element.U())) {
                changedElements.add(element);
                element.j(hide);
            }
        }

        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            UndoableAction undoableAction = new UndoableAction(this,
                    hide ? 3 : 4, changedElements, changedElements);
            UndoRedoManager.getInstance().pushUndo(undoableAction);
        }

        invalidate();
    }

    private boolean hasAudioBubbleElement() {
        boolean hasAudioBubble = false;
        for (g_2 element : drawnElements) {
            if (element.L() == ShapeDrawStyle.AudioBubble) {
                hasAudioBubble = true;
                break;
            }
        }

        return hasAudioBubble;
    }

    private g_2 findElementById(List<g_2> list, String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        for (g_2 element : list) {
            if (id.equals(element.U())) {
                return element;
            }
        }

        return null;
    }
}
