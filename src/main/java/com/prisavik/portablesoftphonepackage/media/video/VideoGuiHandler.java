package com.prisavik.portablesoftphonepackage.media.video;

import android.hardware.Camera;
import android.view.SurfaceView;

import com.prisavik.portablesoftphonepackage.util.LogHandler;

/**
 * Video GUI handler.
 */
public class VideoGuiHandler implements VideoStateHelper.VideoStateListener,
                                        CameraHandler.CameraListener,
                                        EncoderThread.EncoderListener {

  private static final String LOG_TAG = "Video-VideoGuiHandler";
  /**
   * Number of callback buffers handed to the camera in each buffer recovery round.
   */
  protected static final int CAMERA_PREVIEW_BUFFERS = 3;
  private static VideoGuiHandler sInstance = null;
  /**
   * Preview size in the camera's delivered orientation, swapped to match the encoder. It stays
   * 640x480 until onCameraInitialized sets it.
   */
  private final Size mCameraPreviewSize = new Size(640, 480);
  private boolean mIsEncoding = false;
  private int mCameraBufferSize;
  private CameraHandler mCameraHandler;
  private EncoderThread mEncoderThread;
  /**
   * Limits buffer recovery to 5 outstanding rounds. Each frame received normally lowers it by one.
   */
  private byte mBufferRecoveryCount = 0;
  private int mFrameCount;
  private long mLastFrame;
  private float mFrameRate;

  private VideoGuiHandler() {
    LogHandler.i(LOG_TAG, "ctor() - " + this);

    VideoStateHelper.registerVideoStateListener(this);
  }

  /**
   * Landscape uses the preview size as stored. Portrait uses it flipped, so the encoder gets the
   * size in the current screen orientation.
   */
  private Size getEncoderFrameSize() {
    return DisplayUtil.isLandscape() ? mCameraPreviewSize.copy()
                                     : mCameraPreviewSize.copy().flip();
  }

  /**
   * Lazily created and synchronized, so concurrent first calls create one instance. The
   * constructor registers it as a state listener.
   */
  public static synchronized VideoGuiHandler getInstance() {
    if (null == sInstance) {
      sInstance = new VideoGuiHandler();
    }
    return sInstance;
  }

  /**
   * Unregisters first so no state callback reaches the instance while it is being torn down. Then
   * encoding stops and the shared CameraHandler is released.
   */
  public static synchronized void release() {
    if (null != sInstance) {
      LogHandler.i(LOG_TAG, "release()");
      VideoStateHelper.unregisterVideoStateListener(sInstance);
      sInstance.stopEncoding();
      sInstance.mCameraHandler = null;
      CameraHandler.release();
      sInstance = null;
    }
  }

  /**
   * Setting up the encoding thread with codec properties and size
   *
   * @param bitrate
   * @param size
   * @param bufferSize
   */
  private EncoderThread setupEncoder(final int bitrate, final Size size,
                                     final int bufferSize) {
    // On failure this reports error 1 and returns null, so mEncoderThread stays null and the next
    // onCameraInitialized tries again.
    EncoderThread thread = null;
    try {
      thread = new EncoderThread(this, bitrate, size, bufferSize);
      thread.start();
    } catch (Exception ex) {
      LogHandler.e(LOG_TAG, "setupEncoder() - failed:", ex);
      VideoStateHelper.notifyVideoError(1);
      return null;
    }
    try { // allowing some time for the thread to properly setup
      // Waits 10 ms. An interruption is ignored and the thread is still returned.
      Thread.sleep(10);
    } catch (InterruptedException e) {
    }
    return thread;
  }

  /**
   * @return the camera rotation, or 0 when there is no camera
   */
  @Override
  public int getCameraRotation() {
    return (null != mCameraHandler) ? mCameraHandler.getRotation() : 0;
  }

  /**
   * Start the actual streaming.
   * After this mEncoderThread will receive all preview frames in
   * onPreviewFrame() and relay the preview frames to the cpp engine.
   */
  private void startStreaming() {
    // Without a camera handler nothing starts. setEncoderView calls this again once a handler
    // exists and the engine is encoding.
    if (null != mCameraHandler) {
      // Camera parameters are set only while the camera is not ready. In portrait, width and
      // height are swapped, e.g. 640x480 gives w=480, h=640.
      if (false == mCameraHandler.isReady()) {
        Size encoderFrameSize = VideoStateHelper.getInstance()
                                                .getEncoderFrameSize();
        int w, h;
        if (DisplayUtil.isLandscape()) {
          w = encoderFrameSize.width;
          h = encoderFrameSize.height;
        } else {
          w = encoderFrameSize.height;
          h = encoderFrameSize.width;
        }

        LogHandler.d(LOG_TAG, "setCameraParams - w=" + w + " h=" + h);
        mCameraHandler.setCameraParams(w, h, 30);
      }
      // start camera
      mIsEncoding = mCameraHandler.startRecording();
    }
  }

  /**
   * Stop the encoding thread, stopping here will cause the engine to also stop
   * streaming to the server
   */
  private void stopEncoding() {
    // Unlike stopStreaming, this interrupts and discards the encoder thread. The next
    // onCameraInitialized creates a new one.
    if (null != mCameraHandler) {
      mCameraHandler.stopRecording();
    }
    if (null != mEncoderThread) {
      mEncoderThread.interrupt();
      mEncoderThread = null;
    }
  }

  /**
   * Stop streaming without shutting down, this allows the encoding thread to
   * pause until the engine is ready to stream again
   */
  private void stopStreaming() {
    if (null != mCameraHandler) {
      mCameraHandler.stopRecording();
      mIsEncoding = false;
    }
  }

  @Override
  public void onCameraError() {
    VideoStateHelper.notifyVideoError(3);
  }

  @Override
  public void onCameraInitialized(Camera.Size camSize) {
    if (null != camSize) {
      Size encoderSize = VideoStateHelper.getInstance()
                                         .getEncoderFrameSize();

      mCameraBufferSize = CameraHandler.getRequiredBufferSize(camSize.width,
                                                              camSize.height);

      // The camera size is kept when it has the same orientation as the encoder size; otherwise it
      // is swapped. A square size on either side takes the swap branch. Example: encoder 640x480
      // with camera 480x640 gives 640x480.
      if (encoderSize.width < encoderSize.height &&
          camSize.width < camSize.height ||
          encoderSize.width > encoderSize.height &&
          camSize.width > camSize.height) {

        mCameraPreviewSize.width = camSize.width;
        mCameraPreviewSize.height = camSize.height;
      } else {
        mCameraPreviewSize.width = camSize.height;
        mCameraPreviewSize.height = camSize.width;
      }
      LogHandler.d(LOG_TAG, "onCameraInitialized() - w=" + mCameraPreviewSize.width + ", h=" + mCameraPreviewSize.height);

      // An existing thread only gets a codec update; otherwise a new thread is set up.
      if (null != mEncoderThread) {
        mEncoderThread.postCodecUpdate(VideoStateHelper.getInstance().getEncoderBitrate(), getEncoderFrameSize(), mCameraBufferSize);
      } else {
        mEncoderThread = setupEncoder(VideoStateHelper.getInstance().getEncoderBitrate(), getEncoderFrameSize(), mCameraBufferSize);
      }
    } else {
      LogHandler.e(LOG_TAG, "onCameraInitialized(null)");
    }
  }

  @Override
  public void onCodecUpdated(boolean success) {
    if (success) {
      // successfully updated the codec, setting up the encoder properties now
      if (null != mCameraHandler && mIsEncoding) {
        // Recording restarts only if streaming was on. onEncoderBitrateChanged stops recording but
        // leaves mIsEncoding set for this.
        mIsEncoding = mCameraHandler.startRecording();
      }

      // Landscape gives width/height and portrait gives height/width. A stored 640x480 gives 1.33
      // or 0.75. The value is nonzero, so updateAspectRatio uses it as is.
      double ratio = DisplayUtil.isLandscape() ?
                     1f / mCameraPreviewSize.height * mCameraPreviewSize.width :
                     1f / mCameraPreviewSize.width * mCameraPreviewSize.height;

      VideoEngineHandler.updateAspectRatio(ratio);
    }
  }

  @Override
  public void onDecoderAdded(int channel) {
    // not needed in encoder
  }

  @Override
  public void onDecoderRemoved(int channel) {
    // not needed in encoder
  }

  @Override
  public void onDecoderSizeChanged(int channel, int w, int h) {
    // not needed in encoder
  }

  @Override
  public void onDecoderViewReady(int channel, boolean doShow,
                                 Size frameSize) {
    // not needed in encoder
  }

  @Override
  public void onEncoderBitrateChanged(int bitrate, final Size encoderSize) {
    // re start camera with the new size
    if (null != mCameraHandler) {
      // Recording is not restarted here and mIsEncoding keeps its value.
      mCameraHandler.stopRecording();
      int w, h;
      if (DisplayUtil.isLandscape()) {
        w = encoderSize.width;
        h = encoderSize.height;
      } else {
        w = encoderSize.height;
        h = encoderSize.width;
      }

      LogHandler.d(LOG_TAG, "setCameraParams - w=" + w + " h=" + h);
      mCameraHandler.setCameraParams(w, h, 30);
    }
  }

  @Override
  public void onEncoderEngineStarted(boolean start) {
    if (start) {
      startStreaming();
    } else {
      stopStreaming();
    }
  }

  @Override
  public void onEncoderError() {
    VideoStateHelper.notifyVideoError(1);
  }

  /**
   * Feeding encoding thread with preview frames
   */
  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    // this is where the frames are sent to the encoder
    if (null != data) {
      if (null != mEncoderThread) {
        mEncoderThread.post(data, data.length);
      }
      // The same array goes back to the camera's callback queue right after post().
      camera.addCallbackBuffer(data);
      // Null data with a camera triggers recovery: 3 new buffers are added per round, for up to 5
      // rounds.
      if (mBufferRecoveryCount > 0) {
        --mBufferRecoveryCount;
      }
    } else if (null != camera) { // buffers issue, creating new
      // ones
      if (mBufferRecoveryCount < 5) {
        int bufferSize = mCameraBufferSize;
        // Before onCameraInitialized has set a size, the buffer size comes from the preview size,
        // 640x480 by default.
        if (bufferSize <= 0) {
          bufferSize =
              CameraHandler.getRequiredBufferSize(mCameraPreviewSize.width,
                                                  mCameraPreviewSize.height);
        }
        for (int i = 0; i < CAMERA_PREVIEW_BUFFERS; ++i) {
          byte[] callbackBuffer = new byte[bufferSize];
          camera.addCallbackBuffer(callbackBuffer);
        }
        ++mBufferRecoveryCount;
      } else {
        LogHandler.e(LOG_TAG, "Camera buffer error. Not encoding possible.");
        VideoStateHelper.notifyVideoError(3);
      }
    }
  }

  @Override
  public void onVideoError(int errorCode) {
    // not needed in encoder
  }

  @Override
  public void onVideoStateChanged(VideoStateHelper.VideoStateListener.EVideoState state) {
    // not needed in encoder
  }

  /**
   * Rotating the camera to accommodate screen orientation
   *
   * @param isLandscape
   */
  public void rotate(boolean isLandscape) {
    if (null != mCameraHandler) {
      // After a rotation, the encoder gets a codec update with the frame size for the new
      // orientation.
      mCameraHandler.updateRotation();
    }
    if (null != mEncoderThread) {
      mEncoderThread.postCodecUpdate(VideoStateHelper.getInstance().getEncoderBitrate(), getEncoderFrameSize(), mCameraBufferSize);
    }
  }

  /**
   * Setting the encoder view where we will be rendering the camera on
   * activity resume for example
   *
   * @param videoView
   * @param surfaceView
   */
  public void setEncoderView(IVideoView videoView, SurfaceView surfaceView) {
    LogHandler.d(LOG_TAG, "setEncoderView() - surface = " + surfaceView);
    // Both non-null attaches the camera, once only. A null for either tears encoding down and
    // releases the shared CameraHandler.
    if (null != videoView && null != surfaceView) {
      if (null == mCameraHandler) {
        mCameraHandler =
            CameraHandler.getInstance(videoView, surfaceView.getHolder(), this);
        // If the engine is already encoding when the view arrives, streaming starts immediately.
        if (VideoStateHelper.getInstance().isEngineEncoding()) {
          startStreaming();
        }
      }
    } else {
      // not needed anymore
      stopEncoding();
      mCameraHandler = null;
      CameraHandler.release();
      mEncoderThread = null;
    }
  }

  public boolean switchCamera() {
    // Returns false when there is no camera handler.
    return (null != mCameraHandler) ? mCameraHandler.switchCamera() : false;
  }
}
