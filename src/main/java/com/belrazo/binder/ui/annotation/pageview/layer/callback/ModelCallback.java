package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

/**
 * The page model behind an annotation layer. keys and values, when given, are the element's extra
 * attributes in matching order.
 */
public interface ModelCallback {
    void createElement(String id, String svgTag, int type, List<String> keys, List<String> values,
                       Interactor.Callback<Void> callback);

    void updateElement(String id, String svgTag, int type, List<String> keys, List<String> values,
                       Interactor.Callback<Void> callback);

    void deleteElement(String id, int type, Interactor.Callback<Void> callback);

    /**
     * Fetches the page resource named by an element (an image or a voice clip) and answers with
     * its local file path.
     */
    void loadResource(String id, String resourceName, Interactor.Callback<String> callback);
}
