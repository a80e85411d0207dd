package com.belrazo.binder.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.belrazo.util.Log;

import java.util.Date;

/**
 * Turns phone-state broadcasts into call start, end and missed events. State is static because
 * each broadcast may arrive at a new receiver instance.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {
    private static final String TAG = PhonecallReceiver.class.getSimpleName();

    // The receiver will be recreated whenever android feels like it.  We need a static variable to
    // remember data between instantiations

    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean incoming;
    private static String phoneNumber;

    // Derived classes should override these to respond to specific events of interest
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {}

    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {}

    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {}

    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {}

    protected void onMissedCall(Context ctx, String number, Date start) {}

    @Override
    public void onReceive(Context context, Intent intent) {
        //  We listen to two intents.  The new outgoing call only gives the number.
        // The phone state changed tells us when we start to receive a call, end the call, etc.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            // Only the number is recorded here. The outgoing start is reported when OFFHOOK
            // arrives without RINGING before it.
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        } else {
            String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // Broadcasts without a state are ignored.
            if (stateStr != null) {
                int state = 0;
                if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE))
                    state = TelephonyManager.CALL_STATE_IDLE;
                else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING))
                    state = TelephonyManager.CALL_STATE_RINGING;

                handleCallStateChange(context, state, number);
            }

        }

    }

    private void handleCallStateChange(Context context, int state, String number) {
        // A repeated broadcast of the same state is dropped, so each transition fires at most
        // once.
        if (lastState == state)
            return;

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                incoming = true;
                // The start time is taken at ringing, so an answered incoming call reports when it
                // began ringing.
                callStartTime = new Date();
                phoneNumber = number;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //  Transition of ringing->offhook is the pickup of an incoming call, anything else
                // starts an outgoing call
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    incoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, phoneNumber, callStartTime);
                } else {
                    onIncomingCallStarted(context, phoneNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //  Went to idle-  this is the end of a call.   What type depends on previous
                // state(s)
                Log.i(TAG, "onCallStateChanged: lastState={}, isIncoming={}", lastState, incoming);
                // RINGING then IDLE is a missed call. RINGING, OFFHOOK, IDLE ends an incoming
                // call. IDLE, OFFHOOK, IDLE ends an outgoing call.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //  Ring but no pickup-  a miss
                    onMissedCall(context, phoneNumber, callStartTime);
                } else if (incoming) {
                    onIncomingCallEnded(context, phoneNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, phoneNumber, callStartTime, new Date());
                }

                break;
            default:
                break;
        }
        // Updated last, so every check above compares against the previous state.
        lastState = state;
    }

}
