/*
 * Binds to the external Jabra headset service through an explicit intent and talks to it only by
 * exchanging Messenger messages, turning its replies into headset-button callbacks for the
 * listener. The constructor starts the bind, and onServiceConnected stores the outgoing Messenger
 * before sending the first request. From then on, replies arrive in mHandler on the main looper
 * and update two pieces of state: whether a headset is connected, and how far button registration
 * has got. registerButtonListener either sends the registration requests right away or marks them
 * pending, and a later 501 reply retries them. release sends the final requests and then unbinds.
 */
package com.prisavik.portablesoftphonepackage.media.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.gnnetcom.jabraservice.Headset;
import com.prisavik.portablesoftphonepackage.util.LogHandler;

/***
 * @brief integrates the Jabra Bluetooth SDK
 */
public class JabraConnector {

    private static final String LOG_TAG = "AudioHandler-Jabra";

    // Jabra stuff
    private static final int HEADSET_LISTENER_INACTIVE = 0;
    /**
     * Registration states are ordered, so registerButtonListener can test "below ACTIVE". INACTIVE
     * means nothing is requested, PENDING means it was requested while no headset was connected
     * and is still waiting, and ACTIVE means the requests were sent.
     */
    private static final int HEADSET_LISTENER_PENDING = 1;
    private static final int HEADSET_LISTENER_ACTIVE = 2;

    /**
     * Set only from 601 replies and cleared on unbind; a change from false to true triggers
     * sending the headset address.
     */
    private boolean mIsJabraConnected = false;
    //Is the button registered at Jabra service?
    private int mButtonRegistration = HEADSET_LISTENER_INACTIVE;

    /**
     * Outgoing channel to the bound service. It is null before onServiceConnected and again after
     * a disconnect or unbind, and while it is null every send is logged and dropped.
     */
    private Messenger mMessenger;
    /**
     * Wraps mHandler and is attached as replyTo on every outgoing message, so the service's
     * replies come back into handleMessage.
     */
    private Messenger mMessageHandler;

    /**
     * Kept so that unbindJabraService can pass the same object to unbindService; it is set to null
     * afterwards.
     */
    private ServiceConnection mConnection;

    private final Context mContext;
    private final JabraBluetoothListener mListener;

    /***
     * As the bluetooth SDK does async communication this is the handler
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // The Handler is bound to the main looper, so replies are processed on the main thread in
        // the order they arrive.
        @Override
        public void handleMessage(Message msg) {
            //even numbers are requests, forwarded to the service
            if (msg.what % 2 == 0) {
                sendMessageToJabra(msg);
            } else { //odd numbers are replies from the service
                // A reply whose arg2 is -1 is logged as a warning, except for 303, whose -1
                // replies are not logged.
                if (msg.arg2 == -1 && msg.what != 303) {
                    LogHandler.w(LOG_TAG, "handleMessage(" + msg.what + ") arg1: "
                            + msg.arg1 + ", arg2: " + msg.arg2 + ", obj: " + msg.obj + ", data: " + msg.getData());
                }
                switch (msg.what) {
                    case 501:
                        // Reply 501 finishes a registration that registerButtonListener put off
                        // while disconnected; if nothing is pending, the reply is ignored.
                        if (mButtonRegistration == HEADSET_LISTENER_PENDING) {
                            registerButtonListener();
                        }
                        break;
                    case 601:
                        // A 601 reply without the serialized Headset extra leaves the connection
                        // state unchanged.
                        if (msg.getData().containsKey("com.gnnetcom.jabraservice.headset")) {
                            Headset headset = (Headset) msg.getData().getSerializable("com.gnnetcom.jabraservice.headset");
                            // store connection state
                            boolean previousJabraState = mIsJabraConnected;
                            mIsJabraConnected = (headset.connected == Headset.ConnectStatus.CONNECTED);
                            // Only the change from disconnected to connected sends request 500
                            // with the Bluetooth address. For example, false then CONNECTED sends
                            // it once, and a second CONNECTED report sends nothing. A disconnect
                            // while ACTIVE moves the state back to PENDING, so the registration is
                            // sent again after the next 501.
                            if (mIsJabraConnected && !previousJabraState) {
                                sendMessageToJabra(500, "com.gnnetcom.jabraservice.headsetaddress", headset.bluetoothAddress);
                            } else if (!mIsJabraConnected && mButtonRegistration == HEADSET_LISTENER_ACTIVE) {
                                // Once Jabra is disconnected, device will be unregistered at the Jabra service
                                mButtonRegistration = HEADSET_LISTENER_PENDING;
                            }
                        }
                        break;
                    case 305:
                        // arg2 of 0 is treated as success; any other value is logged as a failed
                        // registration.
                        if (msg.arg2 == 0) {
                            LogHandler.d(LOG_TAG, "handleMessage() registered for button events");
                        } else {
                            LogHandler.e(LOG_TAG, "handleMessage() failed to register for button events");
                        }
                        break;
                    case 603:
                        // Button events are dropped when there is no listener. arg1 0 maps to a
                        // click, arg1 1 and 2 both map to a long click, and other values are
                        // ignored.
                        if (mListener != null) {
                            switch (msg.arg1) {
                                case 0:
                                    mListener.onHeadsetButtonClick();
                                    break;
                                case 1:
                                    mListener.onHeadsetButtonLongClick();
                                    break;
                                case 2:
                                    mListener.onHeadsetButtonLongClick();
                                    break;
                                default:
                                    // Do nothing
                            }
                        }
                        break;
                    default:
                        // nothing to do with the other messages
                        break;
                }
            }
        }
    };

    /**
     * Sends a message to the bound Jabra service, replies go to the message handler
     */
    private boolean sendMessageToJabra(Message msg) {
        // Both messengers are needed: one to send and one to receive the reply.
        if (mMessenger != null && mMessageHandler != null) {
            try {
                msg.replyTo = mMessageHandler;
                mMessenger.send(msg);
                return true;
            } catch (RemoteException e) {
                LogHandler.e(LOG_TAG, "A exception occured while trying to send a message to JabraService", e);
            }
        } else {
            LogHandler.w(LOG_TAG, "sendMessage(): cannot send message, JabraService not bound yet!");
        }
        // Returns false when not bound or when the remote send fails; the callers in this class
        // ignore the result.
        return false;
    }

    /**
     * Every overload below ends up in the four-argument version, which builds a pooled Message and
     * hands it to sendMessageToJabra(Message).
     */
    private boolean sendMessageToJabra(int what) {
        return sendMessageToJabra(what, 0, null);
    }

    private boolean sendMessageToJabra(int what, int arg1, Bundle bundle) {
        return sendMessageToJabra(what, arg1, 0, bundle);
    }

    /**
     * Wraps a single string in a Bundle under the given key; it is used to send the headset
     * address with request 500.
     */
    private boolean sendMessageToJabra(int what, String arg, String data) {
        Bundle b = new Bundle();
        b.putString(arg, data);
        return sendMessageToJabra(what, 0, b);
    }

    private boolean sendMessageToJabra(int what, int arg1, int arg2, Bundle bundle) {
        // arg1 and arg2 are copied into the Message as they are; a null bundle gives a message
        // with no extras.
        final Message msg = Message.obtain(null, what, arg1, arg2);
        msg.setData(bundle);
        return sendMessageToJabra(msg);
    }

    /**
     * Click callbacks come from handleMessage on the main thread; onJabraServiceMissing comes from
     * bindJabraService while the constructor is running.
     */
    protected interface JabraBluetoothListener {
        void onHeadsetButtonClick();

        void onHeadsetButtonLongClick();

        void onJabraServiceMissing();
    }

    /**
     * Binding finishes asynchronously, so no request can reach the service until
     * onServiceConnected has run.
     */
    protected JabraConnector(Context context, JabraBluetoothListener listener) {
        LogHandler.d(LOG_TAG, "JabraConnector()");
        mContext = context;
        mListener = listener;
        bindJabraService(new Messenger(mHandler));
    }

    /**
     * Returns whether bindService accepted the request; the constructor does not use the result.
     */
    private boolean bindJabraService(Messenger messenger) {
        LogHandler.d(LOG_TAG, "bindJabraService()");
        boolean success = false;
        try {
            mMessageHandler = messenger;
            mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    LogHandler.d(LOG_TAG, "onServiceConnected()");
                    try {
                        // The version is only logged, and a failed lookup does not stop the
                        // connection setup.
                        LogHandler.i(LOG_TAG, "onServiceConnected() JabraService version: " + mContext.getPackageManager().getPackageInfo("com.gnnetcom.jabraservice", 0).versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                        LogHandler.e(LOG_TAG, "onServiceConnected() getversion failed: ", e);
                    }
                    // The Messenger must be stored before request 300 is sent, or
                    // sendMessageToJabra would drop that request as not bound.
                    mMessenger = new Messenger(service);
                    sendMessageToJabra(300);
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    LogHandler.e(LOG_TAG, "onServiceDisconnected() - service crashed");
                    // Only the outgoing Messenger is cleared; mConnection stays bound, so a later
                    // onServiceConnected can set it again.
                    mMessenger = null;
                }
            };

            // Bind to the service
            // A service intent must be explicit, so it names the service app's package.
            success = mContext.bindService(new Intent("com.gnnetcom.jabraservice.JabraService").setPackage("com.gnnetcom.jabraservice"), mConnection, Context.BIND_AUTO_CREATE);
            // The listener hears about a missing service only when bindService returns false; a
            // thrown exception is logged and nothing else happens.
            if (!success && mListener != null) {
                mListener.onJabraServiceMissing();
            }
        } catch (Exception e) {
            LogHandler.e(LOG_TAG, "bindJabraService()", e);
        }
        return success;
    }

    private void unbindJabraService() {
        LogHandler.d(LOG_TAG, "unbindJabraService()");
        // Sends no requests while mMessenger is null, and that includes the time after
        // onServiceDisconnected.
        if (mMessenger != null) {
            // Requests 306 and 302 have to go out before mMessenger is set to null, because
            // sending needs it.
            if (mButtonRegistration == HEADSET_LISTENER_ACTIVE) {
                sendMessageToJabra(306);
            }
            sendMessageToJabra(302);

            // After this reset, a call to registerButtonListener only marks the registration
            // PENDING.
            mIsJabraConnected = false;
            mButtonRegistration = HEADSET_LISTENER_INACTIVE;
            mMessenger = null;
        }

        if (mConnection != null) {
            try {
                // Failures are only logged. The reference is cleared afterwards either way, so a
                // second release does not unbind again.
                mContext.unbindService(mConnection);
            } catch (Exception e) {
                LogHandler.e(LOG_TAG, "Exception while trying to unbind the service", e);
            }
            mConnection = null;
        }
    }

    protected void registerButtonListener() {
        // The check "< ACTIVE" matches both INACTIVE and PENDING, so a deferred registration is
        // sent once the headset is connected.
        if (mIsJabraConnected && mButtonRegistration < HEADSET_LISTENER_ACTIVE) {
            LogHandler.d(LOG_TAG, "registerButtonListener()");
            // Configure the report
            Message configReportMsg = Message.obtain(null, 350, HEADSET_LISTENER_ACTIVE, 0);
            // Register the button events 0, 1 and 2
            Message registerOffHook = Message.obtain(null, 304, 0, 0);
            Message registerButtonDown = Message.obtain(null, 304, 1, 0);
            Message registerHookSwitch = Message.obtain(null, 304, 2, 0);
            // The configuration request goes first, followed by registrations for button events 0,
            // 1 and 2.
            sendMessageToJabra(configReportMsg);
            sendMessageToJabra(registerOffHook);
            sendMessageToJabra(registerButtonDown);
            sendMessageToJabra(registerHookSwitch);

            // The state becomes ACTIVE whatever the send results are; the outcome is only seen
            // later in the logged 305 reply.
            mButtonRegistration = HEADSET_LISTENER_ACTIVE;
        } else if (!mIsJabraConnected) {
            // Deferred until a 501 reply makes handleMessage call this method again.
            mButtonRegistration = HEADSET_LISTENER_PENDING;
        } else {
            // Reached only when the headset is connected and the registration is already ACTIVE.
            LogHandler.w(LOG_TAG, "registerButtonListener() failed to register the headset button listener - connected? " + mIsJabraConnected);
        }
    }

    protected void release() {
        LogHandler.d(LOG_TAG, "release()");
        unbindJabraService();
    }

    protected void unregisterButtonListener() {
        // Request 306 is sent only when connected and ACTIVE, but the state drops to INACTIVE in
        // every case, which also cancels a pending registration.
        if (mIsJabraConnected && mButtonRegistration == HEADSET_LISTENER_ACTIVE) {
            // UnRegister HID Button events
            LogHandler.d(LOG_TAG, "unregisterButtonListener()");
            sendMessageToJabra(Message.obtain(null, 306, 0xFF, 0));
        }
        mButtonRegistration = HEADSET_LISTENER_INACTIVE;
    }

}
