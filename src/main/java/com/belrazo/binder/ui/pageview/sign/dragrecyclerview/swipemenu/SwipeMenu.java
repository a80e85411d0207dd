/*
 * Holds a context and an ordered item list that a SwipeMenuCreator fills through addMenuItem and a
 * view reads back.
 */
package com.belrazo.binder.ui.pageview.sign.dragrecyclerview.swipemenu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions a swiped row offers, in order.
 */
public class SwipeMenu {
    private final Context context;
    private final List<SwipeMenuItem> items = new ArrayList<>();

    public SwipeMenu(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    /**
     * Returns the list itself, not a copy, so edits to it change the menu.
     */
    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }

    public SwipeMenuItem getMenuItem(int index) {
        return items.get(index);
    }
}
