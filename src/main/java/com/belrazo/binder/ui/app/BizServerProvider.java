package com.belrazo.binder.ui.app;

/**
 * Addresses of the host's server and how the client presents itself to it.
 */
public interface BizServerProvider {
    String getDomainUrl();

    String getWssUrl();

    boolean isCrossDCEnabled();

    String getResourceServerUS();

    String getResourceServerCN();

    String getDomainEmail();

    String getUserAgent();

    String getVersionCode();
}
