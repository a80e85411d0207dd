package com.belrazo.binder.ui.call.mxaudio;

import com.belrazo.meetsdk.internal.CallSession;

/**
 * The one-to-one VoIP call in progress: the call screen finds its session here.
 */
public class MXAudioCallManager {
    private static final MXAudioCallManager sInstance = new MXAudioCallManager();

    private CallSession callSession;

    public static MXAudioCallManager getInstance() {
        return sInstance;
    }

    public void setCallSession(CallSession session) {
        callSession = session;
    }

    public CallSession getCallSession() {
        return callSession;
    }
}
