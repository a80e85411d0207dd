/*
 * Stand-in for the native tracer's Java side (libmxtracer, a vendor library not to be had here):
 * only the members the SDK calls. It keeps the level and writes nothing itself.
 */
package com.belrazo.mxtracer;

public class MXTracer {
    private static MXLogLevel sLevel;

    public static void init() {
    }

    public static void setLogLevel(MXLogLevel level) {
        sLevel = level;
    }
}
