package power;

import android.content.Context;
import android.os.PowerManager;

/**
 * One wake lock, not reference counted: each acquire renews the timeout and one release ends it.
 */
public class WakeLockHelper {

    private final PowerManager.WakeLock wakeLock;

    /**
     * @param levelAndFlags the PowerManager wake lock level with its flags
     * @param tag the lock's name, shown as "ucang:tag"
     */
    public WakeLockHelper(Context context, int levelAndFlags, String tag) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(levelAndFlags, "ucang:" + tag);
        wakeLock.setReferenceCounted(false);
    }

    public synchronized void acquire(long timeoutMs) {
        wakeLock.acquire(timeoutMs);
    }

    public synchronized boolean isHeld() {
        return wakeLock.isHeld();
    }

    public synchronized void release() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
