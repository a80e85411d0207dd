/*
 * Holds the look of one swipe menu action in plain settable fields for whatever draws the menu;
 * nothing is checked, so unset ints stay 0 and the title stays null.
 */
package com.belrazo.binder.ui.pageview.sign.dragrecyclerview.swipemenu;

import android.content.Context;

/**
 * One action of a swipe menu: its title and how it looks.
 */
public class SwipeMenuItem {
    private final Context context;
    private int background;
    /**
     * Width as set by the caller; no unit or default is applied here, so an unset width is 0.
     */
    private int width;
    private String title;
    /**
     * Stored as given; the unit is left to whoever draws the title.
     */
    private int titleSize;
    private int titleColor;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** A colour or drawable resource. */
    public void setBackground(int resId) {
        background = resId;
    }

    public int getBackground() {
        return background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitleSize(int size) {
        titleSize = size;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleColor(int color) {
        titleColor = color;
    }

    public int getTitleColor() {
        return titleColor;
    }
}
