/*
 * Records a clip through MediaRecorder with a surface as the video source. startRecording
 * configures and starts the recorder, then a main-thread Handler runs frameTask every 100 ms, and
 * each run draws one frame into the recorder's surface. Frames and seconds are counted only while
 * started and not paused, and every tenth frame raises the second count and reports a tick. Pause
 * and resume pause the recorder and stop or restart the task. stopRecording stops the recorder,
 * deletes the file if stop fails, releases the recorder and reports the saved path or "".
 * Subclasses can feed frames differently through onRecorderStarted and drawFrame.
 */
package com.belrazo.binder.ui.clip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import com.belrazo.util.Log;
import com.google.android.cameraview.CameraView;

import java.io.File;

/**
 * Records the recorded view with the microphone through MediaRecorder's input surface (API 21):
 * each tick draws the view, with the watermark the listener makes, onto the surface. Pausing
 * stops the ticks and the recorder's clock; stopping saves the file and reports its path.
 */
public class BelrazoClipClientImplForL implements BelrazoClipClient {
    private static final String TAG = "BelrazoClipClient";
    /**
     * Used both as the encoder's frame rate and as the task rate: one frame every 1000 / 10 = 100
     * ms, and ten frames count as one second. The seconds are counted from frames, so slow drawing
     * makes the reported time fall behind the wall clock.
     */
    static final int FRAME_RATE = 10;

    protected final Context context;
    /**
     * Frame drawing and the tick callbacks run on the main thread, where View.draw must be called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected MediaRecorder recorder;
    private OnRecordListener listener;
    private View recordedView;
    private CameraView cameraView;
    private String path;
    private long startTime;
    private boolean started;
    private boolean paused;
    private int seconds;
    private int frames;

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            // A run that was already queued before pause or stop does nothing and does not
            // reschedule itself.
            if (!started || paused) {
                return;
            }
            drawFrame();
            // After frames 10, 20 and 30, the ticks report 1, 2 and 3 seconds. Both counters are
            // reset to zero on each successful start.
            if (++frames % FRAME_RATE == 0) {
                seconds++;
                if (listener != null) {
                    listener.onRecordTimeTick(seconds);
                }
            }
            // Reschedules only if the recording was not paused or stopped meanwhile, including
            // from inside the listener's callbacks.
            if (started && !paused) {
                handler.postDelayed(this, 1000 / FRAME_RATE);
            }
        }
    };

    public BelrazoClipClientImplForL(Context context) {
        this.context = context;
    }

    @Override
    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isRecordingStarted() {
        return started;
    }

    @Override
    public long getRecordingFileSize() {
        // Reads the file's current length on disk; this is 0 before any start, since path is still
        // null.
        return path == null ? 0 : new File(path).length();
    }

    @Override
    public void setRecordedView(View view) {
        recordedView = view;
    }

    @Override
    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    /** The size of the clip's frames: the recorded view's. */
    protected int[] videoSize() {
        // Falls back to 720x1280 when no view is set or the view has not been laid out yet.
        int width = recordedView != null && recordedView.getWidth() > 0 ? recordedView.getWidth() : 720;
        int height = recordedView != null && recordedView.getHeight() > 0 ? recordedView.getHeight() : 1280;
        // "& ~1" clears the lowest bit to make each side even, as 4:2:0 H.264 video needs;
        // 721x1281 becomes 720x1280.
        return new int[]{width & ~1, height & ~1};
    }

    @Override
    public void startRecording(String path) {
        this.path = path;
        int[] size = videoSize();
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: sources, then output format, then encoders, size,
            // rate and file, then prepare and start. Another order throws.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(size[0], size[1]);
            recorder.setVideoFrameRate(FRAME_RATE);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            onRecorderStarted();
        } catch (Exception e) {
            Log.e(TAG, "startRecording()", e);
            release();
            if (listener != null) {
                listener.onRecordError();
            }
            return;
        }
        startTime = System.currentTimeMillis();
        started = true;
        paused = false;
        seconds = 0;
        frames = 0;
        if (listener != null) {
            listener.onRecordStarted();
        }
        // The first frame is drawn 100 ms after the start.
        handler.postDelayed(frameTask, 1000 / FRAME_RATE);
    }

    /** Called once the recorder runs, to feed it frames from another source. */
    protected void onRecorderStarted() {
    }

    /** Draws the recorded view, the camera preview on it, and the watermark onto the surface. */
    protected void drawFrame() {
        Surface surface = recorder == null ? null : recorder.getSurface();
        // Nothing is drawn when the recorder is gone, no view is set, or the view has zero width.
        if (surface == null || recordedView == null || recordedView.getWidth() == 0) {
            return;
        }
        // A new bitmap the size of the view is made for every frame.
        Bitmap frame = Bitmap.createBitmap(recordedView.getWidth(), recordedView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        recordedView.draw(canvas);
        if (cameraView != null && cameraView.isCameraOpened()) {
            canvas.save();
            // Shifts by the camera view's position in its parent, then restores the canvas so
            // later drawing is not shifted.
            canvas.translate(cameraView.getLeft(), cameraView.getTop());
            cameraView.draw(canvas);
            canvas.restore();
        }
        // Without a listener, or when it returns null, the plain frame is sent.
        Bitmap watermarked = listener == null ? null : listener.onCreateVideoWatermark(frame);
        Canvas target = surface.lockCanvas(null);
        try {
            // The bitmap is scaled to fill the whole surface canvas, so a view whose size differs
            // from the size the recorder was configured with is stretched.
            target.drawBitmap(watermarked != null ? watermarked : frame, null,
                    new Rect(0, 0, target.getWidth(), target.getHeight()), null);
        } finally {
            // In finally, so the canvas is posted and the surface unlocked even if drawing throws.
            surface.unlockCanvasAndPost(target);
        }
    }

    @Override
    public void pauseRecording() {
        if (!started || paused) {
            return;
        }
        // paused is set before the recorder pauses, so a run already queued returns without
        // drawing.
        paused = true;
        recorder.pause();
        if (listener != null) {
            listener.onRecordPaused();
        }
    }

    @Override
    public void resumeRecording() {
        if (!started || !paused) {
            return;
        }
        paused = false;
        recorder.resume();
        if (listener != null) {
            listener.onRecordResumed();
        }
        // Removing any pending run first keeps a single frameTask queued.
        handler.removeCallbacks(frameTask);
        handler.postDelayed(frameTask, 1000 / FRAME_RATE);
    }

    @Override
    public void stopRecording() {
        if (!started) {
            return;
        }
        // started is cleared first, so a run still queued does nothing.
        started = false;
        handler.removeCallbacks(frameTask);
        String saved = path;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no frame was recorded: there is no clip then
            Log.e(TAG, "stopRecording()", e);
            // The partial file is deleted and an empty path is reported, as the interface
            // describes for a clip that was not saved.
            new File(path).delete();
            saved = "";
        }
        // The recorder is released on either outcome and set to null, so drawFrame draws nothing
        // afterwards.
        release();
        if (listener != null) {
            // startTime is the wall-clock time in ms taken when the recording started.
            listener.onRecordStopped(saved, startTime);
        }
    }

    protected void release() {
        // Calling release again after the recorder is gone does nothing, because recorder is
        // already null.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
