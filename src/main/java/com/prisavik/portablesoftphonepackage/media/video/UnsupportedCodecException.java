package com.prisavik.portablesoftphonepackage.media.video;

/**
 * Exception class thrown when a video codec/media codec used for video processing is not available
 * on the device.
 *
 */
public class UnsupportedCodecException extends IllegalArgumentException {
    /**
     * As an IllegalArgumentException this is unchecked, and any catch for IllegalArgumentException
     * or RuntimeException also catches it.
     */
    private static final long serialVersionUID = 1L;

    public UnsupportedCodecException() {
        super();
    }

    public UnsupportedCodecException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedCodecException(String message) {
        super(message);
    }

    public UnsupportedCodecException(Throwable cause) {
        super(cause);
    }
}
