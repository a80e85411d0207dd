package com.belrazo.binder.ui.base;

import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * How a screen sets up the action bar of its activity.
 */
public abstract class SimpleBarConfiguration {
    public abstract void configure(ActionBarView actionBarView);
}
