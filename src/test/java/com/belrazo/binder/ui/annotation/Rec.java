/*
 * Records, in one list, every callback that the annotation layer and the drawers make, and returns
 * answers the tests set beforehand. Model calls complete or fail with the code in answer; page and
 * select calls log a short entry and return the stored signature path, scale, signing flag or
 * movable-layer flag. selectElementByXY also hands the element in hit to the current drawer, so a
 * test controls what a tap selects by setting hit and drawer before the touch.
 */
package com.belrazo.binder.ui.annotation;

import android.graphics.RectF;
import android.graphics.Typeface;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.DrawerBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import drawing.annotation.model.AnnotationElement;
import svg.model.element.SvgElement;
import svg.model.element.SvgText;

/** The page model, the page screen and the selection as the annotation layer and drawers see them: writes what they are asked. */
class Rec implements ModelCallback, IPageControl, SelectCallback, DrawCallback, MovableCallback {
    /**
     * Entries are short strings such as "create a" or "select 190", so tests compare the whole
     * call order as one string.
     */
    final List<String> log = new ArrayList<>();
    /** The model's answer: 0 completes, any other code fails with that code. */
    int answer;
    /**
     * This answers isAllElementSigned directly.
     */
    boolean allSigned;
    /**
     * Both signature and initials lookups return this path; null means nothing is stored.
     */
    String signaturePath;
    float scale = 1;
    boolean movableVisible;
    /** What a tap on the page selects (null: nothing); it becomes the drawer's element. */
    SvgElement hit;
    DrawerBase drawer;

    /**
     * Turns callback results into strings: a completion adds the value (as "null" for a Void
     * result), and an error adds "error" and its code, ignoring the message.
     */
    static <T> Interactor.Callback<T> into(List<String> out) {
        return new Interactor.Callback<T>() {
            public void onCompleted(T result) {
                out.add(String.valueOf(result));
            }

            public void onError(int code, String message) {
                out.add("error " + code);
            }
        };
    }

    /**
     * The call is logged even when no callback is given; with a callback, it completes or fails
     * right away, before the caller's code moves on.
     */
    private void answer(String call, Interactor.Callback<Void> cb) {
        log.add(call);
        if (cb != null && answer == 0) {
            cb.onCompleted(null);
        } else if (cb != null) {
            cb.onError(answer, "failed");
        }
    }
    /**
     * Create, update and delete all go through answer, so each logs its verb and element id.
     */
    public void createElement(String id, String tag, int type, List<String> k, List<String> v, Interactor.Callback<Void> cb) { answer("create " + id, cb); }
    public void updateElement(String id, String tag, int type, List<String> k, List<String> v, Interactor.Callback<Void> cb) { answer("update " + id, cb); }
    public void deleteElement(String id, int type, Interactor.Callback<Void> cb) { answer("delete " + id, cb); }
    /**
     * Resource loads always succeed at once with /files/ plus the resource name, and are not
     * logged.
     */
    public void loadResource(String id, String name, Interactor.Callback<String> cb) { cb.onCompleted("/files/" + name); }
    public void hideSelectContextMenu() { log.add("hideMenu"); }
    public void showSelectContextMenu(RectF bounds, int menuType, boolean forGroup) { log.add("menu " + menuType); }
    public void showActionBarRightButton(boolean show) { log.add("bar " + show); }
    public void showBubblePlayIndicator(boolean show, RectF bounds) { }
    public void showBubbleText(String text, float x, float y, int color, float size, int fill, float width, Typeface typeface) { log.add("text " + text); }
    public String getSignaturePath() { return signaturePath; }
    public String getInitialsPath() { return signaturePath; }
    public void editSignature() { log.add("editSignature"); }
    public void editInitials() { log.add("editInitials"); }
    /**
     * A fixed string keeps date fields independent of the clock.
     */
    public String formatDate(Date date) { return "today"; }
    public void doubleTapSelect(AnnotationElement element) { log.add("doubleTap " + element.getId()); }
    public boolean isAllElementSigned() { return allSigned; }

    /**
     * Each tap logs its x position, truncated to an int. A non-null hit is installed into the
     * drawer, and only then is true returned.
     */
    @SuppressWarnings("unchecked")
    public boolean selectElementByXY(float x, float y) {
        log.add("select " + (int) x);
        if (hit != null) {
            drawer.setSvgElement(hit);
        }
        return hit != null;
    }
    public void onDrawFinished() { log.add("finished"); }
    public float getScale() { return scale; }
    public void invalidateDrawLayer() { }
    public boolean isMovableLayerVisible() { return movableVisible; }
    public void editSelectedElement() { log.add("editText"); }
    public void startEditText(SvgText text) { log.add("startEdit"); }
    public void refreshEditText() { }
}
