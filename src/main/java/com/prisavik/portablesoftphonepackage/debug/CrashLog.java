package com.prisavik.portablesoftphonepackage.debug;

/**
 * Set data to help debugging application crashes.
 */
public class CrashLog {
    private static CrashLog sInstance;

    /**
     * Accepts additional data for native crash reports; this implementation ignores it.
     *
     * @param data the additional data to add to native crashes
     */
    public static void writeNativeCrashAdditionalData(final String data) {}

    /**
     * Retrieve the java crash logger instance.
     *
     * @return the java crash logger
     */
    public static synchronized CrashLog getInstance() {
        // The instance is created lazily. The method is synchronized so concurrent first calls
        // still share one instance.
        if (sInstance == null) {
            sInstance = new CrashLog();
        }
        return sInstance;
    }
}
