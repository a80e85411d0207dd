package com.belrazo.sdk2.meet.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.binder.ui.util.SipUri;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;

import sdk.core.user.local.directory.UserDirectory;
import core.text.common.util.StringUtils;

/**
 * Model of call in call history
 */
public class Call implements Parcelable {
    /**
     * Rebuilds a Call from the id and object id that writeToParcel writes, read in the same order.
     * Only these two travel through the parcel, so every cached field is looked up again on
     * demand.
     */
    public static final Parcelable.Creator<Call> CREATOR = new Parcelable.Creator<Call>() {
        public Call createFromParcel(Parcel in) {
            UserCallLog userCallLog = new UserCallLog();
            String id = in.readString();
            String objectId = in.readString();
            // Both values must be non-empty to be applied; otherwise the Call wraps a blank
            // UserCallLog.
            if (!StringUtils.isEmpty(id) && !StringUtils.isEmpty(objectId)) {
                userCallLog.setId(id);
                userCallLog.setObjectId(objectId);
            }
            return new Call(userCallLog);
        }

        public Call[] newArray(int size) {
            return new Call[size];
        }
    };

    private UserCallLog callLog;
    private long startTime;
    private String peerUserId;
    private String peerSipAddress;
    private SipUri.ParsedSipContactInfos sipInfos;
    private User peerUser;
    private UserObject peerObject;
    private boolean skipLookup;

    public Call(UserCallLog callLog) {
        this.callLog = callLog;
    }

    /**
     * getPeerUser is called for its side effect of filling peerObject.
     */
    private UserObject getPeerObject() {
        getPeerUser();
        return peerObject;
    }

    /**
     * The parsed SIP contact is cached in sipInfos and shared with getSipUserName and
     * getDisplayName, so it is parsed at most once.
     */
    private String getSipContactAddress() {
        if (sipInfos == null) {
            sipInfos = SipUri.parseSipContact(getPeerSipAddress());
        }
        return sipInfos.getContactAddress();
    }

    public void fetchPeerAvatar(ApiCallback<String> callback) {
        getPeerUser();
        if (peerUser != null) {
            peerUser.fetchAvatar(callback);
        } else {
            if (callback != null) {
                // With no peer user, the callback gets -3000; a null callback is allowed and then
                // nothing is reported.
                callback.onError(-3000, "No peer user");
            }
        }
    }

    public String getMeetId() {
        return callLog.getMeetId();
    }

    public User getPeerUser() {
        // A failed lookup leaves peerUser null, so the directory is queried again on every later
        // call.
        if (peerUser == null && !skipLookup) {
            String peerUserId = getPeerUserId();
            if (!TextUtils.isEmpty(peerUserId)) {
                // Find out the user with user ID at local first
                peerUser = UserDirectory.getInstance().getUserById(peerUserId);
            } else {
                // With no peer user ID, the lookup falls back to the SIP user name.
                peerUser = UserDirectory.getInstance().getUserByName(getSipUserName());
            }
        }
        if (peerObject == null && !skipLookup) {
            // The directory is expected to return a UserImpl; any other User type fails this cast.
            peerObject = peerUser != null ? ((UserImpl) peerUser).getUserObject() : null;
        }
        return peerUser;
    }

    public ClientType getClientType() {
        return ClientType.fromValue(callLog.getPeerClientType());
    }

    /**
     * Name fallbacks run in this order: directory user's full name, call-log first and last name,
     * SIP display name, SIP phone number, and finally the empty string.
     */
    public String getDisplayName() {
        String name;
        if (!StringUtils.isEmpty(getPeerUserId())) {
            // Found out the contact name by peer user ID.
            UserObject userObj = getPeerObject();
            if (userObj != null) {
                name = CoreStringUtil.getFullName(userObj.getFirstName(), userObj.getLastName(), userObj.getEmail(), "");
                return name;
            }
        } else if (!StringUtils.isEmpty(getSipUserName())) {
            // Found out the contact name by peer user name.
            UserObject userObj = getPeerObject();
            if (userObj != null) {
                name = CoreStringUtil.getFullName(userObj.getFirstName(), userObj.getLastName(), userObj.getEmail(), "");
                return name;
            }
        }

        // Use the peer first/last name
        name = CoreStringUtil.getFullName(callLog.getPeerFirstName(), callLog.getPeerLastName(), null, "");
        if (!StringUtils.isEmpty(name)) {
            return name;
        }

        // The SIP contact may not have been parsed yet when the peer user ID was set.
        if (sipInfos == null) {
            sipInfos = SipUri.parseSipContact(getPeerSipAddress());
        }

        // Use the display name in the SIP contact address.
        name = sipInfos.displayName;
        if (!StringUtils.isEmpty(name)) {
            return name;
        }

        name = SipUri.getPhoneNumber(sipInfos);
        if (!StringUtils.isEmpty(name)) {
            return name;
        }

        return "";
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param obj The reference object with which to compare.
     * @return {@code true} if this object is the same as the obj argument; {@code false}
     * otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode both delegate to the wrapped call log, so two Calls match exactly
        // when their logs do.
        if (this == obj) {
            return true;
        } else if (obj == null || obj.getClass() != Call.class) {
            return false;
        } else {
            Call call = (Call) obj;
            return callLog.equals(call.callLog);
        }
    }

    public String getPeerSipAddress() {
        // Only a non-null address is cached; a null one is read from the log again each time.
        if (peerSipAddress == null) {
            peerSipAddress = callLog.getPeerSipAddress();
        }
        return peerSipAddress;
    }

    public String getSipUserName() {
        if (sipInfos == null) {
            sipInfos = SipUri.parseSipContact(getPeerSipAddress());
        }
        return sipInfos.userName;
    }

    public long getId() {
        return callLog.getSequence();
    }

    public long getStartTime() {
        // Zero doubles as "not loaded", so a log whose start time is really 0 is read on every
        // call.
        if (startTime == 0) {
            startTime = callLog.getCallStartTime();
        }
        return startTime;
    }

    public CallState getState() {
        return CallState.fromValue(callLog.getCallStatus());
    }

    public String getPeerUserId() {
        // Only a non-empty ID is cached, so an empty one is re-read from the log each time.
        if (StringUtils.isEmpty(peerUserId)) {
            peerUserId = callLog.getPeerUserId();
        }
        return peerUserId;
    }

    /**
     * Returns a hash code value for the object. This method is supported for the benefit of hash
     * tables such as those provided by {@link java.util.HashMap}.
     *
     * @return A hash code value for this object.
     * @see Object#equals(Object)
     * @see java.lang.System#identityHashCode
     */
    @Override
    public int hashCode() {
        return callLog.hashCode();
    }

    public boolean isVideoCall() {
        // Video and audio are separate type codes; a log with any other type makes both checks
        // false.
        return callLog.getCallType() == 20;
    }

    public boolean isAudioCall() {
        return callLog.getCallType() == 10;
    }

    @Override
    public String toString() {
        // Building this string parses the SIP contact as a side effect.
        return "Call{" +
                "mCallLog=" + callLog +
                ", contactAddress=" + getSipContactAddress() +
                '}';

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (callLog != null) {
            dest.writeString(callLog.getId());
            dest.writeString(callLog.getObjectId());
        }
    }

    UserCallLog getCallLog() {
        return callLog;
    }
}
