package com.belrazo.binder.ui.clip;

import android.graphics.Bitmap;
import android.view.View;

import com.google.android.cameraview.CameraView;

/**
 * Records a clip: what a view shows (or the whole screen), the camera preview and the microphone,
 * into an mp4 file.
 */
public interface BelrazoClipClient {
    interface OnRecordListener {
        void onRecordStarted();

        void onRecordPaused();

        void onRecordResumed();

        void onRecordError();

        /** Once a second while recording, with the seconds recorded so far. */
        void onRecordTimeTick(int seconds);

        /** path is empty when nothing was saved; startTime is when recording started (ms). */
        void onRecordStopped(String path, long startTime);

        /** The frame with the watermark drawn on it, or null for no watermark. */
        Bitmap onCreateVideoWatermark(Bitmap recordedBitmap);
    }

    void setOnRecordListener(OnRecordListener listener);

    boolean isRecordingStarted();

    /** Bytes written to the clip's file so far. */
    long getRecordingFileSize();

    void pauseRecording();

    void resumeRecording();

    void setRecordedView(View view);

    void setCameraView(CameraView cameraView);

    void startRecording(String path);

    void stopRecording();
}
