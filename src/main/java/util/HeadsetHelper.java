/*
 * Process-wide singleton receiver that, between start and stop, listens for the headset plug
 * broadcast and writes each plug-in or unplug to the file log. The started flag, changed only
 * under the instance lock, keeps registration and unregistration paired, so repeated start or stop
 * calls do nothing.
 */
package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import app.cloudlink.push.FileLogger;

/**
 * Follows the wired headset while started and logs when one is plugged in or out.
 */
public class HeadsetHelper extends BroadcastReceiver {

    private static HeadsetHelper instance;

    private final Context context;
    private boolean started;

    private HeadsetHelper(Context context) {
        // Holds the application context so the process-wide instance keeps no shorter-lived
        // context alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized HeadsetHelper getInstance(Context context) {
        if (instance == null) {
            instance = new HeadsetHelper(context);
        }
        return instance;
    }

    public synchronized void start() {
        if (!started) {
            context.registerReceiver(this, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
            started = true;
        }
    }

    public synchronized void stop() {
        if (started) {
            context.unregisterReceiver(this);
            started = false;
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Only a "state" extra of 1 counts as plugged; a missing extra defaults to 0 and is logged
        // as unplugged.
        boolean plugged = intent.getIntExtra("state", 0) == 1;
        FileLogger.info("HeadsetHelper", "headset " + (plugged ? "plugged in" : "unplugged"));
    }
}
