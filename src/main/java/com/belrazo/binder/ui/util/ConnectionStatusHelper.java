/*
 * Registration stores one callback and adds this object as an SDK connection listener; each state
 * change then reaches the callback until cleanup undoes both.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;

/**
 * Tells its callback each change of the connection to the server: 1 connected, 0 not.
 */
public class ConnectionStatusHelper implements MxBinderSdk.OnConnectionStateListener {
    private Interactor.Callback<Integer> callback;

    public void registerConnectionStatusCallback(Interactor.Callback<Integer> callback) {
        this.callback = callback;
        SdkFactory.getBinderSdk().addConnectionStateListener(this);
    }

    @Override
    public void onConnectionStateChanged(MxBinderSdk.ConnectionState state, MxBinderSdk.ConnectionErrorReason reason,
                                         MxBinderSdk.ConnectionErrorType type) {
        if (callback != null) {
            // Any state other than CONNECTED reports 0; the reason and error type are not passed
            // on.
            callback.onCompleted(state == MxBinderSdk.ConnectionState.CONNECTED ? 1 : 0);
        }
    }

    public void cleanup() {
        // With the callback null, any later state change the SDK still delivers is dropped.
        callback = null;
        SdkFactory.getBinderSdk().removeConnectionStateListener(this);
    }
}
