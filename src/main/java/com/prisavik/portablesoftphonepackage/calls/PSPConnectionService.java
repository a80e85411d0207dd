/*
 * Connects the platform telecom framework to the call records that NativeCallManager holds. Each
 * callback reads the call UID from the request extras. When that extra is missing or negative, it
 * falls back to NativeCallManager.getRingingCallUID, passing true for incoming requests and false
 * for outgoing ones. The create callbacks wrap the matching call in a PSPConnection, or return a
 * failed connection when no call matches. The failure callbacks end the matching call through
 * NativeCallManager.terminateCall, and the focus callbacks only log.
 */
package com.prisavik.portablesoftphonepackage.calls;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;

import com.prisavik.portablesoftphonepackage.util.LogHandler;

/**
 * Telecom connection service creating the connections for incoming and outgoing calls.
 */
public class PSPConnectionService extends ConnectionService {

    /**
     * The tag to be used for log output from native call manager and related code.
     */
    private final String LOG_TAG = "NativeCallManager#PSPConnectionService";

    @Override
    public void onConnectionServiceFocusGained() {
        LogHandler.d(LOG_TAG, "onConnectionServiceFocusGained()");
    }

    @Override
    public void onConnectionServiceFocusLost() {
        LogHandler.d(LOG_TAG, "onConnectionServiceFocusLost()");
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        // The extra defaults to -1, so a missing key and any negative value both lead to the
        // ringing-call lookup below.
        int uniqueCallIdentifier = request.getExtras().getInt("MTLCallUniqueIdentifier", -1);
        if (uniqueCallIdentifier < 0) {
            uniqueCallIdentifier = NativeCallManager.getRingingCallUID(true);
        }
        PSPCall incomingCall = NativeCallManager.getCallByUID(uniqueCallIdentifier);
        if (incomingCall == null) {
            LogHandler.w(LOG_TAG, "onCreateIncomingConnection(" + uniqueCallIdentifier + ") failed since no call has been found!");
            // When no call matches the UID, the result is a failed connection with cause CANCELED,
            // and the call-state update below is skipped.
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.CANCELED));
        }
        LogHandler.i(LOG_TAG, "onCreateIncomingConnection(" + uniqueCallIdentifier + ")");
        // The call state is set only when a real connection is returned, so a failed lookup leaves
        // it unchanged.
        NativeCallManager.setPSPCallState(1);
        return new PSPConnection(uniqueCallIdentifier, incomingCall);
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        // Resolves the UID the same way as the create path, so both callbacks refer to the same
        // call.
        int uniqueCallIdentifier = request.getExtras().getInt("MTLCallUniqueIdentifier", -1);
        if (uniqueCallIdentifier < 0) {
            uniqueCallIdentifier = NativeCallManager.getRingingCallUID(true);
        }
        LogHandler.w(LOG_TAG, "onCreateIncomingConnectionFailed(" + uniqueCallIdentifier + ")");
        // A UID that is still negative after the fallback means there is no call to end, so
        // nothing is terminated.
        if (uniqueCallIdentifier >= 0) {
            NativeCallManager.terminateCall(uniqueCallIdentifier, 486);
        }
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        int uniqueCallIdentifier = request.getExtras().getInt("MTLCallUniqueIdentifier", -1);
        if (uniqueCallIdentifier < 0) {
            uniqueCallIdentifier = NativeCallManager.getRingingCallUID(false);
        }
        PSPCall outgoingCall = NativeCallManager.getCallByUID(uniqueCallIdentifier);
        if (outgoingCall == null) {
            LogHandler.w(LOG_TAG, "onCreateOutgoingConnection(" + uniqueCallIdentifier + ") failed since no call has been found!");
            // When no call matches, the outgoing path fails with cause BUSY, not CANCELED as the
            // incoming path does.
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.BUSY));
        }
        LogHandler.i(LOG_TAG, "onCreateOutgoingConnection(" + uniqueCallIdentifier + ")");
        return new PSPConnection(uniqueCallIdentifier, NativeCallManager.getCallByUID(uniqueCallIdentifier));
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        int uniqueCallIdentifier = request.getExtras().getInt("MTLCallUniqueIdentifier", -1);
        if (uniqueCallIdentifier < 0) {
            uniqueCallIdentifier = NativeCallManager.getRingingCallUID(false);
        }
        LogHandler.e(LOG_TAG, "onCreateOutgoingConnectionFailed(" + uniqueCallIdentifier + ")");
        // The emergency branch needs all four checks to pass: a positive permission value, a
        // number of 2 to 16 ASCII digits, an emergency match, and a non-negative UID. For example,
        // "+4930" fails the digit pattern because of the plus sign, so it ends with -486 below.
        int outGoingCallPermission = NativeCallManager.isOutgoingCallPermitted();
        final String calledNumber = request.getAddress().getSchemeSpecificPart();
        if (outGoingCallPermission > 0
                && calledNumber.matches("[0-9]{2,16}")
                && NativeCallManager.isEmergencyNumber(calledNumber)
                && uniqueCallIdentifier >= 0) {
            LogHandler.e(LOG_TAG, "onCreateOutgoingConnectionFailed(" + uniqueCallIdentifier + ") call to " + calledNumber + " is likely a emergency call!");
            // A number that passes every check ends the call with code 911 instead of the negated
            // busy code.
            NativeCallManager.terminateCall(uniqueCallIdentifier, 911);
        } else if (uniqueCallIdentifier >= 0) {
            LogHandler.e(LOG_TAG, "onCreateOutgoingConnectionFailed(" + uniqueCallIdentifier + ") call to " + calledNumber + " failed for an unknown reason!");
            // Negated SIP 486 (Busy Here)
            NativeCallManager.terminateCall(uniqueCallIdentifier, -486);
        }
    }
}
