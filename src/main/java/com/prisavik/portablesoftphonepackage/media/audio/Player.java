/*
 * Plays 16-bit mono PCM pulled from the native audio engine on its own high-priority thread,
 * through a streaming AudioTrack set up for voice communication. It keeps a running estimate of
 * how many samples are queued in the track: it adds what each write accepts and subtracts the
 * wall-clock time played, converted to samples. It feeds another frame only while that estimate is
 * below a threshold. Speaker gain settings are static: they go to the running instance through a
 * native call under LOCK, or are kept and applied when the next thread starts. startPlayback works
 * once per instance, and stopPlayback ends the loop and waits briefly for it.
 */
package com.prisavik.portablesoftphonepackage.media.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Process;

import com.prisavik.portablesoftphonepackage.util.LogHandler;

/***
 * @brief implement audio processor
 */
public final class Player extends Thread {

    private static final String LOG_TAG = "Player";

    /**
     * Written by the caller in start and stop, read by the player thread at the top of each loop.
     */
    private volatile boolean mRunning = false;

    private volatile long mNativeAudioEnginePointer;
    private final AudioBufferInputStream mAbis;

    private short[] mLinearBuffer;
    private AudioTrack mAudioTrack;
    // sample rate in Hz
    private final int mSampleRate;
    // duration of an audio frame from the network in ms
    private final int mMsPerFrame;
    // size of an audio frame from the network in samples
    private final int mSamplesPerFrame;
    // the number of samples (calculated from the length of the audio) we
    // already provided to the native level audio
    private double mNumSamplesOfProvidedAudioData = 0;
    // samples are only written to the AudioTrack when the amount of samples
    // left to play is less then this threshold
    private int mStopFeedingAudioTrackThreshold = 0;

    /**
     * now, lastFeedingTime and TimePlayed measure the elapsed time of each playback-loop
     * iteration.
     */
    private long now = 0;

    private long lastFeedingTime;

    private long TimePlayed;

    public Player(int sampleRate, int msPerFrame, long nativeAudioEnginePointer) {
        super("Player");
        LogHandler.d(LOG_TAG, "player created");
        mMsPerFrame = msPerFrame;
        mSampleRate = sampleRate;
        // For example, 8000 Hz and 20 ms give 8000 * 20 / 1000 = 160 samples per frame.
        mSamplesPerFrame = sampleRate * msPerFrame / 1000;
        mNativeAudioEnginePointer = nativeAudioEnginePointer;
        mAbis = new AudioBufferInputStream(nativeAudioEnginePointer);
    }

    public void startPlayback() {
        LogHandler.d(LOG_TAG, "Starting Player... ");
        synchronized (SpeakerGainSettings.LOCK) {
            // A Thread can be started only once, so calling this again after start, or after the
            // thread has ended, only logs an error. Registering sInstance under LOCK lets gain
            // changes reach this instance.
            if (getState() == Thread.State.NEW) {
                SpeakerGainSettings.sInstance = this;
                mRunning = true;
                start();
                LogHandler.d(LOG_TAG, "Player started... ");
            } else {
                LogHandler.e(LOG_TAG, "Player start failed, wrong state!");
            }
        }
    }

    @Override
    public void run() {
        LogHandler.d(LOG_TAG, "Player thread started");
        // Applies a gain change that arrived while no Player was registered, then clears the flag.
        if (SpeakerGainSettings.sSpeakerGainControlChanged) {
            setSpeakerGain(mNativeAudioEnginePointer, SpeakerGainSettings.sEnableSpeakerGainControl, SpeakerGainSettings.sSpeakerGain);
            SpeakerGainSettings.sSpeakerGainControlChanged = false;
        }

        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception e) {
            LogHandler.e(LOG_TAG, "Could not change thread priority: ", e);
        }

        // set up Audio Track with the smallest possible value that is greater
        // than min buffer size
        final int nativeMinBufferSize = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Rounds up to whole frames, strictly above the minimum. For example, a value of 1000 with
        // 160-sample frames gives (6 + 1) * 160 = 1120.
        final int audioTrackBufferSize = ((nativeMinBufferSize / mSamplesPerFrame) + 1) * mSamplesPerFrame;
        final AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        final AudioFormat audioFormat = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(mSampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build();
        // Adds 8 frames of headroom and multiplies by 2 bytes per short: (1120 + 1280) * 2 = 4800
        // bytes in the example.
        mAudioTrack = new AudioTrack.Builder().setAudioAttributes(audioAttributes).setAudioFormat(audioFormat)
                .setBufferSizeInBytes((audioTrackBufferSize + (8 * mSamplesPerFrame)) * (Short.SIZE / Byte.SIZE))
                .setTransferMode(AudioTrack.MODE_STREAM).build();
        mAudioTrack.setPlaybackRate(mSampleRate);

        // Audio is only written to the audio track while the provided samples are below this threshold
        mStopFeedingAudioTrackThreshold = audioTrackBufferSize + (4 * mSamplesPerFrame);

        // In the example the threshold is 1120 + 640 = 1760, which leaves a margin below the
        // track's capacity. The buffer holds one full prefill.
        mLinearBuffer = new short[audioTrackBufferSize];
        try {
            // Read bytes from native and fill linear buffer
            int linearBufferOffset = 0;
            int remaining = audioTrackBufferSize;
            // Keeps reading until the prefill buffer is full, or until stopPlayback clears
            // mRunning.
            while(remaining > 0 && mRunning) {
                linearBufferOffset += mAbis.read(mLinearBuffer, linearBufferOffset,
                        remaining);
                remaining = audioTrackBufferSize - linearBufferOffset;
            }

            // Now fill audiotrack
            mNumSamplesOfProvidedAudioData = (double) mAudioTrack.write(mLinearBuffer, 0, mLinearBuffer.length);
            // A negative write result is an AudioTrack error code, so it is logged and the
            // estimate starts at zero.
            if (mNumSamplesOfProvidedAudioData < 0) {
                LogHandler.e(LOG_TAG, "Error when writing initial samples to the AudioTrack, error code = "
                        + mNumSamplesOfProvidedAudioData);
                mNumSamplesOfProvidedAudioData = 0;
            }

            mAudioTrack.play();
            while (true) {
                // Checked at the start of each iteration, so a stop takes effect within roughly
                // one wait period.
                if (!mRunning) {
                    LogHandler.d(LOG_TAG, "Player thread finishing");
                    try {
                        mAudioTrack.stop();
                    } catch (Exception e) {
                      LogHandler.e(LOG_TAG, "Exception when trying to stop AudioTrack: ", e);                  }
                    break;
                }
                try {
                    synchronized (this) {
                        now = System.currentTimeMillis();
                        // Feeds at most one frame per iteration, and only while the estimate is
                        // under the threshold.
                        if (mNumSamplesOfProvidedAudioData < mStopFeedingAudioTrackThreshold) {
                            feedAudioTrack(1);
                        }
                        mAudioTrack.play();
                        // wait needs this object's monitor, hence the synchronized block. It
                        // pauses about half a frame, for example 10 ms for 20 ms frames.
                        this.wait(mMsPerFrame / 2);
                    }
                } catch (InterruptedException e) {
                    //ignore InterruptedException!
                }
                lastFeedingTime = System.currentTimeMillis();
                TimePlayed = lastFeedingTime - now;
                // The elapsed time runs from before the feed to after the wait. For example, 10 ms
                // with 20 ms and 160-sample frames subtracts 10 / 20 * 160 = 80 samples.
                mNumSamplesOfProvidedAudioData -= (long) ((double) TimePlayed / mMsPerFrame * mSamplesPerFrame);
            }
        }
        catch(Exception e) {
            // Any exception ends playback; the track is stopped here and released in finally.
            LogHandler.e(LOG_TAG, "Exception in Player: ", e);
            LogHandler.d(LOG_TAG, "Player thread finishing");
            try {
                mAudioTrack.stop();
            } catch (Exception e2) {
                LogHandler.e(LOG_TAG, "Exception when trying to stop AudioTrack: ", e2);
            }
        } catch (Error error) {
            // An Error also stops the track, then it is rethrown once finally has released the
            // track.
            LogHandler.d(LOG_TAG, "Player thread finishing");
            try {
                mAudioTrack.stop();
            } catch (Exception e2) {
                LogHandler.e(LOG_TAG, "Exception when trying to stop AudioTrack: ", e2);
            }
            throw error;
        } finally {
            // Runs on every exit path, so the AudioTrack is always released by the player thread
            // itself.
            mAudioTrack.release();
            LogHandler.d(LOG_TAG, "Player thread finished");
        }
    }

    public void stopPlayback() {
        LogHandler.d(LOG_TAG, "Stopping Player... ");
        synchronized (SpeakerGainSettings.LOCK) {
            // Only the first call acts. Clearing sInstance makes later gain changes wait for the
            // next Player.
            if (mRunning) {
                mRunning = false;
                SpeakerGainSettings.sInstance = null;
                LogHandler.d(LOG_TAG, "Waiting for Player thread to finish... ");
                try {
                    if (isAlive()) {
                        // Waits at most one second while holding LOCK, so setSpeakerGainControl
                        // blocks during that time.
                        join(1000);
                    }
                } catch (Exception e) {
                    LogHandler.e(LOG_TAG, "Exception occurred while waiting for Player thread to finish: ", e);
                }
            }
        }
        LogHandler.d(LOG_TAG, "Stopping Player finished...");
    }

    /***
     * @brief speaker gain settings shared with the running Player instance
     */
    private static class SpeakerGainSettings {
        /**
         * Shared by all Player instances; sInstance is the one that is currently playing, or null.
         */
        private static Player sInstance;
        private static boolean sSpeakerGainControlChanged;
        private static boolean sEnableSpeakerGainControl;
        private static byte sSpeakerGain;

        private static final Object LOCK = new Object();
    }

    public static void setSpeakerGainControl(boolean enable, byte dbChange) {
        // Calls with unchanged values do nothing.
        if (enable != SpeakerGainSettings.sEnableSpeakerGainControl || dbChange != SpeakerGainSettings.sSpeakerGain) {
            LogHandler.i(LOG_TAG, "setSpeakerGainControl(" + enable + ", " + dbChange + ")");
            SpeakerGainSettings.sEnableSpeakerGainControl = enable;
            SpeakerGainSettings.sSpeakerGain = dbChange;
            synchronized (SpeakerGainSettings.LOCK) {
                // With a running Player the gain is applied at once; otherwise the flag makes the
                // next run() apply it.
                if (SpeakerGainSettings.sInstance != null) {
                    SpeakerGainSettings.sInstance.setSpeakerGain(SpeakerGainSettings.sInstance.mNativeAudioEnginePointer,
                            SpeakerGainSettings.sEnableSpeakerGainControl, SpeakerGainSettings.sSpeakerGain);
                } else {
                    SpeakerGainSettings.sSpeakerGainControlChanged = true;
                }
            }
        }
    }

    private native void setSpeakerGain(long nativeEnginePointer, boolean enable, byte dbChange);

    /***
     * read from the buffer stream and feed the audio track
     */
    private void feedAudioTrack(int answerLenMilliSec) {
        try {
            int numOfBytesRead = 0;
            // A negative argument fills the whole buffer. Otherwise the request is
            // answerLenMilliSec * mSamplesPerFrame samples, so an argument of 1 asks for one frame
            // (160 in the example).
            if (answerLenMilliSec < 0) {
                // Read available data
                numOfBytesRead = mAbis.read(mLinearBuffer, 0,
                        mLinearBuffer.length);
            } else {
                numOfBytesRead = mAbis.read(mLinearBuffer, 0,
                        mSamplesPerFrame * answerLenMilliSec);
            }
            if (numOfBytesRead > 0) {
                // AudioTrack.write with a short array returns the number of shorts written; for
                // mono that equals samples, so the estimate stays in samples.
                int bytesWritten = mAudioTrack.write(mLinearBuffer, 0, numOfBytesRead);
                if (bytesWritten < 0) {
                    LogHandler.e(LOG_TAG, "Error when writing samples to the AudioTrack, error code = " + bytesWritten);
                    bytesWritten = 0;
                }
                this.mNumSamplesOfProvidedAudioData += (double) bytesWritten;
            }
        } catch (Exception e) {
            LogHandler.e(LOG_TAG, "Exception while reading from inputStream: ", e);
        }
    }


}
