package com.prisavik.portablesoftphonepackage.media.audio;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;

import com.prisavik.portablesoftphonepackage.util.LogHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Utility class with static methods helpful for audio-related operations.
 */
public class AudioUtil {

    private static final String LOG_TAG = "NativeCallManager#AudioHandler.AudioUtil";

    private static final boolean DEBUG_SILENT_STATUS_SOUNDS = false;

    // Release time used when playing DTMF tones
    private static final int TONE_RELEASE_TIME = 100;

    // The potential tones that can be played
    public enum Tone {
        /**
         * DEFAULT never reaches ToneGenerator. startTone treats it, like null, as a request to
         * stop the current tone.
         */
        DEFAULT(-1),

        // These enum values correspond to the system DTMF numbers
        // For example, DTMF_2 corresponds to 2 for ToneGenerator.TONE_DTMF_2
        DTMF_0(ToneGenerator.TONE_DTMF_0),
        DTMF_1(ToneGenerator.TONE_DTMF_1),
        DTMF_2(ToneGenerator.TONE_DTMF_2),
        DTMF_3(ToneGenerator.TONE_DTMF_3),
        DTMF_4(ToneGenerator.TONE_DTMF_4),
        DTMF_5(ToneGenerator.TONE_DTMF_5),
        DTMF_6(ToneGenerator.TONE_DTMF_6),
        DTMF_7(ToneGenerator.TONE_DTMF_7),
        DTMF_8(ToneGenerator.TONE_DTMF_8),
        DTMF_9(ToneGenerator.TONE_DTMF_9),
        DTMF_S(ToneGenerator.TONE_DTMF_S),
        DTMF_P(ToneGenerator.TONE_DTMF_P),

        /**
         * HOLD and CALL_WAITING share one value and sound alike. Because they are distinct
         * constants, switching between them still restarts the generator.
         */
        HOLD(22),

        BUSY(ToneGenerator.TONE_SUP_BUSY),

        RINGBACK(23),

        CALL_WAITING(22),
        ;

        // The system tone value which is to be played for this particular tone.
        private final int mToneType;

        // Constructor
        Tone(int toneValue) {
            mToneType = toneValue;
        }

        /**
         * Return the tone value for this tone, suitable for passing to
         * {@link android.media.ToneGenerator#startTone(int, int)}.
         *
         * @return the internal system tone value
         */
        protected int getToneValue() {
            return mToneType;
        }
    }

    // Sounds currently playing, by key.
    private static final HashMap<String, SoundPlayer> sSoundMap = new HashMap<>();
    private static ToneGenerator sToneGenerator;
    private static Tone sCurrentTone;
    /**
     * Nonzero only while a DTMF tone from startTone is pending. Only whether it is nonzero is ever
     * checked.
     */
    private static long sReleaseTime = 0;

    // Synchronize on this object when we are touching the map of active tones, or when modifying
    // the sToneGenerator, sCurrentTone, sReleaseTime, and other such fields.
    private static final Object SYNC_TONE_GENERATORS = new Object();

    /**
     * Always reports support. No device check is made.
     */
    protected static boolean deviceSupportsBluetooth() {
        return true;
    }

    protected static boolean isAudioDevice(BluetoothDevice aBluetoothDevice) {
        if (aBluetoothDevice != null) {
            BluetoothClass bluetoothClass = aBluetoothDevice.getBluetoothClass();
            if (bluetoothClass != null) {
                int deviceClass = bluetoothClass.getDeviceClass();
                LogHandler.d(LOG_TAG, "isAudioDevice()" +
                        " - deviceClass: " + deviceClass +
                        " has audio service ? " + bluetoothClass.hasService(BluetoothClass.Service.AUDIO) +
                        " - " + aBluetoothDevice.getAddress());
                // Any one of these services or device classes counts as audio. If none match, the
                // address is still checked with isJabraDevice.
                if (bluetoothClass.hasService(BluetoothClass.Service.RENDER) ||
                        bluetoothClass.hasService(BluetoothClass.Service.AUDIO) ||
                        bluetoothClass.hasService(BluetoothClass.Service.TELEPHONY) ||
                        deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ||
                        deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||
                        deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
                        deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES ||
                        deviceClass == BluetoothClass.Device.PHONE_CORDLESS) {
                    return true;
                }
            }
            // Also reached when the device reports no Bluetooth class.
            return isJabraDevice(aBluetoothDevice.getAddress());
        }
        return false;
    }

    /**
     * Only the first three address bytes are compared against the listed values.
     */
    protected static boolean isJabraDevice(String aBluetoothAddress) {
        boolean result = false;
        if (aBluetoothAddress != null && !aBluetoothAddress.isEmpty()) {
            try {
                // Colons are stripped and the 12 hex digits parsed. Shifting right by 24 bits
                // keeps the first three bytes. A non-hex address throws, is caught, and yields
                // false.
                int firstOctets = (int) (Long.parseLong(aBluetoothAddress.replace(":", ""), 16) >> 24);
                // Check if the three first bytes in the address correspond to an OUI known by Jabra
                switch (firstOctets) {
                    case 0x07A4:
                    case 0x1317:
                    case 0x168F:
                    case 0x1A45:
                    case 0x1D82:
                    case 0x2378:
                    case 0x1C48F9:
                    case 0x50C971:
                        result = true;
                        break;
                }
            } catch (Exception e) {
                LogHandler.e(LOG_TAG, "isJabraDevice(" + aBluetoothAddress + "):", e);
            }
        }
        return result;
    }

    /**
     * Return whether we are playing a sound with the key specified here.
     *
     * @param soundKey key to check for
     * @return true if playing sound with key, false otherwise
     */
    public static boolean isPlayingSound(final String soundKey) {
        // A null or empty key asks whether any sound is playing at all.
        synchronized (SYNC_TONE_GENERATORS) {
            if (soundKey == null || soundKey.length() <= 0) {
                return !sSoundMap.isEmpty();
            }
            return null != sSoundMap.get(soundKey);
        }
    }

    /**
     * Start playing the sound from given asset, using key as a means to manage playing sounds.
     *
     * @param soundKey        String key to manage the sound by for starting/stopping (e.g. "filetransfer", "alert")
     * @param context         Context from which you wish to get assets
     * @param soundAssetName  String name of the asset to play sound from
     * @param shouldSoundLoop boolean indicating whether the sound should be looped or not
     * @param audioStream     audio attributes usage for the player, ignored if not positive
     */
    public static void startSound(final String soundKey,
                                  final Context context,
                                  final String soundAssetName,
                                  final boolean shouldSoundLoop,
                                  final int audioStream) {
        synchronized (SYNC_TONE_GENERATORS) {
            // A null or empty key starts nothing and leaves current sounds alone.
            if (soundKey == null || soundKey.length() <= 0) {
                return;
            }

            // Check to see if there is a sound currently playing with this key, stop it if so
            if (sSoundMap.get(soundKey) != null) {
                // stop() also removes the map entry, so a failed new player leaves no stale entry
                // for this key.
                sSoundMap.get(soundKey).stop();
            }

            // Start this sound.
            try {
                // Volume is fixed at 100, which maps to full gain. If construction throws, the key
                // stays absent from the map.
                sSoundMap.put(soundKey, new SoundPlayer(soundKey,
                        context,
                        soundAssetName,
                        100,
                        shouldSoundLoop,
                        audioStream));
            } catch (IOException e) {
                LogHandler.e(LOG_TAG, "startSound() exception:", e);
            }
        }
    }

    /**
     * Start playing given tone.
     *
     * @param tone The tone to play, as defined in this {@link AudioUtil}.
     */
    public static void startTone(final Tone tone) {
        synchronized (SYNC_TONE_GENERATORS) {
            // A DTMF tone with a pending release time is treated as finished, so that the
            // requested tone is started again even if it is the same one.
            if (sReleaseTime > 0) {
                sReleaseTime = 0;
                sCurrentTone = Tone.DEFAULT;
            }

            if (tone == null || tone == Tone.DEFAULT) {
                if (sCurrentTone != null) {
                    // stopTone(null) releases and clears the generator, so the next tone creates a
                    // fresh one.
                    stopTone(null);
                    sReleaseTime = 0;
                }
            } else if (sCurrentTone != tone) {
                LogHandler.i(LOG_TAG, "startTone(" + tone + ")");
                if (sToneGenerator != null) {
                    sToneGenerator.stopTone();
                } else {
                    // Created lazily on the voice-call stream at maximum volume, and created again
                    // after any stopTone release.
                    sToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
                }
                // Start playing the new tone.
                int durationMS = TONE_RELEASE_TIME;
                // Relies on DTMF_0 through DTMF_P being declared contiguously. Reordering the enum
                // changes which tones get the timed release.
                if (tone.ordinal() >= Tone.DTMF_0.ordinal()
                        && tone.ordinal() <= Tone.DTMF_P.ordinal()) {
                    // Set the current release time
                    sReleaseTime = System.currentTimeMillis() + TONE_RELEASE_TIME;
                } else {
                    sReleaseTime = 0;
                    // Play tone continuously if DTMF isn't selected
                    durationMS = -1;
                }
                // DTMF tones play for TONE_RELEASE_TIME (100 ms). Other tones run until stopped.
                sToneGenerator.startTone(tone.getToneValue(), durationMS);
                // Recording the tone makes a repeated request for the same non-DTMF tone a no-op.
                sCurrentTone = tone;
            }
        }
    }

    /**
     * Stop a sound that is playing in the system.
     *
     * @param soundKey key for the sound you want to stop
     */
    public static void stopSound(final String soundKey) {
        synchronized (SYNC_TONE_GENERATORS) {
            if (soundKey == null || soundKey.length() <= 0) {
                // Keys are copied first because stop() removes entries from sSoundMap during the
                // loop.
                final ArrayList<String> keys = new ArrayList<String>(sSoundMap.keySet());
                for (final String key : keys) {
                    sSoundMap.get(key).stop();
                }
            } else {
                if (sSoundMap.get(soundKey) != null) {
                    sSoundMap.get(soundKey).stop();
                }
            }
        }
    }

    /**
     * Stop playing the tone that is currently playing.
     */
    public static void stopTone(Tone tone) {
        // Immediately stop the tone generator if it exists
        synchronized (SYNC_TONE_GENERATORS) {
            // If the tone is specified here, or "null" to match whatever tone is currently
            // playing, then stop that tone. If an invalid tone is passed, do nothing here.
            // Only null or the current tone are valid for stopping.
            final boolean stoppingCurrent = (tone == null) || (sCurrentTone == tone) ||
                    tone == Tone.DEFAULT;

            // A tone other than the current one, null, or DEFAULT leaves the generator running.
            if ((stoppingCurrent) && (sToneGenerator != null)) {
                LogHandler.i(LOG_TAG, "stopTone(" + tone + ")");
                sToneGenerator.stopTone();
                // Released and cleared so startTone builds a new generator next time. The current
                // tone and release time reset with it.
                sToneGenerator.release();
                sToneGenerator = null;
                sCurrentTone = null;
                sReleaseTime = 0;
            }
        }
    }

    /**
     * A basic sound player that plays sounds from assets with a {@link MediaPlayer}.
     */
    private static class SoundPlayer implements MediaPlayer.OnCompletionListener {
        private MediaPlayer mPlayer;
        private final String mKey;

        /**
         * Initializing constructor to set which asset is played and whether this should loop.
         *
         * @param context         The {@link Context} to obtain assets from
         * @param assetName       The asset from which you wish to obtain a sound to play
         * @param volume          The percentage-volume (0-100) out of max level
         * @param shouldSoundLoop Indicates whether or not this particular asset should looped
         * @param key             The key used for this sound
         */
        private SoundPlayer(final String key,
                            final Context context,
                            final String assetName,
                            final int volume,
                            final boolean shouldSoundLoop,
                            final int audioStream) throws IOException {
            LogHandler.d(LOG_TAG, "SoundPlayer() going to start playing " +
                    key +
                    (shouldSoundLoop ? " looped" : ""));
            mKey = key;

            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);

            // Translate volume (0-100%) to gain (no volume = -Infinity dB, max volume = 0 dB)
            // Cap the volume first in the event that we are given a bad parameter
            final float normalizedVolume = (volume <= 0) ? 0f : ((volume >= 100) ? 1f : (float) Math.exp((volume - 100) * 0.046051701859881));

            // Attributes must be set before prepare() to take effect. A non-positive audioStream
            // keeps the player's default usage.
            if (audioStream > 0) {
                mPlayer.setAudioAttributes(
                        new AudioAttributes.Builder().setUsage(audioStream).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build());
            }

            try {
            final AssetFileDescriptor assetFD = context.getAssets().openFd(assetName);
            try {
                mPlayer.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
            } finally {
                // setDataSource is done with the descriptor once it returns, so the descriptor can be
                // closed before prepare.
                assetFD.close();
            }

            mPlayer.setLooping(shouldSoundLoop);
            // The gain is 10^((volume-100)/50). Volume 100 gives 1.0 (0 dB), 50 gives 0.1 (-20
            // dB), and 0 or below gives silence.
            mPlayer.setVolume(normalizedVolume, normalizedVolume);
            // prepare() is synchronous, so the constructor blocks until the asset is ready and
            // throws IOException if it cannot be prepared.
            mPlayer.prepare();
            mPlayer.start();
            } catch (IOException | RuntimeException e) {
                mPlayer.release();
                throw e;
            }

            LogHandler.d(LOG_TAG, "SoundPlayer() started playing " + mKey);
        }

        /**
         * Stop this player.
         * NOTE: this should only be called by {@link AudioUtil} class that holds this object.
         */
        private void stop() {
            // Called only while AudioUtil holds SYNC_TONE_GENERATORS. The entry is removed even
            // when stop or release throws.
            try {
                LogHandler.d(LOG_TAG, "SoundPlayer() going to stop playing " + mKey);
                mPlayer.stop();
                sSoundMap.remove(mKey);
                mPlayer.release();
            } catch (Exception ex) {
                LogHandler.e(LOG_TAG, "SoundPlayer.stop() exception:", ex);
                sSoundMap.remove(mKey);
                mPlayer.release();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Runs from the MediaPlayer completion callback, outside AudioUtil's lock, so it takes
            // the lock itself.
            synchronized (SYNC_TONE_GENERATORS) {
                try {
                    // Looping sounds stay registered until stopSound. Finished one-shot sounds
                    // drop their entry and free the player.
                    if (!mPlayer.isLooping()) {
                        sSoundMap.remove(mKey);
                        mp.release();
                    }
                } catch (Exception ex) {
                    LogHandler.e(LOG_TAG, "SoundPlayer.onCompletion() exception:", ex);
                    sSoundMap.remove(mKey);
                }
            }
        }
    }
}
