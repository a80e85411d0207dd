/*
 * Turns connectivity broadcasts into one of three states (none, mobile, non-mobile) and reports a
 * state to ucaPlugin only when it differs from the last one this receiver saw, holding a wake lock
 * while it does so.
 */
package com.prisavik.ucaplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.cloudlink.push.FileLogger;

import power.WakeLockHelper;

public class ConnectionReceiver extends BroadcastReceiver {

	/**
	 * State codes passed to ucaPlugin.onNetworkState.
	 */
	static final int BASE = 0;
    static final int NETWORK_NONE = BASE;
    static final int NETWORK_MOBILE = BASE + 1;
    static final int NETWORK_NON_MOBILE = BASE + 2;

    /**
     * -1 matches none of the codes, so the first broadcast always reports.
     */
    private int networkState = -1; // unknown
    private WakeLockHelper wakeLock = null;

    /**
     * Records the state first so later broadcasts with the same state are ignored; the wake-lock
     * helper is made once and reused.
     */
    private void notifyNetworkState(Context context, int state) {
        networkState = state;
        if (wakeLock == null) {
            wakeLock = new WakeLockHelper(context, 1, "ConnectionReceiver");
        }
        wakeLock.acquire(8000);
        ucaPlugin.onNetworkState(state);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetInfo == null) {
			if (networkState != NETWORK_NONE) {
				FileLogger.log3(2, "connectivity", "no connection");
				notifyNetworkState(context, NETWORK_NONE);
			}
			return;
		}

		// Empty DUN and MMS blocks fall through to the mobile case, Bluetooth and Ethernet fall
		// through to non-mobile, and any other type matches no case and leaves the state
		// unreported.
		switch (activeNetInfo.getType()) {
			case ConnectivityManager.TYPE_MOBILE_DUN: {
				// dial-up.
			}
			case ConnectivityManager.TYPE_MOBILE_MMS: {
				// MMS specific.
			}
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE: {
				if (networkState != NETWORK_MOBILE) {
					FileLogger.log3(2, "connectivity", "mobile connection");
					notifyNetworkState(context, NETWORK_MOBILE);
				}
				break;
			}
			case ConnectivityManager.TYPE_BLUETOOTH: {
				// personal area.
			}
			case ConnectivityManager.TYPE_ETHERNET: {
				// beware of ethernet over power line.
			}
			case ConnectivityManager.TYPE_WIMAX:
			case ConnectivityManager.TYPE_WIFI: {
				if (networkState != NETWORK_NON_MOBILE) {
					notifyNetworkState(context, NETWORK_NON_MOBILE);
					FileLogger.log3(2, "connectivity", "non-mobile connection");
				}
				break;
			}
		}
	}
}
