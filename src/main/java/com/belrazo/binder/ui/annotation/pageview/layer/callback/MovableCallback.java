package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import svg.model.element.SvgText;

/**
 * The movable text editor over the page.
 */
public interface MovableCallback {
    void startEditText(SvgText text);

    void refreshEditText();
}
