package com.prisavik.portablesoftphonepackage.mes;

import android.util.SparseArray;

/**
 * Every ID below is identified by its numeric value, not its ordinal. Messages are grouped in
 * blocks of a thousand, each closed by a Max entry at the block's last number (999, 1999, and so
 * on).
 */
public interface IMessageIds {

    /**
     * An identifier of a message sent from the client to MES.
     */
    public enum MessageIdTopDown {
        /**
         * Blocks are 0 PMES, 1000 config, 2000 registration, 3000 call, 4000 presence, 5000
         * connection and 6000 media. A new ID belongs inside its block, below that block's Max
         * entry.
         */
        eMessageIdPmesInitializeSipStack(0),
        eMessageIdPmesFinalizeSipStack(1),
        eMessageIdPmesPing(2),
        eMessageIdPmesConfigState(3),
        /**
         * The Max entries are ordinary constants too, so valueOf(999) returns eMessageIdPmesMax
         * rather than null.
         */
        eMessageIdPmesMax(999),
        eMessageIdConfig(1000),
        eMessageIdConfigRedirectServer(1001),
        eMessageIdConfigSupportedFeatures(1002),
        eMessageIdConfigDirectoryDownload(1003),
        eMessageIdConfigCheckConnection(1004),
        eMessageIdConfigMax(1999),
        eMessageIdRegistrationRegister(2000),
        eMessageIdRegistrationUnregister(2001),
        eMessageIdRegistrationMax(2999),
        eMessageIdCall(3000),
        eMessageIdCallAnswer(3001),
        eMessageIdCallReject(3002),
        eMessageIdCallTerminate(3003),
        eMessageIdCallHold(3004),
        eMessageIdCallResume(3005),
        eMessageIdCallEnableVideo(3006),
        eMessageIdCallDisableVideo(3007),
        eMessageIdCallTransfer(3008),
        eMessageIdCallMuteMicrophone(3009),
        eMessageIdCallUnmuteMicrophone(3010),
        eMessageIdCallSendDtmf(3011),
        eMessageIdCallAnswerAudio(3012),
        eMessageIdCallDebug(3013),
        eMessageIdCallQueryRemoteVideoSupport(3014),
        eMessageIdCallsEnabled(3015),
        eMessageIdCallsDisabled(3016),
        eMessageIdCallManagerState(3017),
        eMessageIdCallInitiateConference(3018),
        eMessageIdCallMuteSpeaker(3019),
        eMessageIdCallUnmuteSpeaker(3020),
        eMessageIdCallMatchNameRequestAnswer(3021),
        eMessageIdCallUpdateRemoteInfoFromCTI(3022),
        eMessageIdCallDeflect(3023),
        eMessageIdCallMax(3999),
        eMessageIdPresence(4000),
        eMessageIdPresenceMax(4999),
        eMessageIdConnectionDeviceConnected(5000),
        eMessageIdConnectionDeviceDisconnected(5001),
        eMessageIdConnectionMax(5999),
        eMessageIdMedia(6000),
        eMessageIdMediaAvailableAudioPaths(6001),
        eMessageIdMediaAvailableVideoInputs(6002),
        eMessageIdMediaSetAudioPath(6003),
        eMessageIdMediaSetVideoInput(6004),
        eMessageIdMediaGetCurrentAudioPath(6005),
        eMessageIdMediaGetCurrentVideoInput(6006),
        eMessageIdMediaGetCurrentMicrophoneMuteState(6007),
        eMessageIdMediaSetAudioInput(6008),
        eMessageIdMediaSetAudioOutput(6009),
        eMessageIdMediaGetAudioInputs(6010),
        eMessageIdMediaGetAudioOutputs(6011),
        eMessageIdMediaGetDefaultAudioInput(6012),
        eMessageIdMediaGetDefaultAudioOutput(6013),
        eMessageIdMediaGetCurrentSpeakerMuteState(6014),
        eMessageIdMediaMax(6999);

        /**
         * Provides forward translation of message ids
         *
         * Key is the numeric value of the MessageIdTopDown, value is MessageIdTopDown.
         * Build the map using the numeric value of each enum as a key (used to recover the object).
         * In the second step, each key is associated with the correct enum object.
         */
        private static final SparseArray<MessageIdTopDown> map = new SparseArray<>();
        static {
            // Registration is done here and not in the constructor because the constants are built
            // before this static block runs, while map is still null. By this point values() holds
            // every constant.
            for (MessageIdTopDown mesMessageId : MessageIdTopDown.values()) {
                // SparseArray.put replaces an existing key, so two constants with the same number
                // would leave only the later one reachable through valueOf(int). Numbers must stay
                // unique.
                map.put(mesMessageId.numericValue(), mesMessageId);
            }
        }

        MessageIdTopDown(int numericValue) {
            mNumericValue = numericValue;
        }

        private final int mNumericValue;

        /**
         * Gets the MessageIdTopDown object that has the given 'i' numerical value.
         *
         * @param i The numerical value of the MessageIdTopDown, should allow forward translation.
         * @return The MessageIdTopDown object, can allow backwards translation.
         */
        public static MessageIdTopDown valueOf(int i) {
            // Returns null for a number with no constant. For example, valueOf(3000) gives
            // eMessageIdCall but valueOf(500) gives null, so callers must check. This int overload
            // is separate from the built-in valueOf(String), which looks up by name and throws on
            // an unknown one.
            return map.get(i);
        }

        public int numericValue() {
            return mNumericValue;
        }
    }



    /**
     * An identifier of a message received by the client from MES.
     */
    public enum MessageIdBottomUp {
        /**
         * The blocks here do not mirror the top-down enum. An extra MWI block at 5000 shifts
         * connection to 6000 and media to 7000, so a category offset cannot be copied between
         * directions. Numbers within a block differ as well; config state is 3 top-down and 5
         * here.
         */
        eMessageIdEvMesSipStackFinalized(0),
        eMessageIdEvMesWakeDeviceUp(1),
        eMessageIdEvMesSipStackError(2),
        eMessageIdEvMesPong(3),
        eMessageIdEvMesSipStackInitialized(4),
        eMessageIdEvPmesConfigState(5),
        eMessageIdEvMesMax(999),
        eMessageIdEvConfigSuccess(1000),
        eMessageIdEvConfigFailure(1001),
        eMessageIdEvConfigSrvCapabilitiesChanged(1002),
        eMessageIdEvConfigRedirectServerReceived(1003),
        eMessageIdEvConfigRedirectServerFailed(1004),
        eMessageIdEvConfigSupportedFeatures(1005),
        eMessageIdEvConfigDirectoryDownload(1006),
        eMessageIdEvConfigConnectionTest(1007),
        eMessageIdEvConfigMax(1999),
        eMessageIdEvRegistrationRegistered(2000),
        eMessageIdEvRegistrationUnregistered(2001),
        eMessageIdEvRegistrationRegFailed(2002),
        eMessageIdEvRegistrationRegLost(2003),
        eMessageIdEvRegistrationRegistering(2004),
        eMessageIdEvHotdeskStatusChanged(2005),
        eMessageIdEvRegistrationMax(2999),
        eMessageIdEvCallIncoming(3000),
        eMessageIdEvCallOutgoing(3001),
        eMessageIdEvCallOutgoingRinging(3002),
        eMessageIdEvCallOutgoingAnswered(3003),
        eMessageIdEvCallFailed(3004),
        eMessageIdEvCallTerminated(3005),
        eMessageIdEvCallStateChanged(3006),
        eMessageIdEvCallTransferResult(3007),
        eMessageIdEvCallTransferred(3008),
        eMessageIdEvCallVideoRequested(3009),
        eMessageIdEvCallUpdated(3010),
        eMessageIdEvCallManagerState(3011),
        eMessageIdEvCallInitiateConference(3012),
        eMessageIdEvCallSecurityUpdated(3013),
        eMessageIdEvCallIncomingAnswered(3014),
        eMessageIdEvCallState(3015),
        eMessageIdEvCallDtmf(3016),
        eMessageIdEvCallMatchNameRequest(3017),
        eMessageIdEvCallStatisticsUpdated(3018),
        eMessageIdEvCallMax(3999),
        eMessageIdEvPresence(4000),
        eMessageIdEvPresenceMax(4999),
        eMessageIdEvMwiStatusChanged(5000),
        eMessageIdEvMwiMax(5999),
        eMessageIdEvConnection(6000),
        eMessageIdEvConnectionConnected(6001),
        eMessageIdEvConnectionDisconnected(6002),
        eMessageIdEvConnectionMax(6999),
        eMessageIdEvMedia(7000),
        eMessageIdEvMediaAvailableAudioPaths(7001),
        eMessageIdEvMediaAvailableVideoInputs(7002),
        eMessageIdEvMediaCurrentAudioPath(7003),
        eMessageIdEvMediaCurrentVideoInput(7004),
        eMessageIdEvMediaCurrentMicrophoneMuteState(7005),
        eMessageIdEvMediaAvailableAudioInputs(7006),
        eMessageIdEvMediaAvailableAudioOutputs(7007),
        eMessageIdEvMediaDefaultAudioInput(7008),
        eMessageIdEvMediaDefaultAudioOutput(7009),
        eMessageIdEvMediaCurrentSpeakerMuteState(7010),
        eMessageIdEvMediaPlaySound(7011),
        eMessageIdEvMediaMax(7999);

        /**
         * Provides forward translation of message ids
         *
         * Key is the numeric value of the MessageIdBottomUp, value is MessageIdBottomUp.
         * Build the map using the numeric value of each enum as a key (used to recover the object).
         * In the second step, each key is associated with the correct enum object.
         */
        private static final SparseArray<MessageIdBottomUp> map = new SparseArray<>();
        static {
            // Same ordering rule as in MessageIdTopDown: the constants exist before this block
            // runs, and a duplicate number would overwrite the earlier one.
            for (MessageIdBottomUp mesMessageIdBottomUp : MessageIdBottomUp.values()) {
                map.put(mesMessageIdBottomUp.numericValue(), mesMessageIdBottomUp);
            }
        }

        MessageIdBottomUp(int numericValue) {
            mNumericValue = numericValue;
        }

        private final int mNumericValue;

        /**
         * Gets the MessageIdBottomUp object that has the given 'i' numerical value.
         *
         * @param i The numerical value of the MessageIdBottomUp, should allow forward translation.
         * @return The MessageIdBottomUp object, can allow backwards translation.
         */
        public static MessageIdBottomUp valueOf(int i) {
            // Returns null for an unknown number. For example, valueOf(999) gives
            // eMessageIdEvMesMax but valueOf(8000) gives null.
            return map.get(i);
        }

        public int numericValue() {
            return mNumericValue;
        }
    }

    /**
     * Property IDs enumeration.
     */
    public enum PropertyId {
        /**
         * Numbers run from 0 to 61 without gaps, and this enum has no Max entry. valueOf depends
         * only on each number, so a new property needs a number not already in use.
         */
        ePropertyConfigSlotId               (0),
        ePropertyCallType                   (1),
        ePropertyCallNumber                 (2),
        ePropertyConfigErrorCode            (3),
        ePropertyCallId                     (4),
        ePropertyCallDiversionNumber        (5),
        ePropertySrvCapabilityIsValidPBX                              (6),
        ePropertySrvCapabilityNeedsMWISubscribe                       (7),
        ePropertySrvCapabilitySupportsCallForwarding                  (8),
        ePropertySrvCapabilitySupportsVideoVoiceMail                  (9),
        ePropertySrvCapabilityIsVideoAllowed                          (10),
        ePropertySrvCapabilityIsEnterpriseClient                      (11),
        ePropertyBoolean                    (12),
        ePropertyMwiNrNewMessages           (13),
        ePropertyMwiNrOldMessages           (14),
        ePropertyMwiNrNewUrgentMessages     (15),
        ePropertyMwiNrOldUrgentMessages     (16),
        ePropertyCallState                  (17),
        ePropertyCallHoldState              (18),
        ePropertyCallTransferNumber         (19),
        ePropertyCallDtmfSequence           (20),
        ePropertyCallRemoteName             (21),
        ePropertyCallPAssertedIdentity      (22),
        ePropertyCallTransferId             (23),
        ePropertySipResponseCode            (24),
        ePropertyCallReason                 (25),
        ePropertyPipePathUp                 (26),
        ePropertyPipePathDown               (27),
        ePropertyCallPAssertedIdentityId    (28),
        ePropertySipFailedRetryAfter        (29),
        ePropertySrvCapabilitySrvCapUsesReasonHeaderAndCorrectPAsserted (30),
        ePropertyInteger                    (31),
        ePropertyRedirectServerAuthToken    (32),
        ePropertyCallRemoteVideoSupported   (33),
        ePropertyRedirectServerConfig       (34),
        ePropertyRedirectServerAuthPin      (35),
        ePropertyCallAllowedMedia           (36),
        ePropertyString                     (37),
        ePropertyMediaAudioPath             (38),
        ePropertyMediaVideoInput            (39),
        ePropertyPath                       (40),
        ePropertyURL                        (41),
        ePropertyPassword                   (42),
        ePropertyCallAudioStreamEncrypted   (43),
        ePropertyCallVideoStreamEncrypted   (44),
        ePropertyCallExtendedErrorCode      (45),
        ePropertyCallList                   (46),
        ePropertyDetailedAvailableDeviceDescriptions  (47),
        ePropertyHttpResponseCode           (48),
        ePropertyInteger2                   (49),
        ePropertyBoolean2                   (50),
        ePropertyMediaDirection             (51),
        ePropertyCallUniqueCallIdentifier   (52),
        ePropertyCallMatchedName            (53),
        ePropertyCallRemoteCTIName          (54),
        ePropertyCallRemoteCTINumber        (55),
        ePropertyCallRawNumber              (56),
        ePropertyCallGeolocation            (57),
        ePropertyCallGeolocationOrgId       (58),
        ePropertySrvCapabilityPublishAllowed          (59),
        ePropertyCallLocalAudioStats        (60),
        ePropertyCallRemoteAudioStats       (61);

        /**
         * Forward translation of property ids.
         *
         * Key is the numeric value of the PropertyId, value is PropertyId.
         * Build the map using the numeric value of each enum as a key (used to recover the object).
         * In the second step, each key is associated with the correct enum object.
         */
        private static final SparseArray<PropertyId> map = new SparseArray<>();
        static {
            // Filled after all constants exist; a repeated number would replace the earlier entry.
            for (PropertyId propertyId : PropertyId.values()) {
                map.put(propertyId.numericValue(), propertyId);
            }
        }

        PropertyId(int numericValue) {
            mNumericValue = numericValue;
        }

        private final int mNumericValue;

        /**
         * Gets the translated PropertyId object that has the given 'i' numerical value.
         *
         * @param i The numerical value of the PropertyId object that should allow forward translation.
         * @return The PropertyId object, can allow backwards translation.
         */
        public static PropertyId valueOf(int i) {
            // Returns null for any number without a constant, such as 62 or -1.
            return map.get(i);
        }

        public int numericValue() {
            return mNumericValue;
        }

        /**
         * Decimal text of the number; for example, ePropertyCallId gives "4".
         */
        public String stringValue() {
            return String.valueOf(mNumericValue);
        }
    }
    
    /**
     * Unlike the enums above, this one carries no explicit number, so its only numeric form is
     * ordinal(): eVALUE_BOOL is 0 through eVALUE_OBJECT at 5. Reordering or inserting entries
     * shifts these values.
     */
    enum EPropertyType {
        eVALUE_BOOL,
        eVALUE_INT,
        eVALUE_FLOAT,
        eVALUE_STRING,
        eVALUE_ARRAY,
        eVALUE_OBJECT
    }
}
