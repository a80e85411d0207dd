/*
 * Implements the core layer over a native library: init builds a native instance from the
 * flattened configuration and keeps its handle in mNativePointer, and every later native call
 * passes that handle back. Each native-backed method checks the handle first and returns a default
 * when it is 0. Requests go out as text or bytes and come back as a "[code]response" string, which
 * sendRequest splits into a CoreRequestResult. Replies delivered to onResponse are routed to the
 * listener registered for the request id in mOnRespListeners. The capitalized keychain and
 * file-descriptor methods and onGetRecurrenceEvents hand work to injected helpers, falling back to
 * empty, false or null when none is set.
 */
package com.belrazo.isdk.core;

import com.belrazo.isdk.util.Log;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.mxtracer.OnNativeLogListener;

import java.util.ArrayList;
import java.util.HashMap;

public class MxBinderSdkCoreWrapper implements MxBinderSdkCore {
    private final static String TAG = MxBinderSdkCoreWrapper.class.getSimpleName();
    /**
     * When true, sendRequest logs each request body and id before validating them.
     */
    private static boolean DEBUG;

    /**
     * Handle to the native instance returned by nativeInit; 0 means none exists, so init sets it,
     * cleanup resets it to 0, and every native call is skipped while it is 0.
     */
    private long mNativePointer = 0;
    /**
     * These three helpers are stored by the set...Impl methods and read only by the callback-style
     * methods at the end of the class; each may be null, and then those methods return defaults.
     */
    private MxBinderSDKDB mBinderSdkDb;
    private IcalParser mIcalParser;
    private FileDescriptorParser mFileDescriptorParser;
    /**
     * Maps a request id string to its response listener; put replaces any earlier listener for the
     * same id, and cleanup clears the whole map.
     */
    private HashMap<Object, OnCoreResponseListener> mOnRespListeners = new HashMap<Object, OnCoreResponseListener>();

    public boolean init(String nativeLibraryDir,
                        String cachePath,
                        String appName,
                        String domainUrl,
                        String domainWss,
                        boolean isCrossDCEnable,
                        String domainResourceURL_CN,
                        String domainResourceURL_US,
                        boolean isLongConnectionPushNotificationOff,
                        boolean isSubscriptionDataOff,
                        String domainEmail,
                        boolean hasProxy,
                        String proxyUserName,
                        String proxyPassword,
                        boolean ignoreSslCert,
                        String sslCertPath) {
        // Unlike the long overload, this passes false as the leading proxy flag and zeros or empty
        // strings for the explicit proxy settings, then forwards the caller's proxy, credential
        // and certificate arguments.
        Log.d(TAG, "nativeLibraryDir=" + nativeLibraryDir);

        // native side takes the websocket address before the server address
        mNativePointer = nativeInit(nativeLibraryDir,
                cachePath,
                appName,
                domainWss,
                domainUrl,
                isCrossDCEnable,
                domainResourceURL_CN,
                domainResourceURL_US,
                isLongConnectionPushNotificationOff,
                isSubscriptionDataOff,
                domainEmail,

                false,
                false,
                false,
                false,
                false,
                0,
                "",
                0,
                false,
                "",
                "",
                hasProxy,
                proxyUserName,
                proxyPassword,
                ignoreSslCert,
                sslCertPath);
        // A zero handle yields false and leaves every native-backed method returning its default.
        return mNativePointer != 0;
    }

    public boolean init(String nativeLibraryDir,
                        String cachePath,
                        String appName,
                        String domainUrl,
                        String domainWss,
                        boolean isCrossDCEnable,
                        String domainResourceURL_CN,
                        String domainResourceURL_US,
                        boolean isLongConnectionPushNotificationOff,
                        boolean isSubscriptionDataOff,
                        String domainEmail,
                        boolean useSystemProxy,
                        boolean useSystemProxy2,
                        boolean useSystemProxy3,
                        boolean useSystemProxy4,
                        int proxyType,
                        String proxyHost,
                        int proxyPort,
                        boolean proxyAuth,
                        String proxyUserName,
                        String proxyPassword,
                        boolean ignoreSslCert,
                        String sslCertPath,
                        String sslCertPem,
                        boolean strictSslCheck,
                        String sslCertKey) {
        // Passes true as the leading proxy flag, then the caller's system-proxy flags, proxy
        // endpoint and credentials, and SSL settings in the order given.
        Log.d(TAG, "nativeLibraryDir=" + nativeLibraryDir);

        // native side takes the websocket address before the server address
        mNativePointer = nativeInit(nativeLibraryDir,
                cachePath,
                appName,
                domainWss,
                domainUrl,
                isCrossDCEnable,
                domainResourceURL_CN,
                domainResourceURL_US,
                isLongConnectionPushNotificationOff,
                isSubscriptionDataOff,
                domainEmail,

                true,
                useSystemProxy,
                useSystemProxy2,
                useSystemProxy3,
                useSystemProxy4,
                proxyType,
                proxyHost,
                proxyPort,
                proxyAuth,
                proxyUserName,
                proxyPassword,
                ignoreSslCert,
                sslCertPath,
                sslCertPem,
                strictSslCheck,
                sslCertKey);
        return mNativePointer != 0;
    }

    public void cleanup() {
        Log.d(TAG, "cleanup mNativePointer=" + mNativePointer);

        // The guard lets cleanup run more than once, or before init, without passing a 0 handle to
        // nativeUninit.
        if (mNativePointer != 0) {
            nativeUninit(mNativePointer);
            mNativePointer = 0;
        }

        // Listeners are cleared even when no native instance existed, so no registration outlives
        // a cleanup.
        mOnRespListeners.clear();
    }

    /**
     * Rejects a null id or property name before checking the handle, and sends a null objectType
     * as an empty string; the false returned on failure cannot be told apart from a stored false.
     */
    public boolean getPropertyBoolValue(String objectId, String objectType, String propertyName) {
        if (propertyName == null || objectId == null) {
            Log.e(TAG, "getPropertyBoolValue invalid objectId or propertyName!");
            return false;
        }

        if (mNativePointer == 0) {
            Log.e(TAG, "getPropertyBoolValue invalid native pointer");
            return false;
        }

        return nativeGetPropertyBoolValue(mNativePointer,
                objectId, objectType == null ? "" : objectType, propertyName);
    }

    /**
     * Same checks as the bool getter, with -1 as the failure value, which looks the same as a
     * stored -1.
     */
    public int getPropertyIntValue(String objectId, String objectType, String propertyName) {
        if (propertyName == null || objectId == null) {
            Log.e(TAG, "getPropertyIntValue invalid objectId or propertyName!");
            return -1;
        }

        if (mNativePointer == 0) {
            Log.e(TAG, "getPropertyIntValue invalid native pointer");
            return -1;
        }

        return nativeGetPropertyIntValue(mNativePointer,
                objectId, objectType == null ? "" : objectType, propertyName);
    }

    /**
     * Returns -1 on invalid input or with no handle; otherwise the value comes from the native
     * UInt64 getter as a Java long.
     */
    public long getPropertyLongValue(String objectId, String objectType, String propertyName) {
        if (propertyName == null || objectId == null) {
            Log.e(TAG, "getPropertyLongValue invalid objectId or propertyName!");
            return -1;
        }

        if (mNativePointer == 0) {
            Log.e(TAG, "getPropertyLongValue invalid native pointer");
            return -1;
        }

        return nativeGetPropertyUInt64Value(mNativePointer,
                objectId, objectType == null ? "" : objectType, propertyName);
    }

    /**
     * Returns null, not an empty string, on invalid input or with no handle.
     */
    public String getPropertyStringValue(String objectId, String objectType, String propertyName) {
        if (propertyName == null || objectId == null) {
            Log.e(TAG, "getPropertyStringValue invalid objectId or propertyName!");
            return null;
        }

        if (mNativePointer == 0) {
            Log.e(TAG, "getPropertyStringValue invalid native pointer");
            return null;
        }

        return nativeGetPropertyStringValue(mNativePointer,
                objectId, objectType == null ? "" : objectType, propertyName);
    }

    public ArrayList<String> getPropertyStringArrayValue(String objectId, String objectType, String propertyName) {
        if (propertyName == null || objectId == null) {
            Log.e(TAG, "getPropertyStringArrayValue invalid objectId or propertyName!");
            return null;
        }

        if (mNativePointer == 0) {
            Log.e(TAG, "getPropertyStringArrayValue invalid native pointer");
            return null;
        }

        // Copies the native String[] element by element into a new ArrayList, so an empty native
        // array gives an empty list while the failure paths above give null.
        ArrayList<String> arrayList = new ArrayList<>();

        String[] array = nativeGetPropertyStringArrayValue(mNativePointer,
                objectId, objectType == null ? "" : objectType, propertyName);
        for (String ele : array) {
            arrayList.add(ele);
        }

        return arrayList;
    }

    public long reconnectWithProxy(boolean useSystemProxy,
                                  boolean useSystemProxy2,
                                  boolean useSystemProxy3,
                                  boolean useSystemProxy4,
                                  boolean strictSslCheck,
                                  int proxyType ,
                                  String proxyHost,
                                  int proxyPort,
                                  boolean proxyAuth ,
                                  String proxyUserName ,
                                  String proxyPassword) {
        // Returns -1, RET_INVALID's value, without a native instance; otherwise it passes the
        // native status through unchanged.
        if (mNativePointer == 0) {
            Log.e(TAG, "sendRequest invalid native pointer");
            return CoreRetCode.RET_INVALID.getValue();
        }

        return nativeReconnectWithProxy(mNativePointer, useSystemProxy, useSystemProxy2, useSystemProxy3, useSystemProxy4,
                strictSslCheck, proxyType, proxyHost, proxyPort, proxyAuth, proxyUserName, proxyPassword);
    }

    public void registerOnResponseListener(String message, OnCoreResponseListener listener) {
        // A null or empty id is ignored with a warning; a null listener is stored as given and
        // later skipped by onResponse.
        if (TextUtils.isEmpty(message)) {
            Log.w(TAG, "registerOnResponseListener invalid requestId=" + message);
            return;
        }
        Log.d(TAG, "registerOnResponseListener add requestId=" + message);

        mOnRespListeners.put(message, listener);
    }

    public void unregisterOnResponseListener(String message) {
        // Removing an id that has no listener leaves the map unchanged.
        if (TextUtils.isEmpty(message)) {
            Log.w(TAG, "unregisterOnResponseListener invalid requestId=" + message);
            return;
        }
        Log.d(TAG, "unregisterOnResponseListener remove requestId=" + message);

        mOnRespListeners.remove(message);
    }

    public CoreRequestResult sendRequest(String request, String message, boolean isByteRequest) {
        if (DEBUG) {
            Log.d(TAG, "sendRequest request=" + request + "  requestId=" + message);
        }

        // Null inputs and a missing handle both yield RET_INVALID with an empty response, without
        // calling native code.
        if ((request == null) || (message == null)) {
            Log.e(TAG, "sendRequest invalid Request or requestId");
            return new CoreRequestResult(CoreRetCode.RET_INVALID.getValue(), "");
        }
        if (mNativePointer == 0) {
            Log.e(TAG, "sendRequest invalid native pointer");
            return new CoreRequestResult(CoreRetCode.RET_INVALID.getValue(), "");
        }

        String jsonString;
        // Byte requests are encoded by String.getBytes() with the platform default charset and
        // sent through the binary native call; text requests pass the string as is.
        if(isByteRequest) {
            // conver to byte array
            byte[] requestBytes = request.getBytes();
            jsonString = nativeSendBinaryRequest(mNativePointer, requestBytes, message);
        } else {
            jsonString = nativeSendRequest(mNativePointer, request, message);
        }

        // parse result of the form "[code]response"
        int pos = jsonString.indexOf("]");
        // Trace: "[10000]{...}" gives pos 6, first "10000" and second "{...}", while "[10001]"
        // gives an empty response; the reply must start with '[' and contain ']', and a
        // non-numeric code makes Long.parseLong throw.
        String first = jsonString.substring(1, pos);
        String second = jsonString.substring(pos + 1);

        // The code is parsed as a long, then narrowed to int; fromLong maps unknown values such as
        // 0 to RET_INVALID, so 10000 becomes RET_DONE and 10001 becomes RET_PENDING.
        long code = Long.parseLong(first);
        return new CoreRequestResult((int)code, second);
    }

    public void setLogLevel(int logLevel) {
        Log.d(TAG, "setLogLevel to level=" + logLevel);
    }

    public void setOnNativeLogListener(OnNativeLogListener listener) {
        Log.d(TAG, "setOnNativeLogListener listener=" + listener);
    }

    public boolean setReachabilityNetworkStatus(int networkType) {
        if (mNativePointer == 0) {
            Log.e(TAG, "setReachabilityNetworkStatus invalid native pointer");
            return false;
        }

        long result =  nativeSetReachabilityNetworkStatus(mNativePointer, networkType);
        // Any native result other than -1 counts as success.
        return result == -1 ? false:true;
    }

    @Override
    public void setMxBinderSdbDbImpl(MxBinderSDKDB mxBinderSDKDB) {
        // Each setter only stores its helper; passing null returns the matching callback methods
        // to their defaults.
        this.mBinderSdkDb = mxBinderSDKDB;
    }

    @Override
    public void setFileDescriptorParserImpl(FileDescriptorParser rFileDescriptorParser) {
        mFileDescriptorParser = rFileDescriptorParser;
    }

    @Override
    public void setIcalParserImpl(IcalParser icalParser) {
        mIcalParser = icalParser;
    }

    private native String nativeSendRequest(long pointer, String request, String requestId);

    private native String nativeSendBinaryRequest(long pointer, byte[] request, String requestId);

    private native boolean nativeGetPropertyBoolValue(long pointer,
                                                      String objectType,
                                                      String objectID,
                                                      String propertyName);

    private native int nativeGetPropertyIntValue(long pointer,
                                                 String objectType,
                                                 String objectID,
                                                 String propertyName);

    private native long nativeGetPropertyUInt64Value(long pointer,
                                                    String objectType,
                                                    String objectID,
                                                    String propertyName);

    private native String nativeGetPropertyStringValue(long pointer,
                                                       String objectType,
                                                       String objectID,
                                                       String propertyName);

    private native void nativeUninit(long pointer);

    private native long nativeInit(String nativeLibrayPath,
                                   String appPath,
                                   String appName,
                                   String wssUrl,
                                   String URL,
                                   boolean crossDCEnable,
                                   String domainResourceURLCn,
                                   String domainResourceURLUs,
                                   boolean disablePushConnection,
                                   boolean subscriptionDataOff,
                                   String domainEmail,
                                   boolean hasProxy,
                                   boolean useSystemProxy,
                                   boolean sslProxy,
                                   boolean authProxy,
                                   boolean certAuth,
                                   int proxyType,
                                   String proxyIP,
                                   int proxyPort,
                                   boolean customProxyCredential,
                                   String proxyUserName,
                                   String proxyPassword,
                                   boolean strictSslCheck,
                                   String sslCertPath,
                                   String sslCertPem,
                                   boolean configProxy,
                                   String proxyUserName2);

    private native long nativeSetReachabilityNetworkStatus(long pointer, int networkType);

    private native long nativeReconnectWithProxy(long pointer, boolean useSystemProxy, boolean useSystemProxy2, boolean useSystemProxy3, boolean useSystemProxy4,
                                                 boolean strictSslCheck, int proxyType, String proxyHost, int proxyPort, boolean proxyAuth ,
                                                 String proxyUserName, String proxyPassword);

    private native String[] nativeGetPropertyStringArrayValue(long pointer,
                                                              String objectType,
                                                              String objectID,
                                                              String propertyName);

    public String GetDBPassFromKeyChain(String key)
    {
        Log.d(TAG, "GetDBPassFromKeyChain start");
        String result = "";
        if (mBinderSdkDb != null) {
            result = mBinderSdkDb.GetDBPassFromKeyChain(key);
        }
        return result;
    }

    public String GetFileDescriptor(String resourceId)
    {
        Log.d(TAG, "GetFileDescriptor start");
        String result = "";
        if (mFileDescriptorParser != null) {
            result = mFileDescriptorParser.parse(resourceId);
        }
        return result;
    }

    public boolean RemoveDBPassFromKeyChain(String key)
    {
        Log.d(TAG, "RemoveDBPassFromKeyChain start");
        boolean result = false;
        if (mBinderSdkDb != null) {
            result = mBinderSdkDb.RemoveDBPassFromKeyChain(key);
        }
        return result;
    }

    public boolean SetDBPassToKeyChain(String key, String password)
    {
        Log.d(TAG, "SetDBPassToKeyChain start");
        boolean result = false;
        if (mBinderSdkDb != null) {
            result = mBinderSdkDb.SetDBPassToKeyChain(key, password);
        }
        return result;
    }

    public long[] onGetRecurrenceEvents(String timezone, long startTime, String rrule, long periodBegin, long periodEnd) {
        // The parser call passes rrule before startTime, unlike this method's own parameter order;
        // with no parser this returns null, not an empty array.
        Log.d(TAG, "onGetRecurrenceEvents timezone="+timezone+
                " start="+startTime+" rrule="+rrule+" periodStart="+periodBegin+" periodEnd="+periodEnd);

        if(mIcalParser != null) {
            return mIcalParser.parse(timezone, rrule, startTime, periodBegin, periodEnd);
        }
        return null;
    }

    //handle json string response received from JNI layer
    public void onResponse(String response, String requestId) {
        // Looks up the listener by request id; an unknown id or a stored null listener means the
        // reply is only logged. The listener is not removed, so it fires again for later replies
        // under the same id until it is unregistered.
        Log.d(TAG, "onResponse response=" + response + " requestId=" + requestId);
        OnCoreResponseListener listener = mOnRespListeners.get(requestId);
        if (listener != null) {
            listener.onResponse(response, requestId);
        }
    }
}
