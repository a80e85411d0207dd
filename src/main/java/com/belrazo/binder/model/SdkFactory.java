package com.belrazo.binder.model;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.impl.MxBinderSdkImpl;

/**
 * Hands out the one SDK instance that the whole app shares: listeners set on it, its init and
 * every request of the entities and interactors go to the same core.
 */
public class SdkFactory {
    private static MxBinderSdk sBinderSdk;
    private static String sUserAgent;

    private SdkFactory() {
    }

    public static synchronized MxBinderSdk getBinderSdk() {
        if (sBinderSdk == null) {
            sBinderSdk = new MxBinderSdkImpl();
        }
        return sBinderSdk;
    }

    /**
     * The user agent of the app, as it presents itself to the server.
     */
    public static void setUserAgent(String userAgent) {
        sUserAgent = userAgent;
    }
}
