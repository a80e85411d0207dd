/*
 * Stand-in for the meet engine's camera capture (meetsdk), a vendor part not to be had here:
 * only which camera a video source is, as the page viewer's camera buttons name it.
 */
package com.belrazo.meetsdk;

public class CameraCapture {
    /** A camera by its facing: the value is the camera id the preview opens (0 back, 1 front). */
    public enum VideoCaptureSource {
        BACK(0),
        FRONT(1);

        private final int value;

        VideoCaptureSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
