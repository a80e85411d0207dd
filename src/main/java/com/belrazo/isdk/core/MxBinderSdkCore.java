/*
 * Defines the string-level core layer beneath the public SDK: init takes every configuration field
 * as a separate argument, and sendRequest exchanges a request string and message key for a
 * CoreRequestResult. Replies are later handed to the OnCoreResponseListener registered under the
 * same message key. Property getters address a value by object id, object type and property name.
 * Proxy reconnection, reachability reporting, log settings and helper injection complete the
 * contract, and MxBinderSdkCoreWrapper supplies a JNI-backed implementation.
 */
package com.belrazo.isdk.core;

import com.belrazo.mxtracer.OnNativeLogListener;

import java.util.ArrayList;

public interface MxBinderSdkCore {
    /**
     * Receives a reply as a raw JSON string plus the message key it was registered under.
     */
    interface OnCoreResponseListener {
        void onResponse(String jsonResponse, String message);
    }

    /**
     * The native layer reports codes in the 10000 range; RET_INVALID (-1) is also the result of
     * fromLong for any value that matches nothing.
     */
    enum CoreRetCode {
        RET_DONE(10000),
        RET_PENDING(10001),
        RET_ERROR(10002),
        RET_INVALID(-1);

        private int mCode;

        CoreRetCode(int code) {
            mCode = code;
        }

        /**
         * Linear search over values(): for example 10001 yields RET_PENDING, while 42 matches
         * nothing and yields RET_INVALID, as does -1 by direct match.
         */
        static CoreRetCode fromLong(int value) {
            for (CoreRetCode code : values()) {
                if (code.getValue() == value) {
                    return code;
                }
            }
            return RET_INVALID;
        }

        public int getValue() {
            return mCode;
        }
    }

    /**
     * Pairs the decoded return code with the response text; the constructor converts the raw int
     * through fromLong, so getCode never returns null.
     */
    class CoreRequestResult {
        private CoreRetCode retCode;

        private String response;

        public CoreRequestResult(int retCode, String response) {
            this.retCode = CoreRetCode.fromLong(retCode);
            this.response = response;
        }

        public CoreRetCode getCode() {
            return retCode;
        }

        public String getResponse() {
            return response;
        }
    }

    /**
     * Short init form carrying only proxy credentials and a certificate path for proxy and SSL;
     * the boolean result reports whether a native instance was created.
     */
    boolean init(String nativeLibraryDir,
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
                 String sslCertPath);

    /**
     * Full init form with four system-proxy flags, an explicit proxy type, host, port, auth flag
     * and credentials, and SSL path, PEM, key and strictness settings.
     */
    boolean init(String nativeLibraryDir,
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
                 String sslCertKey);

    void cleanup();

    boolean getPropertyBoolValue(String objectId, String objectType, String propertyName);

    int getPropertyIntValue(String objectId, String objectType, String propertyName);

    long getPropertyLongValue(String objectId, String objectType, String propertyName);

    String getPropertyStringValue(String objectId, String objectType, String propertyName);

    ArrayList<String> getPropertyStringArrayValue(String objectId, String objectType, String propertyName);

    /**
     * Returns a long status; the wrapper returns RET_INVALID's value (-1) when no native instance
     * exists.
     */
    long reconnectWithProxy(boolean useSystemProxy,
                            boolean useSystemProxy2,
                            boolean useSystemProxy3,
                            boolean useSystemProxy4,
                            boolean ignoreSslCert,
                            int proxyType ,
                            String proxyHost,
                            int proxyPort,
                            boolean proxyAuth ,
                            String proxyUserName ,
                            String proxyPassword);

    /**
     * isByteRequest picks the binary path in the wrapper, and message is the same key that
     * registerOnResponseListener uses.
     */
    CoreRequestResult sendRequest(String request, String message, boolean isByteRequest);

    void registerOnResponseListener(String message, OnCoreResponseListener listener);

    void unregisterOnResponseListener(String message);

    void setLogLevel(int logLevel);

    void setOnNativeLogListener(OnNativeLogListener listener);

    boolean setReachabilityNetworkStatus(int networkType);

    void setMxBinderSdbDbImpl(MxBinderSDKDB mxBinderSDKDB);

    void setFileDescriptorParserImpl(FileDescriptorParser rFileDescriptorParser);

    void setIcalParserImpl(IcalParser icalParser);
}
