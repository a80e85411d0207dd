/*
 * Captures microphone PCM on a dedicated thread and hands it, one frame at a time, to a native
 * audio engine. run opens an AudioRecord, with a fallback construction and a delayed retry. It
 * then reads one frame per call and appends the samples to an AudioBuffer shared with the inner
 * AudioPusher thread. The pusher takes only whole frames out under the buffer's monitor and calls
 * the native pushAudio, pacing itself to about one frame per payload interval. The first reads are
 * timed to estimate how many frames AudioRecord delivers without blocking, and that estimate tunes
 * the pusher's catch-up pacing. Static state guarded by one lock tracks the active instance and
 * mic gain settings; a Recorder is meant to be started once with startRecording and ended with
 * stopRecording.
 */
package com.prisavik.portablesoftphonepackage.media.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

import com.prisavik.portablesoftphonepackage.util.LogHandler;

/**
 * The Thread subclass is the reader side; its run method owns the AudioRecord from creation to
 * release.
 */
public final class Recorder extends Thread
{
    /**
     * Compile-time switch for the per-frame timing log in sleepTillNextTick; while false, that
     * block is never executed.
     */
    private static final boolean RECORDER_DEBUG_LOGGING_ENABLED = false;
    private static final String LOG_TAG = "Recorder";
    
    //AudioRecord related params
    private static final int AUDIO_SOURCE = 7;
    private final int mSampleRate;
    /**
     * Set once in the constructor: a channel count of 1 gives mono, and any other count gives
     * stereo.
     */
    private int mChannelConfig;
    /**
     * Only a resolution of exactly 16 selects 16-bit PCM; every other value falls through to
     * 8-bit.
     */
    private int mAudioFormat;

    /**
     * Duration of one frame in milliseconds; it sizes each frame and is the pusher's target
     * interval between pushes.
     */
    private final int mEncodingPayloadMs;

    /**
     * Capacity of the shared AudioBuffer in frames. With 160-sample frames it holds 12 * 160 =
     * 1920 samples.
     */
    private static final int AUDIO_BUFF_SIZE_IN_FRAMES = 12;
    /**
     * The linear read buffer holds a single frame, so every AudioRecord.read lands at index 0.
     */
    private static final int LINEAR_BUFF_SIZE_IN_FRAMES = 1;
    
    /**
     * Upper bound on how long stopRecording blocks waiting for this thread to die.
     */
    private static final long AUDIORECORD_THREAD_JOIN_TIMEOUT_MS = 2000;    
    /**
     * Pause before the second attempt in run, giving an earlier Recorder time to free the
     * microphone.
     */
    private static final long AUDIORECORD_RETRY_WAIT_TIME_MS = 1000;
    
    protected static final int MSG_PROCESS = 1;
    
    /**
     * Samples in one frame, computed as sampleRate * payloadMs / 1000 with integer division.
     */
    private final int mSamplesPerFrame;
    private final int mAudioBufferSize;
    
    /**
     * Number of timing slots filled at the start of recording before the delay estimate is handed
     * to the pusher.
     */
    private static final int MAX_NUM_RECORDER_BUFFER_MEASUREMENTS = 10;
    
    private short[] mLinearBuff;
    
    /**
     * Volatile because it is set by the caller in startRecording and stopRecording, cleared by the
     * pusher when it exits, and polled by the read loop.
     */
    private volatile boolean mRunning = false;

    private AudioRecord mAudioRecord = null;

    /**
     * Effects attached to the current AudioRecord session; they are released together with it in
     * releaseAudioRecord.
     */
    private final List<AudioEffect> mAudioEffects = new ArrayList<AudioEffect>();
    
    private int mLinearBuffHead = 0;
    
    /**
     * Created at the top of run. It stays null until then, which lets stopRecording tell whether
     * the thread has begun.
     */
    private AudioPusher mAudioPusher = null;
    
    /**
     * Counts timing log lines so that at most 75 are written.
     */
    private int mLogDebugIdx = 0;
    /**
     * Shared between the reader and the pusher. Both threads lock on this object itself while
     * writing or reading it.
     */
    AudioBuffer mAudioBuffer;
    
    /**
     * Opaque handle passed back unchanged to every native call.
     */
    private volatile long mNativeAudioEnginePointer;
    
    // ########## SHARED STATE ############
    private static class RecorderSharedState 
    {
        /**
         * Serializes startRecording and stopRecording across all instances.
         */
        private static final Object LOCK = new Object();
        /**
         * Non-null from startRecording until stopRecording finishes; setMicGainControl and
         * isRecording go through it.
         */
        private static Recorder sInstance;
    
        // Mic gain settings
        private static boolean sMicGainControlChanged;
        /**
         * Last requested gain settings, kept across instances so that a new Recorder picks them
         * up.
         */
        private static boolean sEnableMicGainControl;
        private static byte sMicGain;
    }       
    
    /**
     * Only derives sizes and formats and applies the stored mic gain; no audio resource is opened
     * until run.
     */
    public Recorder(int samplingRate, int encodingPayloadMs, int chunnelCount, int sampleResolution,
            long nativeAudioEnginePointer)
    {
        super("Recorder");
        
        mSampleRate = samplingRate;
        if (chunnelCount == 1)
        {
            mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
        }
        else
        {
            mChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
        }

        if (sampleResolution == 16)
        {
            mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
        }
        else
        {
            LogHandler.w(LOG_TAG, "Warning! Encoding PCM 8bit selected, which is not guaranteed to be available on every platform!");
            mAudioFormat = AudioFormat.ENCODING_PCM_8BIT;
        }
        mEncodingPayloadMs = encodingPayloadMs; 

        // Example: 8000 Hz with a 20 ms payload gives 8000 * 20 / 1000 = 160 samples per frame.
        mSamplesPerFrame = (mSampleRate * mEncodingPayloadMs) / 1000;
        mNativeAudioEnginePointer = nativeAudioEnginePointer;
        // Sized in samples, not bytes: 12 frames of mSamplesPerFrame each.
        mAudioBufferSize = AUDIO_BUFF_SIZE_IN_FRAMES * mSamplesPerFrame;
                
        // Pushes the current static gain settings to the native engine at construction, whether or
        // not they have changed.
        setMicGain(mNativeAudioEnginePointer, 
                RecorderSharedState.sEnableMicGainControl, 
                RecorderSharedState.sMicGain);
    }

    /**
     * Tries echo cancellation, gain control and noise suppression in turn on the given session.
     * Each one is created only if DeviceDependencies reports support. A created effect is kept in
     * mAudioEffects even if enabling it fails, so it is still released later.
     */
    private void enableAudioFx(int audioSession)
    {
        // Enable acoustic echo canceler
        if ( DeviceDependencies.aecSupported() ) 
        {
            // create returns null when the platform cannot build the effect for this session; that
            // case is only logged.
            AudioEffect aec = AcousticEchoCanceler.create( audioSession );
            if ( aec != null ) 
            {
                mAudioEffects.add(aec);
                if ( aec.getEnabled() ) 
                {
                    LogHandler.i (LOG_TAG, "Device's acoustic echo canceler enabled by default.");
                }
                else {
                    // Enabling is checked again by reading the state back, because setEnabled may
                    // leave the effect off.
                    aec.setEnabled( true );
                    if ( aec.getEnabled() ) 
                    {
                        LogHandler.i (LOG_TAG, "Device's acoustic echo canceler successfully enabled.");
                    }
                    else 
                    {
                        LogHandler.w (LOG_TAG, "Failed to enable device's acoustic echo canceler.");
                    }
                }
            }
            else 
            {
                LogHandler.i (LOG_TAG, "Device claims to support support acoustic echo cancelation but the creation of the canceler failed.");
            }
        }
        else {
            LogHandler.i (LOG_TAG, "Device does not support acoustic echo cancelation.");
        }
        // Enable automatic gain control
        if ( DeviceDependencies.agcSupported() ) 
        {
            AudioEffect agc = AutomaticGainControl.create( audioSession );
            if ( agc != null ) 
            {
                mAudioEffects.add(agc);
                if ( agc.getEnabled() ) 
                {
                    LogHandler.i (LOG_TAG, "Device's automatic gain control enabled by default.");
                }
                else 
                {
                    agc.setEnabled( true );
                    if ( agc.getEnabled() ) 
                    {
                        LogHandler.i (LOG_TAG, "Device's automatic gain control successfully enabled.");
                    }
                    else 
                    {
                        LogHandler.w (LOG_TAG, "Failed to enable device's automatic gain control.");
                    }
                }
            }
            else 
            {
                LogHandler.i (LOG_TAG, "Device claims to support support automatic gain control but the creation of the controler failed.");
            }
        }
        else
        {
            LogHandler.i (LOG_TAG, "Device does not support automatic gain control.");
        }        
        // Enable noise suppression
        if ( DeviceDependencies.nsSupported() ) 
        {
            AudioEffect ns = NoiseSuppressor.create( audioSession );
            if ( ns != null ) 
            {
                mAudioEffects.add(ns);
                if ( ns.getEnabled() ) 
                {
                    LogHandler.i (LOG_TAG, "Device's noise suppression enabled by default.");
                }
                else 
                {
                    ns.setEnabled( true );
                    if ( ns.getEnabled() ) 
                    {
                        LogHandler.i (LOG_TAG, "Device's noise suppression successfully enabled.");
                    }
                    else 
                    {
                        LogHandler.w (LOG_TAG, "Failed to enable device's noise suppression.");
                    }
                }
            }
            else 
            {
                LogHandler.i (LOG_TAG, "Device claims to support support noise suppression but the creation of the suppressor failed.");
            }
        }
        else
        {
            LogHandler.i (LOG_TAG, "Device does not support noise suppression.");
        }
            
    }
    
    /**
     * Opens and starts the AudioRecord. It returns false, with the field nulled and the recorder
     * released, when any step throws. On success it also attaches the effects and allocates the
     * one-frame read buffer.
     */
    @SuppressLint("MissingPermission")
    private boolean initAudioRecord(int bufferSize)
    {
        try
        {
        mAudioRecord =
            new AudioRecord (
                AUDIO_SOURCE,
                mSampleRate,
                mChannelConfig,
                mAudioFormat,
                bufferSize);
        
        LogHandler.d(LOG_TAG, "AudioRecord ("
                + Recorder.AUDIO_SOURCE + ", " + mSampleRate + ", " + mChannelConfig + ", " + mAudioFormat
                + ", " + bufferSize + ") created with the following parameters: audioFormat=" + mAudioRecord.getAudioFormat()
                + ", audioSource=" + mAudioRecord.getAudioSource()
                + ", sampleRate=" + mAudioRecord.getSampleRate()
                + ", channelConfig=" + mAudioRecord.getChannelConfiguration());
        
            // The constructor can return an object that is not initialized without throwing, so
            // its state is checked explicitly.
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            {
                LogHandler.e(LOG_TAG, "Warning! AudioRecord not initialized, we will not be able to start the recording! state: " + mAudioRecord.getState());
                
                // The failed instance is released before a second one is built with the same
                // parameters through AudioRecord.Builder.
                mAudioRecord.release();

                mAudioRecord = new AudioRecord.Builder()
                    .setAudioSource(AUDIO_SOURCE)
                    .setBufferSizeInBytes(bufferSize)
                    .setAudioFormat(
                        new AudioFormat.Builder()
                            .setSampleRate(mSampleRate)
                            .setChannelMask(mChannelConfig)
                            .setEncoding(mAudioFormat)
                            .build() )
                    .build();

                LogHandler.i(LOG_TAG, "AudioRecord 2nd created attempt with the following parameters: audioFormat="
                        + mAudioRecord.getAudioFormat() + ", audioSource=" + mAudioRecord.getAudioSource()
                        + ", sampleRate=" + mAudioRecord.getSampleRate() + ", channelConfig=" + mAudioRecord.getChannelConfiguration());

                // A second failure is only logged; startRecording below then throws, which sends
                // control to the catch block.
                if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                {
                    LogHandler.e(LOG_TAG, "Error! AudioRecord still not initialized, we will not be able to start the recording! state: " + mAudioRecord.getState());
                }
            }
            
            mAudioRecord.startRecording();            
        }
        catch(Exception e)
        {
            LogHandler.e(LOG_TAG, "Exception when starting recording: ", e);
            
            // stop may throw on a recorder that never started, so that exception is swallowed
            // before release.
            if (mAudioRecord != null)
            {
                try
                {
                    mAudioRecord.stop();
                }
                catch (IllegalStateException e2)
                {
                    //Ignore exception at this state
                }

                mAudioRecord.release();
                mAudioRecord = null;
            }
            
            return false;
        }
        
        // Effects are attached only after recording started, to the session of whichever instance
        // succeeded. Their references are kept until the AudioRecord is released.
        enableAudioFx(mAudioRecord.getAudioSessionId() );
        
        mLinearBuffHead = 0;
        // Reallocated on every successful init, with a length of exactly one frame times
        // LINEAR_BUFF_SIZE_IN_FRAMES.
        mLinearBuff = new short[mSamplesPerFrame * LINEAR_BUFF_SIZE_IN_FRAMES];
        
        return true;
    }
    
    /**
     * True only while an instance is registered and its running flag is set. This reads shared
     * state without taking LOCK.
     */
    public static boolean isRecording()
    {
    	return RecorderSharedState.sInstance != null && RecorderSharedState.sInstance.mRunning;
    }
    
    public static void notifyHandoverGsm2SipInProgress()
    {

    }
    
    public static void notifyHandoverGsm2SipFinished()
    {

    }
    
    public static void notifyHandoverSip2GsmInProgress(Recorder instance)
    {
        
    }
    
    public static void notifyHandoverSip2GsmFinished()
    {

    }
    

    /**
     * Native sink for one frame: size samples starting at begin in the given array.
     */
    private native void pushAudio (long nativeEngine, short[] samples, int begin, int size);
    
    /**
     * Effects are released first, then the recorder is stopped and released. Because the field is
     * nulled afterwards, a second call does nothing.
     */
    private void releaseAudioRecord()
    {
        if (mAudioRecord != null)
        {
            for (AudioEffect effect : mAudioEffects)
            {
                effect.release();
            }
            mAudioEffects.clear();

            try
            {
                // stop throws IllegalStateException on an uninitialized recorder; that is logged
                // and release still runs.
                mAudioRecord.stop();
            }
            catch (IllegalStateException e)
            {
                LogHandler.e(LOG_TAG, "releaseAudioRecord() - AudioRecord.stop() failed: ", e);
            }

            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    private native void setMicGain (long nativeEngine, boolean enabled, byte micGain);

    /**
     * Ignores calls that repeat the stored values. Otherwise it stores the new values and either
     * applies them to the active instance now or marks them pending for the next startRecording.
     */
    public static void setMicGainControl(boolean enabled, byte micGain)
    {
        if ( enabled != RecorderSharedState.sEnableMicGainControl || 
                micGain != RecorderSharedState.sMicGain )
        {
            LogHandler.i(LOG_TAG, "setMicGainControl(" + enabled + ", " + micGain + ")");
            
            RecorderSharedState.sEnableMicGainControl = enabled;
            RecorderSharedState.sMicGain = micGain;
            if ( RecorderSharedState.sInstance != null )
            {
                RecorderSharedState.sInstance.setMicGain(RecorderSharedState.sInstance.mNativeAudioEnginePointer, RecorderSharedState.sEnableMicGainControl, RecorderSharedState.sMicGain);
            }
            else
            {
                // With no active instance the change is only flagged, and startRecording applies
                // it before the thread starts.
                RecorderSharedState.sMicGainControlChanged = true;
            }
        }
    }

    /**
     * Thread body. It sets up capture, starts the pusher, then loops reading frames until mRunning
     * is cleared; the finally block releases the recorder and halts the pusher.
     */
    @Override
    public void run()
    {            
        // Created before capture is set up, so stopRecording sees a non-null pusher even if the
        // thread later returns early without starting it.
        mAudioPusher = new AudioPusher();
        
        try
        {
            //Raise this thread to urgent audio priority.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        }
        catch (Exception e)
        {
            LogHandler.e(LOG_TAG, "Could not change thread priority: ", e);
        }
        
        LogHandler.d(LOG_TAG, "Recorder thread started");
        
        // The platform minimum is kept only when it exceeds 4096 bytes; otherwise 6144 is used.
        // For example, 1280 becomes 6144 and 8192 stays 8192, and a negative error code also
        // becomes 6144.
        int bufferSize = AudioRecord.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat);
        bufferSize = bufferSize > 4096 ? bufferSize : 6 * 1024;
        LogHandler.d(LOG_TAG, "AudioRecord bufferSize used: " + bufferSize);
        
        // A failed first attempt is retried once after the wait, unless stopRecording cleared
        // mRunning during the pause.
        if (!initAudioRecord(bufferSize))
        {
            LogHandler.w(LOG_TAG, "Creating AudioRecord failed, trying again in " + AUDIORECORD_RETRY_WAIT_TIME_MS + "ms");
            try
            {
                // wait for previously running Recorder thread to finish...
                Thread.sleep(AUDIORECORD_RETRY_WAIT_TIME_MS);
            }
            catch (InterruptedException e)
            {
                // whatever just do it again, in worst case it fails, let's not kill the process
                LogHandler.e(LOG_TAG, "Waiting Recorder thread was interrupted: ", e);
            }
            // now try again...
            if (!mRunning || !initAudioRecord(bufferSize)) // if stopRecording() was called in the meantime, don't try to start Recording...
            {
                mRunning = false;
                // This return happens before the try block, so the pusher is never started.
                // initAudioRecord has already released the recorder on failure.
                return;
            }
        }


        int countMeasuredFrames = 0;

        // Each slot counts consecutive fast reads, meaning those that return before the device has
        // to wait for new audio. A slow read closes the slot.
        int measuredFrames[] = new int[MAX_NUM_RECORDER_BUFFER_MEASUREMENTS];

        // Created before the pusher starts, so the pusher's null check sees the buffer in the
        // normal path.
        mAudioBuffer = new AudioBuffer (mAudioBufferSize);
        mAudioBuffer.clear();

        LogHandler.d(LOG_TAG, "Recording started...");
        
        mAudioPusher.start();

        LogHandler.d(LOG_TAG, "AudioPusher started...");
        
        try
        {
            while (mRunning)
			{
             
                int countReadSamples;
                long t1,t2;
                t1 = System.currentTimeMillis();
				// Blocks until a frame is available or returns fewer samples; only
				// countReadSamples samples are forwarded.
				countReadSamples = mAudioRecord.read(mLinearBuff, mLinearBuffHead, mSamplesPerFrame);
                t2 = System.currentTimeMillis();
               
				// Negative values are AudioRecord error codes. Returning here still runs the
				// finally block, which releases the recorder and halts the pusher.
				if (countReadSamples < 0)
                {
					if(countReadSamples == AudioRecord.ERROR_INVALID_OPERATION)
					{
	                	LogHandler.e(LOG_TAG, "Audiorecord read error, not properly initialized. Maybe another Recorder thread is still running and blocking the audio resources?");
                	}
                	else
                	{
                		LogHandler.e(LOG_TAG, "Audiorecord read error, code: " + countReadSamples);
                	}
                	
                	mRunning = false;
                	return;
                }

                if ( countMeasuredFrames < MAX_NUM_RECORDER_BUFFER_MEASUREMENTS )
                {
                    // make some measurements first
                    if (mLogDebugIdx < 75)
                    {
                        LogHandler.d(LOG_TAG, "Time taken to read audio = " + (t2-t1));
                        mLogDebugIdx++;
                    }
                    
                    // Example with a 20 ms payload: a read that takes under 15 ms counts as
                    // buffered. A read of 15 ms or more ends the current slot and moves to the
                    // next.
                    if ( t2-t1 < (mEncodingPayloadMs - 5) )
                        measuredFrames[countMeasuredFrames]++; // ... read clearly faster than the payload time
                    else
                    {
                        LogHandler.d(LOG_TAG, "Measurement-run " + countMeasuredFrames + ": measuredFrames = " + measuredFrames[countMeasuredFrames]);
                        countMeasuredFrames++;
                        // measuring is done after MAX_NUM_RECORDER_BUFFER_MEASUREMENTS runs
                        if (countMeasuredFrames >= MAX_NUM_RECORDER_BUFFER_MEASUREMENTS)
                        {
                            // inform the AudioPusher and adjust its default value with the value from here !
                            int numFramesDelayedInAudioRecord = measuredFrames[0];
                            for (int i=1; i<MAX_NUM_RECORDER_BUFFER_MEASUREMENTS; i++)
                                numFramesDelayedInAudioRecord += measuredFrames[i];

                            // The estimate is the mean of the slots, rounded. Counts summing to 23
                            // over 10 slots give 2.3, which rounds to 2 frames.
                            numFramesDelayedInAudioRecord = (int) Math.round( numFramesDelayedInAudioRecord / (float) MAX_NUM_RECORDER_BUFFER_MEASUREMENTS );
                            LogHandler.d(LOG_TAG, "Measurement finished, setting NumFramesDelayedInAudioRecord to " + numFramesDelayedInAudioRecord);

                            // From here on, the pusher uses this value instead of its default of 2
                            // for its catch-up thresholds.
                            mAudioPusher.setNumFramesDelayedInAudioRecord(numFramesDelayedInAudioRecord);
                        }
                    }
                }
                
                if (mAudioBuffer != null)
                {
                    try
                    {
	                	// The lock on the buffer keeps the pusher from taking a snapshot while
	                	// these samples are being appended.
	                	synchronized (mAudioBuffer)
		                {
		                    mAudioBuffer.write(mLinearBuff, mLinearBuffHead, countReadSamples);
		                }
                    }
                    catch(Exception e)
                    {
                        LogHandler.e(LOG_TAG, "Exception while writing to AudioBuffer: ", e);
                        // A write failure ends the thread; the finally block still releases the
                        // recorder and halts the pusher.
                        return;
                    }
                }
                
                //Advance the read pointer
                mLinearBuffHead += mSamplesPerFrame;
                // Wraps the head within the linear buffer; with a one-frame buffer it returns to 0
                // after every frame.
                mLinearBuffHead %= mLinearBuff.length;
            }
        }
        catch (Exception e)
        {
            LogHandler.e(LOG_TAG, "Exception in Recorder loop: ", e);
        }
        finally
        {
            releaseAudioRecord();
            
            // Halting the pusher after release makes sure it stops even when the loop ended on its
            // own.
            mAudioPusher.halt();
            
            LogHandler.d(LOG_TAG, "Recorder thread finished");
        }
    }
    
    /**
     * A Thread can be started only once, so this works only on a Recorder in state NEW; later
     * calls just log an error.
     */
    public void startRecording()
    {
        LogHandler.d(LOG_TAG, "Starting Recorder... ");
        synchronized (RecorderSharedState.LOCK)
        {
            if (getState() == State.NEW)
            {
                RecorderSharedState.sInstance = this;
                // The flag is set before start so the read loop and the retry check in run see it
                // as true from the first pass.
                mRunning = true;
                // Applies gain settings that changed while no instance was active, then clears the
                // pending mark.
                if (RecorderSharedState.sMicGainControlChanged)
                {
                    setMicGain(mNativeAudioEnginePointer, 
                            RecorderSharedState.sEnableMicGainControl, 
                            RecorderSharedState.sMicGain);
                    RecorderSharedState.sMicGainControlChanged = false;
                }
                start();
                LogHandler.d(LOG_TAG, "Recorder started... ");
            }
            else
            {
                LogHandler.e(LOG_TAG, "Recorder start failed, wrong state!");
            }
        }
    }

    /**
     * Asks the threads to stop and waits up to the join timeout. It unregisters the instance
     * whether or not the thread has ended.
     */
    public void stopRecording()
    {
        LogHandler.d(LOG_TAG, "Stopping Recorder... ");
        
        synchronized (RecorderSharedState.LOCK)
        {            
            // Once run has created the pusher, stopping goes through it: the pusher ends its loop
            // and then clears mRunning. Before that, mRunning is cleared directly.
            if (mAudioPusher != null)
            {
                // the audio pusher will stop the recorder thread after it has finished
                mAudioPusher.halt();
            }
            else
            {
                // just signal recorder thread to stop
                mRunning = false;            
            }
            
            LogHandler.d(LOG_TAG, "Waiting for Recorder thread to finish... ");
                            
            // wait for Recorder thread to finish
            try 
            {
                // The join is skipped for a thread that was never started or has already finished.
                if ( isAlive() )
                    join (AUDIORECORD_THREAD_JOIN_TIMEOUT_MS);
            } 
            catch (Exception e) 
            {
                LogHandler.e(LOG_TAG, "Exception occurred while waiting for Recorder thread to finish: ", e);
            }
            
            RecorderSharedState.sInstance = null;
        }
        
        LogHandler.d(LOG_TAG, "Stopping Recorder finished...");
    }

    /**
     * Consumer thread that drains whole frames from mAudioBuffer and paces the native pushes so
     * the engine receives about one frame per payload interval.
     */
    class AudioPusher extends Thread 
    {

        /**
         * Estimated number of frames AudioRecord returns without waiting. It sets the thresholds
         * for fast-drain mode and is replaced once measurement finishes.
         */
        private int mNumFramesDelayedInAudioRecord = 2;
        
        /**
         * Fast-drain mode flag. It stays set between calls so the switch between fast and normal
         * pacing has hysteresis.
         */
        private boolean mShortSleepOn = false;
        
        private volatile boolean mShouldRun = true;

        // snapshot of current buffer
        protected short[] mBufferSnapshot = new short[mAudioBufferSize];
        /**
         * Number of valid samples in mBufferSnapshot for the current pass; it is reset to 0 after
         * every pass.
         */
        protected int mBufferSnapshotEnd = 0;
        
        protected AudioPusher()
        {
            super("AudioPusher");
        }
        
        /**
         * Only requests a stop; the loop finishes the frame it is on and exits at its next check.
         */
        protected void halt()
        {
            mShouldRun = false;
        }

        @Override
        public void run()
        {    
            try
            {
                //Raise this thread to urgent audio priority.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            }
            catch (Exception e)
            {
                LogHandler.e(LOG_TAG, "AudioPusher: Could not change thread priority: ", e);
            }
        
            // Without the shared buffer there is nothing to drain, so the pusher exits without
            // clearing mRunning.
            if (mAudioBuffer == null)
            {
                LogHandler.e(LOG_TAG, "AudioPusher: Abort AudioPusher, AudioBuffer not available!");
                return;
            }

            long startTime;
            while(mShouldRun) 
            {
                try
                {                    
                    int bufferSize;
                    boolean enQueue = false;
                    synchronized (mAudioBuffer)
                    {
                        bufferSize = mAudioBuffer.size();
                        // Only whole frames are taken. Example with 160-sample frames: 500
                        // buffered samples give a processSize of 500 - 20 = 480, and 20 samples
                        // stay behind.
                        if (bufferSize >= mSamplesPerFrame)
                        {
                            // only process full Frames
                            int processSize = bufferSize - (bufferSize % mSamplesPerFrame);
                            // The copy happens under the lock, so the pushes below run without
                            // holding it and the reader is never blocked by native work.
                            mAudioBuffer.readAndShift (mBufferSnapshot, processSize);
                            mBufferSnapshotEnd += processSize;
                            enQueue = true;
                        }
                    }
                    if (enQueue)
                    {
                        // we should always have a multiple of mSamplesPerFrame in the snapshot buffer!
                        if ( (mBufferSnapshotEnd % mSamplesPerFrame) != 0 )
                        {
                            LogHandler.w(LOG_TAG, "AudioPusher.run(): mBufferSnapshotEnd is " + mBufferSnapshotEnd + " which is not a multiple of " + mSamplesPerFrame);
                        }

                        // split up and process only mSamplesPerFrame per run 
                        int pos = 0;
                        // Each pass pushes the snapshot frame by frame and stops early if halt is
                        // called.
                        while (pos < mBufferSnapshotEnd && mShouldRun)
                        {
                            if (pos + mSamplesPerFrame > mBufferSnapshotEnd)
                            {
                                LogHandler.d(LOG_TAG, "AudioPusher.run(): " + pos + " + " + mSamplesPerFrame + " > " + mBufferSnapshotEnd + ", break out of loop");
                                break;
                            }
                            // Guards against indexing past the snapshot array, whose length is
                            // mAudioBufferSize.
                            if (pos + mSamplesPerFrame > mBufferSnapshot.length)
                            {
                                LogHandler.w(LOG_TAG, "AudioPusher.run(): " + pos + " + " + mSamplesPerFrame + " > " + mBufferSnapshot.length + ", break out of loop to prevent OutOfBoundsException!");
                                break;
                            }

                            startTime = System.currentTimeMillis();
                            
                            // push one frame, mBufferSnapshot[pos : (pos+mSamplesPerFrame-1)], to the native engine
                            pushAudio(mNativeAudioEnginePointer, mBufferSnapshot, pos, mSamplesPerFrame);
                            
                            // The remaining count is based on the buffer size seen when the
                            // snapshot was taken. Example: bufferSize 500 at pos 0 leaves 500 -
                            // 160 = 340.
                            sleepTillNextTick(startTime, bufferSize - (pos + mSamplesPerFrame));
                            
                            pos += mSamplesPerFrame;
                        }
                    }
                    else
                    {
                        // the size of the buffer was lower than the mSamplesPerFrame, wait before we start another snapshot
                        Thread.sleep(1);
                    }
                }
                catch(Exception e)
                {
                    LogHandler.e(LOG_TAG, "AudioPusher.run(): Exception in run loop: ", e);
                }
                finally
                {
                    // Runs even when an iteration throws, so the next snapshot always starts
                    // filling at index 0.
                    mBufferSnapshotEnd = 0;
                }
            }
            
            LogHandler.d(LOG_TAG, "AudioPusher: thread stopped. Now stopping Recorder thread...");
            
            // Clearing the reader's flag here is what ends the Recorder loop after a stopRecording
            // call.
            mRunning = false;
        }
        
        protected void setNumFramesDelayedInAudioRecord(int numFramesDelayedInAudioRecord)
        {
            mNumFramesDelayedInAudioRecord = numFramesDelayedInAudioRecord;
        }

        /**
         * Sleeps so the time from startTime to the next push is about one payload interval. While
         * more audio is queued than the delayed-frame estimate allows, it sleeps half a payload
         * instead, to drain the backlog.
         */
        protected void sleepTillNextTick(long startTime, long remainingSamplesInBuffer)
        {
            long endTime = System.currentTimeMillis();
            long timePassed = endTime - startTime;
            
            long sleepFor;

            // Example with n = 2 and 160-sample frames: fast mode turns on above (2 + 2) * 160 =
            // 640 remaining samples. It turns off only once fewer than 320, or fewer than 160,
            // remain.
            if ( remainingSamplesInBuffer > ((long) (mNumFramesDelayedInAudioRecord + 2) * mSamplesPerFrame) )
            {
                // more than n+2 ticks are in the buffer, set faster processing flag
                mShortSleepOn = true;
            }
            else
            {
                // we have less than n ticks in the buffer
                if ( mShortSleepOn && ( remainingSamplesInBuffer < ((long) mNumFramesDelayedInAudioRecord * mSamplesPerFrame) ||
                        remainingSamplesInBuffer < mSamplesPerFrame ) )
                {
                    // now we have exactly n ticks or less in the buffer, kill the faster processing flag and fall back to normal processing
                    mShortSleepOn = false;
                }
            }

            // If we have more than n+2 ticks in the queue then use half the inter-packet delay.
            if ( mShortSleepOn )
            {
                // Fast mode ignores the time spent pushing and always sleeps half the payload, for
                // example 10 ms for a 20 ms payload.
                sleepFor = mEncodingPayloadMs / 2;
            }
            else
            {
                // Normal mode subtracts the push time. For example, a 20 ms payload minus 3 ms
                // spent gives a 17 ms sleep.
                sleepFor = mEncodingPayloadMs - timePassed;
            }

            // When the push took longer than the payload, the result is negative and is clamped to
            // no sleep.
            if (sleepFor < 0)
                sleepFor = 0;

            if (RECORDER_DEBUG_LOGGING_ENABLED)
            {
                LogHandler.d(LOG_TAG, "# of samples in buffer: " + remainingSamplesInBuffer + "\n" +
                        "time passed: " + timePassed + "\nsleeping for: " + sleepFor);
            }
            try
            {
                Thread.sleep(sleepFor);
            }
            catch (InterruptedException e)
            {
                LogHandler.e(LOG_TAG, "AudioPusher: Exception while trying to sleep: ", e);
            }
        }
        
    };
}
