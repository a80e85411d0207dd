/*
 * Declares the public SDK contract an app programs against: it is set up from a BinderSdkConfig,
 * with or without an Android Context, then exchanges JsonRequest objects for JsonResponse results
 * and listener callbacks. Status reaches the app through listener interfaces for user, connection,
 * e-mail verification, organization, storage, notification and init events. Some of these are
 * registered through add/remove pairs and others through a single setter. Property getters read
 * typed values addressed by three strings, and the setters at the end inject the iCal, database
 * and file-descriptor helpers. The nested enums give the states and numeric codes that those
 * callbacks and queries carry.
 */
package com.belrazo.isdk;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.isdk.core.FileDescriptorParser;
import com.belrazo.isdk.core.IcalParser;
import com.belrazo.isdk.core.MxBinderSDKDB;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.ArrayList;

public interface MxBinderSdk {

    /**
     * States reported to OnUserStateListener, together with an int error code, and returned by
     * getUserState.
     */
    enum UserState {
        NONE,
        OFFLINE,
        ONLINE,
        WEAK_FROM_DISK,
        SYNC_WITH_SERVER,
    }

    /**
     * Connection states are delivered with an error reason and an error type through
     * OnConnectionStateListener, and getConnectionState returns the current one.
     */
    enum ConnectionState {
        NONE,
        CONNECTING,
        DISCONNECTED,
        CONNECTED,
        RECONNECTING
    }

    /**
     * Each network type carries a fixed int code read through getCode, from NONE at 0 to MOBILE at
     * 3; use getCode rather than ordinal() so that reordering the constants cannot change the
     * number.
     */
    enum NetworkType {
        NONE(0),
        WIFI(1),
        WAN(2),
        MOBILE(3);

        private int mCode;

        NetworkType(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    /**
     * Error categories use codes spaced by ten, from 10 to 50, with NONE at 0; getCode returns
     * that number, not the ordinal.
     */
    enum ConnectionErrorType {
        NONE(0),
        ERROR_TYPE_APPLICATION(10),
        ERROR_TYPE_NETWORK(20),
        ERROR_TYPE_PROXY(30),
        ERROR_TYPE_SYSTEM(40),
        ERROR_TYPE_PROTOBUF(50);

        private int mCode;

        ConnectionErrorType(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

    }

    /**
     * Reason codes are not in declaration order (PROXY_PASSWD 13, PROXY_FAILED 9, PROXY_DENIED 4,
     * OTHER 100), so ordinal() and getCode differ and only getCode gives the numeric reason.
     */
    enum ConnectionErrorReason {
        NONE(0),
        PROXY_PASSWD(13),
        PROXY_FAILED(9),
        PROXY_DENIED(4),
        OTHER(100);

        private int mCode;

        ConnectionErrorReason(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    /**
     * Levels rise with verbosity from NONE at 0 to DEBUG at 3; value is package-visible, unlike
     * the private codes of the other enums.
     */
    enum LogLevel {
        NONE(0),
        ERROR(1),
        WARN(2),
        DEBUG(3);

        int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    enum EmailVerifiedState {
        NOT_VERIFIED,
        VERIFIED,
    }

    interface OnUserStateListener {
        void onUserStateChanged(UserState userState, int errorCode);
    }

    interface OnEmailVerifyStateListener {
        void onEmailVerifyStateChange(EmailVerifiedState state);
    }

    /**
     * Because this extends OnResponseListener, an implementation must supply both onExecute and
     * onResponse, each taking a JsonResponse and a message string.
     */
    interface OnSubscribeListener extends OnResponseListener {
        void onExecute(JsonResponse jsonResponse, String message);
    }

    interface OnResponseListener {
        void onResponse(JsonResponse jsonResponse, String message);
    }

    interface OnConnectionStateListener {
        void onConnectionStateChanged(ConnectionState connectionState, ConnectionErrorReason errorReason, ConnectionErrorType errorType);
    }

    interface OnNotificationListener {
        void onNotification(Bundle message);
    }

    interface OnUserOrgStateListener {
        void onUserOrgStateChanged(String orgToken, String message);
    }

    /**
     * Upload limits arrive two ways: a per-upload overrun as a maximum size plus an action string,
     * and a monthly overrun as a Bundle.
     */
    interface OnStorageUsageListener {
        void onResourceUploadExceedSizeLimitation(final int maxSize, final String action);
        void onResourceUploadExceedMonthlyLimitation(final Bundle bundle);
    }

    interface OnEventsListener {
        void onInitializing();
        void onInitDone();
    }

    /**
     * Two init forms exist; this one also takes an Android Context, and both read every setting
     * from the BinderSdkConfig fields.
     */
    void init(Context context, BinderSdkConfig sdkConfig);

    void init(BinderSdkConfig sdkConfig);

    void reconnectWithProxy(BinderSdkProxyConfig proxyConfig);

    void setOnStorageUsageListener(OnStorageUsageListener listener);
    void setOnNotificationListener(OnNotificationListener listener);
    void setOnUserOrgStateListener(OnUserOrgStateListener listener);

    void cleanup();

    void addUserStateListener(OnUserStateListener listener);

    void removeUserStateListener(OnUserStateListener listener);

    void addConnectionStateListener(OnConnectionStateListener listener);

    void removeConnectionStateListener(OnConnectionStateListener listener);

    void addEventListener(OnEventsListener listener);

    void removeEventListener(OnEventsListener listener);

    /**
     * Returns a JsonResponse directly and also takes an OnResponseListener; sendBytesRequest below
     * has the same shape.
     */
    JsonResponse sendRequest(JsonRequest jsonRequest, OnResponseListener listener);

    JsonResponse sendBytesRequest(JsonRequest jsonRequest, OnResponseListener listener);

    void sendLongRequest(JsonRequest jsonRequest);

    /**
     * Subscription listeners are keyed by a message string, and unregisterSubscribeListener takes
     * only that string.
     */
    void registerSubscribeListener(String message, OnSubscribeListener listener);

    void unregisterSubscribeListener(String message);

    void unregisterLongRequest(JsonRequest jsonRequest);

    /**
     * These getters take object type, object and property name in that order, while the core
     * layer's getters take the object id before its type, so a change in either layer must keep
     * the mapping straight.
     */
    String getPropertyStringValue(String objectType, String object, String property);

    ArrayList<String> getPropertyStringArrayValue(String objectType, String object, String property);

    int getPropertyIntValue(String objectType, String object, String property);

    boolean getPropertyBoolValue(String objectType, String object, String property);

    long getPropertyLongValue(String objectType, String object, String property);

    ConnectionState getConnectionState();

    UserState getUserState();

    String getUserId();

    String getResourceTempFolder();

    boolean isNetworkAvailable();

    void saveCacheToDisk();

    void setAppBackground();

    void statisticUserEnterForground();

    void uploadCrashReport(String reportDumpFilePath);

    void updateDeviceToken(String deviceToken);

    /**
     * Check a "binder" action specified by json request from message channel
     *
     * @param action The string of action.
     * @return {@code True} if the action is off; otherwise, {@code false}.
     */
    boolean isSendNotificationOff(String action);

    /**
     * Set a "binder" action specified by json request from message channel
     *
     * @param action The string of action.
     * @param off    If send notification is off.
     */
    void setSendNotificationOff(String action, boolean off);

    boolean isLoggedIn();

    /**
     * These setters inject helper implementations; the core wrapper has matching setters and
     * forwards keychain, file-descriptor and recurrence calls to the objects it holds, returning
     * empty, false or null defaults when none is set.
     */
    void setIcalParserImpl(IcalParser parser);

    void setMxBinderSdbDbImpl(MxBinderSDKDB db);

    void setFileDescriptorParserImpl(FileDescriptorParser parser);

}
