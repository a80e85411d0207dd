package com.belrazo.binder.ui.base;

import android.view.ViewStub;

/**
 * How a screen fills the bottom bar of its activity.
 */
public abstract class SimpleBottomBarConfiguration {
    public abstract void configure(ViewStub bottomBar);
}
