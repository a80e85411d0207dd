/*
 * Reads one entry of a call history: each getter asks the core for one property by the user's
 * object id and this entry's id.
 */
package com.belrazo.binder.model.entity;

/**
 * One call of the user's call history (object id: the user). Call type 10 is audio, 20 video.
 */
public class UserCallLog extends EntityBase {
    /**
     * The meet id is returned as a plain string; no meeting object is built from it.
     */
    public String getMeetId() {
        return getProperty("meet_id");
    }

    public int getPeerClientType() {
        return getPropertyIntValue("peer_client_type");
    }

    /**
     * The peer's first and last names are two separate properties, each a core read of its own
     * unless the cache is enabled.
     */
    public String getPeerFirstName() {
        return getProperty("peer_first_name");
    }

    public String getPeerLastName() {
        return getProperty("peer_last_name");
    }

    public String getPeerSipAddress() {
        return getProperty("peer_sip_address");
    }

    public String getPeerUserId() {
        return getProperty("peer_user_id");
    }

    public long getSequence() {
        return getPropertyLongValue("sequence");
    }

    public long getCallStartTime() {
        return getPropertyLongValue("call_start_time");
    }

    public int getCallStatus() {
        return getPropertyIntValue("call_status");
    }

    public int getCallType() {
        return getPropertyIntValue("call_type");
    }
}
