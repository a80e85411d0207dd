package com.prisavik.portablesoftphonepackage.media.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import com.prisavik.portablesoftphonepackage.util.LogHandler;

/**
 * Helper class that manages the ringing notification.<br>
 * Any ringtone notifications for incoming calls are handled by this {@link Ringer} class, which uses the
 * {@link RingtoneManager} to play the default ringtone while it is active.
 * <p>
 * This class can also make the device vibrate if necessary based on system settings.
 * <p>
 * It is possible to override the used ringtone by setting up a custom ringtone file or a custom ringtone URI. To
 * disable a previously set custom sound call {@link #setCustomRingtoneFile(String)} with a <code>null</code> or empty
 * argument. To disable a previously set custom ringtone URI call {@link #setCustomRingtoneUri(Uri)} with a
 * <code>null</code> argument. This can be done any time.<br>
 * The {@link #isRinging()} method may be queried to see if there is an active ringtone notification.
 * <p>
 * @see Vibrator
 * @see AudioManager
 * @see RingtoneManager
 */
public class Ringer {
    /**
     * Tag, debug flag and message codes; 1 and 3 are only compared to each other, so any two
     * distinct values work.
     */
    private static final String LOG_TAG = "NativeCallManager#AudioHandler.Ringer";
    private static final boolean DBG = false;
    private static final int PLAY_RING_ONCE = 1;
    private static final int STOP_RING = 3;
    private static final String SOUND_KEY = "Ringtone";
    /**
     * Shared by every Ringer instance, and read on the worker thread when a ringtone is built, so
     * a change applies to rings that start after it.
     */
    private static String sCustomSoundFile = null;
    private static Uri sCustomRingtoneUri = null;
    private final Context mContext;
    private final Uri RINGTONE_URI;
    private Ringtone mRingtone;
    private Vibrator mVibrator;
    private Handler mRingHandler;
    private Worker mRingThread;
    private boolean mIsVibrating = false;
    private long mFirstRingEventTime = -1;
    private long mFirstRingStartTime = -1;
    private boolean mRingPending;
    private boolean mIsInstanceRinging = false;

    /**
     * Allocates a new instance of the {@link Ringer} class with specified context.
     * <p>
     * @param context the context
     */
    public Ringer(Context context) {
        // Holds the default ringtone URI for this instance. It is resolved once here and may end
        // up null.
        mContext = context;

        Uri defaultUri = null;
        try {
            // The stored default ringtone is read only when the app may write system settings.
            // Otherwise the code goes straight to the fallback below.
            if (Settings.System.canWrite(context)) {
                defaultUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
            }
        }
        catch (Exception e) {
            LogHandler.e(LOG_TAG, "Ringer() RingtoneManager.getActualDefaultRingtoneUri failed:", e);
        }

        if (defaultUri == null) {
            LogHandler.e(LOG_TAG, "Ringer() failed to obtain default ringtone URI - falling back to symbolic URI");
            try {
                // Fallback that resolves the symbolic default ringtone URI through its type. If
                // this also fails, RINGTONE_URI stays null.
                int defType = RingtoneManager.getDefaultType(Settings.System.DEFAULT_RINGTONE_URI);
                defaultUri = RingtoneManager.getDefaultUri(defType);
            }
            catch (Exception e) {
                LogHandler.e(LOG_TAG, "Ringer() RingtoneManager.getDefaultUri failed:", e);
            }

            if (defaultUri == null) {
                LogHandler.e(LOG_TAG, "Ringer() failed again - out of luck");
            }
        }

        RINGTONE_URI = defaultUri;
    }

    /**
     * Decides if the ringtone is playing or about to be played.
     * <p>
     * @return <code>true</code> if the ringtone notification is active, <code>false</code> otherwise.
     */
    private boolean isRingtonePlaying() {
        // Reports playing as soon as a ring is queued, before the ringtone has actually started.
        synchronized (this) {
            if (mRingtone != null && mRingtone.isPlaying()) {
                return true;
            }
            // The ringtone may be about to play, but hasn't yet. Check if
            // there's a PLAY_RING_ONCE message queued up.
            if (mRingHandler != null && mRingHandler.hasMessages(PLAY_RING_ONCE)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Decides if the device is vibrating.
     * <p>
     * @return <code>true</code> if {@link Ringer} reported to have started a vibration notification, <code>false</code>
     * otherwise.
     */
    private boolean isVibrating() {
        synchronized (this) {
            return mIsVibrating;
        }
    }

    /**
     * Starts a dedicated thread using {@link Worker} and attaches a new message handler to the thread's
     * message queue.
     * <p>
     * @see Handler
     * @see Looper
     */
    private void makeLooper() {
        // One worker thread per ring cycle. stopRing() clears mRingThread, so the next ring()
        // builds a new thread and handler.
        if (mRingThread == null) {
            mRingThread = new Worker("Ringer");
            mRingHandler = new Handler(mRingThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case PLAY_RING_ONCE:
                            // If we don't have a cached Ringtone...
                            if (mRingtone == null && !hasMessages(STOP_RING)) {
                                Uri ringUri = sCustomRingtoneUri != null ? sCustomRingtoneUri : RINGTONE_URI;
                                LogHandler.d(LOG_TAG, "creating ringtone with uri " + ringUri);

                                // ...try to get the default system ringtone...
                                Ringtone r = RingtoneManager.getRingtone(mContext, ringUri);
                                if (r == null) {
                                    // ...but still sometimes could not fetch the
                                    // default ringtone - move on and leave the
                                    // ringtone in its initial state
                                    LogHandler.e(LOG_TAG, "failed to obtain system ringtone!");
                                }
                                // The queue is checked again under the lock, so a ringtone is not
                                // cached after stopRing() has queued STOP_RING and reset
                                // mRingtone.
                                synchronized (Ringer.this) {
                                    if (!hasMessages(STOP_RING)) {
                                        mRingtone = r;
                                    }
                                }
                            }

                            // If ringtone was obtained...
                            Ringtone r = mRingtone;
                            // Local copy of the cached ringtone. It plays only when no stop is
                            // queued; a null ringtone skips the ring silently and leaves
                            // mRingPending set.
                            if (r != null && !hasMessages(STOP_RING)) {
                                r.play();
                                synchronized (Ringer.this) {
                                    // Clearing the pending flag here lets the next ring() queue
                                    // another play.
                                    mRingPending = false;
                                    // Only the first actual start is recorded. ring() uses the gap
                                    // between the first request and this start to delay later
                                    // rings.
                                    if (mFirstRingStartTime < 0) {
                                        mFirstRingStartTime = SystemClock.elapsedRealtime();
                                    }
                                }
                            }
                            break;
                        case STOP_RING:
                            // Stops the ringtone captured by stopRing(), because the field has
                            // already been cleared by then. Quitting the looper then ends the
                            // worker thread.
                            Ringtone ringtone = ((Ringtone) msg.obj);
                            if (ringtone != null) {
                                ringtone.stop();
                            }
                            getLooper().quit();
                            break;
                    }
                }
            };
        }
    }

    /**
     * Specifies a custom ringtone audio file to be played when a ringtone notification is triggered (for example caused
     * by an incoming call) instead of using default values.<br>
     * If null or an empty string value is used the previously set custom ringtone file is disabled.
     * <p>
     * @param filename the path specifying a valid audio file to be played instead of the system default ringtone
     */
    public static void setCustomRingtoneFile(String filename) {
        // A null or empty name turns the custom file off. The off message is logged only when one
        // was actually set.
        if (filename == null || filename.isEmpty()) {
            if (sCustomSoundFile != null) {
                LogHandler.i(LOG_TAG, "setCustomRingtoneFile() disabling the custom ringtone file");
                sCustomSoundFile = null;
            }
        }
        else {
            LogHandler.i(LOG_TAG, "setCustomRingtoneFile() " + filename);
            sCustomSoundFile = filename;
        }
    }

    /**
     * Overrides the default ringtone URI with a custom one.<br>
     * If null value is used, the previous custom ringtone URI will be disabled.
     * <p>
     * @param ringtoneUri the URI of the custom ringtone to be used
     */
    public static void setCustomRingtoneUri(Uri ringtoneUri) {
        // A null URI turns the override off. PLAY_RING_ONCE then falls back to RINGTONE_URI.
        if (ringtoneUri == null) {
            if (sCustomRingtoneUri != null) {
                LogHandler.i(LOG_TAG, "setCustomRingtoneUri() disabling the custom ringtone URI");
                sCustomRingtoneUri = null;
            }
        }
        else {
            LogHandler.i(LOG_TAG, "setCustomRingtoneUri() " + ringtoneUri.toString());
            sCustomRingtoneUri = ringtoneUri;
        }
    }

    /**
     * Starts triggering the vibration (if can) based on the current ringer mode and the system's vibrate when ringing
     * setting.
     */
    private void startVibration() {
        // Silent mode never vibrates. Normal mode vibrates only when the system
        // VIBRATE_WHEN_RINGING setting is 1.
        synchronized (this) {
            LogHandler.d(LOG_TAG, "startVibration()");
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    if (mVibrator == null) {
                        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    }
                    // Waveform with no initial delay, 750 ms on and 2000 ms off. Repeat index 0
                    // loops it until cancel().
                    mVibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 750, 2000}, 0));
                    mIsVibrating = true;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    if (Settings.System.getInt(mContext.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) == 1) {
                        if (mVibrator == null) {
                            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                        }
                        mVibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 750, 2000}, 0));
                        mIsVibrating = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stops ongoing vibration triggered by the incoming ringtone notification immediately.
     */
    private void stopVibration() {
        synchronized (this) {
            LogHandler.d(LOG_TAG, "stopVibration()");
            // The vibrator is fetched here if needed, so cancel() works even when this instance
            // never vibrated.
            if (mVibrator == null) {
                mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            }
            mVibrator.cancel();
            mIsVibrating = false;
        }
    }

    /**
     * Stops the ringer service before destroying the {@link Ringer} instance.
     * <p>
     * @see Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        LogHandler.d(LOG_TAG, "finalize()");
        // Releases the ringtone, the worker thread and the vibration if the instance is dropped
        // without stopRing() being called.
        stopRing();
        super.finalize();
    }

    /**
     * Decides if the ringtone is playing/going to play or the device is vibrating showing an incoming call
     * notification.
     * <p>
     * @return <code>true</code> if there is an ongoing incoming call notification, <code>false</code> otherwise.
     */
    public boolean isRinging() {
        synchronized (this) {
            return isRingtonePlaying() || isVibrating();
        }
    }

    /**
     * Starts the vibration and, if the ring volume is not zero, the ringtone. A custom ringtone file is played using
     * <code>AudioUtil.startSound()</code>.
     * <p>
     * This method also checks if there is a pending ringtone (if used) and if any, and it hasn't started playing yet
     * the ringing event will be skipped.
     * <p>
     * @see AudioUtil#startSound(String, Context, String, boolean, int)
     */
    public void ring() {
        synchronized (this) {
            LogHandler.d(LOG_TAG, "ring()");

            // Start playing the vibration
            startVibration();

            // Play the ringtone only if device ring volume is not set to 0
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int ringerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            if (ringerVolume != 0) {
                // This instance is ringing and may need a manual stop
                mIsInstanceRinging = true;
                if (sCustomSoundFile != null) {
                    // Play the custom ringtone file
                    if (AudioUtil.isPlayingSound(SOUND_KEY)) {
                        LogHandler.d(LOG_TAG, "ring() already playing a ringtone via AudioUtil.");
                    }
                    else {
                        LogHandler.d(LOG_TAG, "ring() starting to play a ringtone using AudioUtil.");
                        AudioUtil.startSound(SOUND_KEY, mContext, sCustomSoundFile, true, 6);
                    }
                }
                else {
                    // Play the default ringtone if neither the ringtone nor
                    // the handler (or a ring task) is currently running
                    if (!isRingtonePlaying() && !mRingPending) {
                        makeLooper();
                        // Drops any leftover messages, so the queue holds at most the one play
                        // queued below.
                        mRingHandler.removeCallbacksAndMessages(null);
                        mRingPending = true;

                        // The first ring plays at once. Later rings are delayed by the first start
                        // latency: a request at 1000 ms that started at 1250 ms delays each later
                        // ring by 250 ms.
                        if (mFirstRingEventTime < 0) {
                            mFirstRingEventTime = SystemClock.elapsedRealtime();
                            mRingHandler.sendEmptyMessage(PLAY_RING_ONCE);
                        }
                        else {
                            if (mFirstRingStartTime > 0) {
                                mRingHandler.sendEmptyMessageDelayed(PLAY_RING_ONCE, mFirstRingStartTime - mFirstRingEventTime);
                            }
                            else {
                                // No start has been recorded yet, so only the request time is
                                // reset and nothing is queued.
                                mFirstRingEventTime = SystemClock.elapsedRealtime();
                            }
                        }
                    }
                    else {
                        LogHandler.d(LOG_TAG, "ring() skipping ring because one is playing or pending: " + mRingtone + "/" + mRingHandler);
                    }
                }
            }
            else {
                LogHandler.i(LOG_TAG, "ring() skipping ring because volume is zero");
            }
        }
    }

    /**
     * Stops the incoming call ringtone and vibration triggered previously (if any) and consequently frees the {@link
     * Ringer}'s dedicated worker thread as well and resets fields.<br>
     * The {@link Ringer}'s dedicated handler instance being already used to play the ringtone message passes the
     * Ringtone instance to a STOP_RING message.
     * <p>
     * This method also handles stopping a custom ringtone file notification if any.
     * <p>
     * @see AudioUtil#stopSound(String)
     */
    void stopRing() {
        synchronized (this) {
            // While the AudioUtil sound plays, the worker handler is not touched. Only the
            // instance that started the sound stops it.
            if (AudioUtil.isPlayingSound(SOUND_KEY)) {
                if (mIsInstanceRinging) {
                    LogHandler.i(LOG_TAG, "stopRing() stopping the AudioUtil ringtone");
                    AudioUtil.stopSound(SOUND_KEY);
                }
                else {
                    LogHandler.d(LOG_TAG, "stopRing() another instance is ringing - do nothing");
                }
            }
            else {
                if (mRingHandler != null) {
                    LogHandler.i(LOG_TAG, "stopRing()");
                    // Queued plays are removed first so that STOP_RING is the only message left.
                    // The handler also checks for it before playing.
                    mRingHandler.removeCallbacksAndMessages(null);

                    Message msg = mRingHandler.obtainMessage(STOP_RING);
                    // The ringtone is passed inside the message because the field is reset below,
                    // before the worker handles the stop.
                    msg.obj = mRingtone;
                    mRingHandler.sendMessage(msg);

                    // The old thread quits after handling STOP_RING. Clearing all of this state
                    // makes the next ring() start a fresh cycle with fresh timing.
                    mRingThread = null;
                    mRingHandler = null;
                    mRingtone = null;
                    mFirstRingEventTime = -1;
                    mFirstRingStartTime = -1;
                    mRingPending = false;
                }
            }
            mIsInstanceRinging = false;
            // Vibration is always cancelled, whichever sound branch ran.
            stopVibration();
        }
    }

    /**
     * Inner helper class that implements a {@link Runnable} interface that creates a {@link Looper} for handling
     * incoming ringing event messages. The worker properly waits until a looper is attached to the thread attempting to
     * use it.
     * <p>
     * @see Runnable
     */
    private static class Worker implements Runnable {
        private final Object mLock = new Object();
        private Looper mLooper;

        /**
         * The constructor blocks until the new thread has created its Looper, so getLooper() never
         * returns null to makeLooper().
         */
        Worker(String name) {
            Thread t = new Thread(null, this, name);
            t.start();
            synchronized (mLock) {
                while (mLooper == null) {
                    try {
                        // An interrupt is ignored and the loop waits again, because a handler
                        // cannot be built without the looper.
                        mLock.wait();
                    }
                    catch (InterruptedException ex) {
                    }
                }
            }
        }

        public Looper getLooper() {
            return mLooper;
        }

        @Override
        public void run() {
            synchronized (mLock) {
                // The looper is published and waiters are notified under the lock. loop() runs
                // outside the lock so the constructor can take it back and return.
                Looper.prepare();
                mLooper = Looper.myLooper();
                mLock.notifyAll();
            }
            Looper.loop();
        }
    }
}
