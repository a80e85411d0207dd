/*
 * Tracks one softphone call as reported by the SIP side and mirrors it onto an attached Android
 * PSPConnection. update and setCtiInfo merge caller identity, call state and hold state, while
 * held, retrieved, answered, failed, terminated and ringing drive the connection's telecom state.
 * setConnection replays the stored state onto a connection that arrives late, and mPendingAnswered
 * keeps an answer received before attachment. Access to mConnection is guarded by this object's
 * monitor, and state 5 marks a finished call that the connection no longer follows.
 */
package com.prisavik.portablesoftphonepackage.calls;

import android.net.Uri;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.prisavik.portablesoftphonepackage.util.LogHandler;

class PSPCall {
    private final String LOG_TAG = "NativeCallManager#PSPCall";
    private final int mUid;

    private PSPConnection mConnection = null;
    private String mSipID = "";

    private boolean mIsInbound = false;
    private boolean mPendingAnswered = false;
    private long mTimeActive = 0;
    private int mTelephonyStateAtInit = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Stays -1 until update gets a state other than -1. States 1, 3, 4 and 5 get special handling
     * in setConnection, setAudioRoute and terminated.
     */
    private int mCallState = -1;

    // Hold
    private int mHoldState = 0;
    /**
     * Guards held and retrieved so a repeated hold or retrieve report does not resend the same
     * telecom state.
     */
    private boolean mIsLocallyHeld = false;

    /**
     * Kept even without a connection, so setConnection can apply it when one attaches.
     */
    private int mCurrentAudioRoute = CallAudioState.ROUTE_EARPIECE;

    // Caller display name
    private String mPaidName = "";
    private String mPaidNumber = "";
    private String mSipName = "";
    private String mSipNumber = "";

    private String mCtiName = "";
    private String mCtiNumber = "";

    PSPCall(int uid, int audioRoute) {
        mUid = uid;
        mCurrentAudioRoute = audioRoute;
    }

    /**
     * CTI name wins, then the Paid name, and the SIP name is returned even when empty.
     */
    private String getDisplayName() {
        return !TextUtils.isEmpty(mCtiName)
                ? mCtiName
                : (
                !TextUtils.isEmpty(mPaidName)
                        ? mPaidName
                        : mSipName
        );
    }

    /**
     * Same priority as getDisplayName: CTI, then Paid, then SIP number.
     */
    private String getDisplayNumber() {
        return !TextUtils.isEmpty(mCtiNumber)
                ? mCtiNumber
                : (
                !TextUtils.isEmpty(mPaidNumber)
                        ? mPaidNumber
                        : mSipNumber
        );
    }

    private void held() {
        if (mIsLocallyHeld) return;
        mIsLocallyHeld = true;
        // Clearing the pending answer stops a later setConnection from activating a call that is
        // now held.
        mPendingAnswered = false;
        LogHandler.i(LOG_TAG, "held()");
        // mConnection can be replaced or cleared by setConnection or terminated on another thread,
        // so it is read under the lock.
        synchronized (this) {
            if (mConnection != null) mConnection.setOnHold();
        }
    }

    /**
     * Clears the local hold and reactivates the connection.
     */
    private void retrieved() {
        if (!mIsLocallyHeld) return;
        mIsLocallyHeld = false;
        LogHandler.i(LOG_TAG, "retrieved()");
        synchronized (this) {
            if (mConnection != null) mConnection.setActive();
        }
    }

    /**
     * Marks the CALL object as being answered so the application can notify the system : the call has been successfully answered.
     */
    void answered() {
        LogHandler.i(LOG_TAG, "answered()");
        synchronized (this) {
            // With no connection yet, the flag is kept, and setConnection activates an inbound
            // call in state 4 once a connection attaches.
            if (mConnection != null) {
                mPendingAnswered = false;
                mConnection.setActive();
            } else {
                mPendingAnswered = true;
            }
        }
    }

    void failed(String tag) {
        mPendingAnswered = false;
        synchronized (this) {
            if (mConnection != null) {
                LogHandler.i(LOG_TAG, "failed(" + tag + ")");
                mConnection.setDisconnected(new DisconnectCause(DisconnectCause.ERROR));
                // Destroyed and then cleared, so later calls find no connection and only log.
                mConnection.destroy();
                mConnection = null;
            } else {
                LogHandler.e(LOG_TAG, "failed(" + tag + ") Error: Missing connection!");
            }
        }
        // Set even when no connection existed, so a late setConnection replays nothing and
        // setAudioRoute stops forwarding routes.
        mCallState = 5;
    }

    int getCallState() {
        return mCallState;
    }

    PSPConnection getConnection() {
        return mConnection;
    }

    String getDisplayLabel() {
        String name = getDisplayName();
        // Falls back to the number when every name is empty; for example, empty names and Paid
        // number "100" give "100".
        return !TextUtils.isEmpty(name) ? name : getDisplayNumber();
    }

    int getHoldState() {
        return mHoldState;
    }

    /**
     * Uses a different priority from the display number: Paid, then SIP, and CTI only when both
     * are empty. For example, CTI "200" with SIP "sip:bob@host" yields the parsed SIP URI.
     */
    Uri getRemoteUri() {
        String displayNumber = mCtiNumber;
        if (!TextUtils.isEmpty(mPaidNumber)) {
            displayNumber = mPaidNumber;
        } else if (!TextUtils.isEmpty(mSipNumber)) {
            displayNumber = mSipNumber;
        }

        if (displayNumber.startsWith("sip:") || displayNumber.startsWith("tel:")) {
            return Uri.parse(displayNumber);
        }

        // Any other text becomes a tel URI, for example "1234" becomes tel:1234. With no number at
        // all, the placeholder "****" is used.
        return Uri.fromParts("tel", TextUtils.isEmpty(displayNumber) ? "****" : displayNumber, null);
    }

    /**
     * Picks the number the same way as getRemoteUri but returns only the part after the scheme, so
     * "sip:bob@host" gives "bob@host".
     */
    String getRemoteUriNumber() {
        String displayNumber = mCtiNumber;
        if (!TextUtils.isEmpty(mPaidNumber)) {
            displayNumber = mPaidNumber;
        } else if (!TextUtils.isEmpty(mSipNumber)) {
            displayNumber = mSipNumber;
        }

        if (displayNumber.startsWith("sip:") || displayNumber.startsWith("tel:")) {
            return Uri.parse(displayNumber).getSchemeSpecificPart();
        }

        return TextUtils.isEmpty(displayNumber) ? "****" : displayNumber;
    }

    String getSipID() {
        return mSipID;
    }

    int getTelephonyStateAtInit() {
        return mTelephonyStateAtInit;
    }

    long getTimeActive() {
        return mTimeActive;
    }

    int getUID() {
        return mUid;
    }

    boolean hasConnection() {
        return mConnection != null;
    }

    boolean hasOtherCallActiveAtInit() {
        // True when the phone was ringing or off-hook as this call began ringing.
        return mTelephonyStateAtInit != TelephonyManager.CALL_STATE_IDLE;
    }

    boolean isInbound() {
        return mIsInbound;
    }

    boolean isPendingAnswered() {
        return mPendingAnswered;
    }

    /**
     * Records direction and the telephony state for later checks in PSPConnection.onReject.
     * Without a connection, setConnection applies ringing or dialing itself for states 1 and 3.
     */
    void ringing(boolean isInbound, int telephonyStateAtInit) {
        mIsInbound = isInbound;
        mTelephonyStateAtInit = telephonyStateAtInit;
        LogHandler.i(LOG_TAG, "ringing(isInbound? " + isInbound + ", hasOtherCall? " + telephonyStateAtInit + ")");

        synchronized (this) {
            if (mConnection != null) {
                if (mIsInbound) {
                    mConnection.setRinging();
                } else {
                    mConnection.setDialing();
                }
            }
        }
    }

    /**
     * The route is always stored but forwarded only to an attached connection of an unfinished
     * call.
     */
    synchronized void setAudioRoute(int route) {
        mCurrentAudioRoute = route;
        if (mConnection != null) {
            if (mCallState != 5) {
                mConnection.setAudioRoute(route);
            }
        }
    }

    /**
     * Replays the current call state onto a newly attached connection, which may arrive after the
     * SIP side has moved on. A null connection only detaches.
     */
    synchronized void setConnection(PSPConnection connection) {
        mConnection = connection;
        if (mConnection == null) return;

        switch (mCallState) {
            case 5:
                // A finished call has nothing to replay, and the audio route below is also
                // skipped.
                break;
            case 4:
                // An inbound call passes through ringing before an answer received earlier can
                // activate it.
                if (mIsInbound) {
                    LogHandler.i(LOG_TAG, "setConnection() setRinging");
                    mConnection.setRinging();
                    // An answer that came before the connection existed activates it now.
                    if (mPendingAnswered) {
                        mPendingAnswered = false;
                        mConnection.setActive();
                    }
                } else {
                    if (mIsLocallyHeld) {
                        LogHandler.i(LOG_TAG, "setConnection() setOnHold");
                        mPendingAnswered = false;
                        // The connection is made active before it is put on hold, so telecom sees
                        // a connected call that is then held.
                        mConnection.setActive();
                        mConnection.setOnHold();
                    } else {
                        LogHandler.i(LOG_TAG, "setConnection() setActive");
                        mPendingAnswered = false;
                        mConnection.setActive();
                    }
                }
                break;
            default:
                // Setup states 1 and 3 map to ringing or dialing by direction. Any other state,
                // including -1, leaves the connection as constructed.
                if (mCallState == 1 || mCallState == 3) {
                    if (mIsInbound) {
                        mConnection.setRinging();
                    } else {
                        mConnection.setDialing();
                    }
                }
                break;
        }
        // A newly attached connection of an unfinished call gets the stored route, so a route
        // chosen before attachment is kept.
        if (mCallState != 5) {
            mConnection.setAudioRoute(mCurrentAudioRoute);
        }
    }

    // usernames = CtiName, PaidName, SipName
    // callnumbers = CtiNumber, PaidNumber, SipNumber
    boolean setCtiInfo(String name, String callnumber) {
        boolean isUpdated = false;

        // A null argument leaves the field unchanged, and an equal value does not count as an
        // update.
        if (!mCtiName.equals(name) && name != null) {
            mCtiName = name;
            isUpdated = true;
        }

        if (!mCtiNumber.equals(callnumber) && callnumber != null) {
            mCtiNumber = callnumber;
            isUpdated = true;
        }

        if (isUpdated) {
            synchronized (this) {
                if (mConnection != null) {
                    mConnection.updateDisplayLabel();
                }
            }
        }

        // True only when the name or number actually changed, which is also when the label was
        // refreshed.
        return isUpdated;
    }

    /**
     * Marks the call as terminated, disconnects the Android connection and releases it.
     */
    void terminated() {
        // Cleared outside the lock, because an ended call must not be activated later.
        mPendingAnswered = false;
        synchronized (this) {
            if (mConnection != null) {
                LogHandler.i(LOG_TAG, "terminated(" + mCallState + ")");
                // States above 3 count as connected and end with LOCAL. Earlier states end with
                // REJECTED if inbound or CANCELED if outbound; for example, an inbound call in
                // state 1 is REJECTED.
                if (mCallState > 3) {
                    mConnection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                } else {
                    mConnection.setDisconnected(new DisconnectCause(mIsInbound
                            ? DisconnectCause.REJECTED
                            : DisconnectCause.CANCELED));
                }
                mConnection.destroy();
                mConnection = null;
            } else {
                LogHandler.w(LOG_TAG, "terminated(" + mCallState + ") Error: Missing connection!");
            }
        }
        mCallState = 5;
    }

    /**
     * A callState or holdState of -1 means no change. Only caller-identity changes count toward
     * the return value and the label refresh, not sipID, call state or hold state.
     */
    boolean update(int callState, int holdState, String sipID, String paidName, String paidNumber,
                   String sipName, String sipNumber) {
        boolean isUpdated = false;

        // Caller identification
        if (!mPaidName.equals(paidName)) {
            mPaidName = paidName;
            isUpdated = true;
        }

        if (!mPaidNumber.equals(paidNumber)) {
            mPaidNumber = paidNumber;
            isUpdated = true;
        }

        if (!mSipName.equals(sipName)) {
            mSipName = sipName;
            isUpdated = true;
        }

        if (!mSipNumber.equals(sipNumber)) {
            mSipNumber = sipNumber;
            isUpdated = true;
        }

        if (!mSipID.equals(sipID)) {
            mSipID = sipID;
        }

        // Call state
        if (callState != -1 && callState != mCallState) {
            mCallState = callState;
            // The active timestamp is reset each time the state enters 4 from another state.
            if (callState == 4) {
                mTimeActive = System.currentTimeMillis();
            }
        }

        // Call held state
        if (holdState != -1 && holdState != mHoldState) {
            mHoldState = holdState;
            // Hold state 1 means held and 0 means retrieved. Any other value is stored without
            // touching the connection.
            if (holdState == 1) {
                held();
            } else if (holdState == 0) {
                retrieved();
            }
        }

        if (isUpdated) {
            synchronized (this) {
                if (mConnection != null) {
                    mConnection.updateDisplayLabel();
                }
            }
        }

        return isUpdated;
    }
}
