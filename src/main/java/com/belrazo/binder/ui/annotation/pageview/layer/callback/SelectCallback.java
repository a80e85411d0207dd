package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import drawing.annotation.model.AnnotationElement;

/**
 * The page screen's side of element selection.
 */
public interface SelectCallback {
    void doubleTapSelect(AnnotationElement element);

    boolean isAllElementSigned();

    /** Selects the element at the point, making it the current drawer's element. */
    boolean selectElementByXY(float x, float y);
}
