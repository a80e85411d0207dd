package com.belrazo.binder.ui.annotation.pageview.layer.callback;

/**
 * The drawing layer's side of a drawer: it finishes the current element and redraws.
 */
public interface DrawCallback {
    void onDrawFinished();

    float getScale();

    void invalidateDrawLayer();

    boolean isMovableLayerVisible();

    void editSelectedElement();
}
