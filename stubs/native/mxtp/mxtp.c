/*
 * Stand-in for libmxtp, the collaboration core's transport library (a vendor library, not to be
 * had here). The SDK only loads it; the stand-in core (libmxisdkcore) needs no transport, so this
 * library is empty but loadable.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
