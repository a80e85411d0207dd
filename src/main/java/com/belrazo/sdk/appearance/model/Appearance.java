package com.belrazo.sdk.appearance.model;

/**
 * Navigation bar colours a host sets; -1 means not set, and the branding decides.
 */
public class Appearance {
    private int navBackgroundColor = -1;
    private int navForegroundColor = -1;

    public int getNavBackgroundColor() {
        return navBackgroundColor;
    }

    public void setNavBackgroundColor(int color) {
        navBackgroundColor = color;
    }

    public int getNavForegroundColor() {
        return navForegroundColor;
    }

    public void setNavForegroundColor(int color) {
        navForegroundColor = color;
    }
}
