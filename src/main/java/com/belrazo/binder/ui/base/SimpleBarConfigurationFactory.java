package com.belrazo.binder.ui.base;

/**
 * A screen that sets up the action bar; null leaves the bar as it is.
 */
public interface SimpleBarConfigurationFactory {
    SimpleBarConfiguration getBarConfiguration(boolean isRoot);
}
