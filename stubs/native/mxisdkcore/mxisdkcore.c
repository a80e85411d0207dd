/*
 * Stand-in for libmxisdkcore, the collaboration SDK's native core (a vendor library and its
 * server, not to be had here). This thin JNI shim has the natives of
 * com.belrazo.isdk.core.MxBinderSdkCoreWrapper and hands each call to the Java stand-in
 * com.belrazo.coreserver.CoreServer (stubs/java), which keeps the objects in memory and answers
 * the requests. The up-calls the core makes into the wrapper (onResponse, the DB key-chain,
 * GetFileDescriptor, onGetRecurrenceEvents) go out through the natives of
 * com.belrazo.coreserver.CoreUpcalls, below.
 *
 * A handle is a struct holding a global reference to its wrapper. The CoreServer class is looked
 * up during a call from Java (so through the caller's class loader) and kept as a global
 * reference; no thread of its own is started, every call runs on the caller's thread.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define STR "Ljava/lang/String;"

struct core {
    jobject wrapper;
};

static jclass server;

static jclass server_class(JNIEnv *env) {
    if (server == NULL) {
        jclass c = (*env)->FindClass(env, "com/belrazo/coreserver/CoreServer");
        if (c == NULL) {
            return NULL;
        }
        server = (*env)->NewGlobalRef(env, c);
        (*env)->DeleteLocalRef(env, c);
    }
    return server;
}

static jmethodID server_method(JNIEnv *env, const char *name, const char *sig) {
    jclass c = server_class(env);
    return c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, name, sig);
}

static struct core *core_of(jlong handle) {
    return (struct core *) (intptr_t) handle;
}

/* ---- MxBinderSdkCoreWrapper natives ---- */

JNIEXPORT jlong JNICALL Java_com_belrazo_isdk_core_MxBinderSdkCoreWrapper_nativeInit(JNIEnv *env, jobject thiz,
        jstring nativeLibrayPath, jstring appPath, jstring appName, jstring wssUrl, jstring url,
        jboolean crossDCEnable, jstring domainResourceURLCn, jstring domainResourceURLUs,
        jboolean disablePushConnection, jboolean subscriptionDataOff, jstring domainEmail,
        jboolean hasProxy, jboolean useSystemProxy, jboolean sslProxy, jboolean authProxy, jboolean certAuth,
        jint proxyType, jstring proxyIP, jint proxyPort, jboolean customProxyCredential,
        jstring proxyUserName, jstring proxyPassword, jboolean strictSslCheck, jstring sslCertPath,
        jstring sslCertPem, jboolean configProxy, jstring proxyUserName2) {
    jmethodID init = server_method(env, "init", "(J" STR STR STR STR STR "Z" STR STR "ZZ" STR "ZZZZZI" STR "IZ"
            STR STR "Z" STR STR "Z" STR ")Z");
    if (init == NULL) {
        return 0;
    }
    struct core *core = malloc(sizeof(struct core));
    core->wrapper = (*env)->NewGlobalRef(env, thiz);
    jvalue a[28];
    a[0].j = (jlong) (intptr_t) core;
    a[1].l = nativeLibrayPath;
    a[2].l = appPath;
    a[3].l = appName;
    a[4].l = wssUrl;
    a[5].l = url;
    a[6].z = crossDCEnable;
    a[7].l = domainResourceURLCn;
    a[8].l = domainResourceURLUs;
    a[9].z = disablePushConnection;
    a[10].z = subscriptionDataOff;
    a[11].l = domainEmail;
    a[12].z = hasProxy;
    a[13].z = useSystemProxy;
    a[14].z = sslProxy;
    a[15].z = authProxy;
    a[16].z = certAuth;
    a[17].i = proxyType;
    a[18].l = proxyIP;
    a[19].i = proxyPort;
    a[20].z = customProxyCredential;
    a[21].l = proxyUserName;
    a[22].l = proxyPassword;
    a[23].z = strictSslCheck;
    a[24].l = sslCertPath;
    a[25].l = sslCertPem;
    a[26].z = configProxy;
    a[27].l = proxyUserName2;
    jboolean ok = (*env)->CallStaticBooleanMethodA(env, server, init, a);
    if (!ok || (*env)->ExceptionCheck(env)) {
        (*env)->DeleteGlobalRef(env, core->wrapper);
        free(core);
        return 0;
    }
    return a[0].j;
}

JNIEXPORT void JNICALL Java_com_belrazo_isdk_core_MxBinderSdkCoreWrapper_nativeUninit(JNIEnv *env, jobject thiz,
        jlong handle) {
    jmethodID uninit = server_method(env, "uninit", "(J)V");
    if (uninit != NULL) {
        (*env)->CallStaticVoidMethod(env, server, uninit, handle);
    }
    struct core *core = core_of(handle);
    (*env)->DeleteGlobalRef(env, core->wrapper);
    free(core);
}

JNIEXPORT jstring JNICALL Java_com_belrazo_isdk_core_MxBinderSdkCoreWrapper_nativeSendRequest(JNIEnv *env,
        jobject thiz, jlong handle, jstring request, jstring requestId) {
    jmethodID m = server_method(env, "sendRequest", "(J" STR STR ")" STR);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, server, m, handle, request, requestId);
}

JNIEXPORT jstring JNICALL Java_com_belrazo_isdk_core_MxBinderSdkCoreWrapper_nativeSendBinaryRequest(JNIEnv *env,
        jobject thiz, jlong handle, jbyteArray request, jstring requestId) {
    jmethodID m = server_method(env, "sendBinaryRequest", "(J[B" STR ")" STR);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, server, m, handle, request, requestId);
}

#define PROPERTY_SIG "(J" STR STR STR ")"

JNIEXPORT jboolean JNICALL Java_com_belrazo_isdk_core_MxBinderSdkCoreWrapper_nativeGetPropertyBoolValue(
        JNIEnv *env, jobject thiz, jlong handle, jstring objectType, jstring objectID, jstring name) {
    jmethodID m = server_method(env, "getPropertyBool", PROPERTY_SIG "Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, server, m, handle, objectType, objectID, name);
}

JNIEXPORT jint JNICALL Java_com_belrazo_isdk_core_MxBinderSdkCoreWrapper_nativeGetPropertyIntValue(
        JNIEnv *env, jobject thiz, jlong handle, jstring objectType, jstring objectID, jstring name) {
    jmethodID m = server_method(env, "getPropertyInt", PROPERTY_SIG "I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, server, m, handle, objectType, objectID, name);
}

JNIEXPORT jlong JNICALL Java_com_belrazo_isdk_core_MxBinderSdkCoreWrapper_nativeGetPropertyUInt64Value(
        JNIEnv *env, jobject thiz, jlong handle, jstring objectType, jstring objectID, jstring name) {
    jmethodID m = server_method(env, "getPropertyLong", PROPERTY_SIG "J");
    return m == NULL ? -1 : (*env)->CallStaticLongMethod(env, server, m, handle, objectType, objectID, name);
}

JNIEXPORT jstring JNICALL Java_com_belrazo_isdk_core_MxBinderSdkCoreWrapper_nativeGetPropertyStringValue(
        JNIEnv *env, jobject thiz, jlong handle, jstring objectType, jstring objectID, jstring name) {
    jmethodID m = server_method(env, "getPropertyString", PROPERTY_SIG STR);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, server, m, handle, objectType, objectID, name);
}

JNIEXPORT jobjectArray JNICALL Java_com_belrazo_isdk_core_MxBinderSdkCoreWrapper_nativeGetPropertyStringArrayValue(
        JNIEnv *env, jobject thiz, jlong handle, jstring objectType, jstring objectID, jstring name) {
    jmethodID m = server_method(env, "getPropertyStringArray", PROPERTY_SIG "[" STR);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, server, m, handle, objectType, objectID, name);
}

JNIEXPORT jlong JNICALL Java_com_belrazo_isdk_core_MxBinderSdkCoreWrapper_nativeSetReachabilityNetworkStatus(
        JNIEnv *env, jobject thiz, jlong handle, jint networkType) {
    jmethodID m = server_method(env, "setReachabilityNetworkStatus", "(JI)J");
    return m == NULL ? -1 : (*env)->CallStaticLongMethod(env, server, m, handle, networkType);
}

JNIEXPORT jlong JNICALL Java_com_belrazo_isdk_core_MxBinderSdkCoreWrapper_nativeReconnectWithProxy(JNIEnv *env,
        jobject thiz, jlong handle, jboolean hasProxy, jboolean http, jboolean socks5, jboolean https,
        jboolean certAuth, jint proxyType, jstring proxyHost, jint proxyPort, jboolean proxyAuth,
        jstring proxyUserName, jstring proxyPassword) {
    jmethodID m = server_method(env, "reconnectWithProxy", "(JZZZZZI" STR "IZ" STR STR ")J");
    return m == NULL ? -1 : (*env)->CallStaticLongMethod(env, server, m, handle, hasProxy, http, socks5, https,
            certAuth, proxyType, proxyHost, proxyPort, proxyAuth, proxyUserName, proxyPassword);
}

/* ---- up-calls into the wrapper, made for the Java stand-in ---- */

static jmethodID wrapper_method(JNIEnv *env, jlong handle, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, core_of(handle)->wrapper);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return m;
}

JNIEXPORT void JNICALL Java_com_belrazo_coreserver_CoreUpcalls_onResponse(JNIEnv *env, jclass clazz,
        jlong handle, jstring response, jstring requestId) {
    jmethodID m = wrapper_method(env, handle, "onResponse", "(" STR STR ")V");
    if (m != NULL) {
        (*env)->CallVoidMethod(env, core_of(handle)->wrapper, m, response, requestId);
    }
}

JNIEXPORT jstring JNICALL Java_com_belrazo_coreserver_CoreUpcalls_getDBPass(JNIEnv *env, jclass clazz,
        jlong handle, jstring key) {
    jmethodID m = wrapper_method(env, handle, "GetDBPassFromKeyChain", "(" STR ")" STR);
    return m == NULL ? NULL : (*env)->CallObjectMethod(env, core_of(handle)->wrapper, m, key);
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_coreserver_CoreUpcalls_setDBPass(JNIEnv *env, jclass clazz,
        jlong handle, jstring key, jstring password) {
    jmethodID m = wrapper_method(env, handle, "SetDBPassToKeyChain", "(" STR STR ")Z");
    return m == NULL ? JNI_FALSE : (*env)->CallBooleanMethod(env, core_of(handle)->wrapper, m, key, password);
}

JNIEXPORT jboolean JNICALL Java_com_belrazo_coreserver_CoreUpcalls_removeDBPass(JNIEnv *env, jclass clazz,
        jlong handle, jstring key) {
    jmethodID m = wrapper_method(env, handle, "RemoveDBPassFromKeyChain", "(" STR ")Z");
    return m == NULL ? JNI_FALSE : (*env)->CallBooleanMethod(env, core_of(handle)->wrapper, m, key);
}

JNIEXPORT jstring JNICALL Java_com_belrazo_coreserver_CoreUpcalls_getFileDescriptor(JNIEnv *env, jclass clazz,
        jlong handle, jstring resourceId) {
    jmethodID m = wrapper_method(env, handle, "GetFileDescriptor", "(" STR ")" STR);
    return m == NULL ? NULL : (*env)->CallObjectMethod(env, core_of(handle)->wrapper, m, resourceId);
}

JNIEXPORT jlongArray JNICALL Java_com_belrazo_coreserver_CoreUpcalls_recurrenceEvents(JNIEnv *env, jclass clazz,
        jlong handle, jstring timezone, jlong start, jstring rrule, jlong periodBegin, jlong periodEnd) {
    jmethodID m = wrapper_method(env, handle, "onGetRecurrenceEvents", "(" STR "J" STR "JJ)[J");
    return m == NULL ? NULL : (*env)->CallObjectMethod(env, core_of(handle)->wrapper, m, timezone, start, rrule,
            periodBegin, periodEnd);
}
