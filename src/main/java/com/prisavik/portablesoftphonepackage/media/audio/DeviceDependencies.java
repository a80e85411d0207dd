/*
 * Probes whether echo cancellation, gain control and noise suppression are available and can be
 * switched on for voice capture. The results are stored in static flags that the three getters
 * return. Until initialize has run, all three getters report false. initialize builds a
 * short-lived 16 kHz mono 16-bit voice-communication AudioRecord and runs the three probes on it
 * in turn. It then releases the record, so nothing stays open after the check. If the record
 * cannot be built, each probe falls back to the platform's isAvailable answer alone.
 */
package com.prisavik.portablesoftphonepackage.media.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.prisavik.portablesoftphonepackage.util.LogHandler;

public final class DeviceDependencies {

    private static final String LOG_TAG = "DeviceDependencies";
    /**
     * These flags are written only by the determine methods. They are not synchronized, so they
     * should be read after initialize has finished.
     */
    private static boolean mAecSupported = false;
    private static boolean mAgcSupported = false;
    private static boolean mNsSupported = false;

    public static boolean aecSupported() {
        return mAecSupported;
    }

    public static boolean agcSupported() {
        return mAgcSupported;
    }

    /**
     * One model and hardware pair is forced to false without querying the platform. On any other
     * device, the flag starts from isAvailable and may be lowered by the enable test.
     */
    private static void determineAecSupport(final AudioRecord audioRecord) {
        // AEC is treated as unsupported on Nexus 7 (flo / deb hardware)
        if (android.os.Build.MODEL.equals("Nexus 7") &&
                (("flo".equals(android.os.Build.HARDWARE)) ||
                        ("deb".equals(android.os.Build.HARDWARE)))) {
            mAecSupported = false;
        } else {
            try {
                // An exception from the availability query counts as unsupported rather than
                // reaching the caller.
                mAecSupported = AcousticEchoCanceler.isAvailable();
            } catch (Exception e) {
                mAecSupported = false;
            }
            LogHandler.i(LOG_TAG, "Device supports acoustic echo canceler? : " + mAecSupported);
            // The enable test runs only when availability is true and a record exists. With a null
            // record, the flag keeps the isAvailable result.
            if (mAecSupported && (audioRecord != null)) {
                try {
                    final AcousticEchoCanceler acousticEchoCanceler =
                            AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                    // An effect that is already enabled is accepted as it is. The flag is lowered
                    // only when switching it on does not take effect.
                    if (!acousticEchoCanceler.getEnabled()) {
                        acousticEchoCanceler.setEnabled(true);
                        if (!acousticEchoCanceler.getEnabled()) {
                            LogHandler.w(LOG_TAG, "Acoustic echo canceler could not be successfully enabled!");
                            mAecSupported = false;
                        }
                    }
                    // The probe effect is released once it has been checked, so it is not left
                    // attached to the record's audio session.
                    acousticEchoCanceler.release();
                } catch (Exception ex) {
                    LogHandler.e(LOG_TAG, "Exception when checking AEC usage: ", ex);
                    mAecSupported = false;
                }
                LogHandler.i(LOG_TAG,
                        "Acoustic echo canceler usage test result: AEC supported? : " +
                                mAecSupported);
            }
        }
    }

    /**
     * Uses the same availability-then-enable test as the echo-cancellation probe, but without any
     * device exclusion.
     */
    private static void determineAgcSupport(final AudioRecord audioRecord) {
        try {
            mAgcSupported = AutomaticGainControl.isAvailable();
        } catch (Exception e) {
            mAgcSupported = false;
        }
        LogHandler.i(LOG_TAG, "Device supports automatic gain control? : " + mAgcSupported);
        if (mAgcSupported && (audioRecord != null)) {
            try {
                final AutomaticGainControl automaticGainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
                if (!automaticGainControl.getEnabled()) {
                    automaticGainControl.setEnabled(true);
                    if (!automaticGainControl.getEnabled()) {
                        LogHandler.w(LOG_TAG, "Automatic gain control could not be successfully enabled!");
                        mAgcSupported = false;
                    }
                }
                automaticGainControl.release();
            } catch (Exception ex) {
                LogHandler.e(LOG_TAG, "Exception when checking AGC usage: ", ex);
                mAgcSupported = false;
            }
            LogHandler.i(LOG_TAG,
                    "Automatic gain control usage test result: AGC supported? : " +
                            mAgcSupported);
        }
    }

    /**
     * Uses the same availability-then-enable test, applied to noise suppression.
     */
    private static void determineNsSupport(final AudioRecord audioRecord) {
        try {
            mNsSupported = NoiseSuppressor.isAvailable();
        } catch (Exception e) {
            mNsSupported = false;
        }
        LogHandler.i(LOG_TAG, "Device supports noise suppression? : " + mNsSupported);
        if (mNsSupported && (audioRecord != null)) {
            try {
                final NoiseSuppressor noiseSuppressor =
                        NoiseSuppressor.create(audioRecord.getAudioSessionId());
                if (!noiseSuppressor.getEnabled()) {
                    noiseSuppressor.setEnabled(true);
                    if (!noiseSuppressor.getEnabled()) {
                        LogHandler.w(LOG_TAG, "Noise suppression could not be successfully enabled!");
                        mNsSupported = false;
                    }
                }
                noiseSuppressor.release();
            } catch (Exception ex) {
                LogHandler.e(LOG_TAG, "Exception when checking NS usage: ", ex);
                mNsSupported = false;
            }
            LogHandler.i(LOG_TAG, "Noise suppression usage test result: NS supported? : " +
                    mNsSupported);
        }
    }

    @SuppressLint("MissingPermission")
    public static void initialize() {
        // The probe record is 16000 Hz mono 16-bit PCM, and its buffer is the minimum size the
        // platform reports for that format.
        final int sampleRateInHz = 16000;
        final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        AudioRecord audioRecord = null;
        try {
            final int bufferSizeInBytes =
                    AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            audioRecord = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    .setBufferSizeInBytes(bufferSizeInBytes)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(sampleRateInHz)
                            .setChannelMask(channelConfig)
                            .setEncoding(audioFormat)
                            .build())
                    .build();
        } catch (Exception e) {
            // If building the record fails, audioRecord stays null, and the probes below run on
            // availability alone.
            LogHandler.e(LOG_TAG, "initialize(): Exception trying to instantiate AudioRecord: ", e);
        }

        // All three probes always run, each updating only its own flag. Their order does not
        // change the results.
        determineAecSupport(audioRecord);
        determineAgcSupport(audioRecord);
        determineNsSupport(audioRecord);

        // The record exists only for the probes. It is released here after each probe has released
        // its own effect.
        if (audioRecord != null) {
            audioRecord.release();
        }
    }

    public static boolean nsSupported() {
        return mNsSupported;
    }
}
