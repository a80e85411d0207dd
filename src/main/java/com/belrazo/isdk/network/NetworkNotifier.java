package com.belrazo.isdk.network;

import com.belrazo.isdk.MxBinderSdk;

import java.util.Observable;

/**
 * Tells its observers the current network type, as a MxBinderSdk.NetworkType argument.
 */
public class NetworkNotifier extends Observable {
    private static final NetworkNotifier sInstance = new NetworkNotifier();

    public static NetworkNotifier getInstance() {
        return sInstance;
    }

    public void setNetworkType(MxBinderSdk.NetworkType type) {
        setChanged();
        notifyObservers(type);
    }
}
