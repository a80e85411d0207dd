package com.belrazo.binder.sdk;

/**
 * Features of the SDK screens that the host turns on or off: VoIP calls (else a call is a meet)
 * and downloads of files. Both are on unless turned off.
 */
public class MXUIFeatureConfig {
    private static boolean sVOIP = true;
    private static boolean sDownload = true;

    public static void setVOIPEnabled(boolean enabled) {
        sVOIP = enabled;
    }

    public static boolean hasVOIP() {
        return sVOIP;
    }

    public static void setDownloadEnabled(boolean enabled) {
        sDownload = enabled;
    }

    public static boolean hasDownload() {
        return sDownload;
    }
}
