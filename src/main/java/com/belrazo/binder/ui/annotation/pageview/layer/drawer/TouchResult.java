package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

/**
 * What a drawer did with a touch: whether it consumed it, and whether the element menu shows.
 */
public class TouchResult {
    public boolean mIsHandled;
    public boolean mIsShowSelectContextMenu;
}
