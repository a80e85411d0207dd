package com.prisavik.portablesoftphonepackage.media.audio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Defines a class to allow reading from the native audio engine's buffers.
 */
public class AudioBufferInputStream extends InputStream {

    private static final String LOG_TAG = "AudioBufferInputStream";

    /**
     * Constructor.
     *
     * @param nativeAudioEnginePointer a valid pointer to the native audio engine
     */
    public AudioBufferInputStream(final long nativeAudioEnginePointer) {
        // Zero means "not initialized" to read(). Any other value goes to native code unchecked.
        mNativeAudioEnginePointer = nativeAudioEnginePointer;
    }

    @Override
    public int read() throws IOException {
        // Single-sample reads share one array, so they go through the synchronized overload.
        final int samplesRead = this.read(mTmpReadBuff, 0, 1);
        if (samplesRead == 1) {
            // Only exactly one sample read is returned, as its low byte in the range 0-255. Any
            // other count reports end of stream as -1.
            return mTmpReadBuff[0] & 0xFF;
        } else {
            return -1;
        }
    }

    /**
     * Read the requested number of samples from the native audio engine into the supplied buffer.
     *
     * @param buffer          the buffer to place the read data in
     * @param offset          the position within {@code buffer} to start writing at
     * @param requestedLength the total number of samples to read.
     * @return the total number of samples that were actually read
     * @throws IOException in case of various read errors
     */
    public synchronized int read(final short[] buffer, final int offset, final int requestedLength)
            throws IOException {
        // Fails fast instead of handing a zero pointer to the native read.
        if (mNativeAudioEnginePointer == 0) {
            throw new IOException("Native audio system is not yet initialized!");
        }
        return read(mNativeAudioEnginePointer, buffer, offset, requestedLength);
    }

    private native synchronized int read(final long nativeAudioEnginePointer,
                                         final short[] buffer,
                                         final int offset,
                                         final int requestedLength);

    private final short[] mTmpReadBuff = new short[1];

    private long mNativeAudioEnginePointer;
}
