package com.prisavik.portablesoftphonepackage.media.audio;

import java.nio.BufferUnderflowException;

/**
 * Defines a class to allow low-interference buffering of audio data.
 */
public class AudioBuffer {
    /**
     * Constructor.
     */
    public AudioBuffer(final int size) {
        // Capacity is fixed here. Writes beyond it drop the oldest samples instead of growing the
        // array.
        buffer = new short[size];
    }

    /**
     * Left shift the contents of this buffer.
     * <p>If the if number of shifts to make is greater than the size of the buffer,
     * a {@link IllegalStateException} will be thrown and the buffer will not be shifted.
     * </p>
     *
     * @param shifts number of shifts to make
     */
    private void leftShiftBuffer(final int shifts) {
        if (size() < shifts) {
            throw new IllegalStateException("Cannot left shift by " + shifts
                    + " when size is only " + size());
        }
        // Samples from shifts up to endpointer move to the front, discarding the oldest ones. For
        // example, endpointer 8 with shifts 3 keeps 5 samples.
        final int newEndpointer = endpointer - shifts;
        System.arraycopy(buffer, shifts, buffer, 0, newEndpointer);
        endpointer = newEndpointer;
    }

    /**
     * @return The number of additional samples that can be written to this buffer before overflow
     */
    public int capacityRemaining() {
        return buffer.length - endpointer;
    }

    /**
     * Removes all of this buffer's "data."
     */
    public void clear() {
        endpointer = 0;
    }

    /**
     * @return The number of samples in this buffer
     */
    public int size() {
        return endpointer;
    }

    /**
     * @return A dense array comprised of all the buffer data
     */
    public short[] toArray() {
        final short[] returned = new short[size()];
        System.arraycopy(buffer, 0, returned, 0, size());
        return returned;
    }

    /**
     * Write data into this buffer.
     * <p>If requested data write length is larger than the size of this buffer, only the last {@link AudioBuffer#buffer} samples
     * are written from the input data.</p>
     * <p>If the requested data write length would overflow the buffer, the extra samples over the
     * buffer's capacity will be removed before writing the requested bufferDataLength</p>
     *
     * @param buffer               The input array
     * @param bufferDataRangeStart The index of the first data sample of the input array
     * @param bufferDataLength     The actual number of samples of the input array
     */
    public void write(final short[] buffer,
                      final int bufferDataRangeStart,
                      final int bufferDataLength) {
        // Only the newest this.buffer.length input samples survive. For example, capacity 10 and a
        // 25-sample write copy input samples 15..24, offset by bufferDataRangeStart.
        if (bufferDataLength > this.buffer.length) {
            // Very large sample set was just given, only use the last this.buffer.length samples
            System.arraycopy(buffer,
                    bufferDataRangeStart + (bufferDataLength - this.buffer.length),
                    this.buffer,
                    0,
                    this.buffer.length);
            endpointer = this.buffer.length;
        } else {
            // Shifting out exactly the overflow cannot exceed size(), because bufferDataLength is
            // at most buffer.length here. Example: capacity 10 with 8 held and a 5-sample write
            // gives room 2, so shift 3, keep 5, and endpointer ends at 10.
            if (bufferDataLength > capacityRemaining()) {
                leftShiftBuffer(bufferDataLength - capacityRemaining());
            }
            System.arraycopy(buffer,
                    bufferDataRangeStart,
                    this.buffer,
                    this.endpointer,
                    bufferDataLength);
            endpointer += bufferDataLength;
        }
    }

    /**
     * Read into an output buffer the next {@code readLength} samples, and left shift the
     * remaining unread data.
     * <p>
     * The method will not read more data than is available in this buffer. In case the
     * requested {@code readLength} is greater than the actual available number of sample,
     * a {@link BufferUnderflowException} will be thrown.
     * </p>
     * <p>
     * A negative {@code readLength} value will have no effect.
     * </p>
     *
     * @param output     the output buffer to write the read data to.
     * @param readLength the number of data samples to read and left shift
     */
    public void readAndShift(final short[] output, final int readLength) {
        readAndShift(output, 0, readLength);
    }

    /**
     * Read into an output buffer the next {@code readLength} samples, starting at {@code outputStartIndex},
     * then left shift the remaining unread data.
     * <p>
     * The method will not read more data than is available in this buffer. In case the
     * requested {@code readLength} is greater than the actual available number of sample,
     * a {@link BufferUnderflowException} will be thrown.
     * </p>
     * <p>
     * A negative {@code readLength} value will have no effect.
     * </p>
     *
     * @param output           the output buffer to write the read data to.
     * @param outputStartIndex the index to start writing data in the output buffer
     * @param readLength       the number of data samples to read and left shift
     */
    public void readAndShift(final short[] output, final int outputStartIndex, final int readLength) {
        // The underflow check runs first. A negative length passes it and then returns below with
        // nothing read.
        if (readLength > size()) {
            throw new BufferUnderflowException();
        }
        if (readLength <= 0) {
            return;
        }
        System.arraycopy(buffer, 0, output, outputStartIndex, readLength);
        // readLength is at most size() here, so this shift cannot throw.
        leftShiftBuffer(readLength);
    }

    /**
     * The buffer that actually holds the data.
     */
    private final short[] buffer;

    /**
     * The endpointer into the buffer, ie. the insertion point for data in this buffer.
     */
    private volatile int endpointer;
}
