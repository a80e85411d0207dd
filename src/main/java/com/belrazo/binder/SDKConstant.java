package com.belrazo.binder;

/**
 * Settings of the collaboration SDK.
 */
public class SDKConstant {
    /**
     * The server the proxy settings are looked up for. A setting, so that a host can point it at
     * its own server.
     */
    public static String BOARD_DOMAIN_URL = "https://localhost/";
}
