/*
 * Stand-in for the meet engine's one-to-one call session (part of meetsdk, see MxSessionManager):
 * the meet that carries the call and the peer called.
 */
package com.belrazo.meetsdk.internal;

public class CallSession {
    private final String meetId;
    private final String peerUserId;

    public CallSession(String meetId, String peerUserId) {
        this.meetId = meetId;
        this.peerUserId = peerUserId;
    }

    public String getMeetId() {
        return meetId;
    }

    public String getPeerUserId() {
        return peerUserId;
    }
}
