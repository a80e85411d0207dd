package com.belrazo.sdk.meet.model;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;

/**
 * The user's presence in a joined meet: its VoIP audio and its events.
 */
public interface MeetSession {
    enum VoIPState {
        VoIP_JOINED,
        VoIP_LEFT
    }

    Meet getMeet();

    /** Starts the meet's audio; muted starts with the microphone off. */
    void joinVoIP(boolean muted, ApiCallback<Void> callback);

    void leaveVoIP();

    void setOnMeetEndedEventListener(EventListener<Void> listener);

    void setOnVoIPStateEventListener(EventListener<VoIPState> listener);

    /** Drops this object's listeners; the meet itself goes on. */
    void cleanup();
}
