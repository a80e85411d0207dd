/*
 * Stand-in for the native tracer's crash logger (libmxtracer, not to be had here): it installs no
 * native crash handler, so no dump files are written.
 */
package com.belrazo.mxtracer;

import android.content.Context;

public class MXNativeCrashLogger {
    public static void initializeLogger(Context context, String dumpFolder) {
    }
}
