package com.prisavik.portablesoftphonepackage.media.video;

import android.hardware.Camera;
import android.util.SparseArray;

import com.prisavik.portablesoftphonepackage.util.LogHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class to hold the current video data.
 */
public class VideoStateHelper {
    /**
     * Unknown error occurred
     */
    public static final int ERROR_UNKNOWN = 0;
    /**
     * Error occurred in the video encoding.
     */
    public static final int ERROR_ENCODER = 1;
    /**
     * Error occurred in the video decoding.
     */
    public static final int ERROR_DECODER = 2;
    /**
     * Error happened with the camera
     */
    public static final int ERROR_CAMERA = 3;
    /** How many frames per second the video encoder should use. */
    public static final int ENCODER_FRAME_RATE = 30;
    /** The interval period to generate I-frames. */
    public static final int ENCODER_IFRAME_INTERVAL = 1;

    private static final String LOG_TAG = "VideoStateHelper";

    /**
     * Static, so listeners outlive release() and carry over to the next instance. Copy-on-write,
     * so each iteration walks a snapshot while listeners are registered or unregistered.
     */
    private static final List<VideoStateListener> sListeners = new CopyOnWriteArrayList<VideoStateListener>();
    private static VideoStateHelper sInstance;

    /**
     * Keyed by decoder id. An id maps to at most one DecoderState.
     */
    private final SparseArray<DecoderState> mDecoderStates = new SparseArray<DecoderState>(3);
    /**
     * Final and changed in place by setEncoderBitrate, so getEncoderFrameSize() and listeners all
     * hold this same object.
     */
    private final Size mEncoderFrameSize;

    private boolean mIsEncoding;
    private boolean mIsEngineEncoding;
    /**
     * Starts paired with the 640x480 set in the constructor. setEncoderBitrate notifies only when
     * its result differs from this pair.
     */
    private int mEncoderBitrate = 768;
    private boolean mIsVideoActive;

    private VideoStateHelper() {
        mEncoderFrameSize = new Size(640, 480);
    }

    /**
     * Add a new decoder to the current list of available decoders.
     * @param id - The identification number of the decoder.
     */
    protected synchronized void addDecoder(int id) {
        // A duplicate id is ignored with no notifications.
        DecoderState decoder = mDecoderStates.get(id);
        if (decoder == null) {
            // Read before the put so the false-to-true decoding transition can be seen. Only the
            // first decoder changes decoding, so later adds send no state change.
            boolean wasDecoding = isDecoding();
            mDecoderStates.put(id, new DecoderState());
            notifyDecoderAdded(id);
            determineIsVideoActive();
            // The encoding flag is passed as both old and new, so only the decoding transition can
            // trigger a state change.
            notifyVideoActivated(isEncoding(), true, isEncoding(), wasDecoding);
        }
    }

    /**
     * Return the specific decoder state for the given id.
     * @param id - The id of the decoder to retrieve.
     * @return The DecoderState for the specific decoder, or null if it doesn't exist.
     */
    protected synchronized DecoderState getDecoderState(int id) {
        DecoderState decoder = mDecoderStates.get(id);
        return decoder;
    }

    /**
     * Get all the decoder states.
     * This is <b>not</b> a snapshot, it's the actual list that this class maintains. Be sure to
     * synchronize on this object.
     *
     * @return A list of all decoder states.
     */
    public synchronized SparseArray<DecoderState> getAllDecoderStates() {
        // Live array. Callers iterating it must synchronize on this instance, or a concurrent add
        // or remove can change it underneath them.
        return mDecoderStates;
    }

    /**
     * Helper function to determine if video is active or not (i.e. are we both encoding and
     * decoding video).
     * @return Returns whether the active state changed.
     */
    private synchronized boolean determineIsVideoActive() {
        boolean previouslyActive = mIsVideoActive;
        // Active needs both the engine encoding and at least one decoder.
        mIsVideoActive = isEngineEncoding() && (mDecoderStates.size() > 0);

        return previouslyActive != mIsVideoActive;
    }

    /**
     * Returns the single instance, creating it if needed.
     *
     * @return Returns the current instance.
     */
    public static synchronized VideoStateHelper getInstance() {
        // Lazy creation under the class lock. After release(), the next call builds a fresh
        // instance with default state.
        if (sInstance == null) {
            sInstance = new VideoStateHelper();
        }
        return sInstance;
    }

    private static void notifyDecoderAdded(int id) {
        LogHandler.d(LOG_TAG, "notifyDecoderAdded(" + id + ")");

        for (VideoStateListener listener : sListeners) {
            listener.onDecoderAdded(id);
        }
    }

    private static void notifyDecoderRemoved(int id) {
        LogHandler.d(LOG_TAG, "notifyDecoderRemoved(" + id + ")");

        for (VideoStateListener listener : sListeners) {
            listener.onDecoderRemoved(id);
        }
    }

    private static void notifyDecoderSizeChanged(int id, int width, int height) {
        LogHandler.d(LOG_TAG, "notifyDecoderSizeChanged(" + id + ", " + width + ", "
                + height + ")");

        for (VideoStateListener listener : sListeners) {
            listener.onDecoderSizeChanged(id, width, height);
        }
    }

    private static void notifyDecoderViewReady(int id, boolean ready, Size frameSize) {
        LogHandler.d(LOG_TAG, "notifyDecoderViewReady(" + id + ", " + ready + ")");

        for (VideoStateListener listener : sListeners) {
            listener.onDecoderViewReady(id, ready, frameSize);
        }
    }

    private static void notifyEncoderBitrateChanged(int bitrate, Size frameSize) {
        LogHandler.d(LOG_TAG, "notifyEncoderBitrateChanged(" + bitrate + ", " + frameSize +
                ")");

        for (VideoStateListener listener : sListeners) {
            listener.onEncoderBitrateChanged(bitrate, frameSize);
        }
    }

    private static void notifyEncoderEngineStarted(boolean started) {
        LogHandler.d(LOG_TAG, "notifyEncoderEngineStarted(" + started + ")");

        for (VideoStateListener listener : sListeners) {
            listener.onEncoderEngineStarted(started);
        }
    }

    /**
     * Fires only if a flag changed. Not decoding gives DISABLED. Decoding that just started gives
     * a WAITING state. Decoding that already existed gives READY or RECEIVE_ONLY. For example, the
     * engine starting while a decoder exists (encoding false to true, decoding true to true) gives
     * ENABLED_READY.
     */
    private void notifyVideoActivated(boolean encoding, boolean decoding, boolean oldEncoding, boolean oldDecoding) {
        LogHandler.d(LOG_TAG, "notifyVideoActivated(encoding: " + oldEncoding + " -> " +
                encoding + ", decoding: " + oldDecoding + " -> " + decoding + ")");

        if (encoding != oldEncoding || decoding != oldDecoding) {

            VideoStateListener.EVideoState newState;
            if (!decoding) {
                newState = VideoStateListener.EVideoState.eVIDEO_STATE_DISABLED;
            } else if (!oldDecoding) {
                if (encoding) {
                    newState = VideoStateListener.EVideoState.eVIDEO_STATE_ENABLED_WAITING_FOR_KEYFRAME;
                } else {
                    newState = VideoStateListener.EVideoState.eVIDEO_STATE_RECEIVE_ONLY_WAITING;
                }
            } else {
                if (encoding) {
                    newState = VideoStateListener.EVideoState.eVIDEO_STATE_ENABLED_READY;
                } else {
                    newState = VideoStateListener.EVideoState.eVIDEO_STATE_RECEIVE_ONLY;
                }
            }

            for (VideoStateListener listener : sListeners) {
                listener.onVideoStateChanged(newState);
            }
        }
    }

    /**
     * Broadcast out an error.
     *
     * @param errorType - see the "ERROR_" statics.
     */
    protected static void notifyVideoError(int errorType) {
        LogHandler.d(LOG_TAG, "notifyVideoError(" + errorType + ")");

        for (VideoStateListener listener : sListeners) {
            listener.onVideoError(errorType);
        }
    }

    /**
     * Register a video state listener.
     * <b>NOTE</b>: Don't forget to unregister your listeners, as they are held strongly.
     *
     * @param listener
     *            - The video state listener to register with.
     */
    public static void registerVideoStateListener(VideoStateListener listener) {
        // Duplicates, compared with equals(), are ignored, so each listener is called once per
        // event.
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    /**
     * Drops the current instance.
     */
    protected static synchronized void release() {
        // Listeners stay registered because they are held statically.
        sInstance = null;
    }

    /**
     * Remove a video state listener.
     *
     * @param listener
     *            - The video state listener to unregister with.
     */
    public static void unregisterVideoStateListener(VideoStateListener listener) {
        sListeners.remove(listener);
    }

    /**
     * Retrieve the frame size for the specific decoder.
     * @param id - The id of the decoder to retrieve.
     * @return The size of the decoder frame, or null if the decoder doesn't exist.
     */
    protected synchronized Size getDecoderFrameSize(int id) {
        DecoderState decoded = mDecoderStates.get(id);
        return (decoded == null) ? null : decoded.mSize;
    }

    /**
     * Check if the specified decoder's view is ready for drawing.
     * @param id - The ID of the decoder to check for.
     * @return Returns whether the view is ready for display, or false if the specific decoder doesn't exist.
     */
    protected synchronized boolean isDecoderViewReady(int id) {
        DecoderState decoded = mDecoderStates.get(id);
        return (decoded == null) ? false : decoded.mViewReady;
    }

    /**
     * @return Returns if there is currently a decoder or not.
     */
    protected boolean isDecoding() {
        // Not synchronized. It reads the decoder count without the lock.
        return mDecoderStates.size() > 0;
    }

    /**
     * @return Returns whether the encoder is currently encoding or not.
     */
    protected boolean isEncoding() {
        // Returns the engine flag, the same value as isEngineEncoding(). The mIsEncoding field is
        // not consulted.
        return mIsEngineEncoding;
    }

    /**
     * @return Returns whether the video engine is encoding or not.
     */
    protected boolean isEngineEncoding() {
        return mIsEngineEncoding;
    }

    /**
     * Removes all the decoders.
     */
    protected synchronized void removeAllDecoders() {
        if (mDecoderStates.size() > 0) {
            mDecoderStates.clear();
            // An id of -1 tells listeners that every decoder was removed at once.
            notifyDecoderRemoved(-1);
            determineIsVideoActive();
            // Old decoding is true because the array was non-empty, so this always ends in
            // DISABLED.
            notifyVideoActivated(isEncoding(), false, isEncoding(), true);
        }
    }

    /**
     * Removes the specific decoder.
     */
    protected synchronized void removeDecoder(int id) {
        DecoderState decoder = mDecoderStates.get(id);
        if (decoder != null) {
            mDecoderStates.remove(id);
            notifyDecoderRemoved(id);
            determineIsVideoActive();
            // Old decoding is true because the removed decoder existed. Only removing the last
            // decoder changes the state, to DISABLED.
            notifyVideoActivated(isEncoding(), isDecoding(), isEncoding(), true);
        }
    }

    /**
     * Generically set the decoder's frame size.  This will be used by the view to adapt any
     *   aspect ratio changes requested.
     * @param id - The id of the decoder to set.
     * @param width - The width of the decoder.
     * @param height - The height of the decoder.
     * @return Whether the decoder id exists or not.
     */
    protected synchronized boolean setDecoderSize(int id, int width, int height) {
        DecoderState decoder = mDecoderStates.get(id);
        if (decoder != null) {
            // Listeners hear only real changes. The Size is mutated in place, so earlier
            // getDecoderFrameSize() results see the new values.
            if ((decoder.mSize.width != width) || (decoder.mSize.height != height)) {
                decoder.mSize.width = width;
                decoder.mSize.height = height;

                notifyDecoderSizeChanged(id, width, height);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set that the view has been initialized and is ready for drawing.
     * @param id - The id of the decoder.
     * @param ready - Whether the view is ready or not.
     * @return Whether the decoder id exists or not.
     */
    public synchronized boolean setDecoderViewReady(int id, boolean ready) {
        DecoderState decoder = mDecoderStates.get(id);
        if (decoder != null) {
            if (decoder.mViewReady != ready) {
                decoder.mViewReady = ready;

                // Passes the decoder's live Size object, not a copy.
                notifyDecoderViewReady(id, decoder.mViewReady, decoder.getSize());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set the encoder's bitrate. This will adjust the frame size to the corresponding
     * resolution for the bitrate.
     *
     * @param bitrate
     *            - The bitrate set for the encoder.
     */
    protected void setEncoderBitrate(int bitrate) {
        // Not synchronized, unlike the decoder methods.
        VideoProperties properties = VideoProperties.getVideoPropertiesForTxBitrate(bitrate);
        // If the camera reports the requested size as unsupported, use its replacement size instead.
        if (properties.width != mEncoderFrameSize.width || properties.height != mEncoderFrameSize.height) {
            // Substitution applies only when the size would change.
            Camera.Size[] unsupportedSizes = CameraHandler.getUnsupportedEncoderSize();
            // Index 0 holds the size the camera rejected and index 1 its replacement. Both
            // must be non-null for the swap to happen.
            Camera.Size unsupported = unsupportedSizes[0];

            if (unsupported != null) {
                Camera.Size supported = unsupportedSizes[1];

                if (supported != null) {
                    if (unsupported.width == properties.width && unsupported.height == properties.height) {
                        properties.width = supported.width;
                        properties.height = supported.height;
                    }
                }
            }
        }

        // Compared after any substitution, so a swap that lands on the current size and bitrate
        // sends nothing.
        if (properties.width != mEncoderFrameSize.width || properties.height != mEncoderFrameSize.height
                || properties.bitrate != mEncoderBitrate) {
            mEncoderFrameSize.width = properties.width;
            mEncoderFrameSize.height = properties.height;
            mEncoderBitrate = properties.bitrate;
            notifyEncoderBitrateChanged(mEncoderBitrate, mEncoderFrameSize);
        }
    }

    /**
     * The current bitrate set for the encoder.
     * @return The bitrate.
     */
    protected int getEncoderBitrate() {
        return mEncoderBitrate;
    }

    /**
     * The current frame size set for the encoder.
     * @return The size that is set for the encoder.
     */
    protected Size getEncoderFrameSize() {
        return mEncoderFrameSize;
    }

    /**
     * Set the engine as being started for encoding.
     * @param started - whether the engine is encoding.
     */
    protected void setEncoderEngineStarted(boolean started) {
        // A repeated call with the same value does nothing and notifies no one.
        boolean didChange = (mIsEngineEncoding != started);
        if (didChange) {
            mIsEngineEncoding = started;
            notifyEncoderEngineStarted(started);
            determineIsVideoActive();
            // The decoding state is unchanged here; only the encoding state flipped.
            notifyVideoActivated(isEngineEncoding(), isDecoding(), !started, isDecoding());
        }
    }

    /**
     * Set the encoder as being started.
     * @param started - whether the encoder is started.
     */
    protected void setEncoderStarted(boolean started) {
        // Stored only. Nothing here reads mIsEncoding or notifies listeners.
        boolean didChange = (mIsEncoding != started);
        if (didChange) {
            mIsEncoding = started;
        }
    }

    /**
     * Set the first key frame has been rendered and the decoder is ready for drawing.
     * This is the first frame that needs to be rendered for the decoder.
     * @param id - The id of the decoder.
     */
    protected synchronized void setFirstKeyframeRenderReady(int id) {
        DecoderState decoder = mDecoderStates.get(id);
        // Fires once per decoder. A removed and re-added id gets a new DecoderState and can fire
        // again.
        if (decoder != null && !decoder.mKeyFrameReady) {
            decoder.mKeyFrameReady = true;
            notifyFirstKeyframeRenderReady(id);
        }
    }

    /**
     * Called once the first keyframe for an incoming decoder is decoded.
     * @param id - The id of the decoder.
     */
    protected void notifyFirstKeyframeRenderReady(int id) {
        LogHandler.d(LOG_TAG, "notifyFirstKeyframeRenderReady(" + id + ")");
        for (VideoStateListener listener : sListeners) {
            // The state depends only on the engine flag, not on the id or on other decoders.
            listener.onVideoStateChanged(isEngineEncoding() ? VideoStateListener.EVideoState.eVIDEO_STATE_ENABLED_READY : VideoStateListener.EVideoState.eVIDEO_STATE_RECEIVE_ONLY);
        }
    }

    /**
     * Is the video active?
     * @return Active or not.
     */
    public boolean isVideoActive() {
        return mIsVideoActive;
    }

    /**
     * A class to hold different data about the decoder.
     */
    public static class DecoderState {
        private final Size mSize;

        // Has the view been initialized
        private boolean mViewReady;

        // Has the first keyframe been decoded and ready for display.
        private boolean mKeyFrameReady;

        private DecoderState() {
            // Stays 0x0 until setDecoderSize reports the real frame size.
            mSize = new Size(0, 0);
        }

        /**
         * Get the decoder frame size object.
         * @return The current size.
         */
        public Size getSize() {
            return mSize;
        }

        /**
         * Retrieve whether the decoder view is ready for drawing. This means the view is ready, not
         * that the frame will be rendered.
         * @return Is the view initialized.
         */
        protected boolean isViewReady() {
            return mViewReady;
        }
    }

    /**
     * Video state interface to monitor for changes with.
     */
    public interface VideoStateListener {
        /**
         * This is called once a decoder has been added.
         *
         * @param id - The decoder ID.
         */
        void onDecoderAdded(int id);

        /**
         * This is called once a decoder has been removed.
         *
         * @param id - The decoder ID.
         */
        void onDecoderRemoved(int id);

        void onDecoderSizeChanged(int id, int width, int height);

        void onDecoderViewReady(int id, boolean ready, Size frameSize);

        void onEncoderBitrateChanged(int bitrate, Size frameSize);

        void onEncoderEngineStarted(boolean didStart);

        void onVideoError(int errorType);

        /**
         * Video state.  It either disabled, enabled but waiting for the keyframe to be decoded and
         *   displaying, or the video is fully enabled.
         */
        enum EVideoState { eVIDEO_STATE_DISABLED, eVIDEO_STATE_ENABLED_WAITING_FOR_KEYFRAME, eVIDEO_STATE_ENABLED_READY, eVIDEO_STATE_RECEIVE_ONLY_WAITING, eVIDEO_STATE_RECEIVE_ONLY }

        /**
         * Called when the video state changes.
         * @param state - The video state.
         */
        void onVideoStateChanged(EVideoState state);
    }
}
