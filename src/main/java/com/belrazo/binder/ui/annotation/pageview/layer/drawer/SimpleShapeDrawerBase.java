/*
 * Base for shape drawers that turns on stroke settings for every subclass.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import svg.model.element.SvgElement;

public abstract class SimpleShapeDrawerBase<T extends SvgElement> extends DrawerBase<T> {

    @Override
    public boolean isSupportStokeSetting() {
        return true;
    }
}
