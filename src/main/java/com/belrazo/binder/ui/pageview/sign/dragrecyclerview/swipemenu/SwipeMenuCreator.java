package com.belrazo.binder.ui.pageview.sign.dragrecyclerview.swipemenu;

/**
 * Fills the menu a swiped row offers.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
