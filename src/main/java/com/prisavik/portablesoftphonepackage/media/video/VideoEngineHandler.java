package com.prisavik.portablesoftphonepackage.media.video;

import android.content.Context;
import android.hardware.Camera.CameraInfo;
import android.util.SparseArray;
import android.view.Surface;

import com.prisavik.portablesoftphonepackage.util.LogHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Video Engine Handler.
 */
public final class VideoEngineHandler {

  private static final String LOG_TAG = "VideoEngineHandler";
  private static boolean sNativeVideoEngineInitialized = false;

  /**
   * Static state shared with the native engine. A pointer of 0 means the native side is not linked
   * yet.
   */
  private static class VideoEngineState {

    /**
     * Starts at 3/4 = 0.75 until updateAspectRatio replaces it. It is sent as "0.75" if the
     * pointer is set before any update.
     */
    private static double sAspectRatio = 3D / 4D;

    // Pointer to VideoEngine in C++ which is used to setup a link between C++
    // and Java.
    private static long sVideoEnginePointer = 0;

    // Surfaces per channel, handed to the native side once the pointer is set
    private static SparseArray<Surface> sSurfaces = new SparseArray<Surface>();
  }

  /**
   * Method used to send coded video data to the native video engine.
   *
   * @param data video to send
   * @param size video size to send
   * @param videoEngine pointer to the video engine
   */
  private static native void sendVideo(byte[] data, int size, long videoEngine);

  /**
   * Method used to send video data to the {@link #sendVideo(byte[], int, long)} native method with VideoEnginePointer.
   *
   * @param data video to send
   * @param size video size to send
   */
  protected static void sendVideo(byte[] data, int size) {
    // Passes whatever pointer is stored, which stays 0 until setVideoEnginePointerJNI receives a
    // nonzero value.
    sendVideo(data, size, VideoEngineState.sVideoEnginePointer);
  }

  /**
   * Method used to define in C++ which camera is used or avaible.
   *
   * @return all camera inputs, comma separated (2 = back, 1 = front)
   */
  public static String getAvailableVideoInputsJNI() {
    // Results: "2,1" with both cameras, "2" back only, "1" front only, and "" with no camera.
    String ret = "";
    boolean bFirst = true;

    if (CameraHandler.hasBackFacingCamera()) {
      // back-facing
      ret += "2";
      bFirst = false;
    }
    if (CameraHandler.hasFrontFacingCamera()) {
      // front-facing
      if (bFirst) {
        ret += "1";
      } else {
        ret += ",1";
      }
    }
    return ret;
  }

  /**
   * Method used to get the current camera used.
   *
   * @return current camera input (2 = back, 1 = front, 0 = none)
   */
  public static int getCurrentVideoInputJNI() {
    // Maps the Android facing constants onto the codes the native side uses: back 2, front 1,
    // anything else 0.
    switch (CameraHandler.getCurrentCameraDirection()) {
      case CameraInfo.CAMERA_FACING_BACK:
        return 2;

      case CameraInfo.CAMERA_FACING_FRONT:
        return 1;

      default:
        return 0;
    }
  }

  /**
   * Method used to defined in C++ the maximum rate reception of the device.
   *
   * @return maximum bitRate reception.
   * @see VideoProperties
   */
  public static String getReceivingBandwidthForVideoJNI() {
    return String.valueOf(VideoProperties.getBitrate(false));
  }

  /**
   * A null context does nothing. Otherwise the limits are reloaded on every call, but the default
   * aspect ratio is derived only once per process.
   */
  public static void initVideoEngine(Context context) {
    if (null != context) {
      VideoProperties.loadMaxBitratePrefs(context);
      VideoProperties.loadMinVideoPrefs(context);

      if (false == sNativeVideoEngineInitialized) {
        // Passing 0 makes updateAspectRatio derive the ratio from the reception properties.
        updateAspectRatio(0);
        sNativeVideoEngineInitialized = true;
      }
    }
  }

  /**
   * Method used to get the bitrate information. A log is also done.
   *
   * @param channel channel id
   * @param bitrate computed bitrate
   */
  public static void notifyBitrateStatisticsJNI(int channel, int bitrate) {
    LogHandler.e(LOG_TAG, "A bitrate was computed: " + bitrate);
  }

  /**
   * Method allows to add a decoder linked to the channel.
   *
   * @param channel channel id
   */
  public static void notifyChannelCreatedJNI(int channel) {
    VideoStateHelper.getInstance().addDecoder(channel);
  }

  /**
   * Method allows to remove the decoder linked to the channel.
   *
   * @param channel channel id
   */
  public static void notifyChannelDeletedJNI(int channel) {
    VideoStateHelper.getInstance().removeDecoder(channel);
  }

  /**
   * Method signals that the first keyframe of the channel is ready to be displayed.
   *
   * @param channel channel id
   */
  public static void notifyFirstKeyframeDisplayReadyJNI(int channel) {
    LogHandler.d(LOG_TAG, "First Keyframe display ready on channel " +
        channel);
    VideoStateHelper.getInstance().setFirstKeyframeRenderReady(channel);
  }

  /**
   * Method allows to get information on the video packet loss.
   *
   * @param channel channel id
   */
  public static void notifyPacketLossJNI(int channel, float interval, float packetLoss) {
    LogHandler.d(LOG_TAG,
                 "A packet loss of " + packetLoss + "% in " + interval + " seconds was generated on channel " + channel);
  }

  /**
   * Method allows to get information on a resolution change.
   *
   * @param channel channel id
   */
  public static void notifyResolutionChangeJNI(int channel, int width, int height) {
    VideoStateHelper.getInstance().setDecoderSize(channel, width, height);
  }

  private static native void nativeSetSurface(int channel, Surface surface, long videoEngine);

  /**
   * Returns the camera code that is active afterwards. It is derived from camera availability, not
   * from the result of switchCamera(). Asking for 1 without a front camera returns the current
   * code.
   */
  public static int setCurrentVideoInputJNI(int camera) {
    int activeCamera = getCurrentVideoInputJNI();
    if (camera != activeCamera) {
      VideoGuiHandler.getInstance().switchCamera();

      LogHandler.e("Test", "setCurrentVideoInputJNI(" + camera + ")");
      switch (camera) {
        case 1:
          activeCamera = CameraHandler.hasFrontFacingCamera()
                         ? 1
                         : activeCamera;
          break;
        case 2:
          activeCamera = CameraHandler.hasBackFacingCamera()
                         ? 2
                         : activeCamera;
          break;
        default:
          // Any code other than 1 or 2 toggles: 1 becomes 2, and anything else becomes 1.
          activeCamera = activeCamera == 1
                         ? 2
                         : 1;
      }
    }
    return activeCamera;
  }

  /**
   * This method is used to set video properties defined in C++.
   *
   * @param bitrate encoder bitrate
   */
  public static void setEncoderPropertiesJNI(int channel, int bitrate) {
    VideoStateHelper.getInstance().setEncoderBitrate(bitrate);
  }

  /**
   * Sets the surface displaying the video of a call on given device.
   *
   * @param channel channel id
   * @param surface onto which the JNI part will draw.
   */
  public static void setNativeSurface(int channel, Surface surface) {
    // Removing instead of storing null keeps the replay loop in setVideoEnginePointerJNI from
    // handing out null. When already linked, the null still reaches the native side below.
    if (null == surface) {
      VideoEngineState.sSurfaces.remove(channel); // clear the sparse from its
      // null values
    } else {
      VideoEngineState.sSurfaces.put(channel, surface);
    }

    // Before linking, the surface is only stored here. It is replayed when the pointer is first
    // set.
    if (0 != VideoEngineState.sVideoEnginePointer) { // Not first call (i.e.
      // already done)
      nativeSetSurface(channel, surface, VideoEngineState.sVideoEnginePointer);
    }
  }

  /**
   * Connects the Java part of the VideoEngine with the C++ part of the
   * VideoEngine.
   *
   * @param pointer To access the C++ part of the VideoEngine.
   */
  public static void setVideoEnginePointerJNI(long pointer) {
    // Only the change from 0 to a nonzero pointer pushes the aspect ratio and replays the stored
    // surfaces.
    if (0 == VideoEngineState.sVideoEnginePointer &&
        0 != pointer) { // First call

      // Saving pointer in Java part of the VideoEngine
      VideoEngineState.sVideoEnginePointer = pointer;

      // Fixing the separator to '.' keeps the string independent of the device locale, so 0.75 is
      // never sent as "0,75".
      DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
      otherSymbols.setDecimalSeparator('.');
      otherSymbols.setGroupingSeparator(',');

      // "#.##" keeps at most two decimals: 3/4 gives "0.75", 4/3 gives "1.33" and 16/9 gives
      // "1.78".
      DecimalFormat df = new DecimalFormat("#.##", otherSymbols);
      String aspectRatio = df.format(VideoEngineState.sAspectRatio);

      updateAspectRatioNative(aspectRatio, VideoEngineState.sVideoEnginePointer);

      // And set previous surfaces
      for (int i = 0; i < VideoEngineState.sSurfaces.size(); ++i) {
        nativeSetSurface(VideoEngineState.sSurfaces.keyAt(i), VideoEngineState.sSurfaces.valueAt(i), VideoEngineState.sVideoEnginePointer);
      }
    } else { // Not first call, reset to 0 or new value
      // Any later call only overwrites the pointer, including a reset to 0. Nothing is pushed or
      // replayed.
      VideoEngineState.sVideoEnginePointer = pointer;
    }
  }

  /**
   * This method signals the start of a stream that the engine can sent to the server.
   */
  public static void startStreamingJNI() {
    VideoStateHelper.getInstance().setEncoderEngineStarted(true);
  }

  /**
   * This method signals the end of a stream that the engine can sent to the server.
   */
  public static void stopStreamingJNI() {
    VideoStateHelper.getInstance().setEncoderEngineStarted(false);
  }

  /**
   * Method used to update the ratio aspect.
   *
   * <p>If the ratio aspect received is 0, it is computed from the default receiving
   * video properties, inverted when the orientation is portrait.</p>
   *
   * <p>When the video engine is already linked, the native method
   * {@link VideoEngineHandler#updateAspectRatioNative(String, long)} updates the aspect ratio.</p>
   *
   * @param aspectRatio aspect ratio, or 0 to compute it
   */
  public static void updateAspectRatio(double aspectRatio) {
    // 0 means the ratio is derived from the maximum reception properties. With SD at 640x480,
    // landscape gives 640/480 ≈ 1.33 and portrait gives 480/640 = 0.75.
    if (0 == aspectRatio) {
      VideoProperties properties = VideoProperties.getPropertiesForBitrate(false, 0);
      int width = DisplayUtil.isLandscape() ? properties.width
                                            : properties.height;

      aspectRatio = 1.0F / (DisplayUtil.isLandscape() ? properties.height
                                                      : properties.width) * width;
    }
    // Exact comparison, so an unchanged ratio causes no native call. The stored value is updated
    // even when the engine is not linked.
    if (aspectRatio != VideoEngineState.sAspectRatio) {
      VideoEngineState.sAspectRatio = aspectRatio;

      if (0 != VideoEngineState.sVideoEnginePointer) { // Only do it if already
        // defined (i.e. not first
        // call)

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');

        DecimalFormat df = new DecimalFormat("#.##", otherSymbols);
        String aspectRatioString = df.format(aspectRatio);

        // to update the ratio for the rendering view
        try {
          // The Java-side ratio is already stored above, so it is still sent when the pointer is
          // first set later.
          updateAspectRatioNative(aspectRatioString, VideoEngineState.sVideoEnginePointer);
        } catch (UnsatisfiedLinkError error) {
          // native method not available yet
        }
      }
    }
  }

  private static native void updateAspectRatioNative(String aspectRatio, long videoEngine);
}
