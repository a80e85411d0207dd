/*
 * Stand-in for the meet engine of the collaboration SDK (meetsdk: the meet sessions and their
 * VoIP audio), a vendor part not to be had here. It keeps the sessions this process joined and
 * whether each one's audio runs; there is no media.
 */
package com.belrazo.meetsdk.internal;

import java.util.LinkedHashMap;
import java.util.Map;

public class MxSessionManager {
    private static MxSessionManager sInstance;

    /** One joined meet: its audio runs or not, muted or not. */
    private static final class MeetSession {
        boolean audio;
        boolean muted;
    }

    private final Map<String, MeetSession> sessions = new LinkedHashMap<>();

    public static synchronized MxSessionManager getInstance() {
        if (sInstance == null) {
            sInstance = new MxSessionManager();
        }
        return sInstance;
    }

    public synchronized void joinSession(String meetId) {
        if (!sessions.containsKey(meetId)) {
            sessions.put(meetId, new MeetSession());
        }
    }

    public synchronized void leaveSession(String meetId) {
        sessions.remove(meetId);
    }

    /** False when the meet was not joined. */
    public synchronized boolean startAudio(String meetId, boolean muted) {
        MeetSession session = sessions.get(meetId);
        if (session == null) {
            return false;
        }
        session.audio = true;
        session.muted = muted;
        return true;
    }

    public synchronized void stopAudio(String meetId) {
        MeetSession session = sessions.get(meetId);
        if (session != null) {
            session.audio = false;
        }
    }

    public synchronized boolean isAudioStarted(String meetId) {
        MeetSession session = sessions.get(meetId);
        return session != null && session.audio;
    }

    /**
     * Ghost meets are sessions a killed process left joined; this engine keeps no session across
     * processes, so there are none to find.
     */
    public synchronized void checkGhostMeets() {
    }

    public synchronized void clearGhostMeets() {
        sessions.clear();
    }
}
