package com.belrazo.binder.ui.app;

/**
 * The host's server, as ApplicationDelegate sets the SDK up against it.
 */
public interface BizServerFactory {
    BizServerProvider getProvider();
}
