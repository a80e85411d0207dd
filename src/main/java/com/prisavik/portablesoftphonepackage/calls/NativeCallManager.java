package com.prisavik.portablesoftphonepackage.calls;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.prisavik.portablesoftphonepackage.media.audio.AudioHandler;
import com.prisavik.portablesoftphonepackage.mes.IMessageIds;
import com.prisavik.portablesoftphonepackage.util.ContextExecutor;
import com.prisavik.portablesoftphonepackage.util.LogHandler;
import com.prisavik.portablesoftphonepackage.util.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

// keep the class naming - used by native code
public final class NativeCallManager {
    private final static String LOG_TAG = "NativeCallManager";

    /**
     * Extras key for the PSPCall UID, used in both the incoming-call extras and the outgoing-call
     * extras.
     */
    static final String EXTRA_CALL_UNIQUE_ID = "MTLCallUniqueIdentifier";
    
    /**
     * Compared against callState values delivered by the native layer and stored in PSPCall, so
     * each number must stay as it is.
     */
    static final class CALL_STATE {
        static final int CONNECTING = -1;
        static final int IDLE = 0;
        static final int RINGING = 1;
        static final int ANSWERING = 2;
        static final int CALLING = 3;
        static final int ACTIVE = 4;
        static final int TERMINATING = 5;
    }
        
    /**
     * Calls known to this manager, keyed by their unique ID.
     */
    private final SparseArray<PSPCall> mCalls;

    /**
     * The route given to each new PSPCall, replaced only by setAudioRoute with forAllCalls true.
     */
    private int mCurrentAutioRoute = 1;
    
    private PhoneListener mPhoneListener = null;
    private CallStateListener mCallStateListener = null;
    /**
     * Changed only by onCallStateChanged. It stays idle while no listener is registered, which
     * keeps isNativeBusy false.
     */
    private int mTelephonyState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Handle to the {@link NativeCallManager} singleton instance.
     */
    private static class InstanceHolder {
        /**
         * Set by getInstance and cleared by release. It is null before the first getInstance and
         * after release.
         */
        private static NativeCallManager sInstance;
    }

    public static final String PROPERTY_KEY_EARLY_HOLD = "earlyHold";
    /**
     * Read in onCallStateChanged and changed only through configure.
     */
    private boolean mEarlyHold = true;

    @Deprecated
    private final Context mContext;

    /**
     * Whether this build allows use of the {@link android.telecom} API.
     */
    private static final boolean SUPPORTS_CONNECTION_SERVICE = true;
    
    /**
     * Default for holding active SIP calls early when a native call is incoming.
     */
    private static final boolean EARLY_HOLD = true;
    
    /**
     * PhoneAccount ID use at PhoneAccount registration and PhoneAccountHandle creation.
     */
    private static final String ACCOUNT_ID = "com.prisavik.portablesoftphonepackage";

    /**
     * {@link PhoneAccountHandle} used to register this application as a valid place to
     * make ans/or receives calls via the android.telecom API.
     */
    private final PhoneAccountHandle mPhoneAccountHandle;

    /**
     * {@link PhoneAccount} registered with {@link NativeCallManager#mPhoneAccountHandle} as
     * the account that can be used to make and/or receives calls via the android.telecom API.
     */
    private final PhoneAccount mPhoneAccount;

    /**
     * Service to manage telephony calls from native side.
     */
    private final TelecomManager mTelecomManager;

    private int mNativeState = CALL_STATE.IDLE;
    private int mPSPState = CALL_STATE.IDLE;

    /**
     * Retrieve the current instance of {@link NativeCallManager} singleton instance.
     * <b>Make sure to always call {@link #release(Context)} after done using the instance.</b>
     * @param context Target context to use in case the {@link NativeCallManager} is still not instantiated.
     * @return {@code NativeCallManager} singleton instance.
     */
    public static synchronized NativeCallManager getInstance(final Context context) {
        // The context is used only when no instance exists yet. Later calls return the existing
        // manager whatever context they pass.
        if (InstanceHolder.sInstance == null) {
            InstanceHolder.sInstance = new NativeCallManager(context);
        }
        return InstanceHolder.sInstance;
    }

    /**
     * Native callback method triggered when the native layer reports a
     * call related state change event for a specific {@link PSPCall}.
     * @param messageId Message ID reporting the call related event occurred regarding the specific call.
     * @param uid Unique ID of the {@link PSPCall} which triggered this event.
     * @param callState {@link PSPCall} state. One of this values {@link CALL_STATE#CONNECTING},
     *                  {@link CALL_STATE#IDLE}, {@link CALL_STATE#RINGING}, {@link CALL_STATE#ANSWERING},
     *                  {@link CALL_STATE#CALLING}, {@link CALL_STATE#ACTIVE}, {@link CALL_STATE#TERMINATING}.
     * @param holdState {@link PSPCall} hold state.
     * @param args Additional information about the call: display name, remote URI, calling party,
     *             connected party and fail reason.
     */
    static synchronized void onPSPEvent(int messageId, int uid, int callState, int holdState,
                                        String[] args) {
        LogHandler.d(LOG_TAG, "onPSPEvent(messageId: " + messageId + ", uid: " + uid +
                            ", callState: " + callState + ", holdState: " + holdState + ") " +
                            Arrays.toString(args));
        
        // enable ConnectionService feature for supported apps && devices
        if (isUsingConnectionService()) {
            // isUsingConnectionService also serves as the null check for sInstance, which is
            // dereferenced below. Only message IDs 3000 to 3999 with a non-negative uid are
            // converted and forwarded; everything else is only logged.
            if (messageId >= 3000 && messageId < 4000 && uid >= 0) {
                IMessageIds.MessageIdBottomUp message = IMessageIds.MessageIdBottomUp.valueOf(messageId);
                InstanceHolder.sInstance.onPSPEvent(message, uid, callState, holdState, args);
            } else {
                LogHandler.e(LOG_TAG, "onPSPEvent(" + messageId + ") message ID not supported!");
            }
        } else {
            LogHandler.i(LOG_TAG, "onPSPEvent(" + messageId + ") NativeCallManager instance is null! " +
                               "Feature supported? " + SUPPORTS_CONNECTION_SERVICE);
        }
    }

    /**
     * Release the singleton instance and disable resources usage.
     */
    public static synchronized void release(Context context) {
        if (InstanceHolder.sInstance != null) {
            try {
                InstanceHolder.sInstance.internalRelease(context);
            } catch (Exception ex) {
                LogHandler.e(LOG_TAG, "release() error:", ex);
            }
        }

        // Cleared even when internalRelease threw, so the next getInstance builds a fresh manager.
        InstanceHolder.sInstance = null;
    }
    
    /**
     * Deprecated, used "release(Context)" instead. Release the singleton instance and disable
     * resources usage.
     */
    @Deprecated
    public static synchronized void release() {
        if (InstanceHolder.sInstance != null) {
            try {
                // Uses the stored application context, so listeners are removed just as with
                // release(Context).
                InstanceHolder.sInstance.internalRelease(InstanceHolder.sInstance.mContext);
            } catch (Exception ex) {
                LogHandler.e(LOG_TAG, "release() error:", ex);
            }
        }

        InstanceHolder.sInstance = null;
    }

    /**
     * Process and propagate the event to the {@link PSPCall} instance that pertains
     * to the event. If none exists for the received uid and the event starts or
     * answers a call, a new instance will be created to act as the {@link PSPCall}
     * representation.
     * @param messageId Message ID reporting the call related event occurred regarding the specific call.
     * @param uid Unique ID of the {@link PSPCall} which triggered this event.
     * @param callState {@link PSPCall} state. One of this values {@link CALL_STATE#CONNECTING},
     *                  {@link CALL_STATE#IDLE}, {@link CALL_STATE#RINGING}, {@link CALL_STATE#ANSWERING},
     *                  {@link CALL_STATE#CALLING}, {@link CALL_STATE#ACTIVE}, {@link CALL_STATE#TERMINATING}.
     * @param holdState {@link PSPCall} hold state.
     * @param args Additional information about the call: display name, remote URI, calling party,
     *             connected party and fail reason.
     */
    private void onPSPEvent(@NonNull IMessageIds.MessageIdBottomUp messageId, int uid, int callState, int holdState,
                            String[] args) {
        PSPCall call;
        boolean isNewCall = false;
        
        // Lookup and insertion happen under one mCalls lock, so two events for the same uid cannot
        // both create a PSPCall.
        synchronized (mCalls) {
            call = getCall(uid);
            // A PSPCall is created only for incoming, outgoing or incoming-answered events. Any
            // other event for an unknown uid is logged and dropped.
            if (call != null || (messageId == IMessageIds.MessageIdBottomUp.eMessageIdEvCallIncoming ||
                                 messageId == IMessageIds.MessageIdBottomUp.eMessageIdEvCallOutgoing ||
                                 messageId == IMessageIds.MessageIdBottomUp.eMessageIdEvCallIncomingAnswered)) {
                if (call == null) {
                    LogHandler.i(LOG_TAG, "onPSPEvent(" + messageId + ") created new PSPCall(" + uid + ")");
                    // New calls start on the route most recently set for all calls.
                    call = new PSPCall(uid, mCurrentAutioRoute);
                    mCalls.put(uid, call);
                    // Records that no incoming event came before this answer. callAnsweredInbound
                    // then reports the call to Telecom itself.
                    isNewCall = true;
                } 
            }
        }

        // The lock is released before the update and dispatch. Handlers that change mCalls take it
        // again.
        if (call != null) {
            // args must hold at least five entries; a shorter array throws
            // ArrayIndexOutOfBoundsException here.
            call.update(callState, holdState, args[0], args[1],
                        args[2], args[3],
                        args[4]);
            
            switch (messageId) {
                case eMessageIdEvCallIncoming:
                    callStartInbound(call);
                    break;
                case eMessageIdEvCallOutgoing:
                    callStartOutbound(call);
                    break;
                case eMessageIdEvCallIncomingAnswered:
                    callAnsweredInbound(call, isNewCall);
                    break;
                case eMessageIdEvCallOutgoingAnswered:
                    callAnsweredOutbound(call);
                    break;
                case eMessageIdEvCallTerminated:
                    callTerminated(call);
                    break;
                case eMessageIdEvCallFailed:
                    callFailed(call);
                    break;
                case eMessageIdEvCallStateChanged:
                    // nothing to do
                    break;
                default:
                    LogHandler.d(LOG_TAG, "onPSPEvent(" + messageId + ") unhandled event.");
                    break;
            }
        } else {
            LogHandler.w(LOG_TAG, "onPSPEvent(" + messageId + ") PSPCall is null!");
        }
    }
    
    /**
     * Private Singleton implementation. {@link NativeCallManager} can only be instantiated
     * via the {@link NativeCallManager#getInstance(Context)} static method.
     * @param context Context to be used along the lifetime of the object.
     */
    private NativeCallManager(@NonNull Context context) {
        // ensure we don't keep references to UI related contexts (can be an Activity) by
        // getting an application context reference
        mContext = context.getApplicationContext();
        
        mCalls = new SparseArray<>(4);
        
        LogHandler.i(LOG_TAG, "NativeCallManager()");
        
        mTelecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        // Without MANAGE_OWN_CALLS, the handle and account stay null. isUsingConnectionService
        // then returns false, and call events and CTI updates are only logged.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.MANAGE_OWN_CALLS) == PackageManager.PERMISSION_GRANTED) {
            ComponentName componentName = new ComponentName(context.getApplicationContext().getPackageName(),
                                                            PSPConnectionService.class.getName());
            // The handle ID equals ACCOUNT_ID. The same handle is re-registered after the last
            // connected call ends.
            mPhoneAccountHandle = new PhoneAccountHandle(componentName, "com.prisavik.portablesoftphonepackage");
            // A self-managed account that accepts tel and sip URIs, including the sip URI built
            // for emergency rewrites.
            mPhoneAccount = PhoneAccount.builder(mPhoneAccountHandle, "com.prisavik.portablesoftphonepackage")
                    .addSupportedUriScheme("tel")
                    .addSupportedUriScheme("sip")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .build();
            mTelecomManager.registerPhoneAccount(mPhoneAccount);
        } else {
            LogHandler.e(LOG_TAG, "NativeCallManager() cannot use ConnectionService, MANAGE_OWN_CALLS permission not granted");
            mPhoneAccountHandle = null;
            mPhoneAccount = null;
        }

        // From API 31, READ_PHONE_STATE must be granted before the call-state callback is
        // registered; otherwise registration waits for permissionsRequestResult. Below API 31 the
        // listener is registered without a permission check.
        if (Build.VERSION.SDK_INT >= 31) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // must get the permission at runtime
                LogHandler.w(LOG_TAG, "NativeCallManager() - missing READ_PHONE_STATE permission.");
            } else {
                registerPhoneStateListener(context);
            }
        } else {
            registerPhoneStateListener(context);
        }

        LogHandler.d(LOG_TAG, "NativeCallManager() init finished");
    }

    /**
     * Answers a call in the native layer given the unique ID of the call.
     * @param uid Unique ID of the call to be answered.
     */
    static native void answerCall(int uid);
    
    /**
     * Process an answered incoming call. A newly created call is reported to the
     * {@link TelecomManager} if permitted, or terminated otherwise.
     * @param call Inbound {@link PSPCall} to be processed.
     * @param isNewCall Flag denoting if the {@link PSPCall} is a newly
     *                  created one or already existed before this method
     *                  is called.
     */
    private void callAnsweredInbound(@Nullable PSPCall call, boolean isNewCall) {
        if (call != null) {
            // A new call here was answered with no earlier incoming event, so it is reported to
            // Telecom as ringing and answered in one step.
            if (isNewCall) {
                // The handle is non-null here, because onPSPEvent only dispatches when
                // isUsingConnectionService is true.
                if (mTelecomManager.isIncomingCallPermitted(mPhoneAccountHandle)) {
                    call.ringing(true, mTelephonyState);
                    call.answered();
                    Uri uri = call.getRemoteUri();
                    LogHandler.i(LOG_TAG, "callAnsweredInbound() setting incoming call address in ConnectionRequest to " + uri);

                    Bundle extras = new Bundle();
                    extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, uri);
                    // The UID travels in the extras so the incoming connection can be matched to
                    // this PSPCall.
                    extras.putInt(NativeCallManager.EXTRA_CALL_UNIQUE_ID, call.getUID());

                    mTelecomManager.addNewIncomingCall(mPhoneAccountHandle, extras);
                } else {
                    LogHandler.w(LOG_TAG, "callAnsweredInbound() incoming call not permitted - terminating it asap.");
                    // Rejected with SIP 486 (Busy Here). The PSPCall stays in mCalls until a
                    // terminated or failed event removes it.
                    terminateCall(call.getUID(), 486);
                }
            } else {
                call.answered();
            }
        }
    }

    /**
     * Marks an outbound {@link PSPCall} as answered.
     * @param call Outbound {@link PSPCall} that has answered.
     */
    private void callAnsweredOutbound(@Nullable PSPCall call) {
        if (call != null) {
            call.answered();
        }
    }

    /**
     * Handles a failed call.
     * @param call Failed call.
     */
    private void callFailed(@Nullable PSPCall call) {
        if (call != null) {
            synchronized (mCalls) {
                // Read before failed(), so it reflects whether the call had a Connection before it
                // ended.
                boolean hadConnection = call.hasConnection();
                LogHandler.i(LOG_TAG, "callFailed() released PSPCall(" + call.getUID() + ")");
                // Removed before counting, so getNrConnections excludes the ending call. If this
                // was the only connected call, the count is 0.
                mCalls.remove(call.getUID());
                call.failed("Because of reasons");
                // getNrConnections takes no lock of its own and relies on this synchronized block.
                if (getNrConnections() == 0) {
                    LogHandler.i(LOG_TAG, "setPSPCallState(IDLE) via callFailed");
                    mPSPState = CALL_STATE.IDLE;
                    // The phone account is unregistered and registered again only when an account
                    // exists and the last connected call has just ended. A call that never had a
                    // Connection skips this.
                    if (mPhoneAccount != null && hadConnection) {
                        // The static onPSPEvent holds the class lock during dispatch, so sInstance
                        // cannot be cleared meanwhile and refers to this manager.
                        mTelecomManager.unregisterPhoneAccount(NativeCallManager.InstanceHolder.sInstance.mPhoneAccountHandle);
                        mTelecomManager.registerPhoneAccount(mPhoneAccount);
                        LogHandler.d(LOG_TAG, "callFailed() ConnectionService reconnected");
                    } else {
                        LogHandler.e(LOG_TAG,
                                            "callFailed() Didn't reconnect ConnectionService since failed call had no connection!");
                    }
                }
            }
        }
    }

    /**
     * Process an incoming call.
     * @param call Inbound {@link PSPCall} to be initialise its state.
     */
    private void callStartInbound(@NonNull PSPCall call) {
        if (mTelecomManager.isIncomingCallPermitted(mPhoneAccountHandle)) {
            call.ringing(true, mTelephonyState);
            Uri uri = call.getRemoteUri();
            LogHandler.i(LOG_TAG, "startInboundCall() setting incoming call address in ConnectionRequest to " + uri);

            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, uri);
            extras.putInt(NativeCallManager.EXTRA_CALL_UNIQUE_ID, call.getUID());

            mTelecomManager.addNewIncomingCall(mPhoneAccountHandle, extras);
        } else {
            LogHandler.w(LOG_TAG, "startInboundCall() incoming call not permitted - rejecting it asap.");
            // Rejected with SIP 486 (Busy Here). The call remains in mCalls until callTerminated
            // or callFailed removes it.
            terminateCall(call.getUID(), 486);
        }
    }

    /**
     * Place an outgoing call via the use of the Android {@link android.telecom} API
     * @param call Outbound {@link PSPCall} to be placed.
     */
    private void callStartOutbound(@NonNull PSPCall call) {
        // Outbound calls are marked ringing with the current native telephony state before being
        // placed.
        call.ringing(false, mTelephonyState);

        Uri uri = call.getRemoteUri();
        LogHandler.i(LOG_TAG, "startOutboundCall() setting outgoing call address in ConnectionRequest to " + uri);

        String sUri = call.getRemoteUriNumber();
        // Only numbers that match isEmergencyNumber exactly go through the telephony checks. All
        // other calls are placed with the URI from getRemoteUri() unchanged.
        if (isEmergencyNumber(sUri)) {
            try {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String stateStr = "UNKNOWN";
                int state = ServiceState.STATE_OUT_OF_SERVICE;
                try {
                    ServiceState serviceState = tm.getServiceState();
                    if (serviceState == null) {
                        stateStr = "NULL";
                    } else {
                        state = serviceState.getState();
                        switch (serviceState.getState())
                        {
                            case android.telephony.ServiceState.STATE_IN_SERVICE:
                                stateStr = "STATE_IN_SERVICE(0)";
                                break;
                            case android.telephony.ServiceState.STATE_OUT_OF_SERVICE:
                                stateStr = "STATE_OUT_OF_SERVICE(1)";
                                break;
                            case android.telephony.ServiceState.STATE_EMERGENCY_ONLY:
                                stateStr = "STATE_EMERGENCY_ONLY(2)";
                                break;
                            case android.telephony.ServiceState.STATE_POWER_OFF:
                                stateStr = "STATE_POWER_OFF(3)";
                                break;
                            default:
                                stateStr = "UNKNOWN(" + serviceState.getState() + ")";
                                break;
                        }
                    }
                }
                catch (Exception e) {
                    LogHandler.e(LOG_TAG,
                                        "startOutboundCall() Unable to obtain service state - fallback", e);
                    stateStr = "UNKNOWN(Exception)";
                }

                int network = tm.getVoiceNetworkType();
                int sim = tm.getSimState();

                final boolean needTranslation = 
                    network == android.telephony.TelephonyManager.NETWORK_TYPE_IWLAN ||
                    network == android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN;

                LogHandler.d(LOG_TAG,
                                    "startOutboundCall() service state: " + stateStr + ", SIM state: " +
                                    sim + " (needs to be " + android.telephony.TelephonyManager.SIM_STATE_READY +
                                    ") and wlan call? " + (needTranslation?"true":"false(" + network + ")") + " for call to: " + uri);
                
                // Native emergency calling counts as unusable when any one of these holds: the
                // voice network is IWLAN or unknown, the SIM is not ready, or the service state is
                // neither in service nor emergency only. Any of them sends the call out with the
                // rewritten sip URI.
                if (needTranslation || sim != android.telephony.TelephonyManager.SIM_STATE_READY ||
                    ((state != android.telephony.ServiceState.STATE_IN_SERVICE) &&
                     (state != android.telephony.ServiceState.STATE_EMERGENCY_ONLY))) {
                    // Builds a sip URI from "0#" followed by the dialled number. It replaces the
                    // URI from getRemoteUri() for placeCall below.
                    uri = Uri.fromParts(PhoneAccount.SCHEME_SIP, "0#" + sUri, null);
                    LogHandler.e(LOG_TAG,
                                        "startOutboundCall() Emergency number identified - telephony out of service (" + stateStr +
                                        ") - skewing the URI to prevent ConnectionManager from cancelling the call! " + uri);
                }

            }
            catch (Exception e) {
                // Any failure while querying telephony takes the same rewrite, so an error here
                // never leaves the original URI in place for an emergency number.
                uri = Uri.fromParts(PhoneAccount.SCHEME_SIP, "0#" + sUri, null);
                LogHandler.e(LOG_TAG,
                                    "startOutboundCall() Emergency number identified - exception occurred - skewing the URI to " + uri, e);
            }
        }

        Bundle extras = new Bundle();
        // Naming this app's self-managed handle routes the call to its own ConnectionService
        // instead of the SIM.
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, mPhoneAccountHandle);

        Bundle intentExtras = new Bundle();
        // The UID goes in the outgoing call extras, so the connection created for this request can
        // find its PSPCall.
        intentExtras.putInt(NativeCallManager.EXTRA_CALL_UNIQUE_ID, call.getUID());

        /*
         * Delegate the outgoing call to the ConnectionService associated with the mPhoneAccountHandle.
         */
        extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, intentExtras);

        mTelecomManager.placeCall(uri, extras);
    }

    /**
     * Handles a terminated call.
     * @param call Terminated call.
     */
    private void callTerminated(@Nullable PSPCall call) {
        if (call != null) {
            synchronized (mCalls) {
                // Same order as in callFailed: read the connection flag, then remove the call,
                // then count the remaining connections.
                boolean hadConnection = call.hasConnection();
                LogHandler.i(LOG_TAG, "callTerminated() released PSPCall(" + call.getUID() + ")");
                mCalls.remove(call.getUID());
                call.terminated();
                if (getNrConnections() == 0) {
                    LogHandler.i(LOG_TAG, "setPSPCallState(IDLE) via callTerminated");
                    mPSPState = CALL_STATE.IDLE;
                    if (mPhoneAccount != null && hadConnection) {
                        // Static onPSPEvent holds the class lock here too, so sInstance is this
                        // manager.
                        mTelecomManager.unregisterPhoneAccount(NativeCallManager.InstanceHolder.sInstance.mPhoneAccountHandle);
                        mTelecomManager.registerPhoneAccount(mPhoneAccount);
                        LogHandler.d(LOG_TAG, "callTerminated() ConnectionService reconnected");
                    } else {
                        LogHandler.w(LOG_TAG,
                                              "callTerminated() Didn't reconnect ConnectionService since terminated call had no connection!");
                    }
                }
            }
        }
    }

    public static boolean canMakeNativeEmergencyCalls(@NonNull Context context) {
        // Starts as true. Only the checks below finding telephony unusable set it to false, and an
        // exception keeps it true.
        boolean res = true;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String stateStr = "UNKNOWN";
            int state = ServiceState.STATE_OUT_OF_SERVICE;
            try {
                ServiceState serviceState = tm.getServiceState();
                if (serviceState == null) {
                    stateStr = "NULL";
                } else {
                    state = serviceState.getState();
                    switch (serviceState.getState())
                    {
                        case android.telephony.ServiceState.STATE_IN_SERVICE:
                            stateStr = "STATE_IN_SERVICE(0)";
                            break;
                        case android.telephony.ServiceState.STATE_OUT_OF_SERVICE:
                            stateStr = "STATE_OUT_OF_SERVICE(1)";
                            break;
                        case android.telephony.ServiceState.STATE_EMERGENCY_ONLY:
                            stateStr = "STATE_EMERGENCY_ONLY(2)";
                            break;
                        case android.telephony.ServiceState.STATE_POWER_OFF:
                            stateStr = "STATE_POWER_OFF(3)";
                            break;
                        default:
                            stateStr = "UNKNOWN(" + serviceState.getState() + ")";
                            break;
                    }
                }
            }
            catch (Exception e) {
                LogHandler.e(LOG_TAG,
                                    "canMakeNativeEmergencyCalls() Unable to obtain service state - fallback", e);
                stateStr = "UNKNOWN(Exception)";
            }

            int network = tm.getVoiceNetworkType();
            int sim = tm.getSimState();

            final boolean needTranslation = 
                network == android.telephony.TelephonyManager.NETWORK_TYPE_IWLAN ||
                network == android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN;

            // Uses the same conditions as the URI rewrite in callStartOutbound. An exception while
            // checking, however, yields true here but a rewrite there.
            if (needTranslation || sim != android.telephony.TelephonyManager.SIM_STATE_READY ||
                ((state != android.telephony.ServiceState.STATE_IN_SERVICE) &&
                 (state != android.telephony.ServiceState.STATE_EMERGENCY_ONLY))) {
                LogHandler.e(LOG_TAG,
                                    "canMakeNativeEmergencyCalls() can't make emergency calls! service state: " + stateStr + ", SIM state: " +
                                    sim + " (needs to be " + android.telephony.TelephonyManager.SIM_STATE_READY + "), wlan call? " +
                                    (needTranslation?"true":"false(" + network + ")"));
                res = false;
            } else {
                LogHandler.i(LOG_TAG,"canMakeNativeEmergencyCalls() can make emergency calls. service state: " + stateStr +
                                   ", SIM state: " + sim + " (needs to be " + android.telephony.TelephonyManager.SIM_STATE_READY +
                                   ") and wlan call? " + (needTranslation?"true":"false(" + network + ")"));
            }
        }
        catch (Exception e) {
            LogHandler.e(LOG_TAG,
                                "canMakeNativeEmergencyCalls() Unable to determine - assuming it is possible", e);
        }
        return res;
    }

    /**
     * Get the {@link PSPCall} to be used as the source of audio.
     * @return A non-terminating {@link PSPCall} with a {@link Connection}, preferring an
     * active one, or {@code null} if there is none.
     */
    @Nullable
    private PSPCall getAudioCall() {
        PSPCall audioCall = null;

        synchronized (mCalls) {
            for (int index = 0; index < mCalls.size(); index++) {
                // The last qualifying call wins unless an earlier pick is replaced only by an
                // ACTIVE one. For example, with connected calls ordered RINGING r, ACTIVE a,
                // CALLING c, r is picked, a replaces it, and c does not, giving a. With two ACTIVE
                // calls, the later one wins.
                if (mCalls.valueAt(index).hasConnection() &&
                    mCalls.valueAt(index).getCallState() != CALL_STATE.TERMINATING &&
                                  (audioCall == null ||
                                   mCalls.valueAt(index).getCallState() == CALL_STATE.ACTIVE)) {
                    audioCall = mCalls.valueAt(index);
                }
            }
        }

        return audioCall;
    }
    
    /**
     * Returns a {@link PSPCall} instance associated with the call's unique id.
     * @param uid The call's unique ID.
     * @return The {@link PSPCall}, or {@code null} if there is no call associated with the id.
     */
    @Nullable
    private PSPCall getCall(int uid) {
        synchronized (mCalls) {
            return mCalls.get(uid);
        }
    }

    /**
     * Returns a {@link PSPCall} instance associated with the call's unique id and managed by the
     * singleton instance.
     * @param uid The call's unique ID.
     * @return The {@link PSPCall}, or {@code null} if there is no call associated with the uid or
     * singleton instance.
     */
    @Nullable
    static PSPCall getCallByUID(int uid) {
        PSPCall retCall;
        
        // hasInstance may schedule creation, but until that runs this returns null.
        if (hasInstance()) {
            synchronized (InstanceHolder.sInstance.mCalls) {
                retCall = InstanceHolder.sInstance.mCalls.get(uid);
            }
        } else {
            retCall = null;
        }
        
        return retCall;
    }

    /**
     * Obtain number of registered calls that have a registered {@link Connection}.
     * @return Current number of registered {@link Connection}.
     */
    private int getNrConnections() {
        // Callers must hold the mCalls lock; both callers do.
        int nrConnections = 0;

        for (int index = 0; index < mCalls.size(); index++) {
            if (mCalls.valueAt(index).hasConnection()) {
                ++nrConnections;
            }
        }

        return nrConnections;
    }

    /**
     * Retrieve the unique ID of the first {@link PSPCall} in ringing or calling state matching
     * the target {@code inbound} flag determining if the target call is inbound or not.
     * @param isInbound Flag determining if the target {@link PSPCall} is inbound or not.
     * @return The unique ID of the first matching {@link PSPCall} in ringing or calling state,
     * otherwise the unique ID of the last {@link PSPCall} with matching direction. If no
     * {@link PSPCall} exists for the target {@code inbound} state, a {@code -1} will be returned.
     */
    static int getRingingCallUID(boolean isInbound) {
        PSPCall ringingCall;

        if (hasInstance()) {
            synchronized (InstanceHolder.sInstance.mCalls) {
                ringingCall = null;
                SparseArray<PSPCall> callsArray = InstanceHolder.sInstance.mCalls;
                // Keeps the last same-direction call as a fallback and stops at the first one in
                // RINGING or CALLING. For example, inbound calls ACTIVE 3, RINGING 5, RINGING 7
                // give 5; ACTIVE 3, ACTIVE 4 give 4; none give -1.
                for (int index = 0; index < callsArray.size(); index++) {
                    if (callsArray.valueAt(index).isInbound() == isInbound) {
                        ringingCall = callsArray.valueAt(index);
                        if (ringingCall.getCallState() == CALL_STATE.RINGING ||
                            ringingCall.getCallState() == CALL_STATE.CALLING) {
                            // first call found in ringing or calling state with direction matching
                            // the target inbound state value.
                            break;
                        }
                    }
                }
            }
        } else {
            ringingCall = null;
        }

        LogHandler.w(LOG_TAG,
                              "getRingingCallUID(" + (isInbound ? "inbound" : "outbound") +
                              ") failback is using call " + (ringingCall != null ? ringingCall.getUID() : -1));
        return ringingCall != null ? ringingCall.getUID() : -1;
    }

    private static String getStateStr(int state)
    {
        // Any value other than ringing or offhook prints IDLE.
        return state == TelephonyManager.CALL_STATE_RINGING ? "RINGING" :
            state == TelephonyManager.CALL_STATE_OFFHOOK ? "OFFHOOK":"IDLE";
    }

    /**
     * Verify if {@link NativeCallManager} singleton instance was created. If not, its
     * creation is scheduled on the main executor.
     * @return {@code true} if {@link NativeCallManager} singleton instance is currently created
     * or {@code false} otherwise.
     */
    private static synchronized boolean hasInstance() {
        // Creation is posted to the main executor, so this caller still gets false. A later call
        // sees the new instance.
        if (InstanceHolder.sInstance == null) {
            ContextExecutor.getMainExecutor().execute(new ContextExecutor.ContextOperation() {
                @Override
                public void run(Context context) {
                    NativeCallManager.getInstance(context);
                }
            });
        }
        
        return InstanceHolder.sInstance != null;
    }

    /**
     * Places a call on hold in the native layer given the unique ID of the call.
     * @param uid Unique ID of the call to be held.
     */
    static native void holdCall(int uid);

    /**
     * Access to the current singleton {@link NativeCallManager} instance.
     * @return Current instance of {@link NativeCallManager}.
     */
    static synchronized NativeCallManager inst() {
        return InstanceHolder.sInstance;
    }

    private synchronized void internalRelease(Context context) {
        LogHandler.i(LOG_TAG, "release()");
        synchronized (mCalls) {
            // Always failing and removing index 0 leaves mCalls empty when the loop ends.
            while (mCalls.size() > 0) {
                LogHandler.w(LOG_TAG, "release() failing call " + mCalls.valueAt(0).getDisplayLabel());
                mCalls.valueAt(0).failed("Releasing ConnectionService");
                mCalls.removeAt(0);
            }
        }

        // The check still sees this instance, because release clears sInstance only after this
        // method returns.
        if (isUsingConnectionService()) {
            mTelecomManager.unregisterPhoneAccount(mPhoneAccountHandle);
        }

        // With a null context, the telephony listeners stay registered.
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (mPhoneListener != null) {
                tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
                mPhoneListener = null;
            }

            if (Build.VERSION.SDK_INT >= 31) {
                if (mCallStateListener != null) {
                    tm.unregisterTelephonyCallback(mCallStateListener);
                    mCallStateListener = null;
                }
            }
        }
    }

    /**
     * Check if a phone number corresponds to an emergency number
     * @param number  phone number to be tested
     * @return true if it corresponds to an emergency number, false otherwise 
     */
    public static boolean isEmergencyNumber(String number)
    {
        final String EMERGENCY_NUMBERS[] = {
            "14",
            "15",
            "16",
            "17",
            "18",
            "19",
            "000",
            "019",
            "100",
            "101",
            "102",
            "103",
            "104",
            "105",
            "107",
            "108",
            "109",
            "110",
            "111",
            "112",
            "113",
            "114",
            "115",
            "116",
            "117",
            "118",
            "119",
            "120",
            "121",
            "122",
            "123",
            "124",
            "125",
            "126",
            "127",
            "128",
            "129",
            "130",
            "131",
            "132",
            "133",
            "140",
            "144",
            "150",
            "151",
            "160",
            "166",
            "170",
            "171",
            "175",
            "180",
            "181",
            "185",
            "190",
            "191",
            "192",
            "193",
            "194",
            "195",
            "197",
            "198",
            "199",
            "555",
            "777",
            "811",
            "888",
            "902",
            "907",
            "911",
            "912",
            "913",
            "933",
            "939",
            "945",
            "977",
            "990",
            "991",
            "993",
            "994",
            "995",
            "996",
            "997",
            "998",
            "999",
            "1055",
            "1098",
            "1122",
            "1131",
            "1220",
            "1280",
            "1300",
            "1515",
            "1548",
            "1669",
            "1730",
            "1915",
            "3600",
            "8200",
            "9999",
            "10111",
            "10177",
            "12395",
            "95110",
            "442020",
            "777777",
            "7720373",
            "7732604",
            "22511237",
            "22514242",
        };

        // The match is exact and case-sensitive against the table. Nothing is trimmed, no prefix
        // or separator is removed, and a null number returns false.
        for (String n : EMERGENCY_NUMBERS) {
            if (n.equals(number))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if an incoming call is permitted, taking the native phone state and the
     * {@link TelecomManager} into account.
     * @return {@code 1} if permitted, {@code -2} if the native phone is busy with a ringing
     * call, {@code -1} otherwise.
     */
    static synchronized int isIncomingCallPermitted() {
        int res;

        // Without the ConnectionService, every incoming call is permitted.
        if (isUsingConnectionService()) {
            boolean isNativeBusy = InstanceHolder.sInstance.isNativeBusy();
            res = -1;

            // When the native phone is busy, the result is -2 if it is ringing and -1 otherwise.
            // Telecom's own verdict is only logged.
            if (isNativeBusy) {
                if (InstanceHolder.sInstance.mTelephonyState == TelephonyManager.CALL_STATE_RINGING) {
                    res = -2; // a native call is already ringing
                }

                if (InstanceHolder.sInstance.mTelecomManager.isIncomingCallPermitted(InstanceHolder.sInstance.mPhoneAccountHandle)) {
                    LogHandler.i(LOG_TAG, "isIncomingCallPermitted() native phone is busy though TelecomManager doesn't have a problem");
                } else {
                    LogHandler.i(LOG_TAG, "isIncomingCallPermitted() native phone is busy and TelecomManager doesn't permit incoming calls");
                }
            } else if (!InstanceHolder.sInstance.mTelecomManager.isIncomingCallPermitted(InstanceHolder.sInstance.mPhoneAccountHandle)) {
                LogHandler.i(LOG_TAG, "isIncomingCallPermitted() TelecomManager doesn't permit incoming calls");
            } else {
                res = 1;
            }
        } else {
            res = 1;
        }

        LogHandler.d(LOG_TAG, "isIncomingCallPermitted() " + (res == 1 ? "true" : "false (" + res + ")"));

        return res;
    }

    private boolean isNativeBusy() {
        // Busy means telephony is not idle while this manager holds no SIP calls. With any SIP
        // call present, a non-idle state is not treated as a native call.
        return mTelephonyState != TelephonyManager.CALL_STATE_IDLE && mCalls.size() == 0;
    }

    /**
     * Check if an outgoing call is permitted, taking the native phone state and the
     * {@link TelecomManager} into account.
     * @return {@code 1} if permitted, {@code -2} if the native phone is busy with a ringing
     * call, {@code -1} otherwise.
     */
    static synchronized int isOutgoingCallPermitted() {
        // Stays 1 when the ConnectionService is not in use or when both the busy and Telecom
        // checks pass.
        int res = 1;
        
        if (isUsingConnectionService()) {
            if (InstanceHolder.sInstance.isNativeBusy()) {
               if (InstanceHolder.sInstance.mTelephonyState == TelephonyManager.CALL_STATE_RINGING) {
                    res = -2; // a native call is already ringing
               } else {
                    res = -1;
               }
               if (InstanceHolder.sInstance.mTelecomManager.isOutgoingCallPermitted(InstanceHolder.sInstance.mPhoneAccountHandle)) {
                   LogHandler.i(LOG_TAG, "isOutgoingCallPermitted() native phone is busy though TelecomManager doesn't have a problem");
               } else {
                   LogHandler.i(LOG_TAG, "isOutgoingCallPermitted() native phone is busy and TelecomManager doesn't permit outgoing calls");
               }
            } else if (!InstanceHolder.sInstance.mTelecomManager.isOutgoingCallPermitted(InstanceHolder.sInstance.mPhoneAccountHandle)) {
                LogHandler.i(LOG_TAG, "isOutgoingCallPermitted() TelecomManager doesn't permit outgoing calls");
                res = -1;
            }
        }
        
        LogHandler.d(LOG_TAG,  "isOutgoingCallPermitted() " + res);

        return res;
    }

    /**
     * Method used to know if the android.telecom API is in use.
     * @return {@code true} if the singleton instance exists and has a registered
     * {@link PhoneAccountHandle} or {@code false} if not.
     */
    public static synchronized boolean isUsingConnectionService() {
        // Also serves as the null check for sInstance in static callers that dereference it right
        // after.
        return SUPPORTS_CONNECTION_SERVICE && InstanceHolder.sInstance != null &&
               InstanceHolder.sInstance.mPhoneAccountHandle != null;
    }
    
    /**
     * Mute/Unmute calls
     * @param mute {@code true} to mute, {@code false} to unmute
     */
    static native void muteCalls(boolean mute);

    /**
     * Handle CallAudioState changes by passing the audio state of the current audio call
     * to the {@link AudioHandler}.
     * @param callAudioState New CallAudioState.
     */
    static void onCallAudioStateChanged(CallAudioState callAudioState) {
        if (isUsingConnectionService()) {
            // The passed state is replaced by the state of the audio call's Connection. With no
            // such call, nothing is forwarded.
            callAudioState = inst().getCallAudioState();
        } else {
            callAudioState = null;
        }

        if (callAudioState != null) {
            AudioHandler.onCallAudioStateChanged(callAudioState);
        }
    }

    /**
     * Called by the telephony listeners when the native phone call state changes. When a
     * native call is ringing, active SIP calls are held (if early hold is enabled) or answered
     * when pending, and an outgoing ringing SIP call is cancelled.
     * @param state Phone state reported by the {@link TelephonyManager}.
     */
    private void onCallStateChanged(int state) {
        LogHandler.i(LOG_TAG, "onCallStateChanged(" + getStateStr(state) + ")");
        // Stored for every state, but only RINGING triggers any action. OFFHOOK and IDLE just
        // update mTelephonyState.
        mTelephonyState = state;
        
        switch (state) {
        case TelephonyManager.CALL_STATE_RINGING:
            final String GSM_CALL = "incoming GSM call";
            boolean ringingCallFound = false;
            PSPCall pspOutgoingCall = null;
            // If any SIP call is already ringing, the native ring causes no further action.
            synchronized (mCalls) {
                for (int index = 0; index < mCalls.size(); index++) {
                    if (mCalls.valueAt(index).getCallState() == CALL_STATE.RINGING) {
                        ringingCallFound = true;
                        break;
                    }
                }
            }
            
            if (!ringingCallFound) {
                boolean outgoingCallFound = false;
                synchronized (mCalls) {
                    for (int index = 0; index < mCalls.size(); index++) {
                        switch (mCalls.valueAt(index).getCallState()) {
                            case CALL_STATE.ACTIVE:
                            case CALL_STATE.ANSWERING:
                                // A call marked as pending-answer is answered now, whatever its
                                // hold state.
                                if (mCalls.valueAt(index).isPendingAnswered()) {
                                    LogHandler.i(LOG_TAG,
                                                       "onCallStateChanged(RINGING) answering a pending-answer SIP call (" +
                                                       mCalls.valueAt(index).getUID() + ": callState:" +
                                                       mCalls.valueAt(index).getCallState() + ", holdState: " +
                                                       mCalls.valueAt(index).getHoldState() + ")");
                                    mCalls.valueAt(index).answered();
                                } else {
                                    // Early hold needs three things: a hold state other than 1, a
                                    // recorded activation time, and more than 1000 ms since that
                                    // time. For example, a call active at 10000 with the clock at
                                    // 10800 has run 800 ms, so it is not held and goes to the
                                    // branch below.
                                    if (mCalls.valueAt(index).getHoldState() != 1 &&
                                        mCalls.valueAt(index).getTimeActive() != 0 &&
                                        System.currentTimeMillis() - mCalls.valueAt(index).getTimeActive() > 1000) {
                                        // With early hold disabled, a long-active SIP call is left
                                        // as it is when a native call rings.
                                        if (mEarlyHold) {
                                            LogHandler.w(LOG_TAG, "onCallStateChanged(RINGING) " + GSM_CALL +
                                                                  " while there is a active SIP call (" +
                                                                  mCalls.valueAt(index).getUID() + ") - holding the SIP call (callState:" +
                                                                  mCalls.valueAt(index).getCallState() + ", holdState: " +
                                                                  mCalls.valueAt(index).getHoldState() + ")");
                                            holdCall(mCalls.valueAt(index).getUID());
                                        }
                                    } else if (mCalls.valueAt(index).getHoldState() != 1 &&
                                               mCalls.valueAt(index).isInbound()) {
                                        LogHandler.i(LOG_TAG,
                                                           "onCallStateChanged(RINGING) delayed answering of already active SIP call (" +
                                                           mCalls.valueAt(index).getUID() + ": callState:" +
                                                           mCalls.valueAt(index).getCallState() + ", holdState: " +
                                                           mCalls.valueAt(index).getHoldState() + ")");
                                        mCalls.valueAt(index).answered();
                                    }
                                }
                                break;
                            case CALL_STATE.RINGING:
                                ringingCallFound = true;
                                break;
                            case CALL_STATE.CALLING:
                                // If several SIP calls are in CALLING state, the last one scanned
                                // is the one cancelled.
                                pspOutgoingCall = mCalls.valueAt(index);
                                outgoingCallFound = true;
                            default:
                                // ignore
                                break;
                        }
                    }
                }
                
                // The outgoing SIP call is cancelled only when no SIP call is ringing.
                // pspOutgoingCall is always non-null when outgoingCallFound is true.
                if (!ringingCallFound && outgoingCallFound) {
                    // avoid having a ringing outgoing call and an incoming call at the same time, cancel the outgoing
                    LogHandler.e(LOG_TAG, "onCallStateChanged(RINGING) " + GSM_CALL + 
                                        " while there is a outgoing ringing SIP call - cancelling the SIP call");
                    terminateCall(pspOutgoingCall.getUID(), 0);
                }
            }
            break;
        }
    }

    /**
     * Updates the CTI information of a specific {@link PSPCall}.
     * @param uid Unique ID of the {@link PSPCall} for which the CTI info is being
     *            updated.
     * @param name Display name to to be updated.
     * @param number Number value to be updated.
     */
    private void onUpdateCTICommand(int uid, String name, String number) {
        PSPCall call;
        
        // getCall takes the same monitor again, which Java allows for a thread that already holds
        // it.
        synchronized (mCalls) {
            call = getCall(uid);
        }

        if (call != null) {
            call.setCtiInfo(name, number);
        } else {
            LogHandler.e(LOG_TAG, "onUpdateCTICommand() call doesn't exist!");
        }
    }

    /**
     * Native callback method triggered when the native CallManager reports
     * the latest CTI information regarding a specific {@link PSPCall}.
     * @param uid Unique ID of the {@link PSPCall} for which the CTI info is being
     *            updated.
     * @param name Display name to to be updated.
     * @param number Number value to be updated.
     */
    static synchronized void onUpdateCTIInfo(int uid, String name, String number) {
        LogHandler.e(LOG_TAG, "onUpdateCTIInfo(uid: " + uid + ", name: " + name + ", number: " + number + ")");
        
        // enable ConnectionService feature for supported apps && devices
        if (isUsingConnectionService()) {
            // Negative UIDs are rejected before lookup.
            if (uid >= 0) {
                InstanceHolder.sInstance.onUpdateCTICommand(uid, name, number);
            } else {
                LogHandler.e(LOG_TAG, "onUpdateCTIInfo(" + uid + ") UID is invalid!");
            }
        } else {
            LogHandler.e(LOG_TAG, "onUpdateCTIInfo(" + uid + ") NativeCallManager instance is null! " +
                                "Feature supported? " + SUPPORTS_CONNECTION_SERVICE + " and in use? "+
                                (InstanceHolder.sInstance != null && InstanceHolder.sInstance.mPhoneAccountHandle != null));
        }
    }

    /**
     * Handles the result of a permission request and registers the PhoneStateListener once
     * the READ_PHONE_STATE permission is granted.
     * @param context Target context used as listener source.
     */
    public static synchronized void permissionsRequestResult(Context context, int requestCode,
                                                             String permissions[], int[] grantResults) {
        LogHandler.d(LOG_TAG, "permissionsRequestResult - requestCode = " + requestCode);
        // Ignored when there is no instance. permissions and grantResults are read as parallel
        // arrays of equal length.
        if (inst() != null) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        LogHandler.d(LOG_TAG, "permissionsRequestResult - READ_PHONE_STATE permission was granted");
                        inst().registerPhoneStateListener(context);
                    } else {
                        LogHandler.e(LOG_TAG, "permissionsRequestResult - READ_PHONE_STATE permission was denied!");
                    }
                }
            }
        }
    }
    
    /**
     * Register a PhoneStateListener to know which state the Telecom phone is when a SIP/PSP call is active.
     * @param context Target context used as listener source.
     */
    private void registerPhoneStateListener(Context context) {
        // Picks the listener field by API level, so repeated calls do not register twice.
        boolean ctrNotRegistered = Build.VERSION.SDK_INT >= 31 ? mCallStateListener == null : mPhoneListener == null;
        if (ctrNotRegistered) {
            LogHandler.d(LOG_TAG, "registerPhoneStateListener() - now registering PhoneStateListener");
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (Build.VERSION.SDK_INT >= 31) {
                    mCallStateListener = new CallStateListener();
                    // Callbacks arrive on the main thread through the context's main executor.
                    telephonyManager.registerTelephonyCallback(context.getMainExecutor(), mCallStateListener);
                } else {
                    mPhoneListener = new PhoneListener();
                    telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            } catch (Exception ex) {
                // A registration failure is logged and not rethrown.
                LogHandler.e(LOG_TAG, "registerPhoneStateListener() - Exception occurred: ", ex);
            }
        }
    }

    /**
     * Retrieves a held call from hold in the native layer given the unique ID of the call.
     * @param uid Unique ID of the call to be retrieved.
     */
    static native void retrieveCall(int uid);

    /**
     * Set the PSP call state of the singleton instance.
     * @param state State to be set as the PSP call state.
     */
    static synchronized void setPSPCallState(int state) {
        // No-op when there is no instance or the state is unchanged.
        if (InstanceHolder.sInstance != null && InstanceHolder.sInstance.mPSPState != state) {
            LogHandler.i(LOG_TAG, "setPSPCallState(" + getStateStr(state) + ")");
            InstanceHolder.sInstance.mPSPState = state;
        }
    }

    /**
     * Terminate a call given its unique ID.
     * @param callUniqueID Unique ID of the call to be terminated.
     * @param sipStatusCode SIP status code to be used in termination.
     */
    static native void terminateCall(int callUniqueID, int sipStatusCode);
    
    /**
     * Configures the {@link NativeCallManager} component with the requested settings.
     * @param settings Settings map containing the features and settings requested by the user.
     * @return A mapping of the applied settings and their values.
     */
    public Map<String, Object> configure(Map<String, Object> settings) {
        LogHandler.d(LOG_TAG,"configure() got the following settings: " + Util.mapToString(settings));
            
        Map<String, Object> changedSettings = new HashMap<>();
            Map<String, Object> unsupportedSettings = new HashMap<>(settings);

            // The value must be a Boolean; any other type throws ClassCastException. For example,
            // {earlyHold=false, foo=1} disables early hold, returns {earlyHold=false}, and logs
            // foo as unsupported.
            Object val = settings.get(PROPERTY_KEY_EARLY_HOLD);
            if (val != null) {
                mEarlyHold = ((Boolean) val).booleanValue();
                changedSettings.put(PROPERTY_KEY_EARLY_HOLD, val);
                unsupportedSettings.remove(PROPERTY_KEY_EARLY_HOLD);
            }

            if (!unsupportedSettings.isEmpty()) {
                LogHandler.w(LOG_TAG,"configure() the following settings are unsupported: " +
                                      Util.mapToString(unsupportedSettings));
            }
        
        return changedSettings;
    }
    
    public CallAudioState getCallAudioState() {
        PSPCall audioCall = getAudioCall();
        // Null when no call with a Connection qualifies as the audio call.
        Connection connection = (audioCall != null) ? audioCall.getConnection() : null;

        return (connection != null) ? connection.getCallAudioState() : null;
    }

    /**
     * Check if a call is ringing while another call exists.
     * @return {@code true} if a call with {@link CALL_STATE#RINGING} exists alongside another
     * call or had another call active at its start, {@code false} otherwise.
     */
    public boolean isCallWaiting() {
        boolean callWaiting = false;

        if (NativeCallManager.isUsingConnectionService()) {
            synchronized (mCalls) {
                for (int index = 0; index < mCalls.size(); index++) {
                    // A ringing call counts as waiting when any other call is in mCalls or another
                    // call was active when it started. For example, one RINGING call alone without
                    // such a flag gives false.
                    if (mCalls.valueAt(index).getCallState() == CALL_STATE.RINGING &&
                        (mCalls.size() > 1 || mCalls.valueAt(index).hasOtherCallActiveAtInit())) {
                        callWaiting = true;
                    }
                }
            }
        }

        return callWaiting;
    }

    /**
     * Forwards a silence request to the {@link AudioHandler}.
     */
    public void onSilence() {
        AudioHandler.getInstance(mContext).onSilence();
    }

    /**
     * Sets the audio route for all calls or only for the current audio call.
     * @param audioRoute Audio route to use.
     * @param forAllCalls Whether to apply the route to all calls and remember it for new calls.
     */
    public void setAudioRoute(int audioRoute, boolean forAllCalls) {
        // With forAllCalls, the route is also kept for calls created later. Otherwise only the
        // current audio call changes, and nothing happens if there is none.
        if (forAllCalls) {
            synchronized (mCalls) {
                for (int index = 0; index < mCalls.size(); index++) {
                    mCalls.valueAt(index).setAudioRoute(audioRoute);
                }
            }

            mCurrentAutioRoute = audioRoute;
        } else {
            PSPCall audioCall = getAudioCall();
            if (audioCall != null) {
                audioCall.setAudioRoute(audioRoute);
            }
        }
    }

    void showInboundCall(@NonNull PSPCall pspCall) {
    }

    /**
     * Used below API 31. From API 31, CallStateListener is registered instead.
     */
    private class PhoneListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            NativeCallManager.this.onCallStateChanged(state);
        }
    }

    @RequiresApi(31)
    private class CallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {
            NativeCallManager.this.onCallStateChanged(state);
        }
    }
}
