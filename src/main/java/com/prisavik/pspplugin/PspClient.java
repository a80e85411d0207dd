package com.prisavik.pspplugin;

import android.content.Context;
import android.os.PowerManager;

import power.WakeLockHelper;

/**
 * What a push needs of the softphone: keeping the CPU awake while the push is handled, and whether
 * the engine is registered.
 */
public class PspClient {

    private static PspClient instance;
    private WakeLockHelper wakeLock;

    public static synchronized PspClient getInstance() {
        if (instance == null) {
            instance = new PspClient();
        }
        return instance;
    }

    /** Holds a partial wake lock for ms from now. */
    public synchronized void extendWakeLock(Context context, int ms) {
        if (wakeLock == null) {
            wakeLock = new WakeLockHelper(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK, "PspClient");
        }
        wakeLock.acquire(ms);
    }

    public boolean isRegistered() {
        return CallManager.getInstance().isRegistered();
    }
}
