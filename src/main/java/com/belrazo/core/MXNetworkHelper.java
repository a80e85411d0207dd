/*
 * Keeps one process-wide ConnectivityManager, looked up in init and released in cleanup, and
 * reports whether the active network is connected.
 */
package com.belrazo.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network; set up with the SDK and dropped with it.
 */
public class MXNetworkHelper {
    private static final MXNetworkHelper sInstance = new MXNetworkHelper();

    private ConnectivityManager connectivityManager;

    public static MXNetworkHelper getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isNetworkAvailable() {
        // Before init or after cleanup the manager is null, so the answer is false rather than an
        // exception.
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void cleanup() {
        connectivityManager = null;
    }
}
