/*
 * Sorts the device's active connection, read from the platform ConnectivityManager, into one of
 * three states.
 */
package com.belrazo.isdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
    public enum NetState {
        NET_NO,
        NET_WIFI,
        NET_MOBILE
    }

    /**
     * The kind of the active connection: none, Wi-Fi, or any other (mobile, ethernet, ...).
     */
    public static NetState isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing service, no active network, and a network that is not yet connected all give
        // NET_NO.
        if (info == null || !info.isConnected()) {
            return NetState.NET_NO;
        }
        // Only getType is checked: a connected network of type TYPE_WIFI gives NET_WIFI, and every
        // other connected type gives NET_MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetState.NET_WIFI : NetState.NET_MOBILE;
    }
}
