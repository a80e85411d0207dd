package com.belrazo.binder.ui.app;

/**
 * The host's location service; ApplicationDelegate only keeps it.
 */
public interface LocationServiceFactory {
}
