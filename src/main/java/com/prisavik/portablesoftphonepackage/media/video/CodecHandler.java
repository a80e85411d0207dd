package com.prisavik.portablesoftphonepackage.media.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.prisavik.portablesoftphonepackage.util.LogHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides methods to list available H.264/AVC video codecs and to retrieve their properties.
 * <p>
 * The nested {@link CodecProperties} class describes the codec properties and exposes important information regarding
 * a specified codec, such as hardware acceleration capabilities and the supported color formats.
 * </p>
 * <p>
 * This class can be used to:
 * <ul>
 * <li>List available encoder modules on the specified device.</li>
 * <li>Obtain details on codecs in general.</li>
 * <li>Select a proper encoder and color format.</li>
 * </ul>
 * </p>
 * <p>
 * The handled color format values (defined in the {@link MediaCodecInfo.CodecCapabilities} class) are the following:
 * <ul>
 * <li>YUV420Planar - 19</li>
 * <li>YUV420PackedPlanar - 20</li>
 * <li>YUV420SemiPlanar - 21</li>
 * <li>YUV420PackedSemiPlanar - 39</li>
 * <li>TI YUV420PackedSemiPlanar - 2130706688</li>
 * <li>QCOM YUV420SemiPlanar - 2141391872</li>
 * </ul>
 * where the latter 2 are hardware specific formats.
 * </p>
 */
public final class CodecHandler {
    private static final String LOG_TAG = "Video-CodecHandler";
    private static final String MIME_TYPE = "video/avc";
    private static CodecHandler sInstance;
    /**
     * Filled once by loadCodecList() in the constructor, which must run before the encoder and
     * color format are chosen from it.
     */
    private final List<CodecProperties> mCodecProperties = new ArrayList<>();
    private final CodecProperties mEncoderProperties;
    private final int mEncoderColorFormat;

    private CodecHandler() {
        loadCodecList();
        printCodecList(true);
        // May be null when no AVC encoder lists a handled color format. The color format is then
        // 0, and printSelectedCodecs() reports no encoder.
        mEncoderProperties = getPreferredEncoder();
        mEncoderColorFormat = getPreferredColorFormat(mEncoderProperties);
        printSelectedCodecs();
    }

    /**
     * Returns the encoder format after calling {@link MediaFormat#createVideoFormat(String, int, int)} with specified
     * arguments.
     * <p>
     * @param bitrate   desired bitrate (kbps)
     * @param imageSize desired image resolution
     * <p>
     * @return encoder format object
     */
    private MediaFormat getEncoderFormat(int bitrate, Size imageSize) {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, imageSize.width, imageSize.height);
        // The bitrate is given in kbps and MediaFormat expects bps, so 512 becomes 512000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, Math.abs(mEncoderColorFormat));
        // One key frame per second, which is every 30 frames at the frame rate set above.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return format;
    }

    /**
     * Returns an instance of this {@link CodecHandler} singleton class, allocating one if necessary.
     * <p>
     * @return the available instance
     */
    protected static synchronized CodecHandler getInstance() {
        // Created lazily. The first call pays for the full codec scan.
        if (sInstance == null) {
            sInstance = new CodecHandler();
        }
        return sInstance;
    }

    /**
     * Returns the preferred color format for a specified codec.<br>
     * Rules for color formats are as follows (within a group the last format listed by the codec wins):
     * <ul>
     * <li>1. Choose YUV420SemiPlanar or the TI hardware specific format if available</li>
     * <li>2. Choose YUV420Planar color format if available</li>
     * <li>3. Choose YUV420PackedPlanar, YUV420PackedSemiPlanar or the QCOM hardware specific format if available</li>
     * <li>4. Color format is not supported if the above rules are not satisfied (0 is returned)</li>
     * </ul>
     * <p>
     * @param codec the {@link CodecProperties} of the target codec (can be <code>null</code>)
     * <p>
     * @return valid color format from the <code>MediaCodecInfo.CodecCapabilities</code> or 0 if none is available
     */
    private int getPreferredColorFormat(CodecProperties codec) {
        int colorFormatI420 = 0;
        int colorFormatSemiPlanar = 0;
        int colorFormatOther = 0;

        // Iterate through available color formats
        if (codec != null) {

            // mProfiles holds color format values, not codec profiles.
            for (int i = 0; i < codec.mProfiles.size(); i++) {

                int codecFormat = codec.mProfiles.get(i);

                switch (codecFormat) {
                    // I420 format
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                        // Each group keeps the last format listed by the codec, because every
                        // later match overwrites the earlier one.
                        colorFormatI420 = codecFormat;
                        break;
                    // Semi-planar formats
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                        colorFormatSemiPlanar = codecFormat;
                        break;
                    // Other supported formats
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                    case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                        colorFormatOther = codecFormat;
                        break;
                    default:
                        LogHandler.d(LOG_TAG, "Unsupported color format " + codecFormat);
                        break;
                }
            }
        }

        int videoColorFormat;

        // Rule #1
        if (colorFormatSemiPlanar != 0) {
            videoColorFormat = colorFormatSemiPlanar;
        }
        // Rule #2
        else if (colorFormatI420 != 0) {
            videoColorFormat = colorFormatI420;
        }
        // Rule #3 and #4
        else {
            // Falls through to 0 when nothing in any group matched.
            videoColorFormat = colorFormatOther;
        }

        return videoColorFormat;
    }

    /**
     * Returns a preferred H.264/AVC encoder available on the specified device, supporting at least one of the handled
     * color formats. The first hardware accelerated encoder is preferred, otherwise the last suitable encoder is used.
     * <p>
     * @return codec properties if a supported encoder is available, <code>null</code> otherwise
     */
    private CodecProperties getPreferredEncoder() {
        CodecProperties result = null;

        for (CodecProperties codecProp : mCodecProperties) {
            // Same color format set as getPreferredColorFormat(), so a chosen encoder always gets
            // a nonzero color format.
            if (codecProp.isEncoder
                    && (codecProp.supportsProfile(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                    || codecProp.supportsProfile(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)
                    || codecProp.supportsProfile(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                    || codecProp.supportsProfile(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)
                    || codecProp.supportsProfile(MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)
                    || codecProp.supportsProfile(MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar))) {
                // Overwritten by every later match. For [software A, software B] B is returned;
                // for [software A, hardware C, hardware D] C is returned.
                result = codecProp;
                if (codecProp.isHardwareAccelerated) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Lists details on available {@link MediaCodecInfo} elements in the full codec list and creates a
     * {@link CodecProperties} instance for every entry supporting H.264/AVC.<br> Details collected include name, color
     * format and hardware acceleration availability for each codec.<br> Codecs not supporting H.264/AVC are ignored.
     */
    private void loadCodecList() {

        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
            for (String type : codecInfo.getSupportedTypes()) {
                // Case-insensitive match. Each matching type adds one CodecProperties entry for
                // the codec.
                if (type.equalsIgnoreCase(MIME_TYPE)) {
                    CodecProperties properties;
                    // isHardwareAccelerated() exists only from API 29 (Q). Earlier versions fall
                    // back to the name check in isHardwareCodec().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        properties = new CodecProperties(codecInfo.getName(), codecInfo.isEncoder(), codecInfo.isHardwareAccelerated());
                    }
                    else {
                        properties = new CodecProperties(codecInfo.getName(), codecInfo.isEncoder());
                    }
                    for (int i : codecInfo.getCapabilitiesForType(MIME_TYPE).colorFormats) {
                        properties.addProfile(i);
                    }
                    mCodecProperties.add(properties);
                }
            }
        }
    }

    /**
     * Immediately resets the reference to the singleton instance of the {@link CodecHandler} class.
     */
    protected static synchronized void release() {
        // Only drops the reference. The next getInstance() scans the codecs again.
        sInstance = null;
    }

    /**
     * Returns a new <code>MediaCodec</code> object based on the chosen codec's properties.
     * <p>
     * @param bitrate   bitrate of the encoder (kbps)
     * @param imageSize image resolution
     * <p>
     * @return a {@link MediaCodec} instance of the {@link CodecHandler}-specified encoder element
     */
    protected MediaCodec getEncoder(int bitrate, Size imageSize) {
        LogHandler.d(LOG_TAG, "getEncoder() - name=" + mEncoderProperties.name + ", bitrate=" + bitrate + ", width=" + imageSize.width + ", height=" + imageSize.height);
        MediaCodec result = null;
        try {
            result = MediaCodec.createByCodecName(mEncoderProperties.name);
            result.configure(getEncoderFormat(bitrate, imageSize), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return result;
        }
        catch (Exception ex) {
            // Creation and configure failures both surface as UnsupportedCodecException, with the
            // cause kept.
            if (result != null) {
                result.release();
            }
            throw new UnsupportedCodecException("failed to create encoder", ex);
        }
    }

    /**
     * Returns the color format selected for the current video encoder.
     * <p>
     * @return current color format
     */
    protected int getEncoderColorFormat() {
        return mEncoderColorFormat;
    }

    /**
     * Logs a list of video codecs available to be used on the device.
     * <p>
     * @param onlyEncoders flag that allows to limit the number of codecs to be listed to only encoders or all
     *                     encoders/decoders
     * <p>
     * @return a log formatted list of codecs available on the device
     *
     * @see CodecProperties#toString()
     */
    protected String printCodecList(boolean onlyEncoders) {
        StringBuilder builder = new StringBuilder();
        for (CodecProperties prop : mCodecProperties) {
            if (!onlyEncoders || prop.isEncoder) {
                LogHandler.d(LOG_TAG, prop.toString());
                // Entries are separated by newlines, with no trailing newline. The result is empty
                // when nothing matches.
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(prop);
            }
        }
        return builder.toString();
    }

    /**
     * Logs the selected encoder (including color format info).
     * <p>
     * @return a string containing the log
     */
    protected String printSelectedCodecs() {
        String result;
        // A color format of 0 is treated the same as having no encoder.
        if (mEncoderProperties == null || mEncoderColorFormat == 0) {
            result = "-No supported encoder found!-";
        }
        else {
            result = "selected encoder: " + mEncoderProperties.name + "\n" + "    color format: " + mEncoderColorFormat;
        }
        LogHandler.i(LOG_TAG, result);
        return result;
    }

    /**
     * Class that describes the properties of a codec through the following variables:
     * <ul>
     * <li>name - Specifies the name of the codec element</li>
     * <li>isEncoder - Indicates whether the codec acts as an encoder</li>
     * <li>isHardwareAccelerated - Indicates whether the codec uses hardware acceleration</li>
     * <li>mProfiles - Stores the possible color formats attached to the codec</li>
     * </ul>
     */
    protected static class CodecProperties {
        protected final String name;
        protected final boolean isEncoder;
        protected final boolean isHardwareAccelerated;
        private final List<Integer> mProfiles;

        private CodecProperties(String name, boolean isEncoder) {
            this.name = name;
            this.isEncoder = isEncoder;
            this.isHardwareAccelerated = isHardwareCodec(name);
            mProfiles = new ArrayList<>();
        }

        private CodecProperties(String name, boolean isEncoder, boolean isHardwareAccelerated) {
            this.name = name;
            this.isEncoder = isEncoder;
            this.isHardwareAccelerated = isHardwareAccelerated;
            mProfiles = new ArrayList<>();
        }

        private void addProfile(int profile) {
            mProfiles.add(profile);
        }

        /**
         * Decides if a codec might have hardware acceleration capabilities based on its name. All names starting with
         * "OMX.google." are considered software.
         * <p>
         * @param codecName the name of the codec to be checked
         * <p>
         * @return <code>true</code> if the codec is considered to be hardware accelerated, <code>false</code> otherwise
         */
        private boolean isHardwareCodec(String codecName) {
            // Name heuristic used only before API 29. Everything outside the "OMX.google." prefix
            // counts as hardware.
            return !codecName.startsWith("OMX.google.");
        }

        /**
         * Checks if the codec pointed to by this object instance has the specified profile support.
         * <p>
         * @param profile the profile in question
         * <p>
         * @return <code>true</code> if this codec is profile capable, <code>false</code> otherwise
         */
        protected boolean supportsProfile(int profile) {
            for (Integer p : mProfiles) {
                // Comparing Integer with int unboxes, so large values such as 2141391872 match by
                // value, not by reference.
                if (p == profile) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Collects the codec's properties into a StringBuilder object and returns a string containing all data.
         * <p>
         * @return formatted <code>String</code> containing all details found
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(name).append(" - ").append(isEncoder ? "encoder" : "decoder");

            sb.append("\n    isHardwareAccelerated: ").append(isHardwareAccelerated);

            for (int profile : mProfiles) {
                sb.append("\n    color format: ").append(profile);
            }

            return sb.toString();
        }
    }
}
