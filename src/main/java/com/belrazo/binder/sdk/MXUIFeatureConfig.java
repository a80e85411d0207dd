package com.belrazo.binder.sdk;

/**
 * Features of the SDK screens the host switches on or off.
 */
public class MXUIFeatureConfig {
    private static boolean sDownload = true;

    private MXUIFeatureConfig() {
    }

    /** Whether files may be downloaded to the device. */
    public static boolean hasDownload() {
        return sDownload;
    }

    public static void setDownload(boolean enabled) {
        sDownload = enabled;
    }
}
