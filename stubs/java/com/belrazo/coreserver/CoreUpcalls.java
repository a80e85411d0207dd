/*
 * Part of the stand-in for the collaboration core (libmxisdkcore, see CoreServer): the core's
 * up-calls into its MxBinderSdkCoreWrapper, made by the JNI shim for the handle's wrapper.
 */
package com.belrazo.coreserver;

final class CoreUpcalls {
    private CoreUpcalls() {
    }

    static native void onResponse(long handle, String response, String requestId);

    static native String getDBPass(long handle, String key);

    static native boolean setDBPass(long handle, String key, String password);

    static native boolean removeDBPass(long handle, String key);

    static native String getFileDescriptor(long handle, String resourceId);

    static native long[] recurrenceEvents(long handle, String timezone, long startTime, String rrule,
                                          long periodBegin, long periodEnd);
}
