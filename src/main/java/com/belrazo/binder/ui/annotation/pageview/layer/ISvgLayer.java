/*
 * Declares what a page's annotation layer offers the page screen. Elements can be added singly, as
 * a list, or from an id, type and content string. They can be removed or hidden by id, by id list
 * or by element list. Elements can be found at a point or inside a rectangle. The page can be
 * zoomed, scrolled and rotated. Setters hand over the model, page control and selection callbacks.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.RectF;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;

import drawing.annotation.model.AnnotationElement;

import java.util.List;

/**
 * The annotation layer of one page: its elements, their selection, and the page's zoom.
 */
public interface ISvgLayer {
    void addSvg(AnnotationElement element);

    void addSvg(List<AnnotationElement> elements);

    boolean addSvg(String id, int type, String content);

    void removeSvg(String id);

    void removeSvg(String id, boolean hide);

    void removeSvg(List<String> ids);

    void hideSvg(String id, boolean hide);

    void hideSvg(List<String> ids, boolean hide);

    void hideSvgElements(List<AnnotationElement> elements, boolean hide);

    void bringToFront(String id);

    boolean doubleTap(float x, float y);

    AnnotationElement getElementById(String id);

    float getScale();

    /**
     * Takes an old and a new name, the same pair UndoRedoManager.idMap uses to rename an element
     * in the undo history once the server gives it a new id.
     */
    void idMap(String oldName, String newName);

    boolean isAllElementSigned();

    void loadResourceForElement(String id, Interactor.Callback<String> callback);

    void onScaleBegin();

    void onScaleEnd();

    void onSignatureSaved(String uri);

    boolean onSingleTapConfirmed(float x, float y);

    boolean rotate(int degrees);

    /**
     * forSelect is the tool in use; ShapeDrawStyle describes a page asking for elements by that
     * tool.
     */
    AnnotationElement selectElementByXY(float x, float y, ShapeDrawStyle forSelect);

    List<AnnotationElement> selectElementsByRect(RectF rect, ShapeDrawStyle forSelect);

    boolean scaleTo(float scale, float x, float y, float dis);

    boolean scrollBy(float dx, float dy);

    /**
     * ModelCallback is where the layer sends created, updated and deleted elements, and asks for
     * an element's image or voice file.
     */
    void setModelCallback(ModelCallback modelCallback);

    void setPageControl(IPageControl pageControl);

    void setSelectCallback(SelectCallback callback);

    void setPageSize(float width, float height);

    void unapplyMatrix(AnnotationElement element);
}
