/*
 * Holds the integer codes used for configuration. The ConfigId enum gives each configuration slot
 * and each configuration item a fixed numeric ID, which it returns either as an int or as a
 * decimal string. The nested constant classes list the allowed integer values for transports, PBX
 * types, DTMF methods, audio codecs, features, audio paths, video inputs and stack errors. Nothing
 * here keeps state or runs logic beyond returning these values. Only Transports.Supported is laid
 * out as bit flags that can be combined; every other group is a list of mutually exclusive codes.
 */
package com.prisavik.portablesoftphonepackage.mes;

/**
 * Used to deliver MES-defined configuration types to MES, notably configuration IDs and capabilities.
 */
public interface IConfigTypes {

    /**
     * MES defined config slot IDs and config IDs.
     */
    public enum ConfigId {
        /**
         * Slot IDs: -1 marks no slot, 0 is the global slot, and 50 to 59 are the ten registration
         * slots, with 99 as the upper bound of that range. Item IDs start at 1000, so slot and
         * item numbers never collide.
         */
        eConfigSlotInvalid      (-1),
        eConfigSlotGlobal       (0),

        eConfigSlotSipRegistration1(50),
        eConfigSlotSipRegistration2(51),
        eConfigSlotSipRegistration3(52),
        eConfigSlotSipRegistration4(53),
        eConfigSlotSipRegistration5(54),
        eConfigSlotSipRegistration6(55),
        eConfigSlotSipRegistration7(56),
        eConfigSlotSipRegistration8(57),
        eConfigSlotSipRegistration9(58),
        eConfigSlotSipRegistration10(59),
        eConfigSlotSipRegistrationMax(99),

        /**
         * Item IDs run from 1000 to 1051 with no gaps, so a new item would take 1052 and go before
         * the terminating semicolon.
         */
        eConfigRegistrarHost                (1000),
        eConfigRegistrarPort                (1001),
        eConfigUsername                     (1002),
        eConfigPassword                     (1003),
        eConfigAuthName                     (1004),
        eConfigLocalHost                    (1005),
        eConfigLocalPort                    (1006),
        eConfigApplicationId                (1007),
        eConfigSupportedTransports          (1008),
        eConfigOutboundProxyHost            (1009),
        eConfigOutboundProxyPort            (1010),
        eConfigMacAddress                   (1011),
        eConfigApplicationVersion           (1012),
        eConfigApplicationBuild             (1013),
        eConfigClientType                   (1014),
        eConfigClientModel                  (1015),
        eConfigPreferredAudioCodecs         (1016),
        eConfigJitterBufferSizeMs           (1017),
        eConfigPreferredTransport           (1018),
        eConfigUseEchoCancelation           (1019),
        eConfigPreferredDtmfMethod          (1020),
        eConfigIsTablet                     (1021),
        eConfigCallForwardAlwaysNr          (1022),
        eConfigCallForwardOnBusyNr          (1023),
        eConfigCallForwardOnNoAnswerNr      (1024),
        eConfigLogInEnabled                 (1025),
        eConfigSipDscpValue                 (1026),
        eConfigAudioRtpTosValue             (1027),
        eConfigVideoRtpTosValue             (1028),
        eConfigCallMode                     (1029),
        eConfigDisplayName                  (1030),
        eConfigPbxType                      (1031),
        eConfigSrtpModeAudio                (1032),
        eConfigSrtpModeVideo                (1033),
        eConfigVideoMaxTxRate               (1034),
        eConfigVideoMaxRxRate               (1035),
        eConfigFeatureIdConference          (1036),
        eConfigRtpInterruptDelayMs          (1037),
        eConfigCallWaitingEnabled           (1038),
        eConfigSipExpires                   (1039),
        eConfigSipExpirationThreshold       (1040),
        eConfigVideoAllowed                 (1041),
        eConfigUseTlsPeerAuthentication     (1042),
        eConfigHotdeskSubscribe             (1043),
        eConfigCustomCaCertificate          (1044),
        eConfigSipInstanceIdUuid            (1045),
        eConfigSipCti                       (1046),
        eConfigRTPInterruptTimeoutDisable   (1047),
        eConfigVoiceQualityReportEnabled    (1048),
        eConfigVoiceQualityServerUri        (1049),
        eConfigPreferWwanOverWifi           (1050),
        eConfigMediaStatsInterval           (1051);

        /**
         * The numeric ID does not follow ordinal(); for example, eConfigSlotGlobal has ordinal 1
         * but value 0, so code must use this field and not the enum position.
         */
        private final int mNumericValue;

        ConfigId(int numericValue) {
            mNumericValue = numericValue;
        }

        /**
         * Returns the ID fixed at declaration. Slots and items share one number space, so this
         * value alone tells which constant is meant.
         */
        public int numericValue() {
            return mNumericValue;
        }

        /**
         * Decimal text of the numeric ID, so eConfigPassword gives "1003" and eConfigSlotInvalid
         * gives "-1".
         */
        public String stringValue() {
            return String.valueOf(mNumericValue);
        }
    }

    /**
     * MES defined SIP Transports.
     */
    final class Transports {
        /**
         * Transports that the client can support.
         * It is possible to support multiple transports at one time.
         */
        public static final class Supported {
            /**
             * Each value is a single bit, so flags combine with OR and are tested with AND; for
             * example, UDP | TLS gives 0x5, and 0x5 & TCP is 0.
             */
            public static final int UDP = 0x00000001;
            public static final int TCP = 0x00000002;
            public static final int TLS = 0x00000004;
        }

        /**
         * Preferred SIP transport used by the client.
         * It is possible to support multiple transports and set this one as the preferred one.
         */
        public static final class Preferred {
            /**
             * Unlike Supported, these are plain codes naming one transport. UDP is 0, so it cannot
             * be detected by masking, and TLS is 3 here but 4 in Supported, so the two groups must
             * not be mixed.
             */
            public static final int UDP = 0x00000000;
            public static final int TCP = 0x00000002;
            public static final int TLS = 0x00000003;

            public static final int TCP_PREFERRED = 1;
        }

    }

    /**
     * Supported PBX types.
     */
    final class PbxTypes {
        /**
         * Consecutive codes 0 to 5, with 0 for an unrecognised PBX.
         */
        public static final int PBX_TYPE_UNKNOWN = 0;
        public static final int PBX_TYPE_MCD = 1;
        public static final int PBX_TYPE_MXONE = 2;
        public static final int PBX_TYPE_A5000 = 3;
        public static final int ePBX_TYPE_FMC = 4;
        public static final int ePBX_TYPE_BSS = 5;

    }

    /**
     * Supported DTMF methods.
     */
    public static final class DtmfMethods {
        /**
         * Exactly one of the two methods is named by a value, 0 or 1.
         */
        public static final int RFC_2833 = 0;
        public static final int SIP_INFO = 1;
    }

    /**
     * Supported audio codecs.
     */
    public static final class AudioCodecs {
        /**
         * Codec codes 0 to 6 are indices, not bit flags, so one value names a single codec.
         */
        public static final int G722  = 0;
        public static final int PCMU  = 1;
        public static final int PCMA  = 2;
        public static final int G729  = 3;
        public static final int ILBC  = 4;
        public static final int G7221 = 5;
        public static final int OPUS  = 6;
    }

    /**
     * Features supported by the call manager.
     */
    public static final class Features {
        /**
         * Consecutive feature codes 0 to 10, with 0 meaning no feature.
         */
        public static final int eFEATURE_NONE = 0;
        public static final int eFEATURE_CALLS = 1;
        public static final int eFEATURE_AUDIO = 2;
        public static final int eFEATURE_VIDEO = 3;
        public static final int eFEATURE_DTMF = 4;
        public static final int eFEATURE_HOLD_RESUME = 5;
        public static final int eFEATURE_BLIND_TRANSFER = 6;
        public static final int eFEATURE_CONSULTATION = 7;
        public static final int eFEATURE_CALL_WAITING = 8;
        public static final int eFEATURE_ATTENDED_TRANSFER = 9;
        public static final int eFEATURE_CONFERENCE_PBX_REQUEST = 10;
    }

    /**
     * Supported audio paths.
     */
    public static final class AudioPaths {
        /**
         * Although written in hex, these are sequential codes and not flags: BLUETOOTH_GENERIC (3)
         * equals EARPIECE | SPEAKER, so paths cannot be combined with OR.
         */
        public static final int eAUDIO_PATH_NONE = 0x00000000;
        public static final int eAUDIO_PATH_EARPIECE = 0x00000001;
        public static final int eAUDIO_PATH_SPEAKER = 0x00000002;
        public static final int eAUDIO_PATH_BLUETOOTH_GENERIC = 0x00000003;
        public static final int eAUDIO_PATH_WIRED_HEADSET = 0x00000004;
        public static final int eAUDIO_PATH_UNKNOWN = 0x00000005;
    }

    public static final class VideoInputs {
        /**
         * Sequential codes like AudioPaths: EXTERNAL_CAMERA (3) equals FRONT | BACK, so each value
         * names only one input.
         */
        public static final int eVIDEO_INPUT_NONE = 0x00000000;
        public static final int eVIDEO_INPUT_FRONT_CAMERA = 0x00000001;
        public static final int eVIDEO_INPUT_BACK_CAMERA = 0x00000002;
        public static final int eVIDEO_INPUT_EXTERNAL_CAMERA = 0x00000003;
    }
    
    /**
     * Supported error codes.
     */
    public static final class StackError
    {
        /**
         * ALREADY_INITIALIZED is 0, so a zero value is itself an error code and cannot serve as a
         * success marker.
         */
        public static final int eSTACK_ERROR_ALREADY_INITIALIZED = 0;
        public static final int eSTACK_ERROR_NOT_INITIALIZED = 1;
        public static final int eSTACK_ERROR_SIP_CORE_INITIALIZATION_FAILURE = 2;
    }
}
