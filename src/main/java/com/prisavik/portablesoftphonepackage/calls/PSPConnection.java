/*
 * Android telecom Connection for one PSPCall. It attaches itself to the call on construction,
 * publishing the caller label, hold support, VoIP audio mode and the self-managed property. System
 * actions such as answer, reject, disconnect, abort, hold, unhold, audio changes, silence and
 * showing incoming-call UI are forwarded to NativeCallManager by call UID. The call in turn drives
 * this connection's telecom state and refreshes its label through updateDisplayLabel.
 */
package com.prisavik.portablesoftphonepackage.calls;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.prisavik.portablesoftphonepackage.util.LogHandler;

class PSPConnection extends Connection {
    private final String LOG_TAG = "NativeCallManager#PSPConnection";
    private final int mCallUid;
    private final PSPCall mCall;
    private final long mTimeInit;

    PSPConnection(int uid, PSPCall call) {
        mCallUid = uid;
        mCall = call;
        // A negative UID is only logged, and construction continues with it.
        if (uid < 0) {
            LogHandler.e(LOG_TAG, "PSPConnection(" + uid + ") invalid call UID!");
        } else {
            LogHandler.i(LOG_TAG, "PSPConnection(" + uid + ")");
        }

        if (mCall == null) {
            LogHandler.e(LOG_TAG, "PSPConnection(" + uid + ") PSPCall is null!");
            // With no call to mirror, the connection is ended with ERROR right away, and no label
            // or capabilities are set.
            setDisconnected(new DisconnectCause(DisconnectCause.ERROR));
            destroy();
        } else {
            // setConnection replays the call's current state onto this connection before the
            // capabilities below are set.
            mCall.setConnection(this);
            updateDisplayLabel();
            setConnectionCapabilities(Connection.CAPABILITY_SUPPORT_HOLD);
            setAudioModeIsVoip(true);
            setConnectionProperties(getConnectionProperties() | PROPERTY_SELF_MANAGED);
        }

        // Taken after setup, and onReject measures its reaction delay from it.
        mTimeInit = System.currentTimeMillis();
    }

    @Override
    public void onAbort() {
        LogHandler.i(LOG_TAG, "onAbort(" + hashCode() + ")");
        // Uses the same code 0 as onDisconnect and an ordinary reject.
        NativeCallManager.terminateCall(mCallUid, 0);
    }

    @Override
    public void onAnswer() {
        LogHandler.i(LOG_TAG, "onAnswer(" + hashCode() + ")");
        NativeCallManager.answerCall(mCallUid);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        LogHandler.i(LOG_TAG, "onCallAudioStateChanged(" + hashCode() + ", " + state + ")");
        NativeCallManager.onCallAudioStateChanged(state);
    }

    @Override
    public void onCallEvent(String event, Bundle extras) {
        LogHandler.i(LOG_TAG, "onCallEvent(" + hashCode() + ") - event " + event);
        super.onCallEvent(event, extras);
    }

    @Override
    public void onDisconnect() {
        LogHandler.i(LOG_TAG, "onDisconnect(" + hashCode() + ")");
        NativeCallManager.terminateCall(mCallUid, 0);
    }

    @Override
    public void onHold() {
        LogHandler.i(LOG_TAG, "onHold(" + hashCode() + ")");
        NativeCallManager.holdCall(mCallUid);
    }

    @Override
    public void onReject() {
        // Picks the termination code by how soon the reject follows construction. For example, at
        // 150 ms with the phone ringing at init the code is -1; at 150 ms otherwise it is 486; at
        // 2000 ms it is 0.
        long timeSinceInit = System.currentTimeMillis() - mTimeInit;
        if (mCall.hasOtherCallActiveAtInit() && timeSinceInit < 200 && mCall.getTelephonyStateAtInit() == TelephonyManager.CALL_STATE_RINGING) {
            // Leave the SIP call to expire on its own
            LogHandler.i(LOG_TAG, "onReject(" + hashCode() + ") another call is active and not allowing SIP calls - assuming it's an EHDU call - letting SIP call naturally expire");
            NativeCallManager.terminateCall(mCallUid, -1);
        } else if (timeSinceInit < 200) {
            // Rejected within 200 ms of init: reply 486 Busy Here.
            LogHandler.w(LOG_TAG, "onReject(" + hashCode() + ") rejected fast (" + timeSinceInit + " ms after init) - assuming the call was automatically rejected");
            NativeCallManager.terminateCall(mCallUid, 486);
        } else {
            LogHandler.i(LOG_TAG, "onReject(" + hashCode() + ")");
            NativeCallManager.terminateCall(mCallUid, 0);
        }
    }

    @Override
    public void onShowIncomingCallUi() {
        LogHandler.i(LOG_TAG, "onShowIncomingCallUi() client should show the incoming call view");
        // Reaches the NativeCallManager instance through inst() and passes the call, not just its
        // UID.
        NativeCallManager.inst().showInboundCall(mCall);
    }

    @Override
    public void onSilence() {
        LogHandler.i(LOG_TAG, "onSilence(" + hashCode() + ")");
        NativeCallManager.inst().onSilence();
        super.onSilence();
    }

    @Override
    public void onStateChanged(int state) {
        LogHandler.i(LOG_TAG, "onStateChanged(" + hashCode() + ") - new state: " + Connection.stateToString(state));

        if (state == Connection.STATE_ACTIVE || state == Connection.STATE_HOLDING) {
            // Construction grants only CAPABILITY_SUPPORT_HOLD; the hold capability itself is
            // added once the call is active or held.
            setConnectionCapabilities(getConnectionCapabilities() | Connection.CAPABILITY_HOLD);
        }

        super.onStateChanged(state);
    }

    @Override
    public void onUnhold() {
        LogHandler.i(LOG_TAG, "onUnhold(" + hashCode() + ")");
        NativeCallManager.retrieveCall(mCallUid);
    }

    void updateDisplayLabel() {
        if (mCall != null) {
            String name = mCall.getDisplayLabel();

            // An empty label or the "****" placeholder from PSPCall is shown with unknown
            // presentation instead of as a real name.
            if (TextUtils.isEmpty(name) || name.equals("****")) {
                setCallerDisplayName("****", TelecomManager.PRESENTATION_UNKNOWN);
            } else {
                setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
            }

            // The address follows getRemoteUri's Paid, SIP, CTI priority, so it can differ from
            // the displayed label.
            Uri remoteUri = mCall.getRemoteUri();
            if (remoteUri != null) {
                setAddress(remoteUri, TelecomManager.PRESENTATION_ALLOWED);
            }
        }
    }
}
