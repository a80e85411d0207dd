/*
 * Bridges the Java-side SDK interface to a native core: every operation becomes a JSON request
 * passed to MxBinderSdkCore, and core responses come back as JSON strings matched to callbacks by
 * request id. init creates the core wrapper, hands it the config, then opens connection,
 * user-state, group-state and storage-usage subscriptions whose callbacks update cached state
 * fields and notify listener lists; the push-notification subscription opens only when a
 * notification listener is set. One-shot requests go through the private sendRequest, which
 * handles both the synchronous result and later asynchronous responses, while long requests are
 * routed through this object's onResponse to a map of subscribe listeners keyed by request id.
 * Network changes flow from a broadcast receiver into NetworkNotifier and back through update()
 * into the core. cleanup undoes init in reverse: it unsubscribes, tears down the core and resets
 * cached state so getters report NONE.
 */
package com.belrazo.isdk.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;
import com.belrazo.isdk.BinderSdkSslCertConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.core.FileDescriptorParser;
import com.belrazo.isdk.core.IcalParser;
import com.belrazo.isdk.core.MxBinderSDKDB;
import com.belrazo.isdk.core.MxBinderSdkCore;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.isdk.network.NetworkNotifier;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.Log;
import com.belrazo.isdk.util.NetUtil;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.mxtracer.MXTracer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * Acts as the core response listener for every long request (see sendLongRequest) and as an
 * Observer of NetworkNotifier, so the same instance receives both kinds of callback.
 */
public class MxBinderSdkImpl implements MxBinderSdk, MxBinderSdkCore.OnCoreResponseListener, Observer {
    private static final String TAG_LOG_JNI = "ISDK_JNI";
    private static final String TAG = MxBinderSdkImpl.class.getSimpleName() + "_JAVA_JNI";

    public static final String ANONYMOUS_USER = "anonymous";
    private static final String RESOURCES = "resources";
    private static final String TMP_RESOURCES = "tmp";

    static {
        // Runs once when the class is loaded, so the native libraries are in place before init
        // creates the core wrapper; if a library cannot be found, System.loadLibrary throws
        // UnsatisfiedLinkError and the class cannot be used.
        MXTracer.init();
        System.loadLibrary("mxtp");
        System.loadLibrary("mxisdkcore");
    }

    /**
     * Null before init and again after cleanup; most public methods check it and either return a
     * default or log and return.
     */
    private MxBinderSdkCore mISDKCore;
    /**
     * Set from the user-state subscription when the state is ONLINE or OFFLINE and cleared when it
     * is USER_STATE_NONE; getResourceTempFolder uses it to pick a per-user folder.
     */
    private String mSelfUserId;
    /**
     * Stays null until subscribeUserStateUpdate runs, which sets it to NONE, so listeners added
     * before init receive a null state.
     */
    private UserState mMyState;
    private ConnectionState mConnectionState = ConnectionState.NONE;
    private ConnectionErrorReason mConnectionErrorReason = ConnectionErrorReason.NONE;
    private ConnectionErrorType mConnectionErrorType = ConnectionErrorType.NONE;
    /**
     * Last detail_code seen in a user-state response; a change in it alone is enough to trigger a
     * user-state notification.
     */
    private int mAuthenticationClientResponseDetailCode = 0;
    /**
     * Starts as WIFI, so isNetworkAvailable reports true until updateNetworkType has run at least
     * once.
     */
    private NetworkType mNetworkType = NetworkType.WIFI;
    /**
     * Copied from config.cachePath during init; the root under which per-user temp folders are
     * built.
     */
    private String mDataRootFolder;

    /**
     * Registered through addEventListener; null entries are rejected there.
     */
    private ArrayList<OnEventsListener> mListeners = new ArrayList<>();
    /**
     * These ids are generated per subscription and kept so cleanup and the unsubscribe methods can
     * unregister or cancel the matching core request.
     */
    private String mConnectionStateRequestId;
    private String mUserStateRequestId;
    private String mGroupStateRequestId;
    private String mNotificationRequestId;
    private String mStorageRequestId; // Storage status update request Id

    private OnNotificationListener mOnNotificationListener;
    private OnUserOrgStateListener mOnUserOrgStateListener;
    private OnStorageUsageListener mOnStorageUsageListener;

    private ArrayList<OnUserStateListener> mUserStateListeners = new ArrayList<OnUserStateListener>();
    private ArrayList<OnConnectionStateListener> mConnectionStateListeners = new ArrayList<OnConnectionStateListener>();
    /**
     * Maps a long request id to its subscribe listener; onResponse and sendLongRequest look up
     * listeners here, and the first registration for an id wins.
     */
    private HashMap<String, OnSubscribeListener> mLongRequestListeners = new HashMap<String, OnSubscribeListener>();
    /**
     * Per-jid flag set by setSendNotificationOff; a jid that was never set reads as false.
     */
    private Map<String, Boolean> mSendNotifications = new HashMap<>();

    private IcalParser mIcalParser;
    private MxBinderSDKDB mxBinderSDKDB;
    private FileDescriptorParser mFileDescriptorParser;

    private Context mContext;
    private boolean mIsInitialized = false;
    /**
     * Pushed to the core at the end of init, after the core wrapper exists.
     */
    private LogLevel mLogLevel = LogLevel.DEBUG; // default log level is debug
    /* The throw exception if run on non-UI thread*/
    public static boolean forceRunOnMainThread = false;

    // Broadcastreceiver for reporting network type
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkType(context);
        }
    };

    /**
     * Maps NetUtil's state to a NetworkType: NET_NO gives NONE, NET_WIFI gives WIFI, and any other
     * state falls to the WAN default. The result is cached for isNetworkAvailable and pushed to
     * NetworkNotifier, whose observers (this instance among them, once init has run) then get
     * update() calls.
     */
    private void updateNetworkType(Context context) {
        NetUtil.NetState state = NetUtil.isConnected(context);
        NetworkType type = NetworkType.WAN;
        switch (state) {
            case NET_NO:
                type = NetworkType.NONE;
                break;
            case NET_WIFI:
                type = NetworkType.WIFI;
                break;
            default:
                break;
        }
        mNetworkType = type;
        NetworkNotifier n = NetworkNotifier.getInstance();
        n.setNetworkType(type);
    }

    /**
     * Compares the calling thread's looper with the main looper; a thread without a looper gets
     * null from Looper.myLooper() and so counts as non-main.
     */
    private void ensureRunOnMainThread() {
        Looper myLooper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();
        if (myLooper == mainLooper) {
            return;
        } else if (forceRunOnMainThread) {
            throw new RuntimeException("Running on non-main thread is not allowed!");
        }
    }

    @Override
    public void init(BinderSdkConfig config) {
        Log.w(TAG, "init config=" + config);
        ensureRunOnMainThread();
        // The setters below store their values even before a core exists, which is why they are
        // applied here right after the wrapper is created.
        if (mISDKCore == null) {
            mISDKCore = new MxBinderSdkCoreWrapper();
            mISDKCore.setIcalParserImpl(mIcalParser);
            mISDKCore.setMxBinderSdbDbImpl(mxBinderSDKDB);
            mISDKCore.setFileDescriptorParserImpl(mFileDescriptorParser);
        }

        boolean bRet = false;

        // proxy settings are used only when a proxy config exists and hasProxy is set
        boolean hasProxy = false;
        // A proxy config is discarded unless config.hasProxy is true, so a config object supplied
        // with hasProxy false behaves exactly like no proxy.
        BinderSdkProxyConfig proxyConfig = config.proxyConfig;
        if (proxyConfig != null) {
            if (!config.hasProxy) {
                proxyConfig = null;
            }
            else {
                hasProxy = true;
            }
        }

        // get certificate check settings
        boolean needCertCheck = true;
        String certOrg = "";
        String certCN = "";
        BinderSdkCertConfig certConfig = config.certConfig;
        if (certConfig != null) {
            needCertCheck = !certConfig.ignorBadCert;
            certOrg = certConfig.certOrgnization;
            certCN = certConfig.certCommonName;
        }

        // get bundle ssl cert check settings
        boolean isSslCertCheckOff = true;
        String pemString = "";
        BinderSdkSslCertConfig sslCertConfig = config.sslCertConfig;
        if (sslCertConfig != null) {
            isSslCertCheckOff = sslCertConfig.ignorSslCert;
            pemString = sslCertConfig.PemString;
        }

        // The two core init overloads differ only in the eleven proxy arguments inserted after
        // domainEmail; the certificate and SSL arguments are passed the same way in both.
        if (hasProxy)
            bRet = mISDKCore.init(config.nativeLibraryDir, config.cachePath, config.appName, config.domainUrl, config.domainWss, config.isCrossDCEnable, config.domainResourceURL_CN, config.domainResourceURL_US, config.isLongConnectionPushNotificationOff, config.isSubscriptionDataOff, config.domainEmail, proxyConfig.httpEnabled, proxyConfig.socket5Enabled, proxyConfig.httpsEnabled, proxyConfig.isSuccessed, proxyConfig.tryCounts, proxyConfig.proxy, proxyConfig.port, proxyConfig.authentication, proxyConfig.name, proxyConfig.pass, needCertCheck, certOrg, certCN, isSslCertCheckOff, pemString);
        else
            bRet = mISDKCore.init(config.nativeLibraryDir, config.cachePath, config.appName, config.domainUrl, config.domainWss, config.isCrossDCEnable, config.domainResourceURL_CN, config.domainResourceURL_US, config.isLongConnectionPushNotificationOff, config.isSubscriptionDataOff, config.domainEmail, needCertCheck, certOrg, certCN, isSslCertCheckOff, pemString);
        mDataRootFolder = config.cachePath;
        Log.d(TAG, "init(), bRet=" + bRet);
        Log.d(TAG, "init(), mDataRootFolder=" + mDataRootFolder);

        // Registering before the subscriptions means any later network type change reaches the
        // core through update().
        NetworkNotifier.getInstance().addObserver(this);

        // All four subscriptions need mISDKCore, which is guaranteed non-null here; the
        // notification subscription is opened separately by setOnNotificationListener.
        subscribeConnectionStates();
        subscribeUserStateUpdate();
        subscribeGroupState();
        subscribeStorageStatus();

        mIsInitialized = true;

        // apply the current log level to the core
        mISDKCore.setLogLevel(mLogLevel.getValue());
    }

    private void notifyConnectStateChanged() {
        // Inform connection state listeners
        if (mConnectionStateListeners != null && !mConnectionStateListeners.isEmpty()) {
            // Iterates over an array copy so a listener can add or remove listeners during the
            // callback without a ConcurrentModificationException on the list.
            OnConnectionStateListener[] listeners = mConnectionStateListeners.toArray(new OnConnectionStateListener[0]);
            for (OnConnectionStateListener l : listeners) {
                l.onConnectionStateChanged(mConnectionState, mConnectionErrorReason, mConnectionErrorType);
            }
        }
    }

    private void notifyUserStateChanged() {
        // Inform user state listeners
        if (mUserStateListeners != null && !mUserStateListeners.isEmpty()) {
            OnUserStateListener[] listeners = mUserStateListeners.toArray(new OnUserStateListener[0]);
            for (OnUserStateListener l : listeners) {
                l.onUserStateChanged(mMyState, mAuthenticationClientResponseDetailCode);
            }
        }
    }

    /**
     * Registers its callback directly with the core rather than through mLongRequestListeners, so
     * responses bypass onResponse; cleanup unregisters it by mConnectionStateRequestId.
     */
    private void subscribeConnectionStates() {
        Log.d(TAG, "subscribeConnectionStates");
        JsonRequest req = new JsonRequest("SUBSCIBE_NETWORK_STATE");
        mConnectionStateRequestId = UUID.randomUUID().toString();
        req.setRequestId(mConnectionStateRequestId);
        req.setSubscribe(true);
        mISDKCore.registerOnResponseListener(req.getRequestId(), new MxBinderSdkCore.OnCoreResponseListener() {
            @Override
            public void onResponse(String response, String requestId) {
                Log.w(TAG, "onResponse response=" + response);
                JsonResponseData data = new JsonResponse(response).getDatas();
                // Maps the state string to a ConnectionState; for example
                // "NETWORK_STATE_RECONNECTING" gives RECONNECTING, and any unrecognised string
                // leaves NONE.
                String strUserState = data.stringValueWithKey("state");
                int errorCode = data.intValueWithKey("ERROR_CODE");
                int errorCodeType = data.intValueWithKey("ERROR_CODE_TYPE");
                ConnectionState userState = ConnectionState.NONE;
                switch (strUserState) {
                    case "NETWORK_STATE_CONNECTED":
                        userState = ConnectionState.CONNECTED;
                        break;
                    case "NETWORK_STATE_DISCONNECTED":
                        userState = ConnectionState.DISCONNECTED;
                        break;
                    case "NETWORK_STATE_RECONNECTING":
                        userState = ConnectionState.RECONNECTING;
                        break;
                    default:
                        break;
                }

                mConnectionState = userState;
                // map core error codes to connection error reasons
                switch (errorCode) {
                    case 4:
                        mConnectionErrorReason = ConnectionErrorReason.PROXY_DENIED;
                        break;
                    case 9:
                        mConnectionErrorReason = ConnectionErrorReason.PROXY_FAILED;
                        break;
                    case 13:
                        mConnectionErrorReason = ConnectionErrorReason.PROXY_PASSWD;
                        break;
                    case 100:
                        mConnectionErrorReason = ConnectionErrorReason.OTHER;
                        break;
                    case 0:
                        mConnectionErrorReason = ConnectionErrorReason.NONE;
                    default:
                        // No error reason
                        mConnectionErrorReason = ConnectionErrorReason.NONE;

                }

                // map core error code types to connection error types
                switch (errorCodeType) {
                    case 10:
                        mConnectionErrorType = ConnectionErrorType.ERROR_TYPE_APPLICATION;
                        break;
                    case 20:
                        mConnectionErrorType = ConnectionErrorType.ERROR_TYPE_NETWORK;
                        break;
                    case 50:
                        mConnectionErrorType = ConnectionErrorType.ERROR_TYPE_PROTOBUF;
                        break;
                    case 30:
                        mConnectionErrorType = ConnectionErrorType.ERROR_TYPE_PROXY;
                        break;
                    case 40:
                        mConnectionErrorType = ConnectionErrorType.ERROR_TYPE_SYSTEM;
                        break;
                    default:
                        mConnectionErrorType = ConnectionErrorType.NONE;
                }

                Log.w(TAG, "subscribeConnectionStates onReponse userState" + userState);
                // Listeners are notified on every response, even when state, reason and type are
                // unchanged.
                notifyConnectStateChanged();
            }
        });
        MxBinderSdkCore.CoreRequestResult mRet = mISDKCore.sendRequest(req.toString(), mConnectionStateRequestId, false);
        if (mRet.getCode() != MxBinderSdkCore.CoreRetCode.RET_PENDING) {
            // a non-pending result is not handled here
        }
    }

    /**
     * Like the connection subscription, this callback is registered directly with the core;
     * cleanup removes it by mUserStateRequestId.
     */
    private void subscribeUserStateUpdate() {
        Log.d(TAG, "subscribeUserStateUpdate");
        JsonRequest req = new JsonRequest("SUBSCRIBE_USER_STATE");
        mUserStateRequestId = UUID.randomUUID().toString();
        req.setRequestId(mUserStateRequestId);
        req.setSubscribe(true);
        mISDKCore.registerOnResponseListener(req.getRequestId(), new MxBinderSdkCore.OnCoreResponseListener() {
            @Override
            public void onResponse(String response, String requestId) {
                JsonResponse jsonResponse = new JsonResponse(response);
                String strUserState = jsonResponse.getDatas().stringValueWithKey("state");
                Log.d(TAG, "strUserState=" + strUserState);
                UserState userState = UserState.NONE;
                boolean detailCodeChanged = false;
                JsonResponseData data = jsonResponse.getDatas();
                // The detail code is ignored on OFFLINE responses and when the key is absent, so
                // an offline update never changes mAuthenticationClientResponseDetailCode.
                if (!"USER_STATE_OFFLINE".equals(strUserState) && data.hasKey("detail_code")) {
                    int detailCode = data.intValueWithKey("detail_code");
                    if (detailCode != mAuthenticationClientResponseDetailCode) {
                        detailCodeChanged = true;
                        mAuthenticationClientResponseDetailCode = detailCode;
                    }
                }
                // ONLINE and OFFLINE both refresh the user id from the response; USER_STATE_NONE
                // clears it, and any other string keeps the old id while the state becomes NONE.
                if ("USER_STATE_ONLINE".equals(strUserState)) {
                    userState = UserState.ONLINE;
                    mSelfUserId = data.stringValueWithKey("user_id");
                } else if ("USER_STATE_OFFLINE".equals(strUserState)) {
                    userState = UserState.OFFLINE;
                    mSelfUserId = data.stringValueWithKey("user_id");
                } else if ("USER_STATE_NONE".equals(strUserState)) {
                    mSelfUserId = null;
                }

                Log.d(TAG, "subscribeUserStateUpdate onResponse userState" + userState);

                // Listeners fire only when the state actually changes or the detail code changed;
                // for example, two ONLINE responses in a row with the same detail code give a
                // single notification.
                if (mMyState != userState || detailCodeChanged) {
                    mMyState = userState;
                    notifyUserStateChanged();
                }
            }
        });
        // send the request
        mISDKCore.sendRequest(req.toString(), req.getRequestId(), false);
        // On the first subscription after construction the state moves from null to NONE and
        // listeners are told at once. After cleanup it is already NONE, so this step is skipped.
        if (mMyState == null) {
            mMyState = UserState.NONE;
            notifyUserStateChanged();
        }
    }

    /**
     * Goes through registerSubscribeListener and sendLongRequest, so responses arrive via this
     * object's onResponse and the map lookup.
     */
    private void subscribeGroupState() {
        Log.w(TAG, "subscribeGroupState()");
        JsonRequest req = new JsonRequest("SUBSCRIBE_GROUP_STATE");
        mGroupStateRequestId = UUID.randomUUID().toString();
        req.setRequestId(mGroupStateRequestId);
        req.setSubscribe(true);
        registerSubscribeListener(mGroupStateRequestId, new OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Only successful responses carrying data reach the org listener, which is read at
                // response time, so setting it after init still works.
                if (response.isRequestSuccess()) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String org_id = data.stringValueWithKey("org_id");
                        String org_name = data.stringValueWithKey("org_name");
                        if (mOnUserOrgStateListener != null)
                            mOnUserOrgStateListener.onUserOrgStateChanged(org_id, org_name);
                    }
                }
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {
            }
        });
        sendLongRequest(req);
    }

    /**
     * The non-empty id check makes repeated calls to setOnNotificationListener subscribe only once
     * until unsubscribeNotification clears the id.
     */
    private void subscribeNotification() {
        Log.w(TAG, "subscribeNotification()");
        if (!TextUtils.isEmpty(mNotificationRequestId)) {
            Log.w(TAG, "Notification already subscribed, please clean up first!");
            return;
        }

        JsonRequest req = new JsonRequest("SUBSCIBE_GCM_PUSH_NOTIFICATION");
        mNotificationRequestId = UUID.randomUUID().toString();
        req.setRequestId(mNotificationRequestId);
        req.setSubscribe(true);
        registerSubscribeListener(mNotificationRequestId, new OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (mOnNotificationListener != null) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        Bundle payload = new Bundle();
                        // Every key in the response data is copied as a string value into the
                        // Bundle, whatever its JSON type.
                        List<String> keys = data.getKeys();
                        if (keys != null && keys.size() > 0) {
                            for (int i = 0; i < keys.size(); i++) {
                                String key = keys.get(i);
                                String value = data.stringValueWithKey(key);
                                payload.putString(key, value);
                            }
                        }
                        Log.d(TAG, "onNotification(), payload = " + payload);
                        mOnNotificationListener.onNotification(payload);
                    }
                }
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {

            }
        });
        sendLongRequest(req);
    }

    /**
     * Only responses whose code type is ERROR are acted on, and only for the two limitation error
     * types; every other response is dropped.
     */
    private void subscribeStorageStatus() {
        Log.w(TAG, "subscribeStorageStatus()");
        JsonRequest req = new JsonRequest("SUBSCIBE_CLOUD_STORAGE_USAGE_STATUS");
        mStorageRequestId = UUID.randomUUID().toString();
        req.setRequestId(mStorageRequestId);
        req.setSubscribe(true);
        registerSubscribeListener(mStorageRequestId, new OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.ERROR) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String error_type = data.stringValueWithKey("error_type");
                        int detail_code = data.intValueWithKey("detail_code");
                        String error_message = data.stringValueWithKey("message");
                        if ("EXCEET_CLOUD_STORAGE_LIMITATION".equals(error_type)) {
                            if (mOnStorageUsageListener != null)
                                mOnStorageUsageListener.onResourceUploadExceedSizeLimitation(detail_code, error_message);
                        } else if ("EXCEED_MONTHLY_UPLOAD_LIMITATION".equals(error_type)) {
                            // Monthly-limit details are bundled under fixed keys: detail_code,
                            // message, is_org, org_name, monthly_upload_current and
                            // monthly_upload_max.
                            Bundle payload = new Bundle();
                            payload.putInt("detail_code", detail_code);
                            payload.putString("message", error_message);
                            payload.putBoolean("is_org", data.boolValueWithKey("is_org"));
                            payload.putString("org_name", data.stringValueWithKey("org_name"));
                            payload.putLong("monthly_upload_current", data.longValueWithKey("monthly_upload_current"));
                            payload.putLong("monthly_upload_max", data.longValueWithKey("monthly_upload_max"));
                            if (mOnStorageUsageListener != null)
                                mOnStorageUsageListener.onResourceUploadExceedMonthlyLimitation(payload);
                        }
                    }
                }
            }

            @Override
            public void onExecute(JsonResponse response, String requestId) {

            }
        });
        sendLongRequest(req);
    }

    /**
     * Sends the unsubscribe through the one-shot sendRequest, reusing the original subscription id
     * so the core can match it, then drops the local listener and the id so a second call does
     * nothing.
     */
    private void unsubscribeGroupState() {
        Log.w(TAG, "unsubscribeGroupState(), mGroupStateRequestId = " + mGroupStateRequestId);
        if (!TextUtils.isEmpty(mGroupStateRequestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_GROUP_STATE");
            req.setRequestId(mGroupStateRequestId);
            sendRequest(req, null);
            unregisterSubscribeListener(mGroupStateRequestId);
            mGroupStateRequestId = null;
        }
    }

    private void unsubscribeNotification() {
        Log.w(TAG, "unsubscribeNotification(), mNotificationRequestId = " + mNotificationRequestId);
        if (!TextUtils.isEmpty(mNotificationRequestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCIBE_GCM_PUSH_NOTIFICATION");
            req.setRequestId(mNotificationRequestId);
            sendRequest(req, null);
            unregisterSubscribeListener(mNotificationRequestId);
            mNotificationRequestId = null;
        }
    }

    /**
     * Clearing the id makes later calls no-ops, just like the other unsubscribe methods.
     */
    private void unsubscribeStorageStatus() {
        Log.w(TAG, "unsubscribeStorageStatus(), mStorageRequestId = " + mStorageRequestId);
        if (!TextUtils.isEmpty(mStorageRequestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCIBE_CLOUD_STORAGE_USAGE_STATUS");
            req.setRequestId(mStorageRequestId);
            sendRequest(req, null);
            mStorageRequestId = null;
        }
    }

    @Override
    public boolean isLoggedIn() {
        if ((mMyState == UserState.OFFLINE)
                || (mMyState == UserState.ONLINE)) {
            return true;
        }
        return false;
    }

    @Override
    public void statisticUserEnterForground() {
        Log.d(TAG, "statisticUserEnterForground() start");

        // Update network type manually to avoid any possibility that we missed an
        // connectivity broadcast receiver.
        updateNetworkType(mContext);

        // Fire-and-forget: no response listener is registered for this request id, so any core
        // reply to it goes unhandled.
        JsonRequest req = new JsonRequest("enter_foreground");
        req.setRequestId(UUID.randomUUID().toString());
        mISDKCore.sendRequest(req.toString(), req.getRequestId(), false);
    }

    @Override
    public void setAppBackground() {
        Log.d(TAG, "setAppBackground() start");

        JsonRequest req = new JsonRequest("app_background");
        req.setRequestId(UUID.randomUUID().toString());
        mISDKCore.sendRequest(req.toString(), req.getRequestId(), false);
    }

    @Override
    public void saveCacheToDisk() {
        Log.d(TAG, "saveCacheToDisk() start");

        JsonRequest req = new JsonRequest("SAVE_CACHE");
        req.setRequestId(UUID.randomUUID().toString());
        mISDKCore.sendRequest(req.toString(), req.getRequestId(), false);
    }

    @Override
    public void addEventListener(OnEventsListener listener) {
        if (listener == null) {
            return;
        }

        mListeners.add(listener);
    }

    @Override
    public void removeEventListener(OnEventsListener listener) {
        if (listener == null) {
            return;
        }

        mListeners.remove(listener);
    }

    @Override
    public void setOnNotificationListener(OnNotificationListener listener) {
        mOnNotificationListener = listener;

        if (mOnNotificationListener != null)
            subscribeNotification();
    }

    @Override
    public void setOnUserOrgStateListener(OnUserOrgStateListener listener) {
        mOnUserOrgStateListener = listener;
    }

    @Override
    public void setOnStorageUsageListener(OnStorageUsageListener listener) {
        mOnStorageUsageListener = listener;
    }

    @Override
    public void addConnectionStateListener(MxBinderSdk.OnConnectionStateListener listener) {
        if (listener != null) {
            mConnectionStateListeners.add(listener);
            // Inform current state to listener
            listener.onConnectionStateChanged(mConnectionState, mConnectionErrorReason, mConnectionErrorType);
        }
    }

    @Override
    public void removeConnectionStateListener(OnConnectionStateListener listener) {
        if (listener != null) {
            mConnectionStateListeners.remove(listener);
        }
    }

    @Override
    public void addUserStateListener(OnUserStateListener listener) {
        if (listener != null) {
            mUserStateListeners.add(listener);
            // Inform current state to listener
            listener.onUserStateChanged(mMyState, mAuthenticationClientResponseDetailCode);
        }
    }

    @Override
    public void removeUserStateListener(OnUserStateListener listener) {
        if (listener != null) {
            mUserStateListeners.remove(listener);
        }
    }

    @Override
    public JsonResponse sendRequest(JsonRequest request, OnResponseListener listener) {
        return sendRequest(request, listener, false /*is not bytes only*/);
    }

    @Override
    public JsonResponse sendBytesRequest(JsonRequest request, OnResponseListener listener) {
        return sendRequest(request, listener, true /*is bytes only*/);
    }

    /**
     * Registers the async listener before sending, since the core may answer later under the same
     * id. The synchronous result is then wrapped as a JsonResponse: if it is already done, the
     * async listener is removed and the caller's listener called once; if pending, progress is
     * reported only when the request asks for it. Returns null when there is no core.
     */
    private JsonResponse sendRequest(JsonRequest request, final OnResponseListener listener, boolean isBytes) {
        ensureRunOnMainThread();

        if (mISDKCore == null) {
            Log.e(TAG, "sendRequest->Invalid SDK!");
            return null;
        }
        Log.d(TAG, "sendRequest " + request.getType());
        mISDKCore.registerOnResponseListener(request.getRequestId(), new MxBinderSdkCore.OnCoreResponseListener() {
            @Override
            public void onResponse(String response, String requestId) {
                JsonResponse info = new JsonResponse(response);
                if (info.isRequestDone()) {
                    // unregister before notifying the listener
                    mISDKCore.unregisterOnResponseListener(requestId);
                    if (listener != null) {
                        listener.onResponse(info, requestId);
                    }
                } else if (info.isRequestPending()) {
                    // Pending responses reach the caller only for requests that report progress;
                    // otherwise the listener hears just the final done response.
                    if (listener != null && request.isReportProgress()) {
                        listener.onResponse(info, request.getRequestId());
                    }
                }
            }
        });
        MxBinderSdkCore.CoreRequestResult result = mISDKCore.sendRequest(request.toString(), request.getRequestId(), isBytes /*isBytesOnly*/);
        // Built from the core's numeric return code and payload, so callers can inspect done or
        // pending status without waiting for the async callback.
        JsonResponse info = new JsonResponse(result.getCode().getValue(), result.getResponse());
        if (info.isRequestDone()) {
            // unregister before notifying the listener
            mISDKCore.unregisterOnResponseListener(request.getRequestId());
            if (listener != null) {
                listener.onResponse(info, request.getRequestId());
            }
        } else if (info.isRequestPending()) {
            if (listener != null && request.isReportProgress()) {
                listener.onResponse(info, request.getRequestId());
            }
        }
        return info;
    }

    @Override
    public boolean isNetworkAvailable() {
        // Only NONE counts as unavailable; both WIFI and WAN report true.
        return mNetworkType != NetworkType.NONE;
    }

    @Override
    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    @Override
    public UserState getUserState() {
        return mMyState;
    }

    @Override
    public void uploadCrashReport(String filePath) {
        if (filePath == null) {
            Log.w(TAG, "<filePath> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("UPLOAD_CRASH_REPORT_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("crash_file", filePath);
        Log.d(TAG, "uploadCrashReport(), req=" + req);
        mISDKCore.sendRequest(req.toString(), req.getRequestId(), false);
    }

    @Override
    public void updateDeviceToken(String token) {
        Log.d(TAG, "updateDeviceToken()");
        JsonRequest req = new JsonRequest("UPDATE_DEVICE_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("device_token", token);
        mISDKCore.sendRequest(req.toString(), req.getRequestId(), false);
    }

    @Override
    public String getUserId() {
        return mSelfUserId;
    }

    @Override
    public void onResponse(String response, String requestId) {
        JsonResponse info = new JsonResponse(response);
        // Forward to the subscribe listener of the long request, pending responses included
        OnSubscribeListener listener = mLongRequestListeners.get(requestId);
        if (listener != null) {
            listener.onResponse(info, requestId);
        }
    }

    @Override
    public void sendLongRequest(JsonRequest request) {
        ensureRunOnMainThread();

        if (mISDKCore == null) {
            Log.e(TAG, "sendLongRequest invalid SDK or listener");
            return;
        }
        Log.d(TAG, "sendLongRequest request=" + request);
        request.setSubscribe(true);
        mISDKCore.registerOnResponseListener(request.getRequestId(), this);
        MxBinderSdkCore.CoreRequestResult result = mISDKCore.sendRequest(request.toString(), request.getRequestId(), false);
        OnSubscribeListener listener = mLongRequestListeners.get(request.getRequestId());
        if (listener != null) {
            listener.onExecute(new JsonResponse(result.getResponse()), request.getRequestId());
        }
    }

    @Override
    public void setSendNotificationOff(String jid, boolean off) {
        mSendNotifications.put(jid, off);
    }

    @Override
    public boolean getPropertyBoolValue(String module, String property, String defaultvalue) {
        return mISDKCore == null ? false : mISDKCore.getPropertyBoolValue(module, property, defaultvalue);
    }

    @Override
    public int getPropertyIntValue(String module, String property, String defaultvalue) {
        return mISDKCore == null ? 0 : mISDKCore.getPropertyIntValue(module, property, defaultvalue);
    }

    @Override
    public long getPropertyLongValue(String module, String property, String defaultvalue) {
        return mISDKCore == null ? -1L : mISDKCore.getPropertyLongValue(module, property, defaultvalue);
    }

    @Override
    public String getPropertyStringValue(String module, String property, String defaultvalue) {

        return mISDKCore == null ? null : mISDKCore.getPropertyStringValue(module, property, defaultvalue);
    }


    @Override
    public ArrayList<String> getPropertyStringArrayValue(String module, String property, String defaultvalue) {

        return mISDKCore == null ? null : mISDKCore.getPropertyStringArrayValue(module, property, defaultvalue);
    }

    @Override
    public boolean isSendNotificationOff(String jid) {
        Boolean value = mSendNotifications.get(jid);
        if (value != null) {
            return value.booleanValue();
        }
        // default is false
        return false;
    }

    @Override
    public void registerSubscribeListener(String requestId, OnSubscribeListener listener) {
        Log.d(TAG, "registerSubscribeListener requestId=" + requestId + " listener=" + listener);
        if (mLongRequestListeners.get(requestId) == null) {
            mLongRequestListeners.put(requestId, listener);
        }
    }

    @Override
    public void unregisterLongRequest(JsonRequest request) {
        Log.d(TAG, "unregisterLongRequest requestId=" + request.getRequestId());
        unregisterSubscribeListener(request.getRequestId());
        if (mISDKCore != null) {
            MxBinderSdkCore.CoreRequestResult mRet = mISDKCore.sendRequest(request.toString(), request.getRequestId(), false);
            if (mRet.getCode() != MxBinderSdkCore.CoreRetCode.RET_PENDING) {
                // a non-pending result is not handled here
            }
        }
    }

    @Override
    public void unregisterSubscribeListener(String requestId) {
        Log.d(TAG, "unregisterLongRequest requestId=" + requestId);
        if (mISDKCore != null) {
            mISDKCore.unregisterOnResponseListener(requestId);
            mLongRequestListeners.remove(requestId);
        }
    }

    @Override
    public String getResourceTempFolder() {
        if (mDataRootFolder == null) {
            Log.w(TAG, "root folder is null!");
            return "";
        }

        String uid = (TextUtils.isEmpty(getUserId())) ? ANONYMOUS_USER : getUserId();
        StringBuffer sb = new StringBuffer();
        sb.append(mDataRootFolder);
        if (!mDataRootFolder.endsWith(File.separator))
            sb.append(File.separator);
        sb.append(uid);
        sb.append(File.separator);
        sb.append(TMP_RESOURCES);
        sb.append(File.separator);

        File folder = new File(sb.toString());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return sb.toString();
    }

    @Override
    public void cleanup() {
        Log.d(TAG, "cleanup() mIsInitialized=" + mIsInitialized);
        ensureRunOnMainThread();

        if (!mIsInitialized) {
            Log.w(TAG, "cleanup() SDK is invalid state!");
            return;
        }

        if (mISDKCore != null) {
            unsubscribeNotification();
            unsubscribeGroupState();
            unsubscribeStorageStatus();
            // These two subscriptions are registered directly with the core rather than through
            // mLongRequestListeners, so they are removed here by their stored ids.
            if (mConnectionStateRequestId != null)
                mISDKCore.unregisterOnResponseListener(mConnectionStateRequestId);
            if (mUserStateRequestId != null)
                mISDKCore.unregisterOnResponseListener(mUserStateRequestId);

            mISDKCore.cleanup();
            mISDKCore = null;
        }
        mUserStateListeners.clear();
        mConnectionStateListeners.clear();
        mLongRequestListeners.clear();
        mSendNotifications.clear();

        // Stops network type changes from reaching a core that no longer exists.
        NetworkNotifier.getInstance().deleteObserver(this);
        // Resetting the cached states makes the getters and isLoggedIn report a logged-out,
        // disconnected SDK until the next init.
        mConnectionState = ConnectionState.NONE;
        mConnectionErrorReason = ConnectionErrorReason.NONE;
        mConnectionErrorType = ConnectionErrorType.NONE;
        mMyState = UserState.NONE;
        mIsInitialized = false;

        Log.d(TAG, "cleanup() end");
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof NetworkType) {
            Log.d(TAG, "update(), network type: " + arg);
            if (mISDKCore != null) {
                mISDKCore.setReachabilityNetworkStatus(((NetworkType) arg).getCode());
            }
        }
    }

    @Override
    public void setIcalParserImpl(IcalParser icalParser) {
        mIcalParser = icalParser;
        if (mISDKCore != null) {
            mISDKCore.setIcalParserImpl(icalParser);
        }
    }

    @Override
    public void setFileDescriptorParserImpl(FileDescriptorParser fileDescriptorParser) {
        mFileDescriptorParser = fileDescriptorParser;
        if (mISDKCore != null) {
            mISDKCore.setFileDescriptorParserImpl(fileDescriptorParser);
        }
    }

    @Override
    public void setMxBinderSdbDbImpl(MxBinderSDKDB mxBinderSDKDB) {
        this.mxBinderSDKDB = mxBinderSDKDB;
        if (mISDKCore != null) {
            mISDKCore.setMxBinderSdbDbImpl(mxBinderSDKDB);
        }
    }

    @Override
    public void init(Context context, BinderSdkConfig config) {
        init(config);

        // check if already init
        if (mContext == null && context != null) {
            mContext = context;
            updateNetworkType(mContext);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public void reconnectWithProxy(BinderSdkProxyConfig proxyConfig) {
        if (proxyConfig != null) {
            mISDKCore.reconnectWithProxy(true, proxyConfig.httpEnabled, proxyConfig.socket5Enabled,
                    proxyConfig.httpsEnabled, proxyConfig.isSuccessed,
                    proxyConfig.tryCounts, proxyConfig.proxy, proxyConfig.port,
                    proxyConfig.authentication, proxyConfig.name, proxyConfig.pass);
        }
        // clean all the proxy settings
        else {
            mISDKCore.reconnectWithProxy(false, false, false, false, false,
                    0, "", 0, false, "", "");
        }
    }
}
