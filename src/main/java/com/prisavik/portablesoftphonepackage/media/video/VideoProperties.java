package com.prisavik.portablesoftphonepackage.media.video;

import android.content.Context;

import com.prisavik.portablesoftphonepackage.util.DeviceDependentSettings;
import com.prisavik.portablesoftphonepackage.util.LogHandler;

/**
 * Video properties.
 * <p/>
 * Class used to define the maximum width, height and bitrate of the video.
 */
public final class VideoProperties {

  /**
   * SD fixes the maximum bitrate at 768 and the maximum size at 640x480.
   */
  private static final VideoQuality MAX_VIDEO_QUALITY = VideoQuality.SD;
  /**
   * MAX_VIDEO_QUALITY must stay declared above these fields. Static fields initialize in textual
   * order, and a switch on a still-null enum throws NullPointerException.
   */
  private static int sMaxTxRatePref = getMaxBitrate();
  private static int sMaxRxRatePref = getMaxBitrate();
  public static final int VIDEO_MIN_BITRATE = 128;

  private static int sMinTxWidth = 0;
  private static int sMinTxHeight = 0;
  private static int sMinTxBitrate = 0;

  private final Type type = Type.BASIC;
  public int width = 0;
  public int height = 0;
  public int bitrate = 0;
  public boolean isActive = false;

  private VideoProperties() {
    // no instance out of class
  }

  private enum Type {
    RX, TX, BASIC
  }

  private enum VideoQuality {
    QCIF, CIF, SD, HD
  }

  /**
   * Method used to get the maximum bitrate for reception or transmission.
   *
   * @param tx true for transmission, false for reception.
   * @return the maximum bitrate
   */
  protected static synchronized int getBitrate(boolean tx) {
    // A value below 128 is reset to the maximum, not raised to 128.
    if (tx) {
      if (sMaxTxRatePref < VIDEO_MIN_BITRATE) {
        sMaxTxRatePref = getMaxBitrate();
      }
      return sMaxTxRatePref;
    } else {
      if (sMaxRxRatePref < VIDEO_MIN_BITRATE) {
        sMaxRxRatePref = getMaxBitrate();
      }
      return sMaxRxRatePref;
    }
  }

  /**
   * This method is to retrieve the maximum speed media.
   *
   * @return bitrate max between 192 and 1536
   * @see VideoProperties
   */
  private static int getMaxBitrate() {
    int maxBitrate = 768;
    switch (MAX_VIDEO_QUALITY) {
      case QCIF:
        maxBitrate = 192;
        break;
      case CIF:
        maxBitrate = 384;
        break;
      case SD:
        maxBitrate = 768;
        break;
      case HD:
        maxBitrate = 1536;
        break;
      default:
        break;
    }
    return maxBitrate;
  }

  /**
   * This method returns the maximum video height for the configured quality.
   *
   * @return height max
   * @see VideoProperties
   */
  private static int getMaxHeight() {
    int maxHeight = 480;
    switch (MAX_VIDEO_QUALITY) {
      case QCIF:
        maxHeight = 144;
        break;
      case CIF:
        maxHeight = 288;
        break;
      case SD:
        maxHeight = 480;
        break;
      case HD:
        maxHeight = 720;
        break;
      default:
        break;
    }
    return maxHeight;
  }

  /**
   * This method returns the maximum video width for the configured quality.
   *
   * @return width max
   * @see VideoProperties
   */
  private static int getMaxWidth() {
    int maxWidth = 640;
    switch (MAX_VIDEO_QUALITY) {
      case QCIF:
        maxWidth = 176;
        break;
      case CIF:
        maxWidth = 352;
        break;
      case SD:
        maxWidth = 640;
        break;
      case HD:
        maxWidth = 1280;
        break;
      default:
        break;
    }
    return maxWidth;
  }

  /**
   * Builds the properties (bitrate and resolution) for the requested bitrate.
   *
   * @param tx true for transmission, false for reception
   * @param requestedRate requested bitrate, 0 for the maximum
   * @return the video properties
   */
  protected static VideoProperties getPropertiesForBitrate(boolean tx, int requestedRate) {
    VideoProperties properties = new VideoProperties();

    // A negative request is treated as 0, which means the maximum.
    requestedRate = Math.max(requestedRate, 0);

    properties.bitrate = requestedRate;
    // Order matters. The request is capped at the maximum, then raised to 128, then raised to the
    // device minimum for transmission, which may exceed the maximum.
    if (0 == properties.bitrate || properties.bitrate > getBitrate(tx)) {
      properties.bitrate = getBitrate(tx);
    }

    if (properties.bitrate < VIDEO_MIN_BITRATE) {
      properties.bitrate = VIDEO_MIN_BITRATE;
    }
    if (tx && sMinTxBitrate > 0 && sMinTxBitrate > properties.bitrate) {
      properties.bitrate = sMinTxBitrate;
    }

    int bitrate = properties.bitrate;

    // Bands: up to 192 gives 176x144, 193–512 gives 352x288, 513–1535 gives 640x480, and 1536 or
    // more gives 1280x720. For example, 768 gives 640x480.
    if (bitrate > 0 && bitrate <= 192) {
      properties.height = 144;
      properties.width = 176;
    } else if (bitrate > 192 && bitrate <= 512) {
      properties.height = 288;
      properties.width = 352;
    } else if (bitrate > 512 && bitrate < 1536) {
      properties.height = 480;
      properties.width = 640;
    } else {
      properties.height = 720;
      properties.width = 1280;
    }

    // Applies only when both minimums are set, and replaces both dimensions even if only one was
    // short. For example, a minimum of 640x360 turns 352x288 into 640x360.
    if (tx && sMinTxWidth > 0 && sMinTxHeight > 0 && (sMinTxWidth > properties.width || sMinTxHeight > properties.height)) {
      // Increase the size even if the bitrate is not enough
      properties.width = sMinTxWidth;
      properties.height = sMinTxHeight;
    }

    return properties;
  }

  /**
   * Method used to get the reception properties, limited by the maximum reception bitrate.
   *
   * @param requestedRate
   * @return
   */
  protected static synchronized VideoProperties getVideoPropertiesForRxBitrate(int requestedRate) {
    // A request of 0 stays 0 here and so yields the maximum reception properties.
    return getPropertiesForBitrate(false, Math.min(requestedRate, sMaxRxRatePref));
  }

  /**
   * Method used to get the transmission properties, limited by the maximum transmission bitrate.
   *
   * @param requestedRate
   * @return
   */
  protected static synchronized VideoProperties getVideoPropertiesForTxBitrate(int requestedRate) {
    return getPropertiesForBitrate(true, Math.min(requestedRate, sMaxTxRatePref));
  }

  /**
   * This initializes the maximum transmission and reception bitrates and logs them.
   *
   * @param ctx
   */
  protected static synchronized void loadMaxBitratePrefs(Context ctx) {
    // Both limits are reset to the quality's maximum, 768 for SD.
    sMaxTxRatePref = sMaxRxRatePref = getMaxBitrate();
    LogHandler.d("Video-VideoProperties",
                 "loadMaxBitratePrefs() - maxTx=" + sMaxTxRatePref +
                 ", maxRx=" +
                 sMaxRxRatePref);
  }

  /**
   * Initialize the minimum width, height and bitrate for transmission.
   *
   * @param ctx
   */
  protected static synchronized void loadMinVideoPrefs(Context ctx) {
    // A value of 0 leaves the corresponding minimum unused in getPropertiesForBitrate.
    sMinTxWidth = DeviceDependentSettings.getInstance(ctx).getVideoMinWidth();
    sMinTxHeight = DeviceDependentSettings.getInstance(ctx).getVideoMinHeight();
    sMinTxBitrate =
        DeviceDependentSettings.getInstance(ctx).getVideoMinBitrate();
  }
}
