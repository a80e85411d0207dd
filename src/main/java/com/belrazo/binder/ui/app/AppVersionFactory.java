package com.belrazo.binder.ui.app;

/**
 * The host app's version, as crash reports name it.
 */
public interface AppVersionFactory {
    AppVersionProvider getVersionProvider();

    interface AppVersionProvider {
        String getVersionName();
    }
}
