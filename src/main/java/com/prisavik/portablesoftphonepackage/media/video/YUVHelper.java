package com.prisavik.portablesoftphonepackage.media.video;

/**
 * The helper class for YUV buffers.
 */
public final class YUVHelper {
    static {
        // Runs at class initialization and is needed by rotateYV12To420. If loading fails, the
        // first use of this class fails.
        System.loadLibrary("psp");
    }

    /**
     * The YUV420 buffer size based on the input size provided.
     * The chroma row width is rounded up to a multiple of 16.
     * @param width - The width of the image.
     * @param height - The height of the image.
     * @return The size of the buffer needed to hold the data or 0 if invalid input.
     */
    protected static int getBufferSize(int width, int height) {
        // Zero or negative dimensions return 0, not a size.
        if ((width > 0) && (height > 0)) {
            // Luma is w*h. The chroma stride is w/2 rounded up to 16, times h. For example,
            // 640x480 gives 307200 + 320*480 = 460800, and 100x50 gives 5000 + 64*50 = 8200.
            return (width * height) + (((width / 2 % 16) > 0 ? ((width / 2 / 16) + 1) * 16 : (width / 2)) * height);
        } else {
            return 0;
        }
    }

    /**
     * The YUV420 buffer size based on the input size provided.
     * The chroma row width is rounded up to a multiple of 16.
     * @param width - The width of the image.
     * @param height - The height of the image.
     * @param rotationInDegrees - The rotation to set.
     * @return The size of the buffer needed to hold the data or 0 if invalid input.
     */
    protected static int getBufferSize(int width, int height, int rotationInDegrees) {
        if ((width > 0) && (height > 0)) {
            // Any rotation other than 0 or 180 is treated as transposed. Then h/2 rounded up to 16
            // is the stride and w is the row count. For example, 100x50 at 90 degrees gives 5000 +
            // 32*100 = 8200.
            if ((rotationInDegrees == 0) || (rotationInDegrees == 180)) {
                return (width * height) + (height * (((width / 2) % 16) > 0 ? (((width / 2) / 16) + 1) * 16 : (width / 2)));
            } else {
                return (width * height) + ((((height / 2) % 16) > 0 ? (((height / 2) / 16) + 1) * 16 : (height / 2)) * width);
            }
        } else {
            return 0;
        }
    }

    /**
     * Private constructor to block the instantiation of this class.
     */
    private YUVHelper() { }

    /**
     * Native method for rotating a YV12 buffer into YUV420 with the specified width and height.
     *
     * @param data - The buffer to apply the rotation to.
     * @param width - The width of the rotated image.
     * @param height - The height of the rotated image.
     * @param rotationInDegrees - The rotation to apply to the image.
     * @param colorFormat - The encoder's color format of the result.
     * @param bufferSize - The least size of the result.
     * @return The rotated buffer.
     */
    protected static native byte[] rotateYV12To420(byte[] data, int width, int height, int rotationInDegrees, int colorFormat, int bufferSize);
}
