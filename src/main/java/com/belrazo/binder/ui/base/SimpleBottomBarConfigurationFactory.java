package com.belrazo.binder.ui.base;

/**
 * A screen that fills the bottom bar; null leaves the bar as it is.
 */
public interface SimpleBottomBarConfigurationFactory {
    SimpleBottomBarConfiguration getBottomBarConfiguration(boolean isRoot);
}
