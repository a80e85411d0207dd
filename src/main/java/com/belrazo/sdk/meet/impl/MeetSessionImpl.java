/*
 * Adapts LiveMeetManager's single live meet to one Meet. Each query and command first checks that
 * the manager's current meet id equals this meet's id, and events for other meets are filtered out
 * before they reach the host's two listeners. The session subscribes to the manager in its
 * constructor and stays subscribed until cleanup.
 */
package com.belrazo.sdk.meet.impl;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;

/**
 * A session over the meet in progress of LiveMeetManager; its events concern this meet only.
 */
public class MeetSessionImpl implements MeetSession, LiveMeetManager.OnMeetEventListener {
    private final Meet meet;
    private EventListener<Void> meetEndedListener;
    private EventListener<VoIPState> voIPStateListener;

    public MeetSessionImpl(Meet meet) {
        this.meet = meet;
        LiveMeetManager.getInst().addOnMeetEventListener(this);
    }

    @Override
    public Meet getMeet() {
        return meet;
    }

    public boolean isVoIPJoined() {
        LiveMeetManager manager = LiveMeetManager.getInst();
        // equals is called on this meet's id, so a null id from the manager just gives false.
        return meet.getID().equals(manager.getMeetId()) && manager.isAudioStarted();
    }

    @Override
    public void joinVoIP(boolean muted, ApiCallback<Void> callback) {
        LiveMeetManager manager = LiveMeetManager.getInst();
        // Because && short-circuits, startAudio runs only when the ids match. The callback is
        // answered before joinVoIP returns, with error 404 both when another meet or no meet is in
        // progress and when startAudio returns false.
        if (meet.getID().equals(manager.getMeetId()) && manager.startAudio(muted)) {
            callback.onCompleted(null);
        } else {
            callback.onError(404, "meet not in progress");
        }
    }

    @Override
    public void leaveVoIP() {
        LiveMeetManager manager = LiveMeetManager.getInst();
        // Does nothing when another meet is in progress, so it cannot stop that meet's audio.
        if (meet.getID().equals(manager.getMeetId())) {
            manager.stopAudio();
        }
    }

    @Override
    public void setOnMeetEndedEventListener(EventListener<Void> listener) {
        meetEndedListener = listener;
    }

    @Override
    public void setOnVoIPStateEventListener(EventListener<VoIPState> listener) {
        voIPStateListener = listener;
    }

    @Override
    public void cleanup() {
        LiveMeetManager.getInst().removeOnMeetEventListener(this);
        meetEndedListener = null;
        voIPStateListener = null;
    }

    @Override
    public void onMeetEnded(String meetId) {
        // The manager tells every subscribed session when any meet ends; only the session for the
        // matching meet passes it on, with null as the Void value.
        if (meet.getID().equals(meetId) && meetEndedListener != null) {
            meetEndedListener.onEvent(null);
        }
    }

    @Override
    public void onAudioStateChanged(String meetId, boolean started) {
        if (meet.getID().equals(meetId) && voIPStateListener != null) {
            // started true maps to VoIP_JOINED and false to VoIP_LEFT.
            voIPStateListener.onEvent(started ? VoIPState.VoIP_JOINED : VoIPState.VoIP_LEFT);
        }
    }
}
